/*
 * Serves requests for stored 15-byte records from three caches, one per mode (0, 1, 2), each with
 * its own upper limit. buildReply takes a request, fixes the range [startIndex, endIndex) and
 * moves fetchIndex to the first record missing from the cache. requestNext and continueFetch then
 * either ask the device for the next chunk of up to ten records or, once the range is covered,
 * build the whole reply with sendRecords. storeRecords receives each chunk from the device, caches
 * it and drives the next step. A chunk that does not arrive within three seconds posts message
 * 16777200, which abandons the fetch. The three indices and pendingReply are shared by all these
 * steps.
 */
package port;

import app.device.ErrorLogger;
import app.protocol.ResultEntry;
import app.protocol2.Frame;
import app.support.LogUtil;
import app.util.ByteUtils;
import device.base.BaseDevice;
import device.base.BasePort;
import device.codes.DeviceTables;
import app.task.ControlTask;

import android.content.Context;
import android.os.Message;

import java.util.concurrent.ConcurrentHashMap;

public abstract class RecordBase extends BaseDevice {
    /**
     * Holds the port and frame of the request still waiting for an answer; sendStatus and
     * sendRecords clear it once they reply, so each request gets at most one reply.
     */
    public ControlTask pendingReply;
    /**
     * Selects which cache and limit every step uses; buildReply sets it from the request's
     * category code.
     */
    public byte mode;
    /**
     * Next record index to fetch; it equals endIndex when nothing is pending, which buildReply
     * uses as its idle test.
     */
    public int fetchIndex = 0;
    public int endIndex = 0;
    public int startIndex = 0;

    /**
     * Keyed by record index, each value one 15-byte record; entries persist across requests, so
     * cached records are not fetched again.
     */
    public ConcurrentHashMap<Integer, byte[]> cache0 = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, byte[]> cache1 = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, byte[]> cache2 = new ConcurrentHashMap<>();
    /**
     * Upper record index for each cache; -1 or 0 means none, and buildReply then answers with an
     * empty result.
     */
    public short limit0 = -1;
    public short limit1 = -1;
    public short limit2 = -1;

    public RecordBase(Context context) {
        super(context);
    }

    //获取到一包数据
    public void storeRecords(int index, byte[] data, short total, int num) {
        try {
            // A chunk has arrived, so the pending three-second timeout from sendPacket is
            // cancelled.
            if(handler.hasMessages(16777200)){
                handler.removeMessages(16777200);
            }
            short nextId;
            byte[] entry;

            // Rejects a chunk that claims more 15-byte rows than the data holds, e.g. total 3
            // needs at least 45 bytes; the catch below then abandons the fetch.
            if (total > 0 && (data == null || total * 15 > data.length)) {
                throw new IndexOutOfBoundsException("record count " + total + " exceeds data length "
                        + (data == null ? 0 : data.length));
            }

            // Rows are stored under consecutive indices starting at num, so after this chunk the
            // next missing index is num + total.
            fetchIndex = num + total;
            if (this.mode == 0) {
                // Row r is copied from bytes r*15 to r*15+14; e.g. num 20 with total 2 stores keys
                // 20 and 21.
                for (int row = 0; row < total; row++, num++) {
                    entry = new byte[15];
                    for (int i = 0; i < 15; i++) {
                        entry[i] = data[row * 15 + 0 + i];
                    }
                    cache0.put(num, entry);
                }
                nextId = limit0;
            } else if (this.mode == 1) {
                for (int row = 0; row < total; row++, num++) {
                    entry = new byte[15];
                    for (int i = 0; i < 15; i++) {
                        entry[i] = data[row * 15 + 0 + i];
                    }
                    cache1.put(num, entry);
                }
                // Mode 1 pairs cache1 with limit2 and mode 2 pairs cache2 with limit1, the same
                // pairing buildReply uses.
                nextId = limit2;
            } else if (this.mode == 2) {
                for (int row = 0; row < total; row++, num++) {
                    entry = new byte[15];
                    for (int i = 0; i < 15; i++) {
                        entry[i] = data[row * 15 + 0 + i];
                    }
                    cache2.put(num, entry);
                }
                nextId = limit1;
            } else {
                // An unknown mode stores nothing and sends no reply.
                return;
            }
            continueFetch(index, nextId);

        } catch (Exception e) {
            // Any failure drops the range and answers the waiting request with status 33.
            resetFetch();
            sendStatus((byte) 33);
            ErrorLogger.logError(e, new StringBuilder().append("resHisFault-Exception:"), "RecordBase");
        }
    }

