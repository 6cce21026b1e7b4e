package app.packet;

import app.protocol.PositionRange;
import app.util.ByteUtils;

/**
 * Body of a QUERY reply: status, the queried range (as PacketDecoder reads it, without the type
 * byte), the number of positions, then the values.
 */
public class DataPacket {
    private final PositionRange range;
    private final short status;
    private final short count;
    private final byte[] data;

    public DataPacket(PositionRange range, short status, short count, byte[] data) {
        this.range = range;
        this.status = status;
        this.count = count;
        this.data = data;
    }

    public byte[] toBytes() {
        byte[] start = ByteUtils.intToBytes(range.getStartPos());
        byte[] end = ByteUtils.intToBytes(range.getEndPos());
        return ByteUtils.concat(ByteUtils.shortToBytes(status),
                new byte[]{start[1], start[2], start[3]}, ByteUtils.shortToBytes(range.getStartOffset()),
                new byte[]{end[1], end[2], end[3]}, ByteUtils.shortToBytes(range.getEndOffset()),
                ByteUtils.shortToBytes(count), data);
    }
}
