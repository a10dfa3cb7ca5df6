// Stand-in for the shop's menu site (https://cardapio-app.example/), which can't be had here: its five
// endpoints under controlers/, answered from the files of a data folder, on loopback only.
// Run: java stubs/site/SiteCardapio.java <port> <data folder>
//   <data>/versao.txt      the program's current version, as 1.0.0
//   <data>/contas.txt      one account a line: email;password;id;catalogue path
//   <data>/pedidos/<id>/   the account's orders, one <order id>.html each; the log text is its <title>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class SiteCardapio {

    private static Path dados;

    public static void main(String[] args) throws IOException {
        dados = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/controlers/api_version_easy_print.php", t -> responder(t, Files.readString(dados.resolve("versao.txt")).trim()));
        server.createContext("/controlers/api_check_login.php", t -> responder(t, String.valueOf(conta(formulario(t)) != null)));
        server.createContext("/controlers/api_user_id.php", t -> {
            String[] conta = conta(formulario(t));
            responder(t, conta != null ? "true:" + conta[2] : "false:0");
        });
        server.createContext("/controlers/api_user_link.php", t -> {
            String[] conta = conta(formulario(t));
            responder(t, conta != null ? "true:" + conta[3] : "false:");
        });
        server.createContext("/controlers/api_check_pedido.php", t -> {
            Map<String, String> formulario = formulario(t);
            String[] conta = conta(formulario);
            responder(t, conta != null ? proximoPedido(conta[2], Long.parseLong(formulario.get("pedido"))) : "false");
        });
        server.start();
        System.out.println("Site substituto em http://127.0.0.1:" + args[0] + "/");
    }

    // Os campos do formulário enviado por POST
    private static Map<String, String> formulario(HttpExchange t) throws IOException {
        Map<String, String> formulario = new HashMap<>();
        for (String par : new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] campo = par.split("=", 2);
            if (campo.length == 2) {
                formulario.put(campo[0], URLDecoder.decode(campo[1], StandardCharsets.UTF_8));
            }
        }
        return formulario;
    }

    // A conta do formulário (user, pass), ou null quando não confere
    private static String[] conta(Map<String, String> formulario) throws IOException {
        for (String linha : Files.readAllLines(dados.resolve("contas.txt"))) {
            String[] conta = linha.split(";");
            if (conta.length == 4 && conta[0].equals(formulario.get("user")) && conta[1].equals(formulario.get("pass"))) {
                return conta;
            }
        }
        return null;
    }

    // O primeiro pedido da conta com número maior que o último impresso
    private static String proximoPedido(String id, long ultimo) throws IOException {
        Path pasta = dados.resolve("pedidos").resolve(id);
        if (!Files.isDirectory(pasta)) {
            return "false";
        }
        try (Stream<Path> arquivos = Files.list(pasta)) {
            Path pedido = arquivos.filter(p -> p.getFileName().toString().matches("\\d+\\.html"))
                    .filter(p -> numero(p) > ultimo)
                    .min(Comparator.comparingLong(SiteCardapio::numero)).orElse(null);
            if (pedido == null) {
                return "false";
            }
            String html = Files.readString(pedido).replaceAll("\\s*\\R\\s*", " ");
            Matcher titulo = Pattern.compile("<title>(.*?)</title>").matcher(html);
            String texto = (titulo.find() ? titulo.group(1) : "Pedido " + numero(pedido)).replace(":", "");
            return "true:" + numero(pedido) + ":" + texto + ":" + html;
        }
    }

    private static long numero(Path pedido) {
        return Long.parseLong(pedido.getFileName().toString().replace(".html", ""));
    }

    private static void responder(HttpExchange t, String resposta) throws IOException {
        byte[] corpo = resposta.getBytes(StandardCharsets.UTF_8);
        t.sendResponseHeaders(200, corpo.length);
        try (OutputStream os = t.getResponseBody()) {
            os.write(corpo);
        }
    }
}
