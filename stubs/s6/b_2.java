package s6;

/**
 * Stand-in: the client's opening handshake request (Java-WebSocket's, wrapped).
 */
public class b_2 {
    public final org.java_websocket.handshake.ClientHandshake handshake;

    public b_2(org.java_websocket.handshake.ClientHandshake handshake) {
        this.handshake = handshake;
    }
}
