package app.messagetype;

/** State of an app link: port open, CONNECT answered, logged in. */
public enum MessageType {
    PORT_CONNECT,
    CONNECTED,
    LOGIN
}
