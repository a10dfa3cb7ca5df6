/*
 * Shared static helpers for the JavaFX tests: starting the toolkit once, running code on the
 * JavaFX thread and waiting for its result, finding shown windows, nodes and buttons, polling
 * conditions, file helpers, and starting the stub site. Test threads touch UI objects only through
 * naFx or Platform.runLater. esperar and esperarJanela poll every 100 ms.
 */
package com.quatenex.easyprint;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

// Apoio aos testes: o toolkit do JavaFX, as janelas abertas pelo programa e o site substituto
class FxTeste {

    /**
     * Falls back to the working directory when the basedir property is not set.
     */
    static final Path RAIZ = Paths.get(System.getProperty("basedir", ".")).toAbsolutePath();

    static synchronized void iniciarJavaFx() {
        try {
            // Platform.startup throws IllegalStateException if the toolkit is already running, so
            // every test class can call this.
            Platform.startup(() -> { });
        } catch (IllegalStateException jaIniciado) {
            // o toolkit já foi iniciado por outro teste
        }
        // Keeps the toolkit alive after the last window closes, so later tests can still open
        // windows.
        Platform.setImplicitExit(false);
    }

    static <T> T naFx(Callable<T> acao) throws Exception {
        FutureTask<T> tarefa = new FutureTask<>(acao);
        Platform.runLater(tarefa);
        // Blocks until the task has run on the JavaFX thread. A failure comes back as
        // ExecutionException; more than 30 s gives TimeoutException.
        return tarefa.get(30, TimeUnit.SECONDS);
    }

    // A janela visível com esse título, esperando até que apareça
    static Stage esperarJanela(String titulo, int segundos) throws Exception {
        // Polls ten times a second; for example, 10 seconds means up to 100 tries before the
        // AssertionError.
        for (int i = 0; i < segundos * 10; i++) {
            Stage janela = naFx(() -> (Stage) Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && w.isShowing() && titulo.equals(((Stage) w).getTitle()))
                    .findFirst().orElse(null));
            if (janela != null) {
                return janela;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("A janela \"" + titulo + "\" não apareceu");
    }

    // Clica no botão sem esperar: o botão pode abrir uma janela modal
    static void clicar(Stage janela, String texto) throws Exception {
        Button botao = naFx(() -> (Button) janela.getScene().getRoot().lookupAll(".button").stream()
                .filter(n -> texto.equals(((Button) n).getText())).findFirst().orElseThrow());
        Platform.runLater(botao::fire);
    }

    static <T extends Node> T procurar(Stage janela, String seletor) throws Exception {
        @SuppressWarnings("unchecked")
        T no = naFx(() -> (T) janela.getScene().getRoot().lookup(seletor));
        return no;
    }

    static void esperar(Callable<Boolean> condicao, int segundos) throws Exception {
        // Returns quietly on timeout, so the caller must assert the condition itself afterwards.
        for (int i = 0; i < segundos * 10 && !condicao.call(); i++) {
            Thread.sleep(100);
        }
    }

    static String ler(Path arquivo) throws IOException {
        // A missing file reads as "", so the callers' checks work before a log exists.
        return Files.exists(arquivo) ? Files.readString(arquivo) : "";
    }

    // Só o dono lê o arquivo (ele guarda a senha)
    static boolean soODonoLe(Path arquivo) throws IOException {
        // Needs a POSIX file system; elsewhere getPosixFilePermissions throws
        // UnsupportedOperationException.
        Set<PosixFilePermission> permissoes = Files.getPosixFilePermissions(arquivo);
        return !permissoes.contains(PosixFilePermission.GROUP_READ) && !permissoes.contains(PosixFilePermission.OTHERS_READ);
    }

    static void apagar(Path pasta) throws IOException {
        if (Files.exists(pasta)) {
            try (Stream<Path> caminhos = Files.walk(pasta)) {
                // Reverse path order deletes children before their parent folders; the result of
                // each delete is ignored.
                caminhos.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    // O site substituto (stubs/site) com uma cópia dos seus dados, numa porta livre de loopback
    static Process iniciarSite(Path dados, int porta) throws Exception {
        Files.createDirectories(dados);
        try (Stream<Path> arquivos = Files.walk(RAIZ.resolve("stubs/site/dados"))) {
            for (Path origem : (Iterable<Path>) arquivos::iterator) {
                // Each file keeps its path relative to stubs/site/dados. Files.copy without
                // REPLACE_EXISTING fails if the file exists, so the target must start empty.
                Path destino = dados.resolve(RAIZ.resolve("stubs/site/dados").relativize(origem).toString());
                if (Files.isDirectory(origem)) {
                    Files.createDirectories(destino);
                } else {
                    Files.copy(origem, destino);
                }
            }
        }
        // Runs the single-file source program with the java launcher of the running JVM, passing
        // the port and the data folder; its output goes to this console.
        Process site = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                RAIZ.resolve("stubs/site/SiteCardapio.java").toString(), String.valueOf(porta), dados.toString())
                .inheritIO().start();
        // Up to 300 tries at 100 ms each, about 30 s; the first successful connection means the
        // site is listening.
        for (int i = 0; i < 300; i++) {
            try (Socket conexao = new Socket("127.0.0.1", porta)) {
                return site;
            } catch (IOException aindaNao) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("O site substituto não iniciou");
    }
}
