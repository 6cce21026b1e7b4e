/*
 * Applies a device's extra settings to a data table's cache configuration, then sends them back as
 * the table address followed by key and value pairs. Keys 1 to 4 set push frequency, cache flags,
 * cache maximum and cache interval; other keys change nothing but are still sent. A value of the
 * wrong length sets the sequence to 4 and stops processing. Without a table the CountedMessage
 * value is 1 and the fields stay null.
 */
package codec.segment;

import meta.DeviceAddress;
import app.util.ByteUtils;
import cache.CacheConfig;
import cache.CacheFlags;
import device.DataTable;
import device.DeviceInfo;
import frame.CountedMessage;
import listener.SegmentListener;

import java.util.HashMap;

public class ExtendedSegment extends CountedMessage {

    private DataTable source;
    private DeviceAddress header;
    private HashMap<Byte, byte[]> metadata;

    public ExtendedSegment(DataTable source, DeviceInfo info, SegmentListener responder) {
        super(source == null ? 1 : 0, responder);

        if (source != null) {
            this.header = source.getInfo().getAddress();
            this.metadata = info.getExtras();

            CacheConfig config = source.getInfo().getCacheConfig();

            // Entries are visited in the map's iteration order, so on an early return only the
            // keys reached before it have been applied.
            for (byte key : metadata.keySet()) {
                byte[] info_data = metadata.get(key);
                if (info_data == null) continue;

                if (key == 1 || key == 2 || key == 3 || key == 4) {

                    if (key == 1) {
                        // Key 1 needs exactly 3 bytes; keys 2 to 4 need exactly 1.
                        if (info_data.length != 3) { this.setSequence(4); return; }
                        config.setPushFrequency(ByteUtils.bytesToInt(info_data));
                    }
                    else if (key == 2) {
                        if (info_data.length != 1) { this.setSequence(4); return; }
                        // Bit 0 is write, bit 1 hold and bit 2 cause-loss-on-overflow, so 0x05
                        // sets write and cause-loss but not hold.
                        boolean write = (info_data[0] & 0x01) == 1;
                        boolean hold = ((info_data[0] >> 1) & 1) == 1;
                        boolean causeLossIfOverflow = ((info_data[0] >> 2) & 1) == 1;

                        config.setFlags(new CacheFlags(write,hold,causeLossIfOverflow));
                    }
                    else if (key == 3) {
                        if (info_data.length != 1) { this.setSequence(4); return; }
                        config.setCacheMax(info_data[0]);
                    }
                    else {
                        if (info_data.length != 1) { this.setSequence(4); return; }
                        config.setCacheInterval(info_data[0]);
                    }
                }
                // Source stays null unless some non-null entry is processed before an early
                // return. If the loop completes, source is set after it.
                this.source = source;
            }
            this.source = source;
        }
    }

    @Override
    public byte[] emptyPayload() {
        if (isLast()) {
            byte[] headerBytes = header.toBytes();
            int size = headerBytes.length;

            // Each non-null entry takes one key byte plus its value, so a 5-byte address with
            // values of 3 and 1 bytes gives 5 + 4 + 2 = 11.
            for (byte key : metadata.keySet())
                if (metadata.get(key) != null) size += 1 + metadata.get(key).length;

            byte[] data = new byte[size];
            System.arraycopy(headerBytes, 0, data, 0, headerBytes.length);

            int offset = headerBytes.length;
            // Walks the same key set as the sizing loop and skips nulls the same way, so offset
            // ends exactly at size.
            for (byte key : metadata.keySet()) {
                if (metadata.get(key) == null) continue;
                data[offset] = key;
                offset++;

                byte[] val = metadata.get(key);
                System.arraycopy(val, 0, data, offset, val.length);
                offset +=  val.length;
            }
            return data;
        }
        return new byte[0];
    }

    public DataTable getSource() { return source; }

}
