/*
 * Runs the whole program against the stub site and drives it through its menus as a user would.
 * Setup picks a free port, clears the data folder, the site copy and the URL log, and starts the
 * site. It then publishes the site address in the dominioSite system property, seeds a config
 * whose password the site rejects, and opens the main window on the JavaFX thread. The tests share
 * the static stage and the files earlier tests leave behind, so the @Order sequence matters:
 * backup, failed login and recovery, logs, links, about, and finally reset, which deletes
 * everything except the backups.
 */
package com.quatenex.easyprint;

import static com.quatenex.easyprint.FxTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// O programa como o Main o inicia, na pasta de trabalho dos testes, com o site substituto
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationEasyTest {

    /**
     * On POSIX the backslash and colon are ordinary characters, so this string is a single name
     * that toAbsolutePath resolves under the working directory.
     */
    private static final Path PASTA = Paths.get("C:\\easymenuonline-print").toAbsolutePath();
    private static final String CONFIGURACAO = "Configurações de Impressão de Pedidos";
    private static Process site;
    private static String dominio;
    private static Stage palco;

    @BeforeAll
    static void iniciarPrograma() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed before the site
        // starts so the site can bind it.
        int porta;
        try (ServerSocket livre = new ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        // Leftovers from a previous run would break the later checks on the backup count and on
        // the last URL logged.
        apagar(PASTA);
        apagar(Paths.get("site"));
        Files.deleteIfExists(Paths.get("urls_abertas.log"));
        site = FxTeste.iniciarSite(Paths.get("site").toAbsolutePath(), porta);
        dominio = "http://127.0.0.1:" + porta + "/";
        // This must be set before ApplicationEasy starts.
        System.setProperty("dominioSite", dominio);

        // Uma senha que o site recusa
        Files.createDirectories(PASTA);
        Files.writeString(PASTA.resolve("quatenex.ini"), "Endereço de Email: pizzaria@exemplo.com\nSenha: errada\nImpressora: PDF\n");
        iniciarJavaFx();
        // The stage has to be created and started on the JavaFX thread; the tests read palco only
        // after esperarJanela has seen the main window.
        Platform.runLater(() -> {
            palco = new Stage();
            new ApplicationEasy().start(palco);
        });
        esperarJanela("QuateNex - Impressão de Pedidos", 30);
    }

    @AfterAll
    static void pararSite() {
        site.destroy();
    }

    private static MenuItem item(String menu, String texto) throws Exception {
        MenuBar barra = procurar(palco, ".menu-bar");
        // orElseThrow fails the test with NoSuchElementException when the menu or the item text
        // does not exist.
        return naFx(() -> barra.getMenus().stream().filter(m -> m.getText().equals(menu)).findFirst().orElseThrow()
                .getItems().stream().filter(i -> texto.equals(i.getText())).findFirst().orElseThrow());
    }

    private static void escolher(String menu, String texto) throws Exception {
        MenuItem item = item(menu, texto);
        // The item is fired without waiting, because it may open a modal dialog that blocks the
        // JavaFX thread.
        Platform.runLater(item::fire);
    }

    private static long linhas(String log, String trecho) throws Exception {
        // Counts the lines that contain the fragment; a missing log counts as 0 because ler
        // returns "".
        return ler(PASTA.resolve(log)).lines().filter(l -> l.contains(trecho)).count();
    }

    @Test
    @Order(1)
    void iniciaComOsMenusEFazOBackup() throws Exception {
        MenuBar barra = procurar(palco, ".menu-bar");
        assertEquals(List.of("Menu", "Configurações", "Relatórios", "Meu Catálogo", "Ajuda"),
                naFx(() -> barra.getMenus().stream().map(Menu::getText).collect(Collectors.toList())));
        // esperar does not fail on timeout, so a missing backup surfaces at the orElseThrow below.
        esperar(() -> {
            String[] backups = PASTA.resolve("backups").toFile().list();
            return backups != null && backups.length > 0;
        }, 30);
        try (Stream<Path> backups = Files.list(PASTA.resolve("backups"))) {
            Path backup = backups.findFirst().orElseThrow();
            // For example, "BACKUP Em 09-12-2026 às 08-00-00.zip" matches the pattern.
            assertTrue(backup.getFileName().toString().matches("BACKUP Em \\d\\d-\\d\\d-\\d{4} às \\d\\d-\\d\\d-\\d\\d\\.zip"));
            assertTrue(soODonoLe(backup));
            try (ZipFile zip = new ZipFile(backup.toFile())) {
                // Entries are prefixed with the data folder's own name, for example
                // "<pasta>/quatenex.ini".
                assertNotNull(zip.getEntry(PASTA.getFileName() + "/quatenex.ini"));
            }
        }
    }

    @Test
    @Order(2)
    void loginRecusadoReabreAConfiguracaoEAVerificacaoContinua() throws Exception {
        // Waits up to 90 s for the configuration window that the refused login reopens.
        Stage dialogo = esperarJanela(CONFIGURACAO, 90);
        String erros = naFx(() -> dialogo.getScene().getRoot().lookupAll(".label").stream()
                .map(n -> ((Label) n).getText()).filter(t -> t.startsWith("#Erro")).findFirst().orElse(""));
        assertTrue(erros.contains("reconfigurar sua senha e email"), erros);

        // O timer segue verificando a cada minuto depois de abrir a janela
        long falhas = linhas("verify_login_status.log", "ocorreu um erro.");
        esperar(() -> linhas("verify_login_status.log", "ocorreu um erro.") > falhas, 70);
        assertTrue(linhas("verify_login_status.log", "ocorreu um erro.") > falhas);

        // Com a senha certa salva, as verificações dão sucesso
        while (true) {
            // More than one configuration window can be open. reduce((a, b) -> b) picks the last
            // one listed, and the loop saves the right password in each until none is left.
            Stage aberto = naFx(() -> (Stage) Window.getWindows().stream()
                    .filter(w -> w.isShowing() && CONFIGURACAO.equals(((Stage) w).getTitle()))
                    .reduce((a, b) -> b).orElse(null));
            if (aberto == null) {
                break;
            }
            PasswordField senha = procurar(aberto, ".password-field");
            naFx(() -> {
                senha.setText("senha123");
                return null;
            });
            clicar(aberto, "Salvar Configurações");
            // Waits for this window to close so the next pass does not find it again.
            esperar(() -> !naFx(aberto::isShowing), 10);
        }
        esperar(() -> linhas("verify_login_status.log", "foi concluída com sucesso.") > 0, 70);
        // Checked right after the first success line appears, so this asserts that exactly one was
        // written.
        assertEquals(1, linhas("verify_login_status.log", "foi concluída com sucesso."));
        // With the right login, the stub site gives account id 1001.
        assertEquals("1001", ler(PASTA.resolve("user_id.log")).trim());
    }

    @Test
    @Order(3)
    void registroDeImpressaoMostraOTituloEAsLinhasMaisNovasPrimeiro() throws Exception {
        // The log is written oldest line first; the report is expected to show it reversed.
        Files.writeString(PASTA.resolve("sync_off_status.log"), "primeira\nsegunda\n");
        escolher("Relatórios", "Registro de Impressão de Pedidos");
        TextArea texto = procurar(palco, ".text-area");
        esperar(() -> naFx(texto::getText).startsWith("segunda"), 10);
        // The report joins the lines with the platform line separator.
        assertTrue(naFx(texto::getText).startsWith("segunda" + System.lineSeparator() + "primeira"));
        assertTrue(naFx(() -> palco.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(n -> "Registros de Impressão de Pedidos".equals(((Label) n).getText()))));
    }

    @Test
    @Order(4)
    void limparRegistrosDepoisDaConfirmacao() throws Exception {
        escolher("Relatórios", "Limpar Registros");
        clicar(esperarJanela("Confirmação", 10), "Sim");
        esperar(() -> ler(PASTA.resolve("verify_login_status.log")).contains("Logs foram apagados"), 10);
        for (String log : new String[] {"verify_login_status.log", "sync_off_status.log"}) {
            // Each log is reduced to one line of the form "Em <date>, Logs foram apagados com
            // êxito." followed by a line break, which \R matches.
            assertTrue(ler(PASTA.resolve(log)).matches("Em .*, Logs foram apagados com êxito.\\R"), log);
        }
    }

    @Test
    @Order(5)
    void linksAbremAsPaginasDoSite() throws Exception {
        // Each row holds the menu, the item, and the path expected after the domain; for example,
        // Visualizar opens dominio + "cardapio/pizzaria-do-ze".
        String[][] links = {
            {"Menu", "Blog", "blog"}, {"Menu", "StoreEasy", "store"}, {"Menu", "RedeSocial", "socieasy"},
            {"Menu", "Acessar Site", "login"}, {"Ajuda", "Suporte", "contato"}, {"Ajuda", "Valores", "#price"},
            {"Ajuda", "Empresa", "empresa"}, {"Meu Catálogo", "Visualizar", "cardapio/pizzaria-do-ze"},
            {"Meu Catálogo", "Abrir Tv Indoor", "indoor/1001"}};
        for (String[] link : links) {
            escolher(link[0], link[1]);
            esperar(() -> ler(Paths.get("urls_abertas.log")).contains(dominio + link[2] + "\n"), 10);
            // contains only waits for the URL to appear; endsWith checks that it was the last URL
            // opened, not one left from an earlier row.
            assertTrue(ler(Paths.get("urls_abertas.log")).endsWith(dominio + link[2] + "\n"), link[1]);
        }
    }

    @Test
    @Order(6)
    void sobreMostraAVersao() throws Exception {
        escolher("Ajuda", "Sobre");
        Stage sobre = esperarJanela("Sobre CardapioNet", 10);
        assertTrue(naFx(() -> sobre.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(n -> "Versão: 1.0.0".equals(((Label) n).getText()))));
        // Closed on the JavaFX thread so later window lookups do not find it.
        naFx(() -> {
            sobre.close();
            return null;
        });
    }

    @Test
    @Order(7)
    void resetarApagaOsArquivosMenosOsBackups() throws Exception {
        escolher("Configurações", "Resetar Configurações");
        clicar(esperarJanela("Confirmação", 10), "Sim");
        // The title with two spaces is matched exactly; Não answers the follow-up question.
        clicar(esperarJanela("Resetado  com êxito.", 10), "Não");
        try (Stream<Path> restantes = Files.list(PASTA)) {
            // After the reset, only the backups folder is left in the data folder.
            assertEquals(List.of("backups"), restantes.map(p -> p.getFileName().toString()).collect(Collectors.toList()));
        }
    }
}
