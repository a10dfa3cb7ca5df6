/*
 * Tests the configuration window on a temporary folder with no quatenex.ini. One test fills in
 * email and password, chooses the PDF printer and saves. It expects the exact ini file, owner-only
 * read access, the three status files reset to "0\n" and a note in the print log. The other test
 * saves with no printer chosen and expects a warning, the window still open and no ini written.
 */
package com.quatenex.easyprint;

import static com.quatenex.easyprint.FxTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.print.Printer;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DialogoConfiguracaoTest {

    private static final String TITULO = "Configurações de Impressão de Pedidos";

    @TempDir
    Path pasta;

    @BeforeAll
    static void iniciar() {
        iniciarJavaFx();
    }

    @Test
    void salvarComImpressoraGravaIniEZeraOsStatus() throws Exception {
        // Non-zero statuses are seeded so the reset to "0\n" after saving can be seen.
        Files.writeString(pasta.resolve("login_status.log"), "3\n");
        Files.writeString(pasta.resolve("file_status.log"), "1\n");
        Files.writeString(pasta.resolve("user_id.log"), "1001\n");
        Stage dialogo = naFx(() -> {
            DialogoConfiguracao d = new DialogoConfiguracao(pasta.toString(), "http://127.0.0.1:1/");
            d.show();
            return d;
        });
        String erros = naFx(() -> dialogo.getScene().getRoot().lookupAll(".label").stream()
                .map(n -> ((Label) n).getText()).filter(t -> t.startsWith("#Erro")).findFirst().orElse(""));
        // With no saved config, the error label reports both the missing login and the missing
        // printer.
        assertTrue(erros.contains("reconfigurar sua senha e email"), erros);
        assertTrue(erros.contains("escolher um impressora disponível"), erros);

        // lookup returns the first node that matches, so each field is found by its position in
        // the scene graph.
        naFx(() -> {
            ((TextField) dialogo.getScene().getRoot().lookup(".text-field")).setText("pizzaria@exemplo.com");
            ((PasswordField) dialogo.getScene().getRoot().lookup(".password-field")).setText("senha123");
            return null;
        });
        clicar(dialogo, "Selecionar Impressora");
        Stage escolha = esperarJanela("Selecionar Impressora", 10);
        ComboBox<Printer> impressoras = procurar(escolha, ".combo-box");
        naFx(() -> {
            // Selects the printer named PDF only if the system has one; otherwise nothing is
            // selected.
            impressoras.getItems().stream().filter(p -> p.getName().equals("PDF")).findFirst()
                    .ifPresent(impressoras.getSelectionModel()::select);
            return null;
        });
        clicar(escolha, "OK");
        // The chooser must close before Salvar Configurações is clicked on the main dialog.
        esperar(() -> !naFx(escolha::isShowing), 10);
        clicar(dialogo, "Salvar Configurações");
        esperar(() -> !naFx(dialogo::isShowing), 10);

        assertEquals("Endereço de Email: pizzaria@exemplo.com\nSenha: senha123\nImpressora: PDF\n",
                ler(pasta.resolve("quatenex.ini")));
        assertTrue(soODonoLe(pasta.resolve("quatenex.ini")));
        // The three status files are reset to "0\n", whatever they held before.
        for (String status : new String[] {"user_id.log", "login_status.log", "file_status.log"}) {
            assertEquals("0\n", ler(pasta.resolve(status)), status);
        }
        assertTrue(ler(pasta.resolve("sync_off_status.log")).contains("Configurações alteradas; registros apagados."));
    }

    @Test
    void salvarSemImpressoraAvisaENaoGravaIni() throws Exception {
        Stage dialogo = naFx(() -> {
            DialogoConfiguracao d = new DialogoConfiguracao(pasta.toString(), "http://127.0.0.1:1/");
            d.show();
            return d;
        });
        clicar(dialogo, "Salvar Configurações");
        Stage aviso = esperarJanela("Aviso", 10);
        clicar(aviso, "OK");
        esperar(() -> !naFx(aviso::isShowing), 10);

        // The dialog stays open and no ini is written when no printer was chosen.
        assertTrue(naFx(dialogo::isShowing));
        assertFalse(Files.exists(pasta.resolve("quatenex.ini")));
        // Closed explicitly because implicit exit is off, so a leftover window would stay shown
        // for the other tests.
        naFx(() -> {
            dialogo.close();
            return null;
        });
    }
}
