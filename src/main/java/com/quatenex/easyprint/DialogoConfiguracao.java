/*
 * Shows a JavaFX window where the user enters an email, a password and picks a printer. The form
 * is pre-filled from a config file of prefixed lines in folderPath, and saving writes the same
 * format back. When the window is built, two numeric status files in that folder are read, and any
 * value above zero turns into red error text at the top. Saving requires a chosen printer. It
 * rewrites the config file, closes the window, resets three numeric status files to 0 and
 * overwrites two text logs with a timestamped notice. Two buttons open web pages through the
 * Windows rundll32 URL handler.
 */
package com.quatenex.easyprint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.Printer;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

public class DialogoConfiguracao extends Stage {
    private TextField emailField;
    private Button selectPrinterButton;
    private Label selectedPrinterLabel;
    private PasswordField passwordField;
    private String folderPath;
    private String dominioSite;
    /**
     * Stays null until a printer is picked in the dialog or matched by name from the config file;
     * saveConfiguration refuses to write while it is null.
     */
    private Printer selectedPrinter;

    /**
     * Each path constant already begins with the separator and is appended directly to folderPath,
     * so folderPath names the directory itself.
     */
    private static final String LOGIN_STATUS_FILE_PATH = File.separator + "login_status.log";
    private static final String FILE_STATUS_FILE_PATH = File.separator + "file_status.log";
    private static final String CONFIG_FILE_PATH = File.separator + "quatenex.ini";
    private static final String USER_ID_STATUS_FILE_PATH = File.separator + "user_id.log";

