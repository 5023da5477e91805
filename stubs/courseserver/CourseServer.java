// Stand-in for the course server, the app's back end: java stubs/courseserver/CourseServer.java PORT DIR
// serves DIR's files on 127.0.0.1 ("Range: bytes=N-" gets 206 and the rest), answers the app's
// reports (/study/...) with 200, printing each on a line, and anything else with 404.
package courseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

public class CourseServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), System.out);
    }

    // Port 0 takes a free port: getAddress().getPort() tells which.
    public static HttpServer start(int port, final File folder, final PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                URI uri = exchange.getRequestURI();
                File file = new File(folder, uri.getPath());
                byte[] body = new byte[0];
                int code = 200;
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                    String range = exchange.getRequestHeaders().getFirst("Range");
                    if (range != null && range.matches("bytes=\\d+-")) {
                        int from = Integer.parseInt(range.substring(6, range.length() - 1));
                        body = Arrays.copyOfRange(body, Math.min(from, body.length), body.length);
                        code = 206;
                    }
                } else if (uri.getPath().startsWith("/study/")) {
                    out.println(exchange.getRequestMethod() + " " + uri.getPath() + " " + uri.getQuery());
                } else {
                    code = 404;
                }
                exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
