/*
 * Copies the header and command out of a parsed Frame, passes the payload to the onPayload hook,
 * then decodes a two-byte payload into value.
 */
package app.frame;

import app.util.ByteUtils;
import talsavik.BurnCommand;
import talsavik.BurnFrame;

public class Reply {

    BurnFrame header;
    BurnCommand info;
    int value;

    public BurnFrame getHeader() {
        return header;
    }

    public void parse(Frame data) {
        try {
            this.header = data.getInner();
            this.info = data.getInfo();
            onPayload(data.getPayload());
            // Only a payload of exactly two bytes sets value; any other length leaves it
            // unchanged.
            if (data.getPayload().length == 2) {
                this.value = ByteUtils.bytesToInt(data.getPayload());
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Empty hook called before value is decoded; subclasses override it.
     */
    protected void onPayload(byte[] payload) {
    }

    public int getValue() {
        return value;
    }
}
