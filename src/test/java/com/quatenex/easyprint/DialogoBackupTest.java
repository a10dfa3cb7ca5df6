/*
 * Tests the restore window on a temporary folder. Two backup zips with different modification
 * times are created and DialogoBackup is opened on that folder. The test checks the listing order,
 * the warning when nothing is selected, and that restoring the newest backup overwrites the
 * current config and log and leaves the config readable by its owner only.
 */
package com.quatenex.easyprint;

import static com.quatenex.easyprint.FxTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DialogoBackupTest {

    @TempDir
    Path pasta;

    @BeforeAll
    static void iniciar() {
        iniciarJavaFx();
    }

    // Um backup como o da inicialização: entradas "<nome da pasta>/<arquivo>"
    private void criarBackup(String nome, long modificado, String senha, String registro) throws Exception {
        // The zip goes into the backups subfolder, which the caller must create first.
        Path zip = pasta.resolve("backups").resolve(nome);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            zos.putNextEntry(new ZipEntry(pasta.getFileName() + "/quatenex.ini"));
            zos.write(("Endereço de Email: pizzaria@exemplo.com\nSenha: " + senha + "\nImpressora: PDF\n").getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry(pasta.getFileName() + "/sync_off_status.log"));
            zos.write(registro.getBytes(StandardCharsets.UTF_8));
        }
        // Set after the stream is closed, because closing writes the zip and would update the time
        // again.
        zip.toFile().setLastModified(modificado);
    }

    @Test
    void recuperaOBackupEscolhidoDepoisDaConfirmacao() throws Exception {
        Files.createDirectories(pasta.resolve("backups"));
        // 1_100_000_000_000 ms is later than 1_000_000_000_000 ms, so the second backup must be
        // listed first.
        criarBackup("BACKUP Em 01-12-2026 às 08-00-00.zip", 1_000_000_000_000L, "antiga", "Pedido 1\n");
        criarBackup("BACKUP Em 09-12-2026 às 08-00-00.zip", 1_100_000_000_000L, "senha123", "Pedido 501\nPedido 502\n");
        // The current files differ from both backups, so an overwrite can be seen in the result.
        Files.writeString(pasta.resolve("quatenex.ini"), "Endereço de Email: pizzaria@exemplo.com\nSenha: trocada\nImpressora: PDF\n");
        Files.writeString(pasta.resolve("sync_off_status.log"), "Logs foram apagados com êxito.\n");

        Stage dialogo = naFx(() -> {
            DialogoBackup d = new DialogoBackup(pasta.toString(), "http://127.0.0.1:1/");
            d.show();
            return d;
        });
        ListView<DomBackupItem> lista = procurar(dialogo, ".list-view");
        List<String> nomes = naFx(() -> lista.getItems().stream().map(DomBackupItem::getNomeBackup).collect(Collectors.toList()));
        // Newest first, which is the reverse of the creation order.
        assertEquals(List.of("BACKUP Em 09-12-2026 às 08-00-00.zip", "BACKUP Em 01-12-2026 às 08-00-00.zip"), nomes);

        // Sem escolher: aviso, e nada muda
        clicar(dialogo, "Recuperar Cópia de Segurança");
        Stage aviso = esperarJanela("Aviso", 10);
        clicar(aviso, "OK");
        esperar(() -> !naFx(aviso::isShowing), 10);
        // The unchanged password shows that the warning path wrote nothing.
        assertTrue(ler(pasta.resolve("quatenex.ini")).contains("Senha: trocada"));

        naFx(() -> {
            // Index 0 is the newest backup, the one holding senha123.
            lista.getSelectionModel().select(0);
            return null;
        });
        clicar(dialogo, "Recuperar Cópia de Segurança");
        clicar(esperarJanela("Confirmação", 10), "Sim");
        Stage pronto = esperarJanela("Recuperado com êxito.", 10);
        clicar(pronto, "OK");
        // The dialog closes only after a successful restore, once OK is clicked.
        esperar(() -> !naFx(dialogo::isShowing), 10);

        assertEquals("Endereço de Email: pizzaria@exemplo.com\nSenha: senha123\nImpressora: PDF\n", ler(pasta.resolve("quatenex.ini")));
        assertTrue(soODonoLe(pasta.resolve("quatenex.ini")));
        assertEquals("Pedido 501\nPedido 502\n", ler(pasta.resolve("sync_off_status.log")));
    }
}
