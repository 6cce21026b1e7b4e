/*
 * Builds a DataTable with two units and checks the bytes of three replies: the table format found
 * through FleetCache, the table content, and a parameter update that also writes into the table's
 * CacheConfig. FleetCache is a shared singleton, so tables added here stay for later tests.
 */
package codec.segment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cache.CacheConfig;
import dataformat.DataLengthType;
import datatable.DataTableDataUnit;
import device.DataTable;
import device.DeviceInfo;
import fleet.FleetCache;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import listener.SegmentListener;
import meta.DeviceAddress;
import meta.DeviceDescriptor;
import org.junit.Test;

public class DataTablePacketTest {

    private static final byte[] ADDRESS = {0x00, 0x52, 0x01, 0x00, 0x07};

    private static DataTableDataUnit unit(int no, int info, int unitCode, byte[] data, long time) {
        // The same number fills both number arguments; info and unit code are passed as one-byte
        // arrays.
        DataTableDataUnit unit = DataTableDataUnit.create(no, no, new byte[]{(byte) unitCode}, new byte[]{(byte) info}, DataLengthType.SHORT);
        unit.setData(data);
        unit.setLastUpdateTime(time);
        return unit;
    }

    private static DataTable table(CacheConfig config) {
        // Only the first five bytes are the address; the other ten stay zero.
        byte[] info = Arrays.copyOf(ADDRESS, 15);
        List<DataTableDataUnit> units = Arrays.asList(unit(1, 0x0B, 0x21, new byte[]{1, 2}, 5), unit(2, 0x0B, 0x22, new byte[]{3, 4}, 9));
        return new DataTable(new DeviceDescriptor(info, new DeviceDescriptor.PollConfig(1000, true), config, false, true), units, null);
    }

    @Test
    public void formatReplyCarriesAddressAndUnitHeadersOfTheTableFound() {
        DataTable table = table(new CacheConfig());
        FleetCache.getInstance().addFleet(table);
        DataTable found = FleetCache.getInstance().findFleet(DeviceAddress.fromBytes(ADDRESS.clone()));
        assertSame(table, found);
        byte[] reply = new ParitySegment(found, SegmentListener.GET_DATA_TABLE_FORMAT).toPacket().getBytes();
        // 2 and 0, the five address bytes, then each unit's number, info byte and unit code in
        // list order.
        assertArrayEquals(new byte[]{2, 0, 0x00, 0x52, 0x01, 0x00, 0x07, 1, 0x0B, 0x21, 2, 0x0B, 0x22}, reply);

        DataTable missing = FleetCache.getInstance().findFleet(DeviceAddress.fromBytes(new byte[5]));
        assertNull(missing);
        // With no table the reply is only the first byte and a 2 in place of 0.
        assertArrayEquals(new byte[]{2, 2}, new ParitySegment(missing, SegmentListener.GET_DATA_TABLE_FORMAT).toPacket().getBytes());
    }

    @Test
    public void contentPacketIsAddressLatestTimeAndData() {
        DataTable table = table(new CacheConfig());
        byte[] reply = new DataBlockSegment(table.getInfo().getAddress(), table.getUnits(), SegmentListener.GET_DATA_TABLE_CONTENT).toPacket().getBytes();
        // 3 and 0, the address, then 9 as four bytes, the later of the update times 5 and 9, then
        // both units' data in order.
        assertArrayEquals(new byte[]{3, 0, 0x00, 0x52, 0x01, 0x00, 0x07, 0, 0, 0, 9, 1, 2, 3, 4}, reply);
    }

    @Test
    public void parameterKeysSetCacheConfigAndABadLengthFailsTheReply() {
        CacheConfig config = new CacheConfig();
        HashMap<Byte, byte[]> keys = new HashMap<>();
        keys.put((byte) 1, new byte[]{0, 0, 30});
        keys.put((byte) 2, new byte[]{0x06});
        keys.put((byte) 3, new byte[]{(byte) 200});
        keys.put((byte) 4, new byte[]{10});
        DataTable table = table(config);
        // Building the segment already applies the keys to the config, before any packet is made.
        ExtendedSegment segment = new ExtendedSegment(table, new DeviceInfo(null, keys), SegmentListener.CONFIG_DATA_TABLE_PARAMETERS);
        assertEquals(30, config.getPushFrequency());
        // Key 2's value 0x06 leaves event push off and turns cache and timed push on.
        assertEquals(false, config.getFlags().isEventPushEnabled());
        assertEquals(true, config.getFlags().isCacheEnabled() && config.getFlags().isTimedPushEnabled());
        assertEquals((byte) 200, config.getCacheMax());
        assertEquals(10, config.getCacheInterval());
        assertSame(table, segment.getSource());
        // 4 and 0, the address, then each key followed by its value bytes.
        assertArrayEquals(new byte[]{4, 0, 0x00, 0x52, 0x01, 0x00, 0x07, 1, 0, 0, 30, 2, 6, 3, (byte) 200, 4, 10}, segment.toPacket().getBytes());

        // Key 3 now carries two bytes instead of one, and the reply drops to 4 and 4.
        keys.put((byte) 3, new byte[]{1, 2});
        assertArrayEquals(new byte[]{4, 4}, new ExtendedSegment(table, new DeviceInfo(null, keys), SegmentListener.CONFIG_DATA_TABLE_PARAMETERS).toPacket().getBytes());
    }
}
