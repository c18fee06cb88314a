package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the object storage that logs are uploaded to: an HTTP server on 127.0.0.1 that keeps
 * each PUT's body under its path (/bucket/object), prints what it stored and answers 200.
 * usage: ObjectStorageServer PORT
 */
public class ObjectStorageServer {
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ObjectStorageServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if ("PUT".equals(exchange.getRequestMethod())) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                objects.put(exchange.getRequestURI().getPath(), body);
                System.out.println("stored " + exchange.getRequestURI().getPath() + " (" + body.length + " bytes)");
            }
            exchange.getResponseHeaders().add("ETag", "\"" + Integer.toHexString(exchange.getRequestURI().hashCode()) + "\"");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new ObjectStorageServer(Integer.parseInt(args[0])).start();
    }
}
