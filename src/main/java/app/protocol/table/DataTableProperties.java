/*
 * Holds a data table's attributes, query interval and reply type, and converts them to and from a
 * byte record: parse reads the fields and toBytes writes the same fields in the same order.
 */
package app.protocol.table;

import app.util.ByteUtils;

import types.ConfigBlock;

public class DataTableProperties {
    private TableAttributes desc = new TableAttributes();
    /**
     * Defaults kept by the no-arg and single-argument constructors.
     */
    private int queryInterval = 10;
    private ConfigBlock responseType = ConfigBlock.VALUE_CHANGE_OF_REPLY;

    public DataTableProperties() {

    }

    public DataTableProperties(TableAttributes desc) {
        this.desc = desc;
    }

    public DataTableProperties(TableAttributes desc, int queryInterval, ConfigBlock responseType) {
        this.desc = desc;
        this.queryInterval = queryInterval;
        this.responseType = responseType;
    }

    /**
     * src needs at least four bytes, or an ArrayIndexOutOfBoundsException is thrown; bytes past
     * index 3 are ignored. Byte 0 is the attribute flags, bytes 1-2 the interval, byte 3 the reply
     * type.
     */
    public static DataTableProperties parse(byte[] src) {
        byte[] tableDesc = {src[0]};
        byte[] interval = {src[1], src[2]};
        byte[] tableReplyType = {src[3]};

        return new DataTableProperties(TableAttributes.parse(tableDesc),
                ByteUtils.bytesToInt(interval),
                ConfigBlock.fromByte(tableReplyType[0]));
    }

    public byte[] toBytes() {
        return ByteUtils.concat(
                desc.toBytes(),
                ByteUtils.shortToBytes(queryInterval),
                new byte[]{(byte) responseType.getValue()});
    }

    public TableAttributes getDesc() {
        return this.desc;
    }

    public int getQueryInterval() {
        return this.queryInterval;
    }

    @Override
    public String toString() {
        return "DataTableProperties{" +
                "desc=" + desc +
                ", queryInterval=" + queryInterval +
                ", responseType=" + responseType +
                '}';
    }
}