    /**
     * folderPath is the directory holding the config and status files; dominioSite is the prefix
     * used to build the forgotten-password link.
     */
    public DialogoConfiguracao(String folderPath, String dominioSite) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
        initializeUI();
        // Must run after initializeUI, because the loaders write into emailField, passwordField
        // and selectedPrinterLabel, which are null until the UI is built.
        loadConfigurationFromFile();
    }

    private void initializeUI() {
        setTitle("Configurações de Impressão de Pedidos");
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(10));

        // Create components
        Label emailLabel = new Label("Endereço de Email:");
        emailLabel.setMinWidth(170);
        this.emailField = new TextField();
        Label passwordLabel = new Label("Senha:");
        passwordLabel.setMinWidth(170);
        this.passwordField = new PasswordField();
        this.selectPrinterButton = new Button("Selecionar Impressora");
        this.selectPrinterButton.setOnAction(e -> selectPrinter());
        this.selectedPrinterLabel = new Label("Impressora Selecionada:");
        this.selectedPrinterLabel.setWrapText(true);

        Button saveButton = new Button("Salvar Configurações");
        saveButton.setOnAction(e -> saveConfiguration());

        Label labeltitulo = new Label("Por favor, configure sua senha, endereço de email e selecione a impressora desejada.");
        Font font = Font.font("Arial", FontWeight.BOLD, 14);
        labeltitulo.setFont(font);
        labeltitulo.setWrapText(true);
        labeltitulo.setMinHeight(40);

        Button esquecisenha = new Button("Não lembro minha Senha");
        VBox.setMargin(esquecisenha, new Insets(10, 0, 10, 0));
        VBox vboxesquecisenha = new VBox(esquecisenha);
        vboxesquecisenha.setAlignment(Pos.CENTER_RIGHT);

        Label labelfile = new Label("Nosso programa automaticamente imprime usando a impressora selecionada. Por favor, escolha uma impressora para seus pedidos.");
        Font font2 = Font.font("Arial", FontWeight.BOLD, 14);
        labelfile.setFont(font2);
        labelfile.setWrapText(true);
        labelfile.setMinHeight(60);
        VBox.setMargin(labelfile, new Insets(10, 0, 10, 0));
        VBox vboxlabelfile = new VBox(vboxesquecisenha, labelfile);

        Label labeluso = new Label("Para utilizar o programa de Impressão de Pedidos, é necessário criar o seu cardápio ou catálogo inicialmente no site https://cardapionet.example.");
        Font font3 = Font.font("Arial", FontWeight.BOLD, 16);
        labeluso.setFont(font3);
        labeluso.setWrapText(true);
        labeluso.setMinHeight(60);

        Button fazercadastro = new Button("Realizar Cadastro");
        VBox.setMargin(fazercadastro, new Insets(10, 0, 10, 0));
        VBox vboxfazercadastro = new VBox(fazercadastro);
        vboxfazercadastro.setAlignment(Pos.CENTER_RIGHT);

        // Event handler for the button
        fazercadastro.setOnAction(e -> {
            String url = "https://cardapionet.example/login";
            try {
                // rundll32 with url.dll's FileProtocolHandler asks Windows to open the URL in its
                // default handler; a failure is only printed and the window stays usable.
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        esquecisenha.setOnAction(e -> {
            // Plain string concatenation, so dominioSite must already end with whatever separator
            // the path needs.
            String url = dominioSite + "esqueceu-a-senha";
            try {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // Layout the components in the grid
        gridPane.add(emailLabel, 0, 1);
        gridPane.add(emailField, 1, 1);
        gridPane.add(passwordLabel, 0, 2);
        gridPane.add(passwordField, 1, 2);
        gridPane.add(vboxlabelfile, 0, 3, 2, 1); // Span two columns
        gridPane.add(selectPrinterButton, 0, 4);
        gridPane.add(selectedPrinterLabel, 1, 4);
        gridPane.add(saveButton, 0, 5, 2, 1); // Span two columns

        VBox topContainer = new VBox();
        // setMessage runs only here, once, so the error text reflects the status files as they
        // were when the window was built, not later changes.
        topContainer.getChildren().addAll(labeluso, vboxfazercadastro, labeltitulo, setMessage());
        gridPane.add(topContainer, 0, 0, 2, 1); // Span two columns

        // A height of -1 lets the scene take the grid's preferred height, so the wrapped texts
        // decide how tall the window is at the fixed 500 width.
        Scene scene = new Scene(gridPane, 500, -1);
        setScene(scene);
        Image icon = new Image(getClass().getResourceAsStream("/img/config.jpg"));
        this.setIconified(false);
        getIcons().add(icon);
    }

    /**
     * Builds the red warning label from the two status files. When both checks pass, the text is
     * empty and the label shows nothing. Example: login_status.log holding 2 fails
     * checkStatus(..., 0) and adds the first error line.
     */
    private Label setMessage() {
        String mensagem = "";
        if (checkStatus(LOGIN_STATUS_FILE_PATH, 0) == false) {
            mensagem += "#Erro: É necessário reconfigurar sua senha e email devido a problemas de acesso ao cardápio ou catálogo.\n";
        }
        if (checkStatus(FILE_STATUS_FILE_PATH, 0) == false) {
            mensagem += "#Erro: Certifique-se de escolher um impressora disponível.\n";
        }
        Label messageLabel = new Label(mensagem);
        Font font = Font.font("Arial", FontWeight.BOLD, 14);
        messageLabel.setFont(font);
        messageLabel.setTextFill(Color.RED);
        messageLabel.setWrapText(true);
        return messageLabel;
    }

    private void selectPrinter() {
        // Printer.getAllPrinters returns a set; copying it into a list gives an indexed first
        // element to use as the dialog's preselected choice.
        List<Printer> printers = FXCollections.observableArrayList(Printer.getAllPrinters());
        if (!printers.isEmpty()) {
            // Criar e mostrar a caixa de seleção de escolha
            ChoiceDialog<Printer> dialog = new ChoiceDialog<>(printers.get(0), printers);
            dialog.setTitle("Selecionar Impressora");
            dialog.setHeaderText("Selecione uma Impressora");
            dialog.setContentText("Escolha a impressora:");

            // Obter a janela atual
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            // Definir o ícone para a janela
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/config.jpg")));
            // Aguardar a seleção do usuário
            Optional<Printer> result = dialog.showAndWait();
            // Cancelling or closing the dialog yields an empty Optional, so any earlier selection
            // and its label text are kept.
            result.ifPresent(this::updateSelectedPrinter);
        } else {
            // Mostrar um alerta informando que não há impressoras disponíveis
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Aviso");
            alert.setHeaderText(null);
            alert.setContentText("Nenhuma impressora encontrada.");

            // Obter a janela atual do alerta
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            // Definir o ícone para a janela do alerta
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/config.jpg")));
            alert.showAndWait();
        }
    }

    private void updateSelectedPrinter(Printer printer) {
        selectedPrinter = printer;
        selectedPrinterLabel.setText("Impressora selecionada: " + selectedPrinter.getName());
    }

    /**
     * Writes the three prefixed lines that loadConfigurationFromFile parses back. Email and
     * password are stored exactly as typed, empty values included. Without a selected printer,
     * nothing is written and a warning appears instead.
     */
    private void saveConfiguration() {
        String email = emailField.getText();
        String password = passwordField.getText();

        if (selectedPrinter != null) {
            String configFilePath = folderPath + CONFIG_FILE_PATH;
            // PrintWriter truncates any existing file. If the file cannot be opened, the catch
            // returns before close() and before any status file is reset, leaving the window open.
            try (PrintWriter writer = new PrintWriter(configFilePath)) {
                // O arquivo guarda a senha: só o dono pode lê-lo
                new File(configFilePath).setReadable(false, false);
                new File(configFilePath).setReadable(true, true);
                writer.println("Endereço de Email: " + email);
                writer.println("Senha: " + password);
                writer.println("Impressora: " + selectedPrinter.getName());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Reached only after a successful write. Zeroing the login and file status makes
            // setMessage report no errors the next time the window is opened.
            close();
            zeroStatus(USER_ID_STATUS_FILE_PATH);
            zeroStatus(LOGIN_STATUS_FILE_PATH);
            zeroStatus(FILE_STATUS_FILE_PATH);
            // These two logs get a timestamped text line rather than a number.
            zeroStatusMainText(File.separator + "verify_login_status.log");
            zeroStatusMainText(File.separator + "sync_off_status.log");
        } else {
            showPrinterSelectionAlert();
        }
    }

    private void showPrinterSelectionAlert() {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Aviso");
        alert.setHeaderText(null);
        alert.setContentText("Por favor, selecione uma impressora antes de prosseguir.");

        // Obter a janela atual do alerta
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        // Definir o ícone para a janela do alerta
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/config.jpg")));
        alert.showAndWait();
    }

    private void zeroStatus(String fileName) {
        String filePath = folderPath + fileName;
        int value = 0; // Valor a ser escrito no arquivo (no caso, zero)

        try (PrintWriter writer = new PrintWriter(filePath)) {
            writer.println(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first line as an integer and compares it with maxValue. A missing or empty
     * file counts as passing. A value above the limit, text that is not a bare integer
     * (surrounding spaces included) or a read error counts as failing. Example with maxValue 0:
     * "0" gives true, "2" gives false, "abc" gives false.
     */
    private boolean checkStatus(String fileName, int maxValue) {
        String filePath = folderPath + fileName;
        File configFile = new File(filePath);

        if (!configFile.exists()) {
            return true;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line = reader.readLine();
            if (line != null) {
                int value = Integer.parseInt(line);
                return value <= maxValue;
            }
            return true;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }

        return false; // Retorna false em caso de erro de leitura ou de formato
    }

    /**
     * Each line is matched by its prefix, unknown lines are ignored, and a repeated key keeps its
     * last value. Reading with the default charset matches what PrintWriter(String) uses when
     * saving, so the accented email prefix is recognised.
     */
    private void loadConfigurationFromFile() {
        String configFilePath = folderPath + CONFIG_FILE_PATH;
        File configFile = new File(configFilePath);

        if (configFile.exists()) {
            try {
                List<String> lines = Files.readAllLines(Paths.get(configFilePath), Charset.defaultCharset());
                for (String line : lines) {
                    if (line.startsWith("Endereço de Email:")) {
                        setEmailField(line);
                    } else if (line.startsWith("Senha:")) {
                        setPasswordField(line);
                    } else if (line.startsWith("Impressora:")) {
                        setPrinterName(line);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void setEmailField(String line) {
        // Everything after the prefix is trimmed, so "Endereço de Email:   x@y" yields "x@y".
        String email = line.substring("Endereço de Email:".length()).trim();
        emailField.setText(email);
    }

    private void setPasswordField(String line) {
        String password = line.substring("Senha:".length()).trim();
        passwordField.setText(password);
    }

    private void setPrinterName(String line) {
        String printerName = line.substring("Impressora:".length()).trim();
        // The saved name is compared exactly against the printers installed now. If none matches,
        // selectedPrinter becomes null, the label shows Nenhuma and saving asks for a new
        // selection.
        selectedPrinter = Printer.getAllPrinters().stream()
            .filter(printer -> printer.getName().equals(printerName))
            .findFirst()
            .orElse(null);
        selectedPrinterLabel.setText("Impressora selecionada: " + (selectedPrinter != null ? selectedPrinter.getName() : "Nenhuma"));
    }

    /**
     * Overwrites the file with one line: the timestamp prefix followed by the change notice.
     */
    private void zeroStatusMainText(String fileName) {
        String filePath = folderPath + fileName;  

        try (PrintWriter writer = new PrintWriter(filePath)) {
            writer.println(getCurrentDateTime() + "Configurações alteradas; registros apagados.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getCurrentDateTime() {
        // Obtém a data e hora atual 
        LocalDateTime currentDateTime = LocalDateTime.now(); 
         
        // Formata a data e hora no formato desejado 
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("'Em' dd/MM/yyyy, 'às' HH:mm:ss, "); 
        // The pattern gives text of the form "Em dd/MM/yyyy, às HH:mm:ss, ", and the trailing
        // comma and space let the notice follow directly.
        String formattedDateTime = currentDateTime.format(formatter); 

        return formattedDateTime;
    }
}
