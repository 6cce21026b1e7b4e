/*
 * Turns a FrameData into a CommandEntry that carries a CanFrame directly, with no packet header or
 * checksum. The payload is built the same way PacketEncoder builds its payload.
 */
package app.packet2;

import app.packet3.FrameData;
import can.CanFrame;
import command.CommandEntry;
import dispatch.Mapper;

public class PlainPacketBuilder implements Mapper {
    @Override
    public CommandEntry convert(FrameData frame) {
        CanFrame canFrame = new CanFrame();
        canFrame.canId = frame.canId;
        byte[] data;
        byte[] data1;
        if (frame.complete) {
            data = frame.data;
        } else {
            // A segment always takes 8 bytes: 4 header bytes, then up to 4 data bytes, with unused
            // bytes left zero.
            data = new byte[8];
            data[0] = frame.type;
            data[1] = frame.subType;
            data[2] = frame.frameTotal;
            data[3] = frame.frameIndex;
            data1 = frame.data;
            System.arraycopy(data1, 0, data, 4, data1.length);
        }

        canFrame.data = data;
        canFrame.flag = 1;
        // The length follows the array, so a complete frame reports its own data length while a
        // segment always reports 8.
        canFrame.length = data.length;
        CommandEntry entry = new CommandEntry();
        entry.delay = 0;
        entry.frame = canFrame;
        return entry;
    }
}
