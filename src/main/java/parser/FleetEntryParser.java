package parser;

import app.protocol.table.DataTableProperties;
import app.util.ByteUtils;
import cache.CacheConfig;
import cache.CacheFlags;
import dataformat.DataLengthType;
import datatable.DataTableDataUnit;
import device.DataTable;
import fleet.FleetEntry;
import meta.DeviceDescriptor;
import types.ConfigBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A fleet data table the host sets up on a bus device's registers (WIRELESS_DATA_CONVERSION_FLEET_DATA_CMD_SEND,
 * PARAM_DATA_CONVERSION_FLEET_PARAM_TABLE_SEND): descriptor15 | source device id24 (type8 index8 in the
 * low bytes) | n x (register16 | info8 | unit8). Unit n gets number n; runs of adjacent registers make the
 * table's ranges {first, last register}.
 */
public class FleetEntryParser extends AbstractParser<FleetEntry> {
    public static final int DESCRIPTOR_LENGTH = 15;

    @Override
    public FleetEntry parse(byte[] payload) {
        List<DataTableDataUnit> units = new ArrayList<>();
        List<int[]> ranges = new ArrayList<>();
        for (int i = DESCRIPTOR_LENGTH + 3; i + 4 <= payload.length; i += 4) {
            int register = ByteUtils.bytesToInt(Arrays.copyOfRange(payload, i, i + 2));
            DataTableDataUnit unit = DataTableDataUnit.fromBytes(register, units.size(),
                    Arrays.copyOfRange(payload, i + 2, i + 4), DataLengthType.SHORT);
            units.add(unit);
            int last = register + Math.max(1, unit.getDataInfo().getLength() / 2) - 1;
            int[] range = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
            if (range != null && range[1] + 1 == register) {
                range[1] = last;
            } else {
                ranges.add(new int[]{register, last});
            }
        }
        DataTable table = new DataTable(parseDescriptor(payload), units, ranges);
        table.setSourceDevId(ByteUtils.bytesToInt(Arrays.copyOfRange(payload, DESCRIPTOR_LENGTH, DESCRIPTOR_LENGTH + 3)));
        return new FleetEntry(table);
    }

    /**
     * The 15-byte table descriptor (one slot of the table list): address5 | DataTableProperties4
     * (attributes, poll interval16 in ms, reply type) | push frequency24 | cache flags8 (bit 0 event
     * push, bit 1 cache, bit 2 timed push) | cache max8 | cache interval8. A value-change reply type
     * polls the source's counter registers.
     */
    public static DeviceDescriptor parseDescriptor(byte[] payload) {
        byte[] bytes = Arrays.copyOfRange(payload, 0, DESCRIPTOR_LENGTH);
        DataTableProperties properties = DataTableProperties.parse(Arrays.copyOfRange(bytes, 5, 9));
        CacheConfig cacheConfig = new CacheConfig();
        cacheConfig.setPushFrequency(ByteUtils.bytesToInt(Arrays.copyOfRange(bytes, 9, 12)));
        cacheConfig.setFlags(new CacheFlags((bytes[12] & 1) != 0, (bytes[12] & 2) != 0, (bytes[12] & 4) != 0));
        cacheConfig.setCacheMax(bytes[13]);
        cacheConfig.setCacheInterval(bytes[14]);
        boolean countEnabled = ConfigBlock.fromByte(bytes[8]) == ConfigBlock.VALUE_CHANGE_OF_REPLY;
        return new DeviceDescriptor(bytes, new DeviceDescriptor.PollConfig(properties.getQueryInterval(), countEnabled),
                cacheConfig, false, properties.getDesc().getReadable());
    }
}
