/*
 * Runs once as a Runnable: if quatenex.ini exists in folderPath, it reads the email and password
 * lines, posts them to the site's user-link endpoint, and writes either the returned link or an
 * empty line to user_link.log in the same folder. The network check sets the user_link field as a
 * side effect, and run writes that field only after the check returns true. The latch is counted
 * down at the end of run, whether or not the config file exists.
 */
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

public class ProcessoLnk implements Runnable {
    /**
     * Starts empty and is set only by checkUserLinkStatusMainNet, from the second field of the
     * reply.
     */
    private String user_link = "";
    private String emailConfig;
    private String passConfig;
    
    private String folderPath;
    private String dominioSite;
    /**
     * Shared with the thread that started this task, and counted down once at the end of run.
     */
    private final CountDownLatch latch;


    /**
     * Begins with a separator, so folderPath + this names a child of the folder; it is also passed
     * as the second segment to getPath.
     */
    private static final String USER_LINK_STATUS_FILE_PATH = File.separator + "user_link.log";
    private static final String CONFIG_FILE_PATH = File.separator + "quatenex.ini";
    
  public ProcessoLnk(String folderPath, String dominioSite, CountDownLatch latch) {
    this.folderPath = folderPath;
    this.dominioSite = dominioSite;
    this.latch = latch;
  }
  
  
     @Override
    public void run() {
        // Without the config file nothing is loaded or sent, and user_link.log keeps whatever it
        // held before.
        if (verificarExistenciaArquivo(folderPath+CONFIG_FILE_PATH)) {
           loadConfigurationFromFileMain();
           // A false result covers missing credentials, a non-200 status, a reply without a colon,
           // and I/O errors; the log is then overwritten with an empty line, so an old link does
           // not remain.
           if (this.checkUserLinkStatusMainNet() == true) {
                writeNewValueToFile(USER_LINK_STATUS_FILE_PATH, user_link);
            }else{
                writeNewValueToFile(USER_LINK_STATUS_FILE_PATH, "");
            }
        }
        
        // Indicate that this thread has completed by counting down the latch
        latch.countDown();
    }
    
     
              
               // Check_user_link_Status
    private boolean checkUserLinkStatusMainNet() {
        // If the config lacks the matching lines, both fields stay null and the request is
        // skipped.
        if (emailConfig == null || emailConfig.trim().isEmpty() ||
            passConfig == null || passConfig.trim().isEmpty()) {
            return false;
        }

        try {
            // dominioSite is concatenated as is, so it needs a trailing slash for the path to join
            // correctly.
            String url = this.dominioSite+"controlers/api_user_link.php";

            String userParam = "user=" + URLEncoder.encode(emailConfig, StandardCharsets.UTF_8.toString());
            String passParam = "pass=" + URLEncoder.encode(passConfig, StandardCharsets.UTF_8.toString());

            // Each value is URL-encoded first, so characters such as & or = in the password cannot
            // split the form pairs.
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

            // getResponseCode sends the request and blocks until the status line arrives.
            int responseCode = con.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;

                    // Lines are joined with no separator, so a multi-line reply becomes one string
                    // before the split.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }

                    // Os dados vêm separados por dois pontos ":", por isso vamos separar
                    String[] parts = response.toString().split(":");

                    if (parts.length >= 2 && parts[0] != null && parts[1] != null) {
                        // user_link is assigned even when the first field is not "true"; in that
                        // case run ignores it and writes an empty line.
                        this.user_link = parts[1].trim();
                        return "true".equals(parts[0].trim());
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } catch (IOException e) {
            handleIOException(e);
            return false;
        }
    }
    
   
 

  private void loadConfigurationFromFileMain() {
      String configFilePath = this.folderPath+CONFIG_FILE_PATH;
      File configFile = new File(configFilePath);

      if (!configFile.exists()) {
          return;
      }

      try {
          // Decodes with the platform default charset and splits on line feeds; a trailing
          // carriage return from CRLF files is removed by the later trim.
          String content = new String(Files.readAllBytes(Paths.get(configFilePath)));
          String[] lines = content.split("\n");

          for (String line : lines) {
              // A prefix must start the line exactly, with no leading spaces; if a key appears
              // twice, the later line wins.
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
    
    private boolean verificarExistenciaArquivo(String filePath) {
        File arquivo = new File(filePath);
        return arquivo.exists();
    }
    
    private void writeNewValueToFile(String fileName, String value) {
        // Newly creates or truncates the file, then writes the value followed by a line separator.
        Path filePath = FileSystems.getDefault().getPath(this.folderPath, fileName);
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(filePath))) {
            writer.println(value);
        } catch (IOException e) {
            handleIOException(e);
        }
    }
    

    /**
     * Only prints the stack trace, so callers go on with their default results.
     */
    private void handleIOException(IOException e) {
        // Handle IOException
        e.printStackTrace();
    }

    private void handleNumberFormatException(Exception e) {
        // Handle NumberFormatException
        e.printStackTrace();
    }
    
}
