package app.device;

import app.util.ByteUtils;

import java.util.HashMap;

public final class ResponseWriter {

    /**
     * 将 data 转成整数再转回字节数组，交给 swapValue 处理。
     *
     * @param data        要写入的字节数据
     * @param connection  ConnectionManager 实例，用来调用 swapValue 方法
     * @param fromMap     源 Map
     * @param toMap       目标 Map
     * @param key         键 ID
     */
    public static void encodeAndWrite(
            byte[] data,
            ConnectionManager connection,
            HashMap<Integer,byte[]> fromMap,
            HashMap<Integer,byte[]> toMap,
            int key) {

        // 将 data 转成整数，再反写成 shortToBytes
        byte[] shortBytes = ByteUtils.shortToBytes(
                ByteUtils.bytesToShort(data)
        );
        connection.swapValue(fromMap, toMap, key, shortBytes);
    }
}
