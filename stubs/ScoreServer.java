/*
 * Stand-in for the score server that the game's 上传成绩 posts to, which cannot be had here.
 * Start it before the game: java stubs/ScoreServer.java [port]. The port is 18080 unless given,
 * the one that the jar's Score-Server property names. It answers POST /weiqi/upload2.jsp with 200
 * and prints the score and mobileid that it received.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ScoreServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weiqi/upload2.jsp", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                status = 200;
                String score = null;
                String mobileid = null;
                String query = exchange.getRequestURI().getQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("score="))
                        score = pair.substring(6);
                    else if (pair.startsWith("mobileid="))
                        mobileid = pair.substring(9);
                }
                System.out.println("score " + score + " mobileid " + mobileid);
            }
            byte[] body = (status == 200 ? "ok" : "POST only").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("score server on 127.0.0.1:" + port);
    }
}
