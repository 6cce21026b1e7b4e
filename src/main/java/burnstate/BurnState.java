package burnstate;

import burnstep.BurnStep;
import device.Firmware;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

/**
 * Progress of one burn: the step, the retry count of the step waiting for a reply, its timeout,
 * and the blocks (count, current index, size, byte offset). For a firmware file received over
 * the app link it also keeps the file's MD5 and the blocks received so far.
 */
public class BurnState {
    private int taskId;
    private BurnStep step = BurnStep.None;
    private int retryCount;
    private int maxRetries = 3;
    private int timeout = 3;
    private final int firstTimeout = 10;
    private final int packetTimeout = 3;
    private int blockCount;
    private int currentIndex;
    private int packetSize;
    private int offset;
    private byte[] md5;
    private final TreeMap<Integer, byte[]> blocks = new TreeMap<>();

    public int getTaskId() {
        return taskId;
    }

    public BurnStep getStep() {
        return step;
    }

    public void setStep(BurnStep step) {
        this.step = step;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void addRetry() {
        retryCount++;
    }

    public boolean isRetryExceeded() {
        return retryCount > maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /** Seconds to wait for a reply (tenths of a second on CAN routes). */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Seconds to wait for the answer to the first data packet, which includes the erase. */
    public int getFirstTimeout() {
        return firstTimeout;
    }

    public int getPacketTimeout() {
        return packetTimeout;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** Percent of the blocks done. */
    public int getProgress() {
        return blockCount > 0 ? Math.min(100, currentIndex * 100 / blockCount) : 0;
    }

    /** True once the last block (blocks count from 1) is done. */
    public boolean isActive() {
        return blockCount > 0 && currentIndex >= blockCount;
    }

    /** Index of the last block received: where the sender resumes. */
    public int getStatusCode() {
        return currentIndex;
    }

    public byte[] getMd5() {
        return md5;
    }

    public void setMd5(byte[] md5) {
        this.md5 = md5;
    }

    public void putBlock(int index, byte[] data) {
        blocks.put(index, data);
    }

    /** The received file, its blocks joined in order; the file starts with its head. */
    public Firmware getFirmware() {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (byte[] block : blocks.values()) {
            file.write(block, 0, block.length);
        }
        Firmware firmware = new Firmware();
        firmware.setImage(file.toByteArray());
        firmware.setHeader(file.toByteArray());
        firmware.setSize(blockCount);
        return firmware;
    }
}
