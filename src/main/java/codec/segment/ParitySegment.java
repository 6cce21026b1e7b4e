/*
 * Builds a payload of the table's address bytes followed by the header bytes of all its units in
 * list order. A null table gives CountedMessage value 0x02. Bytes are produced only when isLast()
 * is true.
 */
package codec.segment;

import app.util.ByteUtils;
import datatable.DataTableDataUnit;
import device.DataTable;
import frame.CountedMessage;
import listener.SegmentListener;

import java.util.List;

public class ParitySegment extends CountedMessage {

    private DataTable symbol;

    public ParitySegment(DataTable symbol, SegmentListener responder) {
        super(symbol == null ? 0x02 : 0x00, responder);
        this.symbol = symbol;
    }

    /** Returns the length of a unit's header in bytes. */
    private static int blockLength(DataTableDataUnit item) {
        return item.getHeader().length;
    }

    @Override
    public byte[] emptyPayload() {
        if (isLast()) {
            byte[] parity = concat(symbol.getUnits());

            return ByteUtils.concat(symbol.getInfo().getAddress().toBytes(), parity);
        }
        return new byte[0];
    }

    /**
     * Sizes the array first by summing header lengths, then copies each header at a running
     * position, so headers of 3 and 2 bytes fill a 5-byte array; an empty list returns an empty
     * array.
     */
    public byte[] concat(List<DataTableDataUnit> items) {
        int size = items.stream()
                .mapToInt(ParitySegment::blockLength)
                .sum();

        byte[] arr = new byte[size];

        int pos = 0;
        for (int i = 0; i < items.size(); i++) {
            DataTableDataUnit segment = items.get(i);

            byte[] parity = segment.getHeader();
            System.arraycopy(parity, 0, arr, pos, parity.length);
            pos += parity.length;
        }
        return arr;
    }
}
