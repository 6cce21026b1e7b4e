/*
 * Encodes and decodes the length and read/write flags of one data-table entry in one of two
 * layouts chosen by DataLengthType. LONG carries only a four-byte length. SHORT packs a six-bit
 * length and two flag bits into a single byte.
 */
package datatable;

import app.util.ByteUtils;
import dataformat.DataLengthType;
import java.util.Arrays;

/**
 * 数据表数据信息
 */
public class DataTableDataInfo implements Cloneable {
    private boolean readable; // 可读
    private boolean writable; // 可写
    private int length; // 数据长度
    private DataLengthType mode; // 数据长度的编码方式

    public DataTableDataInfo() {
    }

    public DataTableDataInfo(int length, boolean readable, boolean writable, DataLengthType mode) {
        this.length = length;
        this.readable = readable;
        this.writable = writable;
        this.mode = mode;
    }

    /**
     * LONG reads the first four bytes through ByteUtils.bytesToInt and fixes readable true and
     * writable false. Any other mode decodes one byte with the length in bits 7..2, writable in
     * bit 1 and readable in bit 0. For example, 0x17 gives length 5, readable and writable.
     */
    public static DataTableDataInfo fromBytes(DataLengthType t, byte[] bytes) {
        if (t == DataLengthType.LONG) {
            return new DataTableDataInfo(ByteUtils.bytesToInt(Arrays.copyOfRange(bytes, 0, 4)), true, false, t);
        } else {
            return new DataTableDataInfo(Byte.toUnsignedInt(bytes[0]) >> 2, (bytes[0] & 0b1) == 0b1,
                    ((bytes[0] >> 1) & 0b1) == 0b1, t);
        }
    }

    public DataTableDataInfo clone() {
        try {
            return (DataTableDataInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // unreachable
            throw new java.lang.AssertionError();
        }
    }

    /**
     * Mirrors fromBytes. Outside LONG the cast keeps only the low eight bits, so only lengths 0 to
     * 63 survive unchanged; length 5 with both flags becomes 0x17.
     */
    public byte[] toBytes() {
        if (mode == DataLengthType.LONG) {
            return ByteUtils.intToBytes(length);
        } else {
            return new byte[] {
                    (byte) ((length << 2) | (readable ? 0b1 : 0b0) | (writable ? 0b10 : 0b0))
            };
        }
    }

    public int getLength() {
        return length;
    }

    public DataLengthType getMode() {
        return mode;
    }

    public boolean equals(Object obj) {
        if (obj instanceof DataTableDataInfo) {
            DataTableDataInfo another = (DataTableDataInfo) obj;
            return length == another.length && readable == another.readable && writable == another.writable
                    && mode == another.mode;
        }
        return false;
    }

    public boolean isWritable() {
        return writable;
    }

    /**
     * Modes other than SHORT, null included, print only the length and show zero or negative as
     * 不定长.
     */
    public String toString() {
        return mode == DataLengthType.SHORT
                ? "数据长度:" + length + " 读写属性:" + (!readable ? "无" : ("读" + (writable ? "写" : "")))
                : "数据长度:" + (length <= 0 ? "不定长" : length);
    }
}
