/*
 * Builds a payload of a device address followed by a list of data units. The byte-array
 * constructor takes its CountedMessage value from the segment's leading bytes and leaves header
 * and blocks unset. Bytes are produced only when isLast() is true; otherwise an empty array is
 * returned.
 */
package codec.segment;

import meta.DeviceAddress;
import app.util.ByteUtils;
import datatable.DataTableDataUnit;
import datatable.DataTableDataWriteStatus;
import frame.CountedMessage;
import listener.SegmentListener;

import java.util.List;

public class AppendSegment extends CountedMessage {

    private DeviceAddress header;
    private List<DataTableDataUnit> blocks;

    public AppendSegment(DeviceAddress header, List<DataTableDataUnit> blocks, SegmentListener responder) {
        super(0x00, responder);
        this.header = header;
        this.blocks = blocks;
    }

    public AppendSegment(byte[] segment, SegmentListener responder) {
        super(ByteUtils.bytesToShort(segment), responder);
    }

    @Override
    public byte[] emptyPayload() {
        if (isLast()) {
            byte[] head = header.toBytes();
            int size = head.length;

            // Reserves 3 bytes plus the data length per unit, so a 5-byte header with units of 4
            // and 2 data bytes gives 5 + 7 + 5 = 17.
            for (int i = 0; i < blocks.size(); i++) {
                byte[] arr = blocks.get(i).getData();
                size += 3 + arr.length;
            }

            byte[] arr = new byte[size];
            System.arraycopy(head, 0, arr, 0, head.length);

            int offset = 5;
            for (int i = 0; i < blocks.size(); i++) {
                DataTableDataUnit segment = blocks.get(i);

                // Each unit's write status is replaced as it is serialized, so building the
                // payload changes the units themselves.
                segment.setWriteStatus(new DataTableDataWriteStatus(true, false));

                byte[] data = segment.toBytes();
                System.arraycopy(data, 0, arr, offset, data.length);

                offset += data.length;
            }
            return arr;
        }
        return new byte[0];
    }
}
