/*
 * Control reply bound to the originating frame whose body is only the value encoded by
 * ByteUtils.shortToBytes, under the CONTROL_RESPONSE command type.
 */
package raldenia;

import app.protocol2.CommandType;
import app.protocol2.Frame;
import app.response.BaseResponse;
import app.util.ByteUtils;

/**
 * 控制响应
 */
public class ControlResponse extends BaseResponse {

    private final int value;

    public ControlResponse(int value, Frame origin) {
        super("CONTROL_RESPONSE", origin, CommandType.CONTROL_RESPONSE);
        this.value = value;
    }

    @Override
    public byte[] toBytes() {
        return ByteUtils.concat(ByteUtils.shortToBytes(value));
    }
}
