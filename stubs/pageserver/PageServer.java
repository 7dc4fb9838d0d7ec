/*
 * Stand-in for the five web pages that ConnectionCheckTask reads (http://www.wifi-checker.example and
 * http://blog.wifi-checker.example/page1.html to page4.html), which can't be had here. The app reaches
 * it as its HTTP proxy, through the JVM's http.proxyHost and http.proxyPort, so each request names the
 * whole URL. It serves the files under stubs/pages/ by the URL's path (an empty path or "/" is
 * index.html) and answers 404 for any other path, one request to a connection.
 *
 * Run from the project's folder: java stubs/pageserver/PageServer.java [port, 8080 when left out]
 */
package pageserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class PageServer {
    static final Path PAGES = Path.of("stubs", "pages").toAbsolutePath();

    public static void main(String[] args) throws IOException {
        ServerSocket server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving " + PAGES + " on localhost:" + server.getLocalPort());
    }

    /** Serves on this machine's loopback at the port (0 takes a free one) until the socket is closed. */
    public static ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    answer(client);
                } catch (Exception e) {
                    if (!server.isClosed()) System.out.println(e);
                }
            }
        }).start();
        return server;
    }

    private static void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
        String request = in.readLine();   // e.g. "GET http://blog.wifi-checker.example/page1.html HTTP/1.1"
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
        }
        String url = request == null ? "" : request.split(" ")[1];
        String path = URI.create(url).getPath();
        Path file = PAGES.resolve(path.isEmpty() || path.equals("/") ? "index.html" : path.substring(1)).normalize();
        byte[] body = file.startsWith(PAGES) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        System.out.println(url + " -> " + (body == null ? 404 : 200));
        String head = body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"
                : "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + body.length + "\r\n";
        OutputStream out = client.getOutputStream();
        out.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (body != null) out.write(body);
        out.flush();
    }
}
