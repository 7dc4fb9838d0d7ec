/*
 * Stand-in for the five web pages that ConnectionCheckTask reads (http://www.wifi-checker.example and
 * http://blog.wifi-checker.example/page1.html to page4.html), which can't be had here. It serves the
 * files under stubs/pages/ by the request's path ("/" is index.html) and answers 404 for any other
 * path. The app reaches it as its HTTP proxy, through the JVM's http.proxyHost and http.proxyPort.
 *
 * Run from the project's folder: java stubs/PageServer.java [port, 8080 when left out]
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class PageServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path pages = Path.of("stubs", "pages").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = pages.resolve(path.isEmpty() || path.equals("/") ? "index.html" : path.substring(1)).normalize();
            byte[] body = file.startsWith(pages) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            System.out.println(exchange.getRequestURI() + " -> " + (body == null ? 404 : 200));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + pages + " on localhost:" + port);
    }
}
