package d5;

import f5.LinkState;

/**
 * The session of one port (BasePort.connectState), handed to the parsers with each message.
 */
public class MessageContext {
    public LinkState state = LinkState.PORT_CONNECT;
    /** The 4 random bytes sent in the CONNECT_RESPONSE. */
    public byte[] sessionKey;
    /** The source id of the peer's CONNECT_SEND frame. */
    public short sourceId;
    /** The peer's protocol version; from 1402 on, file blocks carry a 2-byte size. */
    public int version;
}
