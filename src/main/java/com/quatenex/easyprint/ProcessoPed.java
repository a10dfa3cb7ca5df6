/*
 * Fetches and prints the next order for the configured account. It loads credentials and a printer
 * name from quatenex.ini, reads the last order id from user_id_pedido.log, and posts all three to
 * the order-check endpoint. A reply with four colon-separated fields updates the stored order id
 * and appends a timestamped description to sync_off_status.log. It also hands the HTML field to
 * the JavaFX application thread, which plays a sound, converts the HTML to a narrow PDF and sends
 * it to the printer; print failures write 1 to file_status.log. The latch is counted down in this
 * thread on early exits, or, once HTML has been queued, only after visualizeAndPrintHTML finishes
 * on the FX thread.
 */
package com.quatenex.easyprint;

import com.itextpdf.html2pdf.HtmlConverter;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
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
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.print.Printer;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

public class ProcessoPed implements Runnable {
    /**
     * Sent as the pedido parameter; starts at "0", is replaced by the value read from
     * user_id_pedido.log, and then by the server's second field.
     */
    private String user_id_pedido = "0";
    
    private String emailConfig;
    private String passConfig;
    /**
     * Resolved by name from the config; it stays null when the line is absent or names no JavaFX
     * printer, and printPdf then flags an error.
     */
    private Printer selectedPrinter;
    
    private String folderPath;
    private String dominioSite;
    
    /**
     * Counted down in one of several places, depending on which branch run and
     * checkPedidoStatusMainNet take.
     */
    private final CountDownLatch latch;
    private static final String USER_ID_PEDIDO_STATUS_FILE_PATH = File.separator + "user_id_pedido.log";

    private static final String CONFIG_FILE_PATH = File.separator + "quatenex.ini";
    private static final String FILE_STATUS_FILE_PATH = File.separator + "file_status.log";
    private static final String SYNC_STATUS_FILE_PATH = File.separator + "sync_off_status.log";
    
