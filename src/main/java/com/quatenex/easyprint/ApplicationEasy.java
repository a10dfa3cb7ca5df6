/*
 * Runs the JavaFX desktop window of an order-printing client that keeps its working files under a
 * fixed local folder and shows one of two log files, newest line first. Startup shows a splash
 * screen, then blocks until a version-check worker counts down its latch. Only when the version
 * status file holds 0 or less, or is missing or unreadable, does it back up the folder, load the
 * configuration and start two daemon timers. One timer runs an order worker every 10 seconds and
 * refreshes the log view; the other runs a log worker and reloads the configuration every minute.
 * Workers, timers and menu handlers share state through small files under folderPath and through
 * the fields selectedLogFilePath, user_id and user_link.
 */
package com.quatenex.easyprint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Each background worker here (ProcessoVer, ProcessoInd, ProcessoLnk, ProcessoLog, ProcessoPed)
 * runs on its own thread with a CountDownLatch of count 1. Except for the log worker, the class
 * waits on that latch before it reads the files that follow that worker's run.
 */
public class ApplicationEasy extends Application {
    /**
     * Read-only log view. Besides showing text, it is the anchor the dialog methods use to find
     * the main window, so it must exist before any dialog opens.
     */
    private TextArea textArea;
    /**
     * Title above the log view. It starts as "Aguarde..." and is replaced with the label of the
     * selected log on each refresh.
     */
    private Label labeltitulo;
    /**
     * Ten-second order timer. It stays null when the version check fails, because the timers are
     * then never started; closeApplication checks for null for that reason.
     */
    private Timer statusUpdateTimer;
    /**
     * One-minute log and configuration timer, with the same null rule as statusUpdateTimer.
     */
    private Timer statusUpdateTimerLog;
    /**
     * Dialogs to close on exit. An entry is added after each dialog's showAndWait returns, so
     * every opening adds a new entry.
     */
    private List<Stage> openStages = new ArrayList<>();
    private DialogoBackup dialogoBackup;
    private DialogoSobre dialogoSobre;
    private DialogoConfiguracao dialogoConfiguracao;
    private Stage primaryStage;

	/**
	 * Root of every status, log, configuration and backup file. Each file constant below starts
	 * with File.separator, so plain concatenation such as folderPath + CONFIG_FILE_PATH gives
	 * C:\easymenuonline-print\quatenex.ini on Windows.
	 */
	private String folderPath = "C:\\easymenuonline-print";
    /**
     * Base site URL, taken from the dominioSite system property when it is set. Page paths are
     * appended without a separator, so the value needs its trailing slash.
     */
    private String DominioSite = System.getProperty("dominioSite", "https://cardapio-app.example/");
    /**
     * Version sent to the version check and shown on the splash screen and in the about dialog.
     */
    private String version = "1.0.0";
    /**
     * Numeric user id kept as text. It is "0" until the configuration loads, and becomes "0" again
     * whenever user_id.log is missing or not a plain integer.
     */
    private String user_id = "0";
    /**
     * Path appended to DominioSite to open the user's catalogue; empty until the configuration
     * loads.
     */
    private String user_link = "";
    /**
     * Log shown in the text area, stored as a name with a leading separator. The report menu items
     * write it on the FX thread, and both timer threads read it.
     */
    private String selectedLogFilePath = File.separator+"sync_off_status.log";
    /**
     * Configuration file. Its presence, together with the login and file status checks, decides
     * whether loadConfigurationFromFileMain starts the workers or opens the settings dialog.
     */
    private static final String CONFIG_FILE_PATH = File.separator+"quatenex.ini";
    /**
     * Status files whose first line holds an integer; checkStatusMain treats 0 or less as success.
     */
    private static final String FILE_STATUS_FILE_PATH = File.separator+"file_status.log";
    private static final String LOGIN_STATUS_FILE_PATH = File.separator+"login_status.log";
    private static final String VERSION_STATUS_FILE_PATH = File.separator+"version_status.log";
    /**
     * Files holding the user id and the catalogue path, read after the ID and link workers finish.
     */
    private static final String USER_ID_STATUS_FILE_PATH = File.separator+"user_id.log";
    private static final String USER_LINK_STATUS_FILE_PATH = File.separator+"user_link.log";


	/**
	 * Hands control to JavaFX, which creates the application and calls start on the FX thread.
	 */
	public static void main(String[] args) {
		launch(args);
	}
    /**
     * Runs on the FX thread, so every wait here holds the UI: first the splash screen's
     * showAndWait, then the version latch.
     */
    @Override
  	public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        // Builds and shows the main window. It returns only after the splash screen closes, about
        // 7 seconds later.
        interfacegrafica(primaryStage);
        CountDownLatch latch = new CountDownLatch(1);
        // The version worker receives the latch and counts it down when it is done; the status
        // file read below depends on that order.
        ProcessoVer processoVer = new ProcessoVer(folderPath,DominioSite,version,latch);
        Thread thread = new Thread(processoVer);
        thread.start();
        // Aguarda até que o latch seja decrementado
        try {
            // Blocks the FX thread until the version worker finishes. An interrupt is only
            // printed, and the check goes ahead anyway.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
            // The app counts as current when the version status holds 0 or less, or when the file
            // is missing or unreadable.
            if (checkStatusMain(VERSION_STATUS_FILE_PATH,0)){// verifica se o aplicativo está atualizado
          // Atualizar a lista de status assim que a página carregar
          inicializacao();
          // Both timers start with zero delay, so the first log-worker run and the first
          // order-worker run follow right away on their own threads.
          startStatusUpdateTimerLog();
          startStatusUpdateTimer();
    }else{
        // Versão desatualizada: oferece encerrar o aplicativo para atualizar
        setupCloseRequestObsoletoAPP(primaryStage);
    }
    } 

