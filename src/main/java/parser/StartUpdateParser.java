package parser;

import app.protocol.ParsedFrame;
import app.protocol2.TaskState;
import app.util.ByteUtils;
import device.codes.PacketFormat;
import device.codes.UpgradeMode;

import java.util.Arrays;

/**
 * START_END_UPDATE_SEND body: byte 0 start (2) or done (1), bytes 1-3 the device id, byte 4 the
 * upgrade mode, byte 5 the packet format, bytes 6-9 the block count, then the image's MD5.
 */
public class StartUpdateParser extends AbstractParser<ParsedFrame> {
    @Override
    public ParsedFrame parse(byte[] payload) {
        int id = ByteUtils.bytesToInt(new byte[]{0x00, payload[1], payload[2], payload[3]});
        int blocks = ByteUtils.bytesToInt(Arrays.copyOfRange(payload, 6, 10));
        return new ParsedFrame(TaskState.fromCode(payload[0]), UpgradeMode.fromValue(payload[4]),
                PacketFormat.fromValue(payload[5]), Arrays.copyOfRange(payload, 10, payload.length), id, blocks);
    }
}
