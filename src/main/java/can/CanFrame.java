package can;

/** One CAN frame: identifier, the words the socket CAN calls carry, and the data bytes. */
public class CanFrame {
    public int canId;
    public int type;
    public int flag;
    public int extra;
    public byte[] data;
    public int length;

    public CanFrame() {
    }

    public CanFrame(int length, int canId, int type, int flag, byte[] data) {
        this.length = length;
        this.canId = canId;
        this.type = type;
        this.flag = flag;
        this.data = data;
    }
}
