package dispatch;

import com.mibebex.mid.service.MainService;

import app.packet3.DataTablePack;
import app.packet3.FrameData;
import app.packet3.PacketData;
import device.base.BasePort;
import device.codes.DeviceTables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the CAN frames of a fleet table's batch requests and holds the buffer in which
 * FleetCircleManager joins the segments of a reply. Requests go to 0x1F40_DDSS (DD the device's
 * address byte from DeviceTables.shortToByteMap, SS our address DeviceTables.frameSize, as in
 * SocketCanPort's answer to an empty frame); replies come on 0x1F40_SSDD, which connectPort
 * registers in DeviceTables.extraCodeMap so that the CAN ports hand them to the table.
 */
public class PacketCreator {
    public interface FrameCallback {
        void handle(FrameData frame);
    }

    /** The port that serves the table's device; null until connectPort finds one. */
    public BasePort device;
    /** Reply segments joined so far: 4 bytes per segment. */
    public byte[] payload;
    public int canId;

    public boolean connectPort(int devId) {
        Byte address = DeviceTables.shortToByteMap.get((short) (devId >> 8));
        if (MainService.getInstance() == null || address == null) {
            return false;
        }
        device = MainService.getInstance().getDevicePorts().get(devId);
        canId = 0x1F400000 + ((address & 0xFF) << 8) + (DeviceTables.frameSize & 0xFF);
        DeviceTables.extraCodeMap.put(0x1F400000 + ((DeviceTables.frameSize & 0xFF) << 8) + (address & 0xFF), devId);
        return device != null;
    }

    /** A read of count addresses from addr: request type 03/03 with addr and count. */
    public DataTablePack buildPacket(int addr, int count) {
        PacketData packetData = new PacketData();
        packetData.frames = splitPayload((byte) 0x03, (byte) 0x03, addr, new byte[]{(byte) (count >> 8), (byte) count});
        List<PacketData> packets = new ArrayList<>();
        packets.add(packetData);
        return new DataTablePack((byte) 0, device, packets);
    }

    /** Drops the 0xFF bytes that pad the last segment. */
    public byte[] stripTrailingFF(byte[] data) {
        int end = data.length;
        while (end > 0 && data[end - 1] == (byte) 0xFF) {
            end--;
        }
        return Arrays.copyOf(data, end);
    }

    /**
     * The two address bytes and the data, cut into segments of 4 bytes (the last padded with
     * 0xFF), each with the frame count less one and its index.
     */
    public List<FrameData> splitPayload(byte type, byte subType, int addr, byte[] data) {
        byte[] body = new byte[2 + data.length];
        body[0] = (byte) (addr >> 8);
        body[1] = (byte) addr;
        System.arraycopy(data, 0, body, 2, data.length);
        int total = (body.length + 3) / 4;
        List<FrameData> frames = new ArrayList<>();
        for (int index = 0; index < total; index++) {
            byte[] chunk = new byte[4];
            Arrays.fill(chunk, (byte) 0xFF);
            System.arraycopy(body, index * 4, chunk, 0, Math.min(4, body.length - index * 4));
            FrameData frame = new FrameData();
            frame.canId = canId;
            frame.type = type;
            frame.subType = subType;
            frame.frameTotal = (byte) (total - 1);
            frame.frameIndex = (byte) index;
            frame.data = chunk;
            frames.add(frame);
        }
        return frames;
    }
}
