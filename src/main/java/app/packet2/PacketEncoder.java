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
        byte[] data1;
        // This default fits a split frame: 6 header bytes, 8 payload bytes and 2 checksum bytes
        // make 16.
        byte[] data2 = new byte[16];
        if (frame.complete) {
            int dataLength = frame.data.length;
            data1 = frame.data;
            // A complete frame keeps its own data, so 10 data bytes give 10 + 6 + 2 = 18.
            data2 = new byte[dataLength + 6 + 2];
        } else {
            data1 = new byte[8];
            data1[0] = frame.type;
            data1[1] = frame.subType;
            data1[2] = frame.frameTotal;
            data1[3] = frame.frameIndex;
            data = frame.data;
            // Only 4 data bytes fit after the 4 header bytes; longer data throws.
            System.arraycopy(data, 0, data1, 4, data.length);
        }

        data2[0] = -10;
        data2[1] = 2;
        data = ByteUtils.intToBytes(frame.canId);
        System.arraycopy(data, 0, data2, 2, data.length);
        System.arraycopy(data1, 0, data2, 6, data1.length);
        // The last two bytes carry the checksum of everything before them
        data1 = ByteUtils.shortToBytes(Checksum.compute(data2, data2.length - 2));
        data2[data2.length - 2] = data1[0];
        data2[data2.length - 1] = data1[1];
        CommandEntry entry = new CommandEntry();
        entry.delay = 0;
        entry.data = this.encoder.encode(data2);
        return entry;
    }
}
