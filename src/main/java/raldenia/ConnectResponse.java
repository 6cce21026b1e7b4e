/*
 * Connect reply bound to the originating frame under CONNECT_RESPONSE; its body is the channel
 * number encoded by ByteUtils.shortToBytes followed by the payload bytes.
 */
package raldenia;

import app.protocol2.CommandType;
import app.protocol2.Frame;
import app.response.BaseResponse;
import app.util.ByteUtils;

/**
 * 建立链接响应
 */
public class ConnectResponse extends BaseResponse {

    private final int channel;
    private final byte[] payload;

    public ConnectResponse(int channel, Frame origin, byte[] payload) {
        super("CONNECT_RESPONSE", origin, CommandType.CONNECT_RESPONSE);
        this.channel = channel;
        this.payload = payload;
    }

    @Override
    public byte[] toBytes() {
        // The channel bytes come first, so a reader takes the channel before the payload.
        return ByteUtils.concat(ByteUtils.shortToBytes(channel), payload);
    }
}
