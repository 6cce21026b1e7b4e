package f5;

/**
 * Session state of a port's peer: PORT_CONNECT until a CONNECT_SEND, CONNECTED after it, LOGIN
 * after a successful login (BasePort.isLoggedIn).
 */
public enum LinkState {
    PORT_CONNECT,
    CONNECTED,
    LOGIN
}
