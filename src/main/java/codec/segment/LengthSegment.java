/*
 * Sends the table's address bytes as the payload once isLast() is true; a null table gives
 * CountedMessage value 0x01.
 */
package codec.segment;

import device.DataTable;
import frame.CountedMessage;
import listener.SegmentListener;

public class LengthSegment extends CountedMessage {

    private DataTable symbol;

    public LengthSegment(DataTable symbol, SegmentListener responder) {
        super(symbol == null ? 0x01 : 0x00, responder);
        this.symbol = symbol;
    }

    @Override
    public byte[] emptyPayload() {
        if (isLast()) {
            return symbol.getInfo().getAddress().toBytes();
        }
        return new byte[0];
    }
}
