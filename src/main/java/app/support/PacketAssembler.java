/*
 * Reassembles a multi-packet message in one static buffer per channel id. startBuffer must come
 * first: it sizes the buffer from the header's length field and copies the first packet in. Each
 * appendBuffer copies a continuation packet's payload to a position set by its sequence number.
 * When that sequence reaches the end of the buffer, appendBuffer passes the buffer to the callback
 * and drops it.
 */
package app.support;

import app.util.ByteUtils;

import java.util.HashMap;

/**
 * packet重组器
 */

public class PacketAssembler {

    // 数据包缓存
    public static HashMap<Byte,byte[]> buffers;
    static {
        buffers = new HashMap<>();
    }

    public static void startBuffer(byte id, byte[] data) {
        // 获取total-length
        id = (byte)(id & 0x0F);
        if (data == null || data.length < 3) return;
        byte[] packetTotalLength = new byte[2];
        packetTotalLength[0] = data[1];
        packetTotalLength[1] = data[2];
        // The buffer size is the header length plus 5; a total length of 15 gives a 20-byte
        // buffer.
        int packetLength = ByteUtils.bytesToShort(packetTotalLength) + 3 + 2;
        if (packetLength < 0) return;

        byte[] buf = new byte[packetLength];
        // 复制首包
        for(int i = 0; i < data.length && i < buf.length; i++) {
            buf[i] = data[i];
        }

        // A new first packet for the same id replaces any unfinished buffer.
        buffers.put(id, buf);
    }

    public static void appendBuffer(byte id, byte[] data, CompleteCallback callback) {
        id = (byte)(id & 0x0F);
        byte[] buf = buffers.get(id);
        if (buf == null)return;
        if (data == null || data.length < 3) return;
        byte[] sequence = new byte[2];
        sequence[0] = data[1];
        sequence[1] = data[2];
        short seq = ByteUtils.bytesToShort(sequence);
        // The payload starts after the 3-byte header; sequence 0 lands at offset 8 and sequence 2
        // at offset 18.
        int offset = 5 * seq + 5 + 3;
        // 复制到缓存
        for(int i = 3; i < data.length; i++) {
            int pos = i - 3 + offset;
            if(pos < 0) continue;
            if(pos < buf.length)buf[pos] = data[i];
            else break;
        }

        // 最后一包，获取所有数据
        int cap = 5 * (seq + 1) + 5 + 3;
        // With a 20-byte buffer, sequence 2 gives a cap of 23 and completes the message. If
        // callback is null, the buffer stays stored.
        if(cap >= buf.length) {
            if(callback != null) {
                callback.onComplete(buf);
                // 清空缓冲
                buffers.remove(id);
            }
        }
    }

    /**
     * 数据收集完毕，执行回调
     */
    public interface CompleteCallback {
        void onComplete(byte[] buffer);
    }
}
