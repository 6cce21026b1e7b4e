/*
 * Holds one frame of a multi-frame packet: raw bytes, a completion flag, the CAN id, type and
 * subtype, and this frame's index within frameTotal.
 */
package app.packet3;

import java.util.Arrays;

public class FrameData {
    public byte[] data;
    public boolean complete;
    public int canId;
    public byte type;
    public byte subType;
    public byte frameTotal;
    public byte frameIndex;

    @Override
    public String toString() {
        // baseID, destAddress and sourceAddress print the constants 0, 208 and 255, not fields of
        // this object.
        return "FrameData{" +
                "baseID=" + 0 +
                ", destAddress=" + ((byte) 0xD0 & 0xff) +
                ", sourceAddress=" + ((byte) 0xff & 0xff) +
                ", canId=" + canId +
                ", type=" + type +
                ", subType=" + subType +
                ", frameTotal=" + frameTotal +
                ", frameIndex=" + frameIndex +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
