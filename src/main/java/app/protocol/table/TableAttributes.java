/*
 * Packs four table flags into the low four bits of one byte and back: parse tests each bit of
 * value[0] and toBytes adds the matching bit for each set flag.
 */
package app.protocol.table;

import dataformat.DataLengthType;

public class TableAttributes {
    private boolean fixedTable = true;
    private DataLengthType tableLength = DataLengthType.SHORT;
    private boolean readable;
    private boolean writable;

    public TableAttributes() {

    }

    public TableAttributes(boolean fixedTable, DataLengthType tableLength, boolean readable, boolean writable) {
        this.fixedTable = fixedTable;
        this.tableLength = tableLength;
        this.readable = readable;
        this.writable = writable;
    }

    public static TableAttributes parse(byte[] value) {
        // Only value[0] is read and bits above 0x08 are ignored; an empty array throws
        // ArrayIndexOutOfBoundsException. Example: 0x05 gives fixed, SHORT, readable, not
        // writable.
        boolean fixedTable = (value[0] & 0x01) != 0;
        DataLengthType tableLength = ((value[0] & 0x02) != 0) ? DataLengthType.LONG : DataLengthType.SHORT;
        boolean readable = (value[0] & 0x04) != 0;
        boolean writable = (value[0] & 0x08) != 0;
        return new TableAttributes(fixedTable, tableLength, readable, writable);
    }

    public byte[] toBytes() {
        // Each flag has its own bit, so adding equals OR-ing and the result stays within
        // 0x00-0x0F; the defaults (fixed, SHORT, not readable, not writable) encode as 0x01.
        byte res = 0;
        if (this.fixedTable) {
            res += 0x01;
        }
        if (this.tableLength == DataLengthType.LONG) {
            res += 0x02;
        }
        if (this.readable) {
            res += 0x04;
        }
        if (this.writable) {
            res += 0x08;
        }
        return new byte[]{res};
    }

    public DataLengthType getTableLength() {
        return tableLength;
    }

    public boolean getReadable() {
        return readable;
    }

    public boolean getWritable() {
        return writable;
    }

    public boolean getFixedTable() {
        return fixedTable;
    }

    @Override
    public String toString() {
        // The second label is true when the length type is SHORT, the inverse of bit 0x02.
        return new StringBuilder()
                .append("是否固有表:").append(this.fixedTable).append(",")
                .append("是否单数据表:").append(this.tableLength == DataLengthType.SHORT).append(",")
                .append("是否整表可读:").append(this.readable).append(",")
                .append("是否存在可写数据:").append(this.writable).toString();
    }
}
