/*
 * Checks whether this app's version is current by POSTing to the site's version endpoint and
 * comparing the dotted version it returns with the local one. It writes 1 (outdated or check
 * failed) or 0 (up to date) to a status file in folderPath. It then counts down the shared latch
 * so a waiting thread can read the result.
 */
package com.quatenex.easyprint;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class ProcessoVer implements Runnable {

    private final String folderPath;
    private final String dominioSite;
    private final String version;
    private final CountDownLatch latch;
    /**
     * Joined onto folderPath by writeNewValueToFile to name the status file inside that folder.
     */
    private static final String VERSION_STATUS_FILE_PATH = File.separator + "version_status.log";

    public ProcessoVer(String folderPath, String dominioSite, String version, CountDownLatch latch) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
        this.version = version;
        this.latch = latch;
    }

    @Override
    public void run() {

        if (!checkVersionStatusMainNet()) {
            writeNewValueToFile(VERSION_STATUS_FILE_PATH, 1);
        } else {
            writeNewValueToFile(VERSION_STATUS_FILE_PATH, 0);
        }

        // Counted down only after the file is written, so a thread awaiting the latch reads the
        // final value.
        latch.countDown(); // Decrementa o contador do CountDownLatch após o processamento
    }

    private boolean checkVersionStatusMainNet() {
        try {
            // The path is appended directly, so dominioSite must end with a slash.
            String url = dominioSite + "controlers/api_version_easy_print.php";
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            int responseCode = con.getResponseCode();

            // Any non-200 response counts as outdated.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return false;
            }

            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                StringBuilder response = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                // Lines are joined before splitting, so a body of "1.2.10" becomes [1, 2, 10].
                int[] versionsite = Arrays.stream(response.toString().split("\\.")).mapToInt(Integer::parseInt).toArray();
                int[] versionapp = Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
                // Lexicographic compare: app [1,10] vs site [1,9] gives true, while app [1,2] vs
                // site [1,2,0] gives false because a shorter prefix sorts first.
                return Arrays.compare(versionapp, versionsite) >= 0;
            }
        } catch (IOException e) {
            handleIOException(e);
            return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void writeNewValueToFile(String fileName, int value) {
        Path filePath = FileSystems.getDefault().getPath(folderPath, fileName);

        // newBufferedWriter truncates any existing file, so it holds only this run's value.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(filePath))) {
            writer.println(value);
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    private void handleIOException(IOException e) {
        e.printStackTrace();
    }

}
