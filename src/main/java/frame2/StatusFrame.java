/*
 * Reply that reads three integers from fixed payload offsets: primary from bytes 0-3, secondary
 * from 4-5 and tertiary from 6-7.
 */
package frame2;

import java.util.Arrays;

import app.frame.Reply;
import app.util.ByteUtils;

public class StatusFrame extends Reply {
    private int secondary;
    private int primary;
    private int tertiary;

    @Override
    protected void onPayload(byte[] payload) {
        super.onPayload(payload);
        // Arrays.copyOfRange fills ranges past the end with zeros, so a 6- or 7-byte payload still
        // decodes; a payload shorter than 6 bytes throws.
        primary = ByteUtils.bytesToInt(Arrays.copyOfRange(payload, 0, 4));
        secondary = ByteUtils.bytesToInt(Arrays.copyOfRange(payload, 4, 6));
        tertiary = ByteUtils.bytesToInt(Arrays.copyOfRange(payload, 6, 8));
    }

    public int getTertiary() {
        return tertiary;
    }

    public int getSecondary() {
        return secondary;
    }

    public int getPrimary() {
        return primary;
    }

    public boolean isSecondaryNonZero() {
        return secondary != 0;
    }
}
