/*
 * Produces a payload of the table's info bytes followed by every unit's header bytes in list
 * order. The CountedMessage value is 0xF0 without a table and 0x00 with one. Bytes are built only
 * when isLast() is true, and encoded must then be non-null.
 */
package codec.segment;

import app.util.ByteUtils;
import datatable.DataTableDataUnit;
import device.DataTable;
import frame.CountedMessage;
import listener.SegmentListener;

import java.util.ArrayList;
import java.util.List;

public class CodewordSegment extends CountedMessage {

    private DataTable encoded;

    public CodewordSegment(DataTable encoded, SegmentListener responder) {
        super(encoded == null ? 0xF0 : 0x00, responder);
        this.encoded = encoded;
    }

    @Override
    public byte[] emptyPayload() {
        if (isLast()) {
            // Bytes are boxed into a list because the total length is known only after all headers
            // are read.
            List<Byte> codewords = new ArrayList<>();
            for (byte b : encoded.getInfo().getBytes()) codewords.add(b);

            List<DataTableDataUnit> units = encoded.getUnits();
            for (DataTableDataUnit unit : units) {
                byte[] bytes = unit.getHeader();

                for (byte b : bytes) codewords.add(b); // Add all bytes of the unit header
            }

            byte[] arr = ByteUtils.toByteArray(codewords); // Convert to a byte array

            return arr;
        }
        return new byte[0];
    }
}
