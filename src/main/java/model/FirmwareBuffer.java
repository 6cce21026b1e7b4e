package model;

import java.util.Arrays;

/**
 * A BMS configuration file cut into its sections: user, factory and charge parameters (the
 * lengths in bytes that the file header gives) and the extra section after them, which starts
 * at register 225. Each section is written one 2-byte register at a time; an index is the next
 * register of its section.
 */
public class FirmwareBuffer {
    private final byte[] firstData;
    private final byte[] secondData;
    private final byte[] thirdData;
    private final byte[] extraData;
    private int firstIndex;
    private int secondIndex;
    private int thirdIndex;
    private int extraIndex = 225;

    public FirmwareBuffer(byte[] data, short firstLength, short secondLength, short thirdLength) {
        int second = Math.min(data.length, firstLength);
        int third = Math.min(data.length, second + secondLength);
        int extra = Math.min(data.length, third + thirdLength);
        firstData = Arrays.copyOfRange(data, 0, second);
        secondData = Arrays.copyOfRange(data, second, third);
        thirdData = Arrays.copyOfRange(data, third, extra);
        extraData = Arrays.copyOfRange(data, extra, data.length);
    }

    public byte[] getFirstData() {
        return firstData;
    }

    public byte[] getSecondData() {
        return secondData;
    }

    public byte[] getThirdData() {
        return thirdData;
    }

    public byte[] getExtraData() {
        return extraData;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public void setFirstIndex(int firstIndex) {
        this.firstIndex = firstIndex;
    }

    public int getSecondIndex() {
        return secondIndex;
    }

    public void setSecondIndex(int secondIndex) {
        this.secondIndex = secondIndex;
    }

    public int getThirdIndex() {
        return thirdIndex;
    }

    public void setThirdIndex(int thirdIndex) {
        this.thirdIndex = thirdIndex;
    }

    public int getExtraIndex() {
        return extraIndex;
    }

    public void setExtraIndex(int extraIndex) {
        this.extraIndex = extraIndex;
    }

    public boolean isFirstDone() {
        return firstIndex * 2 + 2 > firstData.length;
    }

    public boolean isSecondDone() {
        return secondIndex * 2 + 2 > secondData.length;
    }

    public boolean isThirdDone() {
        return thirdIndex * 2 + 2 > thirdData.length;
    }

    public boolean isExtraDone() {
        return (extraIndex - 225) * 2 + 2 > extraData.length;
    }

    public boolean isFinished() {
        return isFirstDone() && isSecondDone() && isThirdDone() && isExtraDone();
    }

    /** Registers in all sections together. */
    public int getTotalCount() {
        return (firstData.length + secondData.length + thirdData.length + extraData.length) / 2;
    }
}
