package fleet;

import app.datatable.DataEventListener;
import app.datatable.DataTableEventManager;
import app.datatable.ListenerRegistry;
import app.device.FleetCircleManager;
import app.message.MessageContext;
import app.protocol2.Frame;
import app.support.CacheManager;
import app.util.ByteUtils;
import codec.segment.AppendSegment;
import codec.segment.CodewordSegment;
import codec.segment.DataBlockSegment;
import codec.segment.ExtendedSegment;
import codec.segment.FlagSegment;
import codec.segment.LengthSegment;
import dataformat.DataLengthType;
import datatable.DataTableDataUnit;
import device.DataTable;
import device.DeviceInfo;
import device.PacketHeader;
import device.base.BasePort;
import frame.CountedMessage;
import message.Message2;
import meta.DeviceAddress;
import parser.FleetEntryParser;
import request.Request;
import response.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Answers the host's fleet data-table requests on the tables in FleetCache. Each request's payload
 * begins with the 5-byte table address, except the table list's and the new table's; a table that is
 * not there gives status 2. Also keeps the tables of WIRELESS_DATA_CONVERSION_FLEET_DATA_CMD_SEND.
 * A table that a request creates, configures, writes or deletes goes to the registered
 * DataEventListeners (DataTableEventManager: the table's timed and event pushes).
 */
public class FleetDataHelper {
    private static final FleetDataHelper instance = new FleetDataHelper();

    public final List<FleetEntry> fleets = new CopyOnWriteArrayList<>();

    private FleetDataHelper() {
        new DataTableEventManager().register();
    }

    public static FleetDataHelper getInstance() {
        return instance;
    }

    public void notifyListeners(DataTable table, BiConsumer<DataEventListener, DataTable> event) {
        for (DataEventListener listener : ListenerRegistry.getInstance().listeners) {
            event.accept(listener, table);
        }
    }

    private static DataTable findFleet(Request request) {
        return FleetCache.getInstance().findFleet(DeviceAddress.fromBytes(request.getPayload()));
    }

    /** GET_DATA_TABLE_INFO_LIST: the number of tables, then each table's descriptor. */
    public Response listFleets(Request request) {
        List<DataTable> tables = new ArrayList<>(FleetCache.getInstance().fleets);
        return new FlagSegment((byte) tables.size(), tables, request.getCommand()).toPacket();
    }

    /** GET_DATA_TABLE_CONTENT: the table's address, latest update time and unit data. */
    public Response searchFleets(Request request) {
        DataTable table = findFleet(request);
        if (table == null) {
            return new CountedMessage(0x02, request.getCommand()).toPacket();
        }
        return new DataBlockSegment(table.getInfo().getAddress(), table.getUnits(), request.getCommand()).toPacket();
    }

    /** CONFIG_DATA_TABLE_PARAMETERS: address5 | n x (key8 | length8 | value), the push and cache settings. */
    public Response updateFleet(Request request) {
        byte[] payload = request.getPayload();
        HashMap<Byte, byte[]> values = new HashMap<>();
        for (int i = DeviceAddress.LENGTH; i + 2 <= payload.length; i += 2 + (payload[i + 1] & 0xFF)) {
            int end = Math.min(i + 2 + (payload[i + 1] & 0xFF), payload.length);
            values.put(payload[i], Arrays.copyOfRange(payload, i + 2, end));
        }
        DeviceAddress address = DeviceAddress.fromBytes(payload);
        DataTable table = FleetCache.getInstance().findFleet(address);
        ExtendedSegment segment = new ExtendedSegment(table, new DeviceInfo(address, values), request.getCommand());
        if (table != null && segment.isLast()) {
            notifyListeners(table, DataEventListener::onEventUpdate);
        }
        return segment.toPacket();
    }

    /** CREATE_SHORT_DATA_TABLE: descriptor15 | n x unit header (number, info, unit). */
    public Response createFleet(Request request) {
        byte[] payload = request.getPayload();
        DataTable table = null;
        int length = FleetEntryParser.DESCRIPTOR_LENGTH;
        if (payload.length >= length && (payload.length - length) % 3 == 0) {
            List<DataTableDataUnit> units = new ArrayList<>();
            for (int i = length; i < payload.length; i += 3) {
                units.add(DataTableDataUnit.parseHeader(Arrays.copyOfRange(payload, i, i + 3), DataLengthType.SHORT));
            }
            table = new DataTable(FleetEntryParser.parseDescriptor(payload), units, new ArrayList<>());
            FleetCache.getInstance().addFleet(table);
            notifyListeners(table, DataEventListener::onEventEnd);
        }
        return new CodewordSegment(table, request.getCommand()).toPacket();
    }

    /** DELETE_SHORT_DATA_TABLE: address5. */
    public Response removeFleet(Request request) {
        DataTable table = findFleet(request);
        if (table != null) {
            FleetCache.getInstance().fleets.remove(table);
            notifyListeners(table, DataEventListener::onEventStart);
        }
        return new LengthSegment(table, request.getCommand()).toPacket();
    }

    /**
     * WRITE_DATA_TABLE_CONTENT: address5 | n x (number8 | flags8 | length8 | data), the layout of
     * DataTableDataUnit.toBytes. Each unit of that number takes the data; the reply lists them.
     */
    public Response saveFleet(BasePort port, Request request, Frame frame) {
        DataTable table = findFleet(request);
        if (table == null) {
            return new CountedMessage(0x02, request.getCommand()).toPacket();
        }
        byte[] payload = request.getPayload();
        List<DataTableDataUnit> written = new ArrayList<>();
        for (int i = DeviceAddress.LENGTH; i + 3 <= payload.length; i += 3 + (payload[i + 2] & 0xFF)) {
            byte[] data = Arrays.copyOfRange(payload, i + 3, Math.min(i + 3 + (payload[i + 2] & 0xFF), payload.length));
            for (DataTableDataUnit unit : table.getUnits()) {
                if (unit.getNo() == (payload[i] & 0xFF)) {
                    unit.setData(data);
                    unit.setLastUpdateTime(System.currentTimeMillis() / 1000);
                    written.add(unit);
                }
            }
        }
        notifyListeners(table, DataEventListener::onEventPush);
        return new AppendSegment(table.getInfo().getAddress(), written, request.getCommand()).toPacket();
    }

    /**
     * PARAM_DATA_CONVERSION_OPERATION: a PacketHeader (device id24 | mode8, 1 = write | first16 | last16
     * register | data) read or written through the source device's FleetCircleManager, which answers on
     * the frame itself: null then. A shorter payload gives status 4, a device with no table 0xF0.
     */
    public byte[] parseConversionTable(BasePort port, Message2 message, MessageContext context) {
        byte[] payload = message.getPayload();
        if (payload.length < 8) {
            return ByteUtils.shortToBytes(0x0004);
        }
        PacketHeader header = PacketHeader.parse(payload);
        FleetCircleManager manager = CacheManager.getInstance().getTable(header.getAddress());
        if (manager == null) {
            return ByteUtils.shortToBytes(0xF0);
        }
        manager.requestCircleRead(port, message.getFrame(), header);
        return null;
    }
}
