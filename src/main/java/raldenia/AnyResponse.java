/*
 * Response that sends back a caller-supplied byte array exactly as given, tied to the originating
 * frame but with no command type.
 */
package raldenia;

import app.protocol2.Frame;
import app.response.BaseResponse;

/**
 * @description: 通用响应
 */
public class AnyResponse extends BaseResponse {

    private byte[] data;

    public AnyResponse(byte[] data, Frame frame) {
        super("ANY_RESPONSE", frame, null);
        this.data = data;
    }

    @Override
    public byte[] toBytes() {
        return data;
    }

}