    public final void continueFetch(int index, short nextId) {
        // Stops when the fetch has passed the mode's limit or reached the range end; e.g. limit
        // 50, range 40..60, fetchIndex 51 ends here with records 51..59 left empty.
        if (fetchIndex > nextId || fetchIndex >= endIndex) {
            sendRecords();
            resetFetch();
        } else {
            int remaining = endIndex - fetchIndex;
            // Asks for at most ten records at a time, given as a byte count: 150 for ten, or 75
            // when five remain.
            sendPacket(index, remaining >= 10 ? (byte) (10 * 15) : (byte) (remaining * 15));
        }
    }

    /**
     * Back to the idle state (all zero) that lets buildReply accept a new request.
     */
    public void resetFetch() {
        fetchIndex = 0;
        endIndex = 0;
        startIndex = 0;
    }

    @Override
    public void handleOtherMessage(Message message) {
//        用于分包数据超时，需要重新请求
        if (message.what == 16777200) {
            resetFetch();
            sendStatus((byte) 33);
        } else {
            onMessage(message);
        }
    }

    public abstract void onMessage(Message message);

    public final void requestNext(int index, short nextId) {
        // Keeps requesting while the range is unfinished and the fetch has not moved just past the
        // limit (nextId + 1).
        if (endIndex > fetchIndex && fetchIndex != nextId + 1) {
            int remaining = endIndex - fetchIndex;
            sendPacket(index, remaining >= 10 ? (byte) (10 * 15) : (byte) (remaining * 15));
            return;
        }

        int logCount = LogUtil.logCount;
        // Either the whole range is already cached or the limit was reached, so the reply is built
        // from the cache now.
        sendRecords();
        resetFetch();
    }

    @Override
    public byte[] buildReply(BasePort port, ResultEntry entry, Frame frame) {
        // Only type 1 starts a fetch; other types just record pendingReply and return without a
        // reply.
        int type = entry.getType().getCode();
        // A range is still being fetched, so the new request is refused with code 29.
        if (fetchIndex != endIndex) {
            LogUtil.logInfo("RecordBase", "handleSearchRecord-\u5f53\u524d\u6b63\u5728\u83b7\u53d6\u5386\u53f2\u8bb0\u5f55\u4e2d");
            writeTo(port, ByteUtils.intToBytes(29), frame);
            return null;
        }
        try {
            mode = (byte) entry.getCategory().getCode();
            pendingReply = null;
            pendingReply = new ControlTask();
            pendingReply.port = port;
            pendingReply.context = frame;

            int index = entry.getIndex();
            // The entry's total field gives the first index and its code gives how many records
            // follow.
            int start = entry.getTotal();
            short delta = entry.getCode();

            if (type == 1) {
                startIndex = start;
                endIndex = start + delta;
                short target;

                // A negative count makes the end fall before the start, and the request is
                // refused.
                if (endIndex < start) {
                    resetFetch();
                    writeTo(port, ByteUtils.intToBytes(29), frame);
                    return null;
                }
                // Assumes the whole range is cached; the scan below lowers fetchIndex to the first
                // gap.
                fetchIndex = endIndex;
                if (mode == 0) {
                    // Turns a limit of 0 into -1; either way the request gets four zero bytes, an
                    // empty reply with a record count of 0.
                    if (limit0 <= 0) {
                        limit0 = -1;
                    }
                    if (limit0 <= 0) {
                        writeTo(port, new byte[]{0, 0, 0, 0}, frame);
                        return null;
                    }
                    // E.g. start 10, count 5 with 10 and 11 cached: fetchIndex becomes 12 and
                    // requestNext asks for three records (45 bytes).
                    for (int k = start; k < endIndex; k++) {
                        if (!cache0.containsKey(k)) {
                            fetchIndex = k;
                            break;
                        }
                    }
                    target = limit0;
                    requestNext(index, target);
                    return null;
                }
                if (mode == 1) {
                    if (limit2 <= 0) {
                        limit2 = -1;
                    }
                    if (limit2 <= 0) {
                        writeTo(port, new byte[]{0, 0, 0, 0}, frame);
                        return null;
                    }
                    for (int k = start; k < endIndex; k++) {
                        if (!cache1.containsKey(k)) {
                            fetchIndex = k;
                            break;
                        }
                    }
                    target = limit2;
                    requestNext(index, target);
                    return null;
                }
                if (mode == 2) {
                    if (limit1 <= 0) {
                        limit1 = -1;
                    }
                    if (limit1 <= 0) {
                        writeTo(port, new byte[]{0, 0, 0, 0}, frame);
                        return null;
                    }
                    for (int k = start; k < endIndex; k++) {
                        if (!cache2.containsKey(k)) {
                            fetchIndex = k;
                            break;
                        }
                    }
                    target = limit1;
                    requestNext(index, target);
                }
            }
        } catch (Exception e) {
            resetFetch();
            LogUtil.logError("RecordBase", "handleSearchRecord-Exception:" + e.getMessage());
            writeTo(port, ByteUtils.intToBytes(29), frame);
        }
        // Replies always go out through writeTo or pendingReply, never through the return value.
        return null;
    }

