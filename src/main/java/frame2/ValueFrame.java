/*
 * Reply that converts its whole payload into one int with ByteUtils.bytesToInt, exposed as
 * getValue2.
 */
package frame2;

import app.frame.Reply;
import app.util.ByteUtils;

public class ValueFrame extends Reply {
    private int value2;

    @Override
    protected void onPayload(byte[] payload) {
        super.onPayload(payload);
        value2 = ByteUtils.bytesToInt(payload);
    }

    public int getValue2() {
        return value2;
    }
}
