package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the status center: a WebSocket server on 127.0.0.1 that prints each app's connect
 * headers and messages, and pushes each line typed on its input to the connected apps.
 * usage: StatusCenterServer PORT
 */
public class StatusCenterServer extends WebSocketServer {
    /** Each line printed, in order. */
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public StatusCenterServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    private void print(String line) {
        System.out.println(line);
        lines.add(line);
    }

    /** Pushes {"code":200,"data":"{\"type\":\"TYPE\"}"} to every connected app. */
    public void push(String type) {
        String data = "{\"type\":\"" + type.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        broadcast("{\"code\":200,\"data\":\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        print("open User-Agent=" + handshake.getFieldValue("User-Agent") + " Jkdauth=" + handshake.getFieldValue("Jkdauth"));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        print(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        print("close " + code);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        print("error " + ex);
    }

    @Override
    public void onStart() {
        print("listening on " + getAddress());
    }

    public static void main(String[] args) throws Exception {
        StatusCenterServer server = new StatusCenterServer(Integer.parseInt(args[0]));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            server.push(line.trim());
        }
        server.stop();
    }
}
