/*
 * Builds a framed byte packet from a FrameData and wraps its encoded form in a CommandEntry with
 * zero delay. The packet is two fixed header bytes, the CAN id from offset 2, the payload from
 * offset 6 and a two-byte checksum at the end. A complete frame's data is the payload as it
 * stands. Otherwise an 8-byte payload is built with type, subType, frameTotal and frameIndex ahead
 * of the data.
 */
package app.packet2;

import app.util.ByteUtils;
import app.util.Checksum;
import app.packet3.FrameData;
import can.FrameEncoder;
import command.CommandEntry;
import dispatch.Mapper;

public class PacketEncoder implements Mapper {
    public FrameEncoder encoder = new FrameEncoder();

    @Override
    public CommandEntry convert(FrameData frame) {
        byte[] data;
        byte[] payload;
        // The default size of 16 fits the incomplete case: 2 header bytes, 4 id bytes, 8 payload
        // bytes and 2 checksum bytes.
        byte[] packet = new byte[16];
        if (frame.complete) {
            int dataLength = frame.data.length;
            payload = frame.data;
            // Sized for the frame's own data, e.g. 8 data bytes give 8 + 6 + 2 = 16 bytes.
            packet = new byte[dataLength + 6 + 2];
        } else {
            payload = new byte[8];
            payload[0] = frame.type;
            payload[1] = frame.subType;
            payload[2] = frame.frameTotal;
            payload[3] = frame.frameIndex;
            data = frame.data;
            // At most 4 data bytes fit after the segment header; more makes arraycopy throw, fewer
            // leave trailing zero bytes.
            System.arraycopy(data, 0, payload, 4, data.length);
        }

        packet[0] = -10;
        packet[1] = 2;
        data = ByteUtils.intToBytes(frame.canId);
        System.arraycopy(data, 0, packet, 2, data.length);
        System.arraycopy(payload, 0, packet, 6, payload.length);
        // The last two bytes carry the checksum of everything before them
        byte[] checksum = ByteUtils.shortToBytes(Checksum.compute(packet, packet.length - 2));
        packet[packet.length - 2] = checksum[0];
        packet[packet.length - 1] = checksum[1];
        CommandEntry entry = new CommandEntry();
        entry.delay = 0;
        entry.data = this.encoder.encode(packet);
        return entry;
    }
}
