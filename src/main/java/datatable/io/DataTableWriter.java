package datatable.io;

import java.nio.ByteBuffer;

/**
 * 数据表中的数据写入接口
 */
public interface DataTableWriter {

    /**
     * 写入索引数据
     */
    void writeIndex(int type, ByteBuffer buf);

    /**
     * 写入数据
     */
    void writeData(String blockName, ByteBuffer buf, int rangeItem, long dataBeginIndex);
}
