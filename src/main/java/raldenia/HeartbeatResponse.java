/*
 * Heartbeat reply bound to the originating frame whose body is only the value encoded by
 * ByteUtils.shortToBytes, under the HEARTBEAT_RESPONSE command type.
 */
package raldenia;

import app.protocol2.CommandType;
import app.protocol2.Frame;
import app.response.BaseResponse;
import app.util.ByteUtils;

/**
 * 心跳响应
 */
public class HeartbeatResponse extends BaseResponse {

    private final int value;

    public HeartbeatResponse(int value, Frame origin) {
        super("HEARTBEAT_RESPONSE", origin, CommandType.HEARTBEAT_RESPONSE);
        this.value = value;
    }

    @Override
    public byte[] toBytes() {
        return ByteUtils.concat(ByteUtils.shortToBytes(value));
    }
}
