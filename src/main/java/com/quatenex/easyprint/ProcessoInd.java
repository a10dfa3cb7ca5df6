package com.quatenex.easyprint;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

/**
 * Background task. It reads the credentials from the ini file, asks the server for the user id and
 * writes the result to user_id.log. The latch is counted down at the end of run.
 */
public class ProcessoInd implements Runnable {

    /**
     * Stays "0" unless a server response replaces it.
     */
    private String user_id = "0";
    private String emailConfig;
    private String passConfig;
    private String folderPath;
    private String dominioSite;
    private final CountDownLatch latch;

    private static final String USER_ID_STATUS_FILE_PATH = File.separator + "user_id.log";
    private static final String CONFIG_FILE_PATH = File.separator + "quatenex.ini";

    public ProcessoInd(String folderPath, String dominioSite, CountDownLatch latch) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
        this.latch = latch;
    }

    @Override
    public void run() {
        if (verificarExistenciaArquivo(folderPath + CONFIG_FILE_PATH)) {
            loadConfigurationFromFileMain();
            // On success user_id must parse as an int. Any failure writes 0, so 0 in the log means
            // no valid id.
            if (checkUserIdStatusMainNet()) {
                writeNewValueToFile(USER_ID_STATUS_FILE_PATH, Integer.parseInt(user_id));
            } else {
                writeNewValueToFile(USER_ID_STATUS_FILE_PATH, 0);
            }
        }
        // This is also reached when the config file is missing, so the waiting thread is released
        // in that case too.
        latch.countDown();
    }

    private boolean checkUserIdStatusMainNet() {
        // Blank credentials skip the network call entirely.
        if (emailConfig == null
                || emailConfig.trim().isEmpty()
                || passConfig == null
                || passConfig.trim().isEmpty()) {
            return false; // Return false if email or password is null, empty or has only spaces
        }

        try {
            String url = dominioSite + "controlers/api_user_id.php";
            // Both values are form-encoded so that "&", "=" or spaces in them keep the parameter
            // list intact.
            String userParam = "user=" + URLEncoder.encode(emailConfig, StandardCharsets.UTF_8.toString());
            String passParam = "pass=" + URLEncoder.encode(passConfig, StandardCharsets.UTF_8.toString());
            String params = userParam + "&" + passParam;

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            con.setDoOutput(true); // Indica que a requisição POST terá dados no corpo

            // Envia os dados no corpo da requisição
            try (OutputStream os = con.getOutputStream(); OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                osw.write(params);
                osw.flush();
            }

            int responseCode = con.getResponseCode();
            // Any status other than 200 counts as failure, and the body is not read.
            if (responseCode != HttpURLConnection.HTTP_OK) { // If response code is not 200 OK
                return false; // Return false
            }

            // Lê a resposta do servidor
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                // Verifica a resposta
                String[] parts = response.toString().split(":");
                if (parts.length >= 2 && parts[0] != null && parts[1] != null) {
                    user_id = parts[1].trim();
                    return "true".equals(parts[0].trim()); // Return true only if the first part is exactly "true"
                }

                return false; // Retorna false se o formato da resposta não for o esperado
            }
        } catch (IOException e) {
            handleIOException(e);
            return false;
        }
    }

    private void loadConfigurationFromFileMain() {
        String configFilePath = folderPath + CONFIG_FILE_PATH;
        File configFile = new File(configFilePath);

        if (!configFile.exists()) {
            return; // Sair do método se o arquivo não existir
        }

        try {
            // Leitura do arquivo de configuração utilizando Files.readAllBytes
            String content = new String(Files.readAllBytes(Paths.get(configFilePath)));

            // Dividir o conteúdo em linhas utilizando o delimitador de quebra de linha
            String[] lines = content.split("\n");

            // Iterar sobre cada linha
            for (String line : lines) {
                if (line.startsWith("Endereço de Email:")) {
                    // Extrair o valor do endereço de email
                    emailConfig = line.substring("Endereço de Email:".length()).trim();
                } else if (line.startsWith("Senha:")) {
                    // Extrair o valor da senha
                    passConfig = line.substring("Senha:".length()).trim();
                }
            }
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    private boolean verificarExistenciaArquivo(String filePath) {
        File arquivo = new File(filePath);
        return arquivo.exists();
    }

    private void writeNewValueToFile(String fileName, int value) {
        Path filePath = FileSystems.getDefault().getPath(folderPath, fileName);
        // Files.newBufferedWriter creates or truncates the file, so it always holds a single
        // value.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(filePath))) {
            writer.println(value);
        } catch (IOException e) {
            handleIOException(e);
        }
    }
    
    private void handleIOException(IOException e) {
        e.printStackTrace(); // Stack trace for detailed error logging
    }

    private void handleNumberFormatException(Exception e) {
        e.printStackTrace(); // Stack trace for detailed error logging
    }

}
