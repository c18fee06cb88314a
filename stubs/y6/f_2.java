package y6;

import handshake.ServerHandshake;

/**
 * Stand-in: the handshake response as the client's handshake hooks receive it.
 */
public class f_2 extends ServerHandshake {
    public f_2(org.java_websocket.handshake.ServerHandshake handshake) {
        super(handshake);
    }
}
