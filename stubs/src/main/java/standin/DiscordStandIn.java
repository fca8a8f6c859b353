/*
 * Stand-in for Discord's webhook endpoint: listens on 127.0.0.1 at the given port, prints the path
 * and body of each POST it receives and answers 204 No Content. It sends nothing anywhere.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;

public final class DiscordStandIn {

    private DiscordStandIn() {}

    /** Starts listening (port 0: any free port); each POST is handed on as "path body". */
    public static HttpServer start(int port, Consumer<String> received) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = exchange.getRequestMethod().equals("POST");
            if (post) received.accept(exchange.getRequestURI().getPath() + " " + body);
            exchange.sendResponseHeaders(post ? 204 : 405, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, System.out::println);
        System.out.println("Discord stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
