package enums;

/**
 * Stand-in: the state of a client.WebSocketClient connection.
 */
public enum ReadyState {
    NOT_YET_CONNECTED, CONNECTING, OPEN, CLOSING, CLOSED
}
