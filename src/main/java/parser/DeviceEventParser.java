package parser;

import app.protocol.ResultEntry;
import app.protocol2.Audience;
import app.protocol2.QueryMode;
import app.util.ByteUtils;

import java.util.Arrays;

/**
 * QUERY_DEVICE_EVENT_SEND body: byte 0 the record cache (Audience), byte 1 the query mode, bytes
 * 2-4 the device id, bytes 5-8 the first record, bytes 9-10 the record count.
 */
public class DeviceEventParser extends AbstractParser<ResultEntry> {
    @Override
    public ResultEntry parse(byte[] payload) {
        int id = ByteUtils.bytesToInt(new byte[]{0x00, payload[2], payload[3], payload[4]});
        int start = ByteUtils.bytesToInt(Arrays.copyOfRange(payload, 5, 9));
        short count = ByteUtils.bytesToShort(Arrays.copyOfRange(payload, 9, 11));
        return new ResultEntry(Audience.fromCode(payload[0]), QueryMode.fromCode(payload[1]), id, start, count);
    }
}
