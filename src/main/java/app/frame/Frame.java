/*
 * Wraps a BurnFrame decoder: each constructor runs one parse path, then copies the decoded
 * command, code and payload into fields the getters expose, with code 0 meaning a command was
 * recognised and -1 otherwise.
 */
package app.frame;

import talsavik.BurnCommand;
import talsavik.BurnFrame;

public class Frame {


    /**
     * Parses a full frame in the direction given by toDevice; exceptions are printed and
     * swallowed, so callers check getCode or getInfo instead of catching.
     */
    public Frame(boolean toDevice,byte[] buf) {
        try {
            this.inner = new BurnFrame();
            this.inner.parse(toDevice, buf);
            this.info = this.inner.getCommand();
            this.value = this.inner.getCode();
            this.payload = this.inner.getPayload();
            this.code = this.info != null ? (short) 0 : (short) -1;
        } catch (Exception e) {
            System.out.println(e);
        }
    }
    public Frame(byte[] bodyBuf) {
        try {
            this.inner = new BurnFrame();
            this.inner.parseBody(bodyBuf);
            this.info = this.inner.getCommand();
            this.value = this.inner.getCode();
            this.payload = this.inner.getPayload();
            this.code = this.info != null ? (short) 0 : (short) -1;
        } catch (Exception e) {
            System.out.println(e);
        }
    }
    /**
     * Field initializers run before either constructor body, so a failed parse leaves an empty
     * payload and code -1.
     */
    private byte[] payload = new byte[0];
    private BurnFrame inner;
    BurnCommand info;
    private short code = -1;
    private int value;

    public BurnCommand getInfo() {
        return info;
    }

    public byte[] getPayload() {
        return payload;
    }

    public BurnFrame getInner() {
        return inner;
    }

    public short getCode() {
        return code;
    }
}