    public ProcessoPed(String folderPath, String dominioSite, CountDownLatch latch) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
        this.latch = latch;
    }
    
    @Override
    public void run() {
        if (verificarExistenciaArquivo(folderPath+CONFIG_FILE_PATH)) {
           loadConfigurationFromFileMain();
           // A missing, empty or non-numeric file yields 0, so the request then sends order id 0.
           user_id_pedido = String.valueOf(readCurrentValueFromFile(USER_ID_PEDIDO_STATUS_FILE_PATH));
           this.checkPedidoStatusMainNet();
        }else{
            // The only branch where run counts down itself; otherwise checkPedidoStatusMainNet or
            // the queued FX task does.
            latch.countDown();            
        }
    }

    
              // Check user_id_pedido Status Method
        private void checkPedidoStatusMainNet() {
            if (emailConfig == null || emailConfig.trim().isEmpty() ||
                passConfig == null || passConfig.trim().isEmpty()) {
                // Must count down before returning, because no FX task is queued on this path.
                latch.countDown();
                return;
            }

            try {
                String url = this.dominioSite+"controlers/api_check_pedido.php";

                String userParam = "user=" + URLEncoder.encode(emailConfig, StandardCharsets.UTF_8.toString());
                String passParam = "pass=" + URLEncoder.encode(passConfig, StandardCharsets.UTF_8.toString());
                String codepedidoParam = "pedido=" + URLEncoder.encode(user_id_pedido, StandardCharsets.UTF_8.toString());

                String params = userParam + "&" + passParam+ "&" + codepedidoParam;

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
                    // The reply is read as UTF-8, matching the encoding of the HTML it carries.
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                        StringBuilder response = new StringBuilder();
                        String inputLine;

                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }

                        // Os dados vêm separados por dois pontos ":", por isso vamos separar
                        String[] parts = response.toString().split(":", 4);

                        // split never returns null elements, so only the length matters: fewer
                        // than three colons means there is nothing to print.
                        if (parts.length >= 4 && parts[0] != null && parts[1] != null &&
                            parts[2] != null && parts[3] != null) {

                            user_id_pedido = parts[1].trim();
                            // The second field must be numeric for parseInt; the stored value is
                            // what the next run sends as pedido.
                            writeNewValueToFile(USER_ID_PEDIDO_STATUS_FILE_PATH, Integer.parseInt(user_id_pedido));

                            String descricaoPedido = parts[2].trim();
                            // Append mode keeps one timestamped line per received order.
                            try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(this.folderPath + SYNC_STATUS_FILE_PATH, true))) {
                                syncWriter.write(getCurrentDateTime()+ descricaoPedido+", Impressão.");
                                syncWriter.newLine();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            String htmlContent = parts[3].trim();
                            // Printing runs later on the JavaFX application thread; this method
                            // returns while the latch is still held, until that task counts it
                            // down.
                            Platform.runLater(() -> visualizeAndPrintHTML(htmlContent));
                        } else {
                            latch.countDown();
                        }
                    }
                } else {
                    latch.countDown();
                }
            } catch (IOException e) {
                handleIOException(e);
                latch.countDown();
            }
        }
         
        
       
                                  // Data e Hora atual
         private String getCurrentDateTime() {
            // Obtém a data e hora atuais
            LocalDateTime currentDateTime = LocalDateTime.now();

            // Formata a data e hora no formato desejado
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("'Em' dd/MM/yyyy, 'às' HH:mm:ss, ");
            String formattedDateTime = currentDateTime.format(formatter);

            // Retorna a data e hora formatadas
            return formattedDateTime;
         }     
         
                          // Método para visualizar e imprimir o conteúdo HTML
        private void visualizeAndPrintHTML(String htmlContent) {

            // Loads the bundled sound from the classpath as a URL string, the form the Media
            // constructor takes.
            String audioFilePath = getClass().getResource("/sound/campainha.mp3").toString();
            // Called twice with the same resource; each call builds its own Media and MediaPlayer.
            playAudio(audioFilePath);
            playAudio(audioFilePath);

            // Save the HTML content to a PDF file
            String pdfFile = folderPath+File.separator+"sendprint.pdf";
            
            try {
                convertHtmlToPdf(htmlContent, pdfFile);
                printPdf(pdfFile);
            } catch (IOException | PrinterException e) {
                e.printStackTrace();
                // Any conversion or printing exception sets the error flag in file_status.log; the
                // latch is still counted down just below.
                writeNewValueToFile(FILE_STATUS_FILE_PATH, "1");
            }
            // Reached after success and after caught exceptions, and releases the thread waiting
            // on this task.
            latch.countDown();
        };
        
        private void playAudio(String audioFilePath){
            Media sound = new Media(audioFilePath);
            MediaPlayer mediaPlayer = new MediaPlayer(sound);
            mediaPlayer.play();
        }; 
    
        // Method to convert HTML to PDF using JAVA iText-PDF
        private void convertHtmlToPdf(String htmlContent, String pdfFile) throws IOException {
            try (ByteArrayInputStream htmlSource = new ByteArrayInputStream(htmlContent.getBytes(StandardCharsets.UTF_8))) {
                // Cria um tamanho de página personalizado (largura de 48mm e altura de 297mm)
                PageSize customPageSize = PageSize.A4.rotate();
                // Values are PDF points (1/72 inch): 136.0632 / 72 × 25.4 = 48 mm and 841.89105 /
                // 72 × 25.4 = 297 mm. These explicit sizes replace the dimensions that rotate()
                // produced.
                customPageSize.setWidth(136.0632f);
                customPageSize.setHeight(841.89105f);

                try (FileOutputStream pdfDest = new FileOutputStream(pdfFile)) {
                    PdfWriter writer = new PdfWriter(pdfDest);
                    PdfDocument pdfDoc = new PdfDocument(writer);
                    // The default size applies to every page the converter creates, so long
                    // content continues on further 48 mm wide pages.
                    pdfDoc.setDefaultPageSize(customPageSize);
                    HtmlConverter.convertToPdf(htmlSource, pdfDoc);
                }
            }
        }
        // Method to print a PDF file using Apache PDFBox
        private void printPdf(String pdfFile) throws IOException, PrinterException {
            // Reloads from disk the PDF that convertHtmlToPdf wrote, so the conversion must finish
            // before this call.
            try (PDDocument documento = PDDocument.load(new File(pdfFile))) {
                if (this.selectedPrinter != null) {
                   // JavaFX printers and javax.print services are separate objects, so the
                   // configured printer is matched to a service by exact name.
                   PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);

                   // Encontrar o PrintService correspondente à impressora selecionada
                   PrintService printerToUse = null;
                   for (PrintService service : printServices) {
                       if (service.getName().equals(selectedPrinter.getName())) {
                           printerToUse = service;
                           break;
                       }
                   }

                   if (printerToUse != null) {
                       PrinterJob job = PrinterJob.getPrinterJob();
                       if (job != null) {
                           // PDFPageable takes page formats from the PDF itself, so the 48 mm
                           // width reaches the print job.
                           job.setPageable(new PDFPageable(documento));
                           job.setPrintService(printerToUse); // Definir o PrintService encontrado como impressora selecionada

                           // Iniciar o processo de impressão
                           job.print();
                       } else {
                           // No printer job is available, so the error is flagged instead.
                           writeNewValueToFile(FILE_STATUS_FILE_PATH, "1");
                       }
                   } else {
                       // No service carries that name, so the order is not printed and the error
                       // flag is set.
                       writeNewValueToFile(FILE_STATUS_FILE_PATH, "1");
                   }
                } else {
                    // No printer was configured or matched when the config was loaded.
                    writeNewValueToFile(FILE_STATUS_FILE_PATH, "1");
                }
            }
        }
     
    
                                 // Gravar valores dos arquivos
        private void writeNewValueToFile(String fileName, String value) {
            // Overwrites the file with the string and a line separator; a "1" here is what
            // ProcessoLog's checkFileStatusMain treats as a closed gate.
            Path filePath = FileSystems.getDefault().getPath(this.folderPath, fileName);
            try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(filePath))) {
                writer.println(value);
            } catch (IOException e) {
                handleIOException(e);
            }
        }
     
            
          

         private void loadConfigurationFromFileMain() {
             String configFilePath = this.folderPath+CONFIG_FILE_PATH;
             File configFile = new File(configFilePath);

             if (!configFile.exists()) {
                 return;
             }

             try {
                 // Decoded with the platform default charset; a trailing carriage return on each
                 // line is removed by trim.
                 String content = new String(Files.readAllBytes(Paths.get(configFilePath)));
                 String[] lines = content.split("\n");

                 for (String line : lines) {
                     if (line.startsWith("Endereço de Email:")) {
                         this.emailConfig = line.substring("Endereço de Email:".length()).trim();
                     } else if (line.startsWith("Senha:")) {
                         this.passConfig = line.substring("Senha:".length()).trim();
                     } else if (line.startsWith("Impressora:")) {
                         String printerName = line.substring("Impressora:".length()).trim();
                         // findFirst picks the first printer with that exact name; no match leaves
                         // selectedPrinter null.
                         this.selectedPrinter = Printer.getAllPrinters().stream()
                             .filter(printer -> printer.getName().equals(printerName))
                             .findFirst()
                             .orElse(null);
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
    
         // Gravar valores no arquivo 
          private void writeNewValueToFile(String fileName, int value) {
                // The same truncating write as the String overload, used here to store the order
                // id.
                Path filePath = FileSystems.getDefault().getPath(this.folderPath, fileName);
                try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(filePath))) {
                    writer.println(value);
                } catch (IOException e) {
                    handleIOException(e);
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

            private int readCurrentValueFromFile(String fileName) {
                 String filePath = folderPath+fileName;
                 File configFile = new File(filePath);

                 // isFile rules out a directory with that name, which then yields 0 as well.
                 if (configFile.exists() && configFile.isFile()) {
                     try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
                         String line = reader.readLine();
                         if (line == null) {
                             return 0;
                         }
                         try {
                             // Non-numeric content falls back to 0 instead of raising, so a
                             // damaged file starts again from order 0.
                             return Integer.parseInt(line);
                         } catch (NumberFormatException e) {
                             return 0;
                         }
                     } catch (IOException e) {
                         return 0;
                     }
                 }
                 return 0;
             }
    
    
}
