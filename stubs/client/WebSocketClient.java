package client;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import enums.ReadyState;
import handshake.ServerHandshake;
import s6.b_2;
import y6.f_2;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;

/**
 * Stand-in for a WebSocket client library served under no registry: it hands on to the served
 * org.java-websocket:Java-WebSocket. L() connects and waits for the handshake, b0() reconnects and
 * waits, R() tells whether the connection is open. onClose is called for connections that were open;
 * a connect that fails is reported through onError only.
 */
public abstract class WebSocketClient {
    private final URI uri;
    private final Map<String, String> headers = new HashMap<>();
    private volatile Socket socket;
    private volatile boolean started;

    public WebSocketClient(URI uri) {
        this.uri = uri;
        this.socket = new Socket();
    }

    public abstract void onOpen(ServerHandshake handshake);

    public abstract void onMessage(String message);

    public abstract void onClose(int code, String reason, boolean remote);

    public abstract void onError(Exception ex);

    /** Called when the server's handshake response arrives, before onOpen. */
    public void e(b_2 request, f_2 response) {
    }

    /** Called when the handshake request has been answered and the connection opens. */
    public void f(b_2 request, f_2 response) {
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
        socket.addHeader(key, value);
    }

    public void send(String text) {
        socket.send(text);
    }

    public void close() {
        socket.close();
    }

    public ReadyState getReadyState() {
        ReadyState state = ReadyState.valueOf(socket.getReadyState().name());
        return state == ReadyState.NOT_YET_CONNECTED && started ? ReadyState.CONNECTING : state;
    }

    /** Connects and waits for the handshake; false when the connection could not be made. */
    public boolean L() throws InterruptedException {
        started = true;
        return socket.connectBlocking();
    }

    /**
     * Reconnects and waits. Java-WebSocket refuses to reconnect a client from its own threads (as in
     * onClose), so each reconnect hands on to a new connection of the library with the same headers.
     */
    public boolean b0() throws InterruptedException {
        Socket old = socket;
        socket = new Socket();
        old.close();
        return L();
    }

    public boolean R() {
        return socket.isOpen();
    }

    private class Socket extends org.java_websocket.client.WebSocketClient {
        private b_2 request;
        private f_2 response;

        Socket() {
            super(WebSocketClient.this.uri, WebSocketClient.this.headers);
        }

        @Override
        public void onWebsocketHandshakeReceivedAsClient(WebSocket conn, ClientHandshake request,
                                                         org.java_websocket.handshake.ServerHandshake response) {
            this.request = new b_2(request);
            this.response = new f_2(response);
            WebSocketClient.this.e(this.request, this.response);
        }

        @Override
        public void onOpen(org.java_websocket.handshake.ServerHandshake handshake) {
            WebSocketClient.this.f(request, response);
            WebSocketClient.this.onOpen(new ServerHandshake(handshake));
        }

        @Override
        public void onMessage(String message) {
            WebSocketClient.this.onMessage(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (code != CloseFrame.NEVER_CONNECTED && socket == this) {
                WebSocketClient.this.onClose(code, reason, remote);
            }
        }

        @Override
        public void onError(Exception ex) {
            WebSocketClient.this.onError(ex);
        }
    }
}
