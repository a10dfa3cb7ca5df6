/*
 * Runs each of the program's background processes on its own thread against one stub site started
 * for the whole class, and checks the files it writes in a temporary folder created for each test.
 * The site's data folder is static and shared, so a test that changes it restores it in a finally
 * block. executar hands each process a latch and waits up to 60 s for it to reach zero.
 */
package com.quatenex.easyprint;

import static com.quatenex.easyprint.FxTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Os processos do programa contra o site substituto (stubs/site)
class ProcessosSiteTest {

    private static Process site;
    private static Path dadosSite;
    private static String dominio;

    @TempDir
    Path pasta;

    @BeforeAll
    static void iniciarSite(@TempDir Path dados) throws Exception {
        int porta;
        try (ServerSocket livre = new ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        dadosSite = dados.resolve("site");
        site = FxTeste.iniciarSite(dadosSite, porta);
        dominio = "http://127.0.0.1:" + porta + "/";
        iniciarJavaFx();
    }

    @AfterAll
    static void pararSite() {
        site.destroy();
    }

    private void configurar(String senha, String impressora) throws Exception {
        Files.writeString(pasta.resolve("quatenex.ini"),
                "Endereço de Email: pizzaria@exemplo.com\nSenha: " + senha + "\nImpressora: " + impressora + "\n");
    }

    /**
     * The function builds the Runnable around the latch it is given; the test fails if the latch
     * is not released within 60 s.
     */
    private void executar(java.util.function.Function<CountDownLatch, Runnable> processo) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        new Thread(processo.apply(latch)).start();
        assertTrue(latch.await(60, TimeUnit.SECONDS), "o processo não terminou");
    }

    @Test
    void versaoDoSiteIgualDaZeroEMaisNovaDaUm() throws Exception {
        executar(latch -> new ProcessoVer(pasta.toString(), dominio, "1.0.0", latch));
        // Equal versions give "0"; a newer version on the site gives "1".
        assertEquals("0", ler(pasta.resolve("version_status.log")).trim());

        Files.writeString(dadosSite.resolve("versao.txt"), "1.0.1\n");
        try {
            executar(latch -> new ProcessoVer(pasta.toString(), dominio, "1.0.0", latch));
        } finally {
            // Restored in finally so the other tests see 1.0.0 again even if this run fails.
            Files.writeString(dadosSite.resolve("versao.txt"), "1.0.0\n");
        }
        assertEquals("1", ler(pasta.resolve("version_status.log")).trim());
    }

    @Test
    void verificacaoDeLoginRegistraSucessoOuContaAsFalhas() throws Exception {
        configurar("senha123", "PDF");
        // The seeded "1" goes back to "0" after a success. Two refused logins then count 0 → 1 →
        // 2.
        Files.writeString(pasta.resolve("login_status.log"), "1");
        executar(latch -> new ProcessoLog(pasta.toString(), dominio, latch));
        assertTrue(ler(pasta.resolve("verify_login_status.log")).endsWith("VERIFICAÇÃO DE ACESSO AO SITE foi concluída com sucesso.\n"));
        assertEquals("0", ler(pasta.resolve("login_status.log")).trim());

        configurar("errada", "PDF");
        executar(latch -> new ProcessoLog(pasta.toString(), dominio, latch));
        executar(latch -> new ProcessoLog(pasta.toString(), dominio, latch));
        assertTrue(ler(pasta.resolve("verify_login_status.log")).endsWith("VERIFICAÇÃO DE ACESSO AO SITE ocorreu um erro.\n"));
        assertEquals("2", ler(pasta.resolve("login_status.log")).trim());
    }

    @Test
    void idELinkDaContaOuZeroEVazioComSenhaErrada() throws Exception {
        configurar("senha123", "PDF");
        executar(latch -> new ProcessoInd(pasta.toString(), dominio, latch));
        executar(latch -> new ProcessoLnk(pasta.toString(), dominio, latch));
        assertEquals("1001", ler(pasta.resolve("user_id.log")).trim());
        assertEquals("cardapio/pizzaria-do-ze", ler(pasta.resolve("user_link.log")).trim());

        configurar("errada", "PDF");
        executar(latch -> new ProcessoInd(pasta.toString(), dominio, latch));
        executar(latch -> new ProcessoLnk(pasta.toString(), dominio, latch));
        // A refused login gives id "0" and an empty link.
        assertEquals("0", ler(pasta.resolve("user_id.log")).trim());
        assertEquals("", ler(pasta.resolve("user_link.log")).trim());
    }

