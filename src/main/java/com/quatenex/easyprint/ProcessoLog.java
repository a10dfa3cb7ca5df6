/*
 * Runs a one-shot login check that waits until quatenex.ini exists and file_status.log permits it.
 * It then loads the email and password, posts them to the site's login-check endpoint, and records
 * the outcome. A failed check increments the integer in login_status.log and a successful one
 * resets it to 0; in both cases a timestamped sentence is appended to verify_login_status.log. The
 * registro field builds that sentence during run, from the timestamp prefix to the outcome suffix,
 * and the latch is counted down after the line is written.
 */
package com.quatenex.easyprint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;

public class ProcessoLog implements Runnable {
    /**
     * Built in run as timestamp + base text + outcome, then cleared after being appended to the
     * log.
     */
    private String registro;
   
    private String emailConfig;
    private String passConfig;
    
    private String folderPath;
    private String dominioSite;
    private final CountDownLatch latch;
    
    private static final String VERIFYLOGIN_STATUS_FILE_PATH = File.separator + "verify_login_status.log";
    private static final String CONFIG_FILE_PATH = File.separator + "quatenex.ini";
    /**
     * Holds one integer that counts consecutive failed login checks.
     */
    private static final String LOGIN_STATUS_FILE_PATH = File.separator + "login_status.log";
    /**
     * Read by checkFileStatusMain; ProcessoPed writes "1" here when printing fails.
     */
    private static final String FILE_STATUS_FILE_PATH = File.separator + "file_status.log";
    
