package handshake;

/**
 * Stand-in: the server's answer to the opening handshake (Java-WebSocket's, wrapped).
 */
public class ServerHandshake {
    public final org.java_websocket.handshake.ServerHandshake handshake;

    public ServerHandshake(org.java_websocket.handshake.ServerHandshake handshake) {
        this.handshake = handshake;
    }
}
