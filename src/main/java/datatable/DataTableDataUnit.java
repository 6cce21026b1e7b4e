/*
 * Models one data-table entry: its number, 16-bit address, raw data bytes, a DataTableDataInfo for
 * length and access, a DataTableUnit code and a write status. Factories build entries from header
 * bytes, and getHeader writes the layout parseHeader reads. toBytes emits a different record
 * carrying the status flags and the data itself. When an entry is built from info, its data array
 * is sized from the info length, and clone deep-copies the info, status and unit objects.
 */
package datatable;

import dataformat.DataLengthType;
import java.util.Arrays;

/**
 * 数据表数据实体
 */
public class DataTableDataUnit implements Cloneable {
    private int no; // 编号
    private int realAddr; // 实际地址
    /**
     * This two-byte default is kept only by the no-argument constructor; the other constructors
     * replace it.
     */
    private byte[] data = new byte[2]; // 数据
    private DataTableDataInfo dataInfo; // 数据长度信息
    private DataTableDataWriteStatus writeStatus = new DataTableDataWriteStatus(); // 写入状态
    private DataTableUnit unit;
    private long lastUpdateTime;

    public DataTableDataUnit() {
    }

    public DataTableDataUnit(int no, DataTableUnit unit, DataTableDataInfo dataTableDataInfo) {
        this.no = no;
        this.unit = unit;
        this.dataInfo = dataTableDataInfo;
        this.data = new byte[dataTableDataInfo.getLength()];
    }

    public DataTableDataUnit(int no, byte[] bytes) {
        this.no = no;
        this.data = bytes;
    }

    public static DataTableDataUnit fromBytes(int realAddr, int no, byte[] bytes, DataLengthType t) {
        // Adding 4 raises the length field in bits 7..2 by one and leaves the flag bits alone, so
        // 0x13 becomes 0x17 and length 4 becomes 5. For LONG, copyOfRange inside
        // DataTableDataInfo.fromBytes pads this one-byte array with zeros up to four bytes.
        DataTableDataUnit unit = new DataTableDataUnit(no, DataTableUnit.fromBytes(new byte[] { bytes[1] }),
                DataTableDataInfo.fromBytes(t, new byte[] { (byte) (bytes[0] + 4) }));
        // Keeps only the low 16 bits, so 0x12345 is stored as 0x2345 and -1 as 65535.
        unit.setRealAddr(realAddr & 0xffff);
        return unit;
    }

    /**
     * Subtracting 4 lowers the SHORT length field by one, so 0x17 becomes 0x13, length 5 becomes
     * 4, and both flags are kept. LONG headers carry no number, so it is set to 0.
     */
    public static DataTableDataUnit parseHeader(byte[] bytes, DataLengthType t) {
        if (t == DataLengthType.SHORT) {
            return new DataTableDataUnit(Byte.toUnsignedInt(bytes[0]),
                    DataTableUnit.fromBytes(new byte[] { bytes[2] }),
                    DataTableDataInfo.fromBytes(t, new byte[] { (byte) (bytes[1] - 4) }));
        } else {
            return new DataTableDataUnit(0, DataTableUnit.fromBytes(new byte[] { bytes[4] }),
                    DataTableDataInfo.fromBytes(t, new byte[] { bytes[0], bytes[1], bytes[2], bytes[3] }));
        }
    }

    public static DataTableDataUnit create(int realAddr, int no, byte[] unitBytes, byte[] infoBytes, DataLengthType t) {
        DataTableDataUnit unit = new DataTableDataUnit(no, DataTableUnit.fromBytes(unitBytes),
                DataTableDataInfo.fromBytes(t, infoBytes));
        unit.setRealAddr(realAddr & 0xffff);
        return unit;
    }

    public DataTableDataUnit clone() {
        try {
            // super.clone copies only the data array reference, so the copy and the original share
            // one byte array. The info, status and unit objects are copied separately below.
            DataTableDataUnit cloned = (DataTableDataUnit) super.clone();
            cloned.dataInfo = dataInfo.clone();
            cloned.writeStatus = writeStatus.clone();
            cloned.unit = unit.clone();
            return cloned;
        } catch (CloneNotSupportedException e) {
            // unreachable
            throw new java.lang.AssertionError();
        }
    }

    public byte[] toBytes() {
        // Layout is number, status byte, data length, then the data. Number and length keep only
        // their low eight bits, so a 300-byte array records 44.
        byte[] result = new byte[1 + 2 + data.length];
        result[0] = (byte) no;
        // result[1] starts at zero, so these additions set bit 0 for received and bit 1 for
        // written. For example, no 3 with both flags and data {10, 11} gives {3, 3, 2, 10, 11}.
        result[1] += (writeStatus.isReceived() ? 0b1 : 0b0);
        result[1] += (writeStatus.isWritten() ? 0b10 : 0b0);
        result[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            result[3 + i] = data[i];
        }
        return result;
    }

    public boolean equals(Object obj) {
        if (obj instanceof DataTableDataUnit) {
            DataTableDataUnit another = (DataTableDataUnit) obj;
            // data, realAddr and lastUpdateTime are not compared, so entries differing only in
            // those count as equal.
            return no == another.no && dataInfo.equals(another.dataInfo)
                    && writeStatus.equals(another.writeStatus) && unit.equals(another.unit);
        }
        return false;
    }

    public byte[] getData() {
        return data;
    }

    public DataTableDataInfo getDataInfo() {
        return dataInfo;
    }

    public byte[] getHeader() {
        // A LONG header is five bytes: the four info bytes, then the unit byte, with no number. A
        // SHORT header is three bytes: number, info byte, unit byte. These are the positions
        // parseHeader reads.
        byte[] result = new byte[(dataInfo.getMode() == DataLengthType.LONG) ? 5 : 3];
        if (dataInfo.getMode() == DataLengthType.LONG) {
            System.arraycopy(dataInfo.toBytes(), 0, result, 0, 4);
            result[4] = (byte) unit.getData();
        } else {
            result[0] = (byte) no;
            System.arraycopy(dataInfo.toBytes(), 0, result, 1, 1);
            result[2] = (byte) unit.getData();
        }
        return result;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public int getNo() {
        return no;
    }

    public int getRealAddr() {
        return realAddr;
    }

    public DataTableUnit getUnit() {
        return unit;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setRealAddr(int realAddr) {
        this.realAddr = realAddr;
    }

    public void setWriteStatus(DataTableDataWriteStatus writeStatus) {
        this.writeStatus = writeStatus;
    }

    @Override
    public String toString() {
        return "DataTableDataUnit{" +
                "no=" + no +
                ", realAddr=" + realAddr +
                ", data=" + Arrays.toString(data) +
                ", dataInfo=" + dataInfo +
                ", writeStatus=" + writeStatus +
                ", unit=" + unit +
                ", lastUpdateTime=" + lastUpdateTime +
                '}';
    }
}