        /**
         * Asks whether to quit so the user can update. Answering No, or dismissing the dialog,
         * leaves the window open with no backup, no configuration load and no timers.
         */
        private void setupCloseRequestObsoletoAPP(Stage stage) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("A versão do aplicativo está desatualizada.");
            alert.setContentText("Gostaria de encerrar o aplicativo e prosseguir com a atualização?");
            alert.setHeaderText("Você pode baixar a nova versão em https://cardapio-app.example/softwares/impressaopedidos");
            Stage stagealert  = (Stage) alert.getDialogPane().getScene().getWindow();
            stagealert.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
            ButtonType simButton = new ButtonType("Sim", ButtonBar.ButtonData.YES);
            ButtonType naoButton = new ButtonType("Não", ButtonBar.ButtonData.NO);
            alert.getButtonTypes().setAll(simButton, naoButton);
            Optional<ButtonType> result = alert.showAndWait();
            // Compared by identity with the local ButtonType, so only this Sim button matches.
            if (result.isPresent() && result.get() == simButton) {
                closeApplication(stage);
            }
        }

        /**
         * Sets up the main stage, then blocks on the splash screen before the main window is
         * shown.
         */
        private void interfacegrafica(Stage primaryStage) {
            primaryStage.setTitle("QuateNex - Impressão de Pedidos");
            Image icon = new Image(getClass().getResourceAsStream("/img/logo.jpg"));
            primaryStage.getIcons().add(icon);
            BorderPane borderPane = createBorderPane();
            // The main window starts at 800 by 600 pixels.
            Scene scene = new Scene(borderPane, 800, 600);

            primaryStage.setScene(scene);
            // Installs the close-confirmation handler before the window is shown.
            setupCloseRequest(primaryStage);
            // The splash uses showAndWait, so primaryStage.show below runs only after the splash
            // hides itself.
            showSplashScreen(primaryStage); // Mostrar a splash screen
            primaryStage.show();
        }

        /**
         * Puts the log view in the centre. On top it stacks the menu bar, the title label and a
         * red note about the 10-second check period.
         */
        private BorderPane createBorderPane() {
            BorderPane borderPane = new BorderPane();
            // Assigned to the field here, because every later refresh and every dialog lookup uses
            // this instance.
            textArea = new TextArea();
            textArea.setEditable(false);

            // Adiciona a TextArea na região central
            borderPane.setCenter(textArea);

            // Cria a barra de menus e adiciona na região superior
            MenuBar menuBar = createMenuBar();
             // Also a field, so updateStatusTextArea can change it later through
             // Platform.runLater.
             labeltitulo = new Label("Aguarde...");
            Font font = Font.font("Arial", FontWeight.BOLD, 24);
            labeltitulo.setFont(font);
            StackPane stackPane = new StackPane(labeltitulo);
            Insets padding = new Insets(20);
            StackPane.setMargin(labeltitulo, padding);
            StackPane.setAlignment(labeltitulo, Pos.CENTER);

            // Configuração do layout
            VBox topContainer = new VBox();
         // Criação do label
        Label messageLabel = new Label("A cada 10 segundos, o programa realizará novas verificações.");
        Font font2 = Font.font("Arial", FontWeight.BOLD, 14);
        messageLabel.setFont(font2);
        messageLabel.setTextFill(Color.RED);
        messageLabel.setWrapText(true);
        VBox.setMargin(messageLabel, new Insets(0, 10, 10, 10));
        VBox vboxmessageLabel = new VBox(messageLabel);
			// Order matters: the menu bar sits above the title, which sits above the note.
			topContainer.getChildren().addAll(menuBar, stackPane,vboxmessageLabel);
            borderPane.setTop(topContainer);
            return borderPane;
        }

        /**
         * Builds five menus. Each item calls a method of this class, except the two report items,
         * which switch the shown log.
         */
        private MenuBar createMenuBar() {
            MenuBar menuBar = new MenuBar();
            // Constantes para as strings do menu
        final String menuMenuText = "Menu";
        final String configMenuText = "Configurações";
        final String relatoriosMenuText = "Relatórios";
        final String meucardapioMenuText = "Meu Catálogo";
        final String ajudaMenuText = "Ajuda";
        final String ofertaIndoorMenuText = "Abrir Tv Indoor";
        final String meuCardapioMenuText = "Visualizar";
        final String editarConfigText = "Editar";
        final String editarConfigTextReset = "Resetar Configurações";
        final String editarConfigTextBackup = "Recuperar cópia de segurança";
        final String LimparLogText = "Limpar Registros";
        final String sobreText = "Sobre";
        final String logAcessoSiteText = "Registro de Acesso ao Site";
        final String logFiltroArquivoText = "Registro de Impressão de Pedidos";

        // Itens de menu
        MenuItem editBlogItem = createMenuItem("Blog", (ActionEvent e) -> showBlog());
        MenuItem editStoreItem = createMenuItem("StoreEasy", (ActionEvent e) -> showStore());
        MenuItem editSociItem = createMenuItem("RedeSocial", (ActionEvent e) -> showSoci());
        MenuItem editLoginItem = createMenuItem("Acessar Site", (ActionEvent e) -> showLogin());
        MenuItem suporteItem = createMenuItem("Suporte", (ActionEvent e) -> showSuporte());
        MenuItem empresaItem = createMenuItem("Empresa", (ActionEvent e) -> showEmpresa());
        MenuItem precoItem = createMenuItem("Valores", (ActionEvent e) -> showValor());
        // Item de menu para abrir o indoor em um navegador
        MenuItem editOfertaIndoorItem = createMenuItem(ofertaIndoorMenuText, (ActionEvent e) -> showTvIndoor());
        MenuItem editmeucardapioItem = createMenuItem(meuCardapioMenuText, (ActionEvent e) -> showMeuCardapio());
        MenuItem editConfigItemBakup = createMenuItem(editarConfigTextBackup, (ActionEvent e) -> showBackupDialog());
        MenuItem editConfigItemReset = createMenuItem(editarConfigTextReset, (ActionEvent e) -> resetapp());
        MenuItem editConfigItem = createMenuItem(editarConfigText, (ActionEvent e) -> showConfigurationDialog());
       MenuItem limparlogrelatorioItem = createMenuItem(LimparLogText, (ActionEvent e) -> limparlogrelatorio());
        // These file names must match the LogFileType names, or the title falls back to
        // "Aguarde...".
        MenuItem logAcessoSiteItem = createLogMenuItem(logAcessoSiteText, "verify_login_status.log");
        MenuItem logFiltroArquivoItem = createLogMenuItem(logFiltroArquivoText, "sync_off_status.log");
        MenuItem sobreItem = createMenuItem(sobreText, (ActionEvent e) -> showSobreDialog());
        // Menus principais
        Menu menuMenu = createMenu(menuMenuText, editBlogItem, editStoreItem, editSociItem, editLoginItem);
        Menu configMenu = createMenu(configMenuText, editConfigItem,editConfigItemReset, editConfigItemBakup);
        Menu relatoriosMenu = createMenu(relatoriosMenuText, logAcessoSiteItem, logFiltroArquivoItem,limparlogrelatorioItem);
        Menu meucardapioMenu = createMenu(meucardapioMenuText, editmeucardapioItem,editOfertaIndoorItem);
        Menu ajudaMenu = createMenu(ajudaMenuText, suporteItem, sobreItem, precoItem, empresaItem);
        // Menus appear from left to right in this order.
        menuBar.getMenus().addAll(menuMenu, configMenu, relatoriosMenu, meucardapioMenu, ajudaMenu);
            return menuBar;
        }

        private MenuItem createMenuItem(String text, EventHandler<ActionEvent> action) {
            MenuItem item = new MenuItem(text);
            item.setOnAction(action);
            return item;
        }

        private Menu createMenu(String text, MenuItem... items) {
            Menu menu = new Menu(text);
            menu.getItems().addAll(items);
            return menu;
        }

        /**
         * Builds a report item that switches the shown log. It stores the choice in
         * selectedLogFilePath, which the 10-second timer also reads, so later automatic refreshes
         * keep showing this log.
         */
        private MenuItem createLogMenuItem(String text, String logFileName) {
            return createMenuItem(text, e -> {
                // Placeholder only. updateStatusTextArea then reads the file on the FX thread and
                // replaces this text in a later Platform.runLater.
                textArea.clear();
                textArea.setText("Carregando...");
                selectedLogFilePath = File.separator + logFileName;
                updateStatusTextArea(); // Update the display
            });
        } 

        /**
         * Opens the contact page in the default browser by handing the URL to the Windows shell
         * through rundll32. Any exec failure is only printed.
         */
        private void showSuporte() {
            String url = DominioSite+"contato";
            try {
                // Every show... method below uses this same pattern; only the appended path
                // differs.
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } 
        
        private void showEmpresa() {
            String url = DominioSite+"empresa";
            try {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } 

        /**
         * "#price" is a fragment, so the browser opens the home page at that anchor.
         */
        private void showValor() {
            String url = DominioSite+"#price";
            try {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } 
        
        private void showLogin() {
                    String url = DominioSite+"login";
                    try {
                        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
        }      

        private void showBlog() {
                    String url = DominioSite+"blog";
                    try {
                        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
        }
            
        private void showStore() {
                    String url = DominioSite+"store";
                    try {
                        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
        } 
        
        private void showSoci() {
                    String url = DominioSite+"socieasy";
                    try {
                        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
        }                          

        private void showTvIndoor() {
            // For a user_id of "42" this opens DominioSite + "indoor/42". Before the configuration
            // loads, user_id is "0".
            String url = DominioSite+"indoor/" + user_id;
            try {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }        
        private void showMeuCardapio() {
                    // With an empty user_link this opens the bare site root.
                    String url = DominioSite+user_link;
                    try {
                        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
        }     
        
        /**
         * After confirmation, rewrites both report logs to a single timestamped line and refreshes
         * the view.
         */
        private void limparlogrelatorio() {
            if (showConfirmationDialog("Você tem certeza de que deseja excluir todos os registros de Relatórios?")) {
                // zeroStatusMainText truncates the file rather than deleting it, so the view shows
                // the cleared message instead of the startup placeholder.
                zeroStatusMainText(File.separator+"verify_login_status.log");
                zeroStatusMainText(File.separator+"sync_off_status.log");
                updateStatusTextArea(); // Update the display
            }
        }

        /**
         * After confirmation, deletes only the plain files directly inside folderPath. Subfolders,
         * including backups, stay.
         */
        private void resetapp() {
            if (showConfirmationDialog("Deseja restaurar o aplicativo, excluindo todos os arquivos, com exceção da pasta de backup, para que você possa recuperar os dados?")) {
                try {
                    Path dirPath = Paths.get(folderPath);
                    if (Files.exists(dirPath) && Files.isDirectory(dirPath)) {
                        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dirPath)) {
                            for (Path path : directoryStream) {
                                // Skips directories, so files inside subfolders are untouched.
                                if (Files.isRegularFile(path)) {
                                    // A failure here stops the loop and leaves the remaining files
                                    // in place. The success alert is skipped, and the error is
                                    // only printed.
                                    Files.delete(path);
                                }
                            }
                        }
                    }
                    // Success alert. Choosing Fechar runs closeApplication on the main stage; Não
                    // keeps the app running without its files until it is restarted.
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Resetado  com êxito.");
                    alert.setHeaderText("Por favor, encerre o aplicativo e o abra novamente.");
                    Stage stagealert  = (Stage) alert.getDialogPane().getScene().getWindow();
                    stagealert.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
                    ButtonType simButton = new ButtonType("Fechar", ButtonBar.ButtonData.YES);
                    ButtonType naoButton = new ButtonType("Não", ButtonBar.ButtonData.NO);
                    alert.getButtonTypes().setAll(simButton, naoButton);
                    Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent() && result.get() == simButton) {
                    closeApplication(primaryStage);
                }
                } catch (IOException e) {
                e.printStackTrace();
                }
            }
        }
        

        /**
         * Opens the backup dialog modally, owned by the main window, but only while that window is
         * showing.
         */
        private void showBackupDialog() {
             if (textArea.getScene().getWindow().isShowing()) {
                dialogoBackup = new DialogoBackup(folderPath,DominioSite);
                dialogoBackup.initOwner(textArea.getScene().getWindow());
                dialogoBackup.showAndWait(); // showAndWait abre a caixa de diálogo modal
                // Added only after the modal dialog has closed.
                openStages.add(dialogoBackup);
           }            
        }

        /**
         * Can be reached from the one-minute timer through loadConfigurationFromFileMain. When
         * called off the FX thread, it reposts itself to the FX thread and returns at once.
         */
        private void showConfigurationDialog() {
    if (!Platform.isFxApplicationThread()) { // chamado pelo timer: abre a janela na thread do JavaFX
        Platform.runLater(this::showConfigurationDialog);
        return;
    }
    // Skips when a settings dialog is already open, so repeated timer ticks don't stack dialogs.
    if (textArea.getScene().getWindow().isShowing() && (dialogoConfiguracao == null || !dialogoConfiguracao.isShowing())) {
        dialogoConfiguracao = new DialogoConfiguracao(folderPath, DominioSite);
        dialogoConfiguracao.initOwner(textArea.getScene().getWindow());
        dialogoConfiguracao.showAndWait();
        openStages.add(dialogoConfiguracao);
        // Reloads the configuration once the dialog closes. If it is still incomplete, that call
        // opens the dialog again.
        loadConfigurationFromFileMain();
        // Refreshes the title and the log after the new settings take effect.
        updateStatusTextArea(); 
    }
}

        /**
         * Opens the about dialog, which shows the app version, modally over the main window.
         */
        private void showSobreDialog() {
             if (textArea.getScene().getWindow().isShowing()) {
                                dialogoSobre = new DialogoSobre(version);
                                dialogoSobre.initOwner(textArea.getScene().getWindow());
                                dialogoSobre.showAndWait(); // showAndWait abre a caixa de diálogo modal
                                openStages.add(dialogoSobre);
                
                    }
        }
      

        /**
         * Replaces the window's close action with a confirmation; the window closes only through
         * closeApplication.
         */
        private void setupCloseRequest(Stage stage) {
            stage.setOnCloseRequest(e -> {
                // Consuming the event cancels JavaFX's default close, whatever the answer.
                e.consume();
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Confirmação");
                alert.setHeaderText("Deseja realmente fechar a aplicação?");
                alert.setContentText("Certifique-se de que todas as tarefas foram concluídas.");

                Stage stagealert  = (Stage) alert.getDialogPane().getScene().getWindow();
                stagealert.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
                ButtonType simButton = new ButtonType("Sim", ButtonBar.ButtonData.YES);
                ButtonType naoButton = new ButtonType("Não", ButtonBar.ButtonData.NO);
                alert.getButtonTypes().setAll(simButton, naoButton);
                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent() && result.get() == simButton) {
                    closeApplication(stage);
                }
            });
        }

        /**
         * Shutdown sequence. It waits 10 seconds, cancels both timers where they exist, and closes
         * the recorded dialogs and the given stage. It then force-ends the JVM by running taskkill
         * on its own process id, which is the part of the runtime name before "@", so "1234@host"
         * gives 1234. Each step catches and prints its own exceptions, so the next step still
         * runs.
         */
        private void closeApplication(Stage stage) {
            try {
                // Runs on the FX thread, so the window stays unresponsive during these 10 seconds.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // Null when the app was found outdated, because the timers were never started.
                if(statusUpdateTimerLog!=null){
                statusUpdateTimerLog.cancel();
                }
                } catch (Exception e) {
                e.printStackTrace();
                }
            try {
                if(statusUpdateTimer!=null){
            statusUpdateTimer.cancel();
                }
                } catch (Exception e) {
                 e.printStackTrace();
                }
            // Fecha todos os estágios abertos
            for (Stage openStage : openStages) {
             // Closing a stage that is already hidden has no effect, so repeated entries in the
             // list cause no change.
             openStage.close();
            }

            // Fecha a janela principal
            stage.close();

            // Encerra a aplicação
            try {
            // Obtenha o PID do processo atual
            String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

            // Monte o comando para encerrar o processo
            String comando = "taskkill /F /PID " + pid;

            // Execute o comando para encerrar o processo
            Process processo = Runtime.getRuntime().exec(comando);

            // Aguarde a finalização do processo
            processo.waitFor();

            System.out.println("Aplicação encerrada com sucesso.");
            } catch (Exception e) {
             e.printStackTrace();
            }
        }

    /**
     * Shows an undecorated splash with the logo image above the name and version, on a rounded
     * dark panel centred on the primary screen. It blocks the caller until the splash hides itself
     * after 7 seconds.
     */
    private void showSplashScreen(Stage primaryStage) {
    Stage splashStage = new Stage();
    splashStage.initStyle(StageStyle.UNDECORATED);

    // Carregar a imagem do splash screen
    String splashImagePath = "/img/splash.jpg";
    Image splashImage = new Image(getClass().getResourceAsStream(splashImagePath));
    ImageView imageView = new ImageView(splashImage);

    // Criar o texto da splash screen
    Text splashText = new Text("quatenex -  Impressão de Pedidos "+version);
    splashText.setStyle("-fx-font-size: 24px; -fx-fill: #d1d6dd; -fx-font-weight: bold;");

    // Criar um StackPane para centralizar o texto
    StackPane stackPane = new StackPane(splashText);
    stackPane.setPadding(new Insets(10, 10, 10, 10));

    // Calcular o tamanho final da splash screen
    double splashWidth = splashImage.getWidth();
    // Height is the image height plus the text height plus 30 pixels; for example, a 400-pixel
    // image with 32-pixel text gives 462.
    double splashHeight = splashImage.getHeight() + splashText.getBoundsInLocal().getHeight() + 30; // Ajuste a altura conforme necessário

    // Criar um retângulo com bordas arredondadas e cor de fundo
    Rectangle backgroundRect = new Rectangle(splashWidth, splashHeight);
    // Panel colour behind the image and the text.
    backgroundRect.setFill(Color.rgb(26, 51, 68)); // Defina a cor preferida aqui
    backgroundRect.setArcWidth(20);
    backgroundRect.setArcHeight(20);

    // Criar um VBox para organizar a imagem e o texto verticalmente
    VBox vbox = new VBox(imageView, new VBox(stackPane));
    vbox.setAlignment(Pos.CENTER);


    // Centralizar o texto
    vbox.setAlignment(Pos.CENTER);


    // Adicionar o retângulo e o VBox em um StackPane
    StackPane splashLayout = new StackPane(backgroundRect, vbox);

    // Adicionar bordas arredondadas na splash screen final
    Rectangle clipRect = new Rectangle(splashWidth, splashHeight);
    // Same size and 20-pixel arcs as the background, so the clip rounds the corners of the whole
    // layout.
    clipRect.setArcWidth(20);
    clipRect.setArcHeight(20);
    splashLayout.setClip(clipRect);

    // The scene uses the computed size, so the window matches the panel and its clip exactly.
    Scene splashScene = new Scene(splashLayout, splashWidth, splashHeight);
    splashScene.setFill(Color.TRANSPARENT);

    // Centralizar a splash screen na tela principal
    Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
    // Centres the splash within the screen's visual bounds. For example, an area 1920 pixels wide
    // starting at 0 and a splash 600 pixels wide give x = 660.
    splashStage.setX(primaryScreenBounds.getMinX() + (primaryScreenBounds.getWidth() - splashWidth) / 2);
    splashStage.setY(primaryScreenBounds.getMinY() + (primaryScreenBounds.getHeight() - splashHeight) / 2);

    splashStage.setScene(splashScene);

    // Definir a duração da splash screen
    Duration splashDuration = Duration.seconds(7);
    PauseTransition splashPause = new PauseTransition(splashDuration);
    // The pause drives the closing: hiding the stage ends the showAndWait below.
    splashPause.setOnFinished(event -> splashStage.hide());
    splashPause.play();

    // Starts a nested event loop, so the pause animation keeps running while the caller waits.
    splashStage.showAndWait();
}

            /**
             * Runs once after a passed version check. It makes sure folderPath and its backups
             * folder exist, prunes old backups, zips the folder into a new backup, then loads the
             * configuration.
             */
            private void inicializacao() {
                File folder = new File(folderPath);

                // Verificar se o diretório já existe
                if (!folder.exists()) {
                    // Tentar criar o diretório
                    if (folder.mkdir()) {
                    }
                } 

                // Hyphens in the time replace colons, which Windows file names cannot contain.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy 'às' HH-mm-ss");
                // Obtém a data e hora atual
                String backupFolder = "backups"; // Nome da pasta a ser excluída do backup
                // The zip goes inside the backups folder, which addFolderToZip skips, so a backup
                // never contains earlier backups.
                String zipFileName = folderPath + File.separator + backupFolder + File.separator+"BACKUP Em " + dateFormat.format(new Date()) + ".zip";
                
                File backupDir = new File(folderPath + File.separator + backupFolder);
                if (!backupDir.exists()) {
                 if (backupDir.mkdir()) {
                }
                }

                // Obtém a lista de arquivos na pasta
                if (backupDir.exists() && backupDir.isDirectory()) {
                    // Sorted newest first by modification time, so positions from index 10 onward
                    // hold the oldest files.
                    File[] files = backupDir.listFiles();
                    Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
                    int maxToKeep = 10;
                    // With 12 files, indexes 10 and 11 are deleted and 10 remain; the new zip made
                    // just below brings the count to 11. Delete failures are ignored.
                    for (int i = maxToKeep; i < files.length; i++) {
                        files[i].delete();
                    }
                }
                createZipBackup(folderPath, zipFileName, backupFolder);
                // Runs on the FX thread here, so the waits for the ID and link workers also block
                // the UI.
                loadConfigurationFromFileMain();
            }

            /**
             * Overwrites the named log, given as a name with a leading separator, with one line:
             * the current date prefix followed by the cleared message.
             */
            private void zeroStatusMainText(String fileName) {
                 String filePath = folderPath + fileName;
                try (PrintWriter writer = new PrintWriter(filePath)) {
                        writer.println(getCurrentDateTime()+"Logs foram apagados com êxito.");
                   } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            private String getCurrentDateTime() {
                LocalDateTime currentDateTime = LocalDateTime.now();
                // The pattern ends in ", " so the result can prefix a message directly, giving "Em
                // dd/MM/yyyy, às HH:mm:ss, " followed by the message.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("'Em' dd/MM/yyyy, 'às' HH:mm:ss, ");
                String formattedDateTime = currentDateTime.format(formatter);
                return formattedDateTime;
            }

            /**
             * Called at startup, from the one-minute timer thread and after the settings dialog
             * closes. When the configuration file exists and both the login and file status are 0
             * or less, it runs the ID and link workers in parallel, waits for both, and then reads
             * user_id and user_link from their files. Otherwise it opens the settings dialog.
             */
            private void loadConfigurationFromFileMain() {
                    String configFilePath = folderPath + CONFIG_FILE_PATH;
                    Path configFile = Paths.get(configFilePath);

                    // Missing status files count as success, so on a first run only the
                    // configuration file's presence decides the branch.
                    if (Files.exists(configFile) && checkStatusMain(LOGIN_STATUS_FILE_PATH,0) && checkStatusMain(FILE_STATUS_FILE_PATH,0)) {
                 
                            // Criar um latch com contagem 1
                        CountDownLatch latch = new CountDownLatch(1);
                        ProcessoInd processoInd = new ProcessoInd(folderPath,DominioSite,latch);
                        Thread thread = new Thread(processoInd);
                        thread.start();

                        // Started before either wait, so both workers run at the same time.
                        CountDownLatch latchlink = new CountDownLatch(1);
                        ProcessoLnk processoLnk = new ProcessoLnk(folderPath,DominioSite,latchlink);
                        Thread threadlnk = new Thread(processoLnk);
                        threadlnk.start();
                        
                        // Aguarda até que o latch seja decrementado
                        try {
                            // Waits for both latches in turn. An interrupt skips the remaining
                            // wait, and the files are read anyway.
                            latch.await();
                            latchlink.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Stored as text for building URLs; a missing or non-numeric file gives
                        // "0".
                        user_id = String.valueOf(readCurrentValueFromFile(USER_ID_STATUS_FILE_PATH));
                        // Empty string when the file is missing or empty.
                        user_link = readCurrentValueFromFileString(USER_LINK_STATUS_FILE_PATH);

                          
                   
                    } else {
                        // From a timer thread this only posts the dialog to the FX thread and
                        // returns.
                        showConfigurationDialog();
                    }
            }

                    //Tipos de arquivos de registro
        enum LogFileType {
            /**
             * Maps each report log file name to the title shown above the text area.
             */
            VERIFY_LOGIN("verify_login_status.log","Verificar Status de Login"),
            SYNC_OFF("sync_off_status.log","Registros de Impressão de Pedidos");

            private final String fileName;
            private final String label;

            LogFileType(String fileName, String label) {
                this.fileName = fileName;
                this.label = label;
            }

            /**
             * Linear search by exact file name, without the separator. An unknown name falls back
             * to the same "Aguarde..." text the title starts with.
             */
            public static String getLabelFromFileName(String fileName) {
            for (LogFileType type : values()) {
                if (type.fileName.equals(fileName)) {
                return type.label;
                }
            }
                return "Aguarde...";
            }
        }

            /**
             * Every minute, on the timer's own thread, starts the log worker without waiting for
             * it, then reloads the configuration and refreshes the view. Fixed-rate scheduling
             * with zero delay makes the first run immediate.
             */
            private void startStatusUpdateTimerLog() {
                    // Daemon thread, so a pending timer alone does not keep the JVM running.
                    statusUpdateTimerLog = new Timer(true);
                    statusUpdateTimerLog.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            CountDownLatch latchlog = new CountDownLatch(1);
                            ProcessoLog processoLog = new ProcessoLog(folderPath,DominioSite,latchlog);
                            Thread threadlog = new Thread(processoLog);
                            threadlog.start();
                            // Can block this timer thread while the ID and link workers run, which
                            // delays the next tick.
                            loadConfigurationFromFileMain();
                            updateStatusTextArea();
                        }
                    }, 0, 60 * 1000); // Atualizar a cada um minuto
            }

            /**
             * Every 10 seconds, runs the order worker and waits for it before refreshing the view,
             * so the display follows each completed run.
             */
            private void startStatusUpdateTimer() {
                    statusUpdateTimer = new Timer(true);
                    statusUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {

                            CountDownLatch latchpedido = new CountDownLatch(1);
                            ProcessoPed processoPed = new ProcessoPed(folderPath,DominioSite,latchpedido);
                            Thread threadpedido = new Thread(processoPed);
                            threadpedido.start();

                            try {
                                 // All runs share the one timer thread, so a run that takes longer
                                 // than 10 seconds delays the next one. Fixed-rate scheduling then
                                 // runs the missed ticks back to back.
                                 latchpedido.await();
                               } catch (InterruptedException e) {
                               e.printStackTrace();
                            }
                            updateStatusTextArea();                    
                        }
                    }, 0, 10 * 1000); // Atualizar a cada 10 segundos
            }

            /**
             * Called from both timer threads and from the FX thread. It reads the file on the
             * caller's thread and posts every UI change through Platform.runLater.
             */
            private void updateStatusTextArea() {
                // Read once, so a menu change during this call cannot mix two logs.
                String logFileName = selectedLogFilePath;
                // Strips the separators to match LogFileType names, so File.separator +
                // "sync_off_status.log" becomes "sync_off_status.log".
                String labelText = LogFileType.getLabelFromFileName(logFileName.replace(File.separator, ""));
                Platform.runLater(() -> labeltitulo.setText(labelText));
                String filePath = folderPath + logFileName;

                File logFile = new File(filePath);
                if (logFile.exists()) {
                    try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
                        Deque<String> linesDeque = new ArrayDeque<>();

                        String line;
                        // Loads the whole file into memory on each refresh.
                        while ((line = reader.readLine()) != null) {
                            linesDeque.addLast(line); // Adiciona a linha ao final da deque
                        }

                        StringBuilder logText = new StringBuilder();
                        // Taking lines from the tail reverses their order: lines A, B, C show as
                        // C, B, A, so the newest entry is on top.
                        while (!linesDeque.isEmpty()) {
                            logText.append(linesDeque.removeLast()).append(System.lineSeparator()); // Inverte a ordem e adiciona à StringBuilder
                        }

                        Platform.runLater(() -> {
                            textArea.clear();
                            textArea.setText(logText.toString());
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        Platform.runLater(() -> {
                            textArea.clear();
                            textArea.setText("Erro ao ler o arquivo de registro.");
                        });
                    }
                } else {
                    // Shown until a worker creates the log.
                    Platform.runLater(() -> {
                        textArea.clear();
                        textArea.setText("Iniciando processo de registro, aguarde um instante...");
                    });
                }
            }

            /**
             * Returns the first line of the named file, or "" when the file is missing, empty or
             * unreadable.
             */
            private String readCurrentValueFromFileString(String fileName) {
                    String filePath = folderPath + fileName;
                    File configFile = new File(filePath);

                if (configFile.exists() && configFile.isFile()) {
                    try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
                        String line = reader.readLine();
                        if (line != null) {
                             return line;
                        }
                     } catch (IOException e) {
                        e.printStackTrace();
                    }
                 return "";    
                }
                    return "";
            }

            /**
             * Returns the first line as an int, or 0 when the file is missing, empty, unreadable
             * or not a plain integer. "42" gives 42, while " 42" gives 0, because parseInt allows
             * no spaces.
             */
            private int readCurrentValueFromFile(String fileName) {
                    String filePath = folderPath + fileName;
                    File configFile = new File(filePath);

                if (configFile.exists() && configFile.isFile()) {
                    try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
                        String line = reader.readLine();
                        if (line != null) {
                            try {
                                return Integer.parseInt(line);
                            } catch (NumberFormatException e) {
                                // Formato inválido no arquivo: retorna 0
                            }
                        }
                } catch (IOException e) {
                     // Arquivo não pôde ser aberto: retorna 0
                    }
                return 0;    
                }
                    return 0;
            }

            /**
             * True when the first line is an integer no greater than maxValue; with maxValue 0,
             * "0" and "-1" pass and "1" fails. A missing file, an empty file or a non-numeric line
             * also gives true.
             */
            private boolean checkStatusMain(String fileName, int maxValue) {
                String filePath = folderPath + fileName;
                File configFile = new File(filePath);

                if (!configFile.exists()) {
                    return true; // Retorna verdadeiro se o arquivo não existir
                }

                 try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
                    String line = reader.readLine();
                     if (line != null) {
                         int value = Integer.parseInt(line);
                         return value <= maxValue;
                    }
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                  }

                 // Reached for empty files and after any read or parse error.
                 return true; // Retorna verdadeiro por padrão se ocorrer algum problema
           }

            //Cria o backup
            private static void createZipBackup(String sourceDirectory, String zipFileName, String excludedFolder) {
                // Writes a zip of the whole source folder to zipFileName, leaving out any
                // subfolder named excludedFolder. Errors are printed and may leave a partial zip.
                try (FileOutputStream fos = new FileOutputStream(zipFileName);
                     ZipOutputStream zos = new ZipOutputStream(fos)) {
                    // O backup leva a senha do quatenex.ini: só o dono pode lê-lo
                    new File(zipFileName).setReadable(false, false);
                    // The first call drops read access for all users; the second restores it for
                    // the owner alone. Neither result is checked.
                    new File(zipFileName).setReadable(true, true);

                    File sourceFolder = new File(sourceDirectory);
                    // The folder's own name prefixes every entry, so the folder extracts as one
                    // directory, for example "easymenuonline-print/quatenex.ini".
                    addFolderToZip(sourceFolder, sourceFolder.getName(), zos, excludedFolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            //Adiciona um arquivo ao zip do backup
            private static void addFileToZip(File file, String entryName, ZipOutputStream zos) throws IOException {
                // Copies one file into a new zip entry in 1024-byte chunks. The entry is closed
                // after the input stream, and any read error propagates to createZipBackup.
                try (FileInputStream fis = new FileInputStream(file)) {
                    ZipEntry zipEntry = new ZipEntry(entryName);
                    zos.putNextEntry(zipEntry);

                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                }
                zos.closeEntry();
            }

            /**
             * Shows a modal yes/no dialog with the app icon. It returns true only when "Sim" is
             * chosen; any other outcome returns false.
             */
            private boolean showConfirmationDialog(String msg) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Confirmação");
                alert.setHeaderText(null);
                alert.setContentText(msg);

                // Alterar os botões padrão
                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));

                ButtonType buttonTypeSim = new ButtonType("Sim");
                ButtonType buttonTypeNao = new ButtonType("Não");
                alert.getButtonTypes().setAll(buttonTypeSim, buttonTypeNao);

                Optional<ButtonType> result = alert.showAndWait();

                // Retorna true se o botão "Sim" foi pressionado, caso contrário, false
                if (result.isPresent() && result.get() == buttonTypeSim) {
                    return true;
                } else {
                    return false;
                }
            }

            /**
             * Walks the folder recursively and names entries with "/" separators, as the zip
             * format expects. A folder named excludedFolder is skipped at any depth, not only at
             * the top.
             */
            private static void addFolderToZip(File folder, String parentFolder, ZipOutputStream zos, String excludedFolder) throws IOException {
                for (File file : folder.listFiles()) {
                    if (file.isDirectory() && file.getName().equals(excludedFolder)) {
                        // Ignora a pasta de backups ao realizar o backup
                        continue;
                    } else if (file.isDirectory()) {
                        addFolderToZip(file, parentFolder + "/" + file.getName(), zos, excludedFolder);
                    } else {
                        addFileToZip(file, parentFolder + "/" + file.getName(), zos);
                    }
                }
            }

}
