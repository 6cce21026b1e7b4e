/*
 * Reply that decodes its payload by length: 10 bytes give first, second and last, 6 bytes give
 * third and last, and any other length sets last to -1.
 */
package frame2;

import java.util.Arrays;

import app.frame.Reply;
import app.util.ByteUtils;

public class ConfigFrame extends Reply {
    private int first;
    private int second;
    private int third;
    private int last;

    @Override
    protected void onPayload(byte[] payload) {
        super.onPayload(payload);
        if (payload.length == 10) {
            first = ByteUtils.bytesToInt(Arrays.copyOfRange(payload, 0, 4));
            second = ByteUtils.bytesToInt( Arrays.copyOfRange(payload, 4, 8));
            last = ByteUtils.bytesToInt( Arrays.copyOfRange(payload, 8, 10));
        } else if (payload.length == 6) {
            third = ByteUtils.bytesToInt(Arrays.copyOfRange(payload, 0, 4));
            last = ByteUtils.bytesToInt(Arrays.copyOfRange(payload, 4, 6));
        } else {
            // Fields not assigned in the chosen branch keep whatever values they held before.
            last = -1;
        }
    }

    public int getLast() {
        return last;
    }

    public int getFirst() {
        return first;
    }

    public int getThird() {
        return third;
    }
}