    private int trabalhosConcluidos() throws Exception {
        // Lists the completed jobs of the PDF print queue, one per line, so the line count is the
        // job count.
        Process lpstat = new ProcessBuilder("lpstat", "-W", "completed", "-o", "PDF").start();
        return (int) new String(lpstat.getInputStream().readAllBytes()).lines().count();
    }

    @Test
    void pedidoNovoEImpressoNaImpressoraEscolhida() throws Exception {
        configurar("senha123", "PDF");
        // 501 is the last order already seen; the stub's order 502 is the newer one expected.
        Files.writeString(pasta.resolve("user_id_pedido.log"), "501\n");
        int antes = trabalhosConcluidos();
        executar(latch -> new ProcessoPed(pasta.toString(), dominio, latch));

        assertEquals("502", ler(pasta.resolve("user_id_pedido.log")).trim());
        assertTrue(ler(pasta.resolve("sync_off_status.log")).endsWith("Pedido 502 - João Lima - R$ 38,50, Impressão.\n"));
        try (PDDocument pdf = PDDocument.load(pasta.resolve("sendprint.pdf").toFile())) {
            // The media box is in points; ×25.4/72 turns it into millimetres, so 136.06 pt wide is
            // 48 mm and 841.89 pt tall is 297 mm.
            assertEquals(48.0, pdf.getPage(0).getMediaBox().getWidth() * 25.4 / 72, 0.1);
            assertEquals(297.0, pdf.getPage(0).getMediaBox().getHeight() * 25.4 / 72, 0.1);
            assertTrue(new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ").contains("Cliente: João Lima"));
        }
        esperar(() -> trabalhosConcluidos() > antes, 30);
        // Exactly one new job since the count taken before the run.
        assertEquals(antes + 1, trabalhosConcluidos());

        // Sem pedido mais novo, nada muda
        String registro = ler(pasta.resolve("sync_off_status.log"));
        executar(latch -> new ProcessoPed(pasta.toString(), dominio, latch));
        assertEquals("502", ler(pasta.resolve("user_id_pedido.log")).trim());
        // A second run with no newer order leaves the id and the print log unchanged.
        assertEquals(registro, ler(pasta.resolve("sync_off_status.log")));
    }

    @Test
    void siteForaDoArNaoTravaAVerificacaoDePedidos() throws Exception {
        configurar("senha123", "PDF");
        // The port is freed as soon as it is found, so nothing listens on it and the connection is
        // refused.
        int fechada;
        try (ServerSocket livre = new ServerSocket(0)) {
            fechada = livre.getLocalPort();
        }
        executar(latch -> new ProcessoPed(pasta.toString(), "http://127.0.0.1:" + fechada + "/", latch));
        assertFalse(Files.exists(pasta.resolve("user_id_pedido.log")));
    }

    @Test
    void impressoraQueNaoExisteOuPdfQueNaoSeGravaMarcaFileStatus() throws Exception {
        configurar("senha123", "Impressora Inexistente");
        executar(latch -> new ProcessoPed(pasta.toString(), dominio, latch));
        // With an unknown printer the order id still advances, to 501, and file_status becomes
        // "1".
        assertEquals("501", ler(pasta.resolve("user_id_pedido.log")).trim());
        assertEquals("1", ler(pasta.resolve("file_status.log")).trim());

        // A impressora existe, mas o PDF do pedido não pode ser gravado
        configurar("senha123", "PDF");
        // file_status is reset first, so the "1" checked below comes from this run.
        Files.writeString(pasta.resolve("file_status.log"), "0\n");
        Files.delete(pasta.resolve("sendprint.pdf"));
        // A folder with the PDF's name stops the PDF from being written as a file.
        Files.createDirectory(pasta.resolve("sendprint.pdf"));
        executar(latch -> new ProcessoPed(pasta.toString(), dominio, latch));
        assertEquals("502", ler(pasta.resolve("user_id_pedido.log")).trim());
        assertEquals("1", ler(pasta.resolve("file_status.log")).trim());
    }
}
