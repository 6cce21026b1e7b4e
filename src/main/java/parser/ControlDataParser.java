package parser;

import app.protocol.DataFrame;
import app.protocol.PlainDataFrame;
import app.util.ByteUtils;

import java.util.Arrays;

/**
 * CONTROL_SEND body: byte 0 (not read, as in the query bodies), bytes 1-3 the device id, bytes 4-5
 * the key, then the value.
 */
public class ControlDataParser extends AbstractParser<DataFrame> {
    @Override
    public DataFrame parse(byte[] payload) {
        int id = ByteUtils.bytesToInt(new byte[]{0x00, payload[1], payload[2], payload[3]});
        short key = ByteUtils.bytesToShort(Arrays.copyOfRange(payload, 4, 6));
        return new PlainDataFrame(id, key, Arrays.copyOfRange(payload, 6, payload.length));
    }
}
