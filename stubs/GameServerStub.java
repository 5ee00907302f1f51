/*
 * Stand-in for the game's online server, which cannot be had: a plain HTTP server on this machine
 * (loopback only). A POST is answered with the body it carried, which is kept; a GET is answered
 * with the last body posted; the stop path, named by the caller, is answered with the single byte
 * 3 that tells OnlineSyncThread to stop its exchanges.
 *
 * Run: java stubs/GameServerStub.java [port] [stop path]    (defaults: 8080 and /stop)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public final class GameServerStub {
    private final HttpServer server;
    private byte[] lastPosted = new byte[0];
    private int requests;

    public GameServerStub(int port, String stopPath) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer;
            synchronized (this) {
                requests++;
                if (exchange.getRequestURI().getPath().equals(stopPath)) {
                    answer = new byte[] {3};
                } else if ("POST".equals(exchange.getRequestMethod())) {
                    lastPosted = body;
                    answer = body;
                } else {
                    answer = lastPosted;
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/binary");
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The URL of this server for a path, on this machine. */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public synchronized int requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServerStub stub = new GameServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "/stop");
        System.out.println("game server stand-in at " + stub.url("/"));
    }
}
