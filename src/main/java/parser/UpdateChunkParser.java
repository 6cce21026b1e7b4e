package parser;

import app.protocol.DataChunk;
import app.util.ByteUtils;

import java.util.Arrays;

/** UPDATE_SEND body: a 4-byte block number, then the block (the layout of FILE_TRANSFER_DATA_SEND). */
public class UpdateChunkParser extends AbstractParser<DataChunk> {
    @Override
    public DataChunk parse(byte[] payload) {
        int block = ByteUtils.bytesToInt(Arrays.copyOfRange(payload, 0, 4));
        return new DataChunk(Arrays.copyOfRange(payload, 4, payload.length), block);
    }
}
