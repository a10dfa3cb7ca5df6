/*
 * Lists the .zip backups in the backups subfolder of the data folder, newest first, and restores
 * the chosen one over the data folder's files. The constructor builds the controls and then fills
 * the list. The Recover button runs recoverBackup, which needs a selection and a "Sim" on the
 * confirmation before extractZipBackup writes each file entry back. On success it reports and
 * closes the window; on an IOException it shows an error and stays open. The folder path given at
 * construction is the only state, used both to find the zips and as the root they are extracted
 * into.
 */
package com.quatenex.easyprint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

public class DialogoBackup extends Stage {
    private ListView<DomBackupItem> backupListView;
    private String folderPath;

    /**
     * Starts with the separator so it can be appended straight to folderPath; for example,
     * "/dados" becomes "/dados/backups" on POSIX.
     */
    private static final String BACKUP_FOLDER_PATH = File.separator + "backups";

    public DialogoBackup(String folderPath, String dominioSite) {
        this.folderPath = folderPath;
        // The order matters: initializeUI creates backupListView, which loadBackupsFromFolder
        // fills, so calling them the other way round would hit a null list.
        initializeUI();
        loadBackupsFromFolder();
    }

    private void initializeUI() {
        setTitle("Recuperar cópia de segurança");
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(10));

        Label labeltitulo = new Label("Selecione a cópia de segurança que deseja recuperar. Os arquivos atuais serão substituídos pelos da cópia.");
        Font font = Font.font("Arial", FontWeight.BOLD, 14);
        labeltitulo.setFont(font);
        labeltitulo.setWrapText(true);
        labeltitulo.setMinHeight(40);

        this.backupListView = new ListView<>();
        this.backupListView.setCellFactory(lista -> new ListCell<DomBackupItem>() {
            @Override
            protected void updateItem(DomBackupItem item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or null cells get null text, so a reused cell never keeps the name of a
                // backup it showed before.
                setText(empty || item == null ? null : item.getNomeBackup());
            }
        });

        Button recoverButton = new Button("Recuperar Cópia de Segurança");
        recoverButton.setOnAction(e -> recoverBackup());

        gridPane.add(labeltitulo, 0, 0);
        gridPane.add(backupListView, 0, 1);
        gridPane.add(recoverButton, 0, 2);

        // A height of -1 lets the scene take the grid's preferred height while the width is fixed
        // at 500.
        Scene scene = new Scene(gridPane, 500, -1);
        setScene(scene);
        Image icon = new Image(getClass().getResourceAsStream("/img/config.jpg"));
        this.setIconified(false);
        getIcons().add(icon);
    }

    // Lista os backups criados a cada inicialização, do mais novo ao mais antigo
    private void loadBackupsFromFolder() {
        // Only names ending in ".zip" are listed, and the match is case-sensitive. listFiles
        // returns null when the backups folder is missing or unreadable, which leaves the list
        // empty.
        File[] files = new File(folderPath + BACKUP_FOLDER_PATH).listFiles((dir, name) -> name.endsWith(".zip"));
        if (files != null) {
            // The sort uses modification time, not the name: a file modified at 1_100_000_000_000
            // ms is listed before one at 1_000_000_000_000 ms, whatever the dates in their names.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            for (File file : files) {
                backupListView.getItems().add(new DomBackupItem(file.getName()));
            }
        }
    }

    private void recoverBackup() {
        DomBackupItem selectedBackup = backupListView.getSelectionModel().getSelectedItem();
        // With nothing selected, only a warning is shown and no file is touched.
        if (selectedBackup == null) {
            showBackupSelectionAlert();
            return;
        }
        if (showConfirmationDialog("Deseja recuperar a cópia de segurança \"" + selectedBackup.getNomeBackup() + "\", substituindo os arquivos atuais?")) {
            try {
                // Rebuilds the zip path from the same folder and the listed name that
                // loadBackupsFromFolder used.
                extractZipBackup(folderPath + BACKUP_FOLDER_PATH + File.separator + selectedBackup.getNomeBackup());
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Recuperado com êxito.");
                alert.setHeaderText("Por favor, encerre o aplicativo e o abra novamente.");
                Stage stagealert = (Stage) alert.getDialogPane().getScene().getWindow();
                stagealert.getIcons().add(new Image(getClass().getResourceAsStream("/img/config.jpg")));
                alert.showAndWait();
                // The window closes only after a successful restore; after an error it stays open
                // so another backup can be chosen.
                close();
            } catch (IOException e) {
                // Only IOException is caught here; any other exception from the extraction goes to
                // the JavaFX event handler.
                e.printStackTrace();
                Alert erro = new Alert(Alert.AlertType.ERROR);
                erro.setTitle("Erro");
                erro.setHeaderText("Não foi possível recuperar a cópia de segurança \"" + selectedBackup.getNomeBackup() + "\".");
                Stage stageerro = (Stage) erro.getDialogPane().getScene().getWindow();
                stageerro.getIcons().add(new Image(getClass().getResourceAsStream("/img/config.jpg")));
                erro.showAndWait();
            }
        }
    }

    // Grava os arquivos do backup (entradas "<pasta>/<arquivo>") de volta na pasta de dados
    private void extractZipBackup(String zipFileName) throws IOException {
        // try-with-resources closes the zip even if a copy fails partway; entries copied before
        // the failure stay written.
        try (ZipFile zipFile = new ZipFile(zipFileName)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                // Directory entries are skipped; the folders a file needs are created from its own
                // path instead.
                if (entry.isDirectory()) {
                    continue;
                }
                // Drops everything up to the first '/', which is the folder the backup was taken
                // from. For example, "easymenuonline-print/quatenex.ini" lands as
                // folderPath/quatenex.ini. A name with no '/' gives indexOf -1, and -1 + 1 = 0
                // keeps the whole name.
                Path destino = Paths.get(folderPath, entry.getName().substring(entry.getName().indexOf('/') + 1));
                // Recreates any subfolders that a nested entry needs inside the data folder.
                Files.createDirectories(destino.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    // REPLACE_EXISTING is needed to overwrite the current files; without it
                    // Files.copy throws FileAlreadyExistsException.
                    Files.copy(in, destino, StandardCopyOption.REPLACE_EXISTING);
                }
                // O quatenex.ini guarda a senha: só o dono pode ler os arquivos recuperados
                destino.toFile().setReadable(false, false);
                // This runs after the call that takes read access away from everyone, so in the
                // end only the owner can read the file; in the reverse order nobody could.
                destino.toFile().setReadable(true, true);
            }
        }
    }

    private void showBackupSelectionAlert() {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Aviso");
        // A null header leaves only the content text in the dialog.
        alert.setHeaderText(null);
        alert.setContentText("Por favor, selecione uma cópia de segurança antes de prosseguir.");

        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/config.jpg")));
        alert.showAndWait();
    }

    private boolean showConfirmationDialog(String msg) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirmação");
        alert.setHeaderText(null);
        alert.setContentText(msg);

        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/config.jpg")));

        // Custom Sim and Não buttons replace the default OK/Cancel pair.
        ButtonType buttonTypeSim = new ButtonType("Sim");
        ButtonType buttonTypeNao = new ButtonType("Não");
        alert.getButtonTypes().setAll(buttonTypeSim, buttonTypeNao);

        Optional<ButtonType> result = alert.showAndWait();
        // Only the Sim button counts as consent; an empty result or any other button returns
        // false.
        return result.isPresent() && result.get() == buttonTypeSim;
    }
}
