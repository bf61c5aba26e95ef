// Stand-in for the API server, for running the README's example: answers every request with 200 and its echo.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Run as {@code java stubs/EchoServer.java PORT}; listens on 127.0.0.1 and answers each request with
 * a plain-text body made from it: method, path with query, Host and User-Agent headers, and body.
 */
public class EchoServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", EchoServer::echo);
        server.start();
        System.out.println("EchoServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void echo(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(requestBody);
        }
        String text = "method: " + exchange.getRequestMethod() + "\n"
                + "path: " + exchange.getRequestURI() + "\n"
                + "host: " + exchange.getRequestHeaders().getFirst("Host") + "\n"
                + "user-agent: " + exchange.getRequestHeaders().getFirst("User-Agent") + "\n"
                + "body: " + requestBody.toString(StandardCharsets.UTF_8) + "\n";
        byte[] reply = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
