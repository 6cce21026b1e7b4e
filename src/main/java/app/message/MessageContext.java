package app.message;

import app.messagetype.MessageType;

/** Session state of a host link: its login state, the key and source that CONNECT set, and its sequence. */
public class MessageContext {
    public MessageType state;
    public boolean loggedIn;
    public byte[] sessionKey;
    public short sourceId;
    public int sequence;
    /** The peer's protocol version; from 1402 on, a file block carries a 2-byte size (FileTransManager). */
    public int version;
}