    /**
     * Sends the code as two bytes to the waiting requester and clears the request.
     */
    public void sendStatus(byte code) {
        if (pendingReply != null) {
            pendingReply.port.sendBytes(ByteUtils.shortToBytes(code), pendingReply.context);
            pendingReply = null;
        }
    }

    public void sendRecords() {
        // Four header bytes, then 15 bytes per record; e.g. range 10..13 gives 49 bytes, with
        // record 11 at offset 19, and only the low 8 bits of the count fit in byte 3.
        int count = endIndex - startIndex;
        byte[] buffer = new byte[count * 15 + 4];
        buffer[0]=0x00;
        buffer[1]=0x00;
        buffer[2]=0x00;
        buffer[3]= (byte) count;

        int out = 0;

        if (mode == 0) {
            for (int idx = startIndex; idx < endIndex; idx++, out++) {
                byte[] chunk = cache0.get(idx);
                // An index missing from the cache leaves its 15-byte slot as zeros.
                if (chunk != null) {
                    System.arraycopy(chunk, 0, buffer, out * 15 + 4, 15);
                }
            }
        } else if (mode == 1) {
            for (int idx = startIndex; idx < endIndex; idx++, out++) {
                byte[] chunk = cache1.get(idx);
                if (chunk != null) {
                    System.arraycopy(chunk, 0, buffer, out * 15 + 4, 15);
                }
            }
        } else if (mode == 2) {
            for (int idx = startIndex; idx < endIndex; idx++, out++) {
                byte[] chunk = cache2.get(idx);
                if (chunk != null) {
                    System.arraycopy(chunk, 0, buffer, out * 15 + 4, 15);
                }
            }
        }

        if (pendingReply != null) {
            pendingReply.port.sendBytes(buffer, pendingReply.context);
            pendingReply = null;
        }
    }

    public final void sendPacket(int index,  byte length) {
        byte[] bytes;

        // sequence number derived from the current fetch position
        short seq = (short) ((short) (fetchIndex & 0xFFFF) % 28671);
        // Only indices found in sdkToLegacyMap are sent to the device; the others are posted to
        // this device's handler.
        if(DeviceTables.sdkToLegacyMap.get(index)!=null){
            // A length of 150 is negative as a signed byte, so & 0xFF restores 150 before 0x6000
            // is added.
            bytes = ByteUtils.shortToBytes((short) ((length & 0xFF) + 0x6000));
            byte[] payload = new byte[]{
                    bytes[0], bytes[1],
                    ByteUtils.shortToBytes(seq)[0],
                    ByteUtils.shortToBytes(seq)[1],
                    this.mode
            };
            sendToDevice(DeviceTables.sdkToLegacyMap, index, 1, 0x14, payload);
            // If no chunk reaches storeRecords within three seconds, handleOtherMessage abandons
            // the fetch.
            handler.sendEmptyMessageDelayed(16777200, 3000L);
        }else {
            Message msg = new Message();
            msg.what = 16776963;
            // arg2 carries the record count (150 bytes gives 10) and arg1 carries the first index.
            msg.arg2 = (length & 0xFF)/15;
            msg.arg1 = fetchIndex;
            handler.sendMessage(msg);
        }
    }

}
