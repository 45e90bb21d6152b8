// Stand-in for the app's API server (not served): GET /sub by Type (data, import), POST /sub Type report, GET /ipapi, from the data files; 127.0.0.1 only.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ApiServer {
    private final HttpServer server;
    private final Path dataDir;
    private final List<String> reports = new ArrayList<>();

    private ApiServer(HttpServer server, Path dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        Path dir = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "api-server", "data");
        ApiServer s = start(port, dir);
        System.out.println("API server on " + s.base() + ", data " + dir.toAbsolutePath());
    }

    public static ApiServer start(int port, Path dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ApiServer s = new ApiServer(http, dataDir);
        http.createContext("/sub", s::sub);
        http.createContext("/ipapi", ex -> {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            s.file(ex, "ipapi.json");
        });
        http.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port(); }
    public List<String> reports() { synchronized (reports) { return new ArrayList<>(reports); } }
    public void stop() { server.stop(0); }

    private void sub(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Type");
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " Type: " + type);
        if ("report".equals(type) && "POST".equals(ex.getRequestMethod())) {
            String label = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (reports) { reports.add(label); }
            System.out.println("report: " + label);
            send(ex, 200, "ok", "text/plain");
        } else if ("data".equals(type) || "import".equals(type)) {
            file(ex, type + ".json");
        } else {
            send(ex, 400, "unknown Type", "text/plain");
        }
    }

    private void file(HttpExchange ex, String name) throws IOException {
        Path f = dataDir.resolve(name);
        if (!Files.isRegularFile(f)) {
            send(ex, 404, "not found", "text/plain");
            return;
        }
        String text = Files.readString(f).replace("${api}", base()).replace("${host}", "127.0.0.1:" + port());
        send(ex, 200, text, "application/json");
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