    public ProcessoLog(String folderPath, String dominioSite, CountDownLatch latch) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
        this.latch = latch;
    }
    
    @Override
    public void run() {
          // getCurrentDateTime ends with ", ", so the text that follows reads on as one sentence.
          registro = getCurrentDateTime() + "VERIFICAÇÃO DE ACESSO AO SITE ";
          boolean check = true;
        // Re-checks both conditions with no pause until they hold; after that, check becomes false
        // and the rest of the body runs exactly once before the loop ends.
        while (check) {
            // Thanks to short-circuit evaluation, file_status.log is read only once quatenex.ini
            // exists.
            if (!verificarExistenciaArquivo(folderPath + CONFIG_FILE_PATH) || !checkFileStatusMain()) {
                continue;
            }else{
                check = false;
            }

            loadConfigurationFromFileMain();

              // There is no retry, so one false result counts as one failure.
              boolean loginSuccess = checkLoginStatusMainNet();

              if (loginSuccess) {
                  registro = registro+"foi concluída com sucesso.";
                  this.zeroStatus(LOGIN_STATUS_FILE_PATH);
              } else {
                  registro = registro+"ocorreu um erro.";
                  String filePath = folderPath + LOGIN_STATUS_FILE_PATH;

                  try {
                      File configFile = new File(filePath);
                      int newValue;

                      // A missing file means this is the first failure, so the count starts at 1;
                      // for example, a file holding 2 becomes 3.
                      if (configFile.exists()) {
                          int currentValue = this.readCurrentValueFromFile(configFile);
                          newValue = currentValue + 1;
                      } else {
                          newValue = 1;
                      }

                      // Overwrites the whole file with the bare number and no newline, which
                      // readCurrentValueFromFile later reads back as the first line.
                      this.writeNewValueToFile(configFile, newValue);

                  } catch (IOException e) {
                      handleIOException(e);
                  }
              }            
        }
    
        // Write the updated result to the file
    try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(this.folderPath + VERIFYLOGIN_STATUS_FILE_PATH, true))) {
        syncWriter.write(registro);
        syncWriter.newLine();
        registro = "";
    } catch (IOException e) {
        e.printStackTrace();
    }
        
        // Indicate that this thread has completed by counting down the latch
        latch.countDown();
    }
    
        
                          // Check_Login_Status MAIN METHOD
    private boolean checkLoginStatusMainNet() {
        // With missing credentials the request is skipped, and run logs the error and increments
        // the failure counter.
        if (emailConfig == null || emailConfig.trim().isEmpty() ||
            passConfig == null || passConfig.trim().isEmpty()) {
            return false;
        }

        try {
            String url = this.dominioSite+"controlers/api_check_login.php";

            String userParam = "user=" + URLEncoder.encode(emailConfig, StandardCharsets.UTF_8.toString());
            String passParam = "pass=" + URLEncoder.encode(passConfig, StandardCharsets.UTF_8.toString());

            String params = userParam + "&" + passParam;

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            con.setDoOutput(true);

            try (
                OutputStream os = con.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)
            ) {
                osw.write(params);
                osw.flush();
            }

            int responseCode = con.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The reply is decoded with the platform default charset, while the request body
                // was encoded as UTF-8.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    
                    // readLine drops line terminators, so "true" with a trailing newline passes,
                    // but surrounding spaces or a different case ("TRUE") count as a failure.
                    boolean result = "true".equals(response.toString());

                    return result;
                }
            } else {
                return false;
            }
        } catch (IOException e) {
            handleIOException(e);
            return false;
        }
    }
  
  
  
                          // CONFIG_FILE_PATH
  private void loadConfigurationFromFileMain() {
      String configFilePath = this.folderPath+CONFIG_FILE_PATH;
      File configFile = new File(configFilePath);

      if (!configFile.exists()) {
          return;
      }

      try {
          String content = new String(Files.readAllBytes(Paths.get(configFilePath)));
          // Lines split on line feeds; a trailing carriage return is removed by trim, and a
          // repeated key takes the later value.
          String[] lines = content.split("\n");

          for (String line : lines) {
              if (line.startsWith("Endereço de Email:")) {
                  this.emailConfig = line.substring("Endereço de Email:".length()).trim();
              } else if (line.startsWith("Senha:")) {
                  this.passConfig = line.substring("Senha:".length()).trim();
              } 
          }

      } catch (IOException e) {
          handleIOException(e);
      }
  }
    
                              // FILE_STATUS_FILE_PATH   
    private boolean checkFileStatusMain() {
        String filePath = this.folderPath+FILE_STATUS_FILE_PATH;
        File configFile = new File(filePath);
        
        // If no status file exists, nothing has been flagged and the gate opens.
        if (!configFile.exists()) {
            return true;
        }       

        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line = reader.readLine();

            if (line != null) {
                // Example: "0" or "-1" opens the gate and "1" keeps it closed; an empty file, a
                // non-numeric line, or a number with surrounding spaces falls through to false.
                int value = Integer.parseInt(line);

                return value <= 0;
            }
        } catch (IOException | NumberFormatException e) {
            // Parse and read errors are only printed, after which the method returns false and the
            // gate stays closed.
            handleNumberFormatException(e);
        }

        return false;
    }    
    
        
                          // Stutus de erro Zero 
     private void zeroStatus(String fileName) {
          
          // fileName begins with a separator, so the concatenation names a child of folderPath.
          String filePath = this.folderPath+fileName;
          int value = 0;
          
          // PrintWriter(String) creates or truncates the file and leaves "0" followed by a line
          // separator.
          try (PrintWriter writer = new PrintWriter(filePath)) {
            writer.println(value);
          } catch (IOException e) {
              e.printStackTrace();
          }       

     };      
     
  
                        // Data e Hora atual
     private String getCurrentDateTime() {
        // Obtém a data e hora atuais
        LocalDateTime currentDateTime = LocalDateTime.now();

        // Formata a data e hora no formato desejado
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("'Em' dd/MM/yyyy, 'às' HH:mm:ss, ");
        // The pattern yields day/month/year and hour:minute:second, wrapped in quoted literal
        // words and ending with ", " for the text appended after it.
        String formattedDateTime = currentDateTime.format(formatter);

        // Retorna a data e hora formatadas
        return formattedDateTime;
    }     
    
    
                              // Existencias de arquivos
    private boolean verificarExistenciaArquivo(String filePath) {
        File arquivo = new File(filePath);
        return arquivo.exists();
    }   
    
      
                        // Ler e Gravar valores dos erros
        private int readCurrentValueFromFile(File configFile) throws IOException {
            try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
                String line = reader.readLine();
                // An empty file counts as 0, so the next failure writes 1.
                if (line == null) {
                    return 0;
                }
                // Only the first line is parsed, and it must be a plain integer with no spaces.
                return Integer.parseInt(line);
            }
        }

        private void writeNewValueToFile(File configFile, int newValue) throws IOException {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(configFile))) {
                writer.write(Integer.toString(newValue));
            }
        }

        private void handleIOException(IOException e) {
            // Handle IOException
            e.printStackTrace();
        }

        private void handleNumberFormatException(Exception e) {
            // Handle NumberFormatException
            e.printStackTrace();
        }

    
}
