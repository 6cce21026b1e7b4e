package callback;

/**
 * Receives the bytes a port's reader takes from its device (SerialIoManager's reader thread).
 */
public interface DataCallback {
    void onData(byte[] data);
}
