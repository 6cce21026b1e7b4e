package app.packet;

import app.protocol2.Endpoint;
import app.protocol2.Frame;
import app.protocol2.ProtocolConstants;

/**
 * Frames a report that MainService pushes to the host and the BLE slave port: an
 * UPDATE_DATA_SEND (0xd6, no reply) frame around the data. A secure packet is an extended frame,
 * which carries source id and sequence number; a plain one is a short frame.
 */
public class PacketBuilder {
    private static final short UPDATE_DATA_SEND = 0xd6;
    private final boolean secure;
    private final byte[] data;

    public PacketBuilder(boolean secure, byte[] data) {
        this.secure = secure;
        this.data = data;
    }

    public Frame build() {
        Frame frame = new Frame();
        frame.prepare("reactive", UPDATE_DATA_SEND, data, Endpoint.SERVER);
        if (!secure) {
            frame.setDataLength(ProtocolConstants.FRAME_TYPE_SHORT);
        }
        return frame;
    }
}
