/*
 * Builds a payload of one flag byte followed by a 15-byte slot per table, holding that table's
 * info bytes. With two tables the buffer is 31 bytes and the second table starts at byte 16. An
 * empty list gives CountedMessage value 0x02 and leaves flags null.
 */
package codec.segment;

import device.DataTable;
import frame.CountedMessage;
import listener.SegmentListener;

import java.util.List;

public class FlagSegment extends CountedMessage {

    private byte[] flags;

    public FlagSegment(byte flag, List<DataTable> tables, SegmentListener responder) {
        super(tables.isEmpty() ? 0x02 : 0x00, responder);

        if (!tables.isEmpty()) {
            flags = new byte[15 * tables.size() + Byte.BYTES];

            flags[0] = flag;
            for (int i = 0; i < tables.size(); i++) {
                DataTable symbol = tables.get(i);

                byte[] addr = symbol.getInfo().getBytes();

                System.arraycopy(addr, 0, flags, Byte.BYTES + i * 15, addr.length);
            }
        }
    }

    @Override
    public byte[] emptyPayload() { return isLast() ? flags : new byte[0]; }
}
