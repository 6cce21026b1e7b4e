/*
 * Feeds hand-built payloads through FrameParser and then through each list parser, checking the
 * fields they read: database creation entries, search field names, a queried position range, a
 * result request, and a parameter table's units and register ranges. Payloads are pieced together
 * from fixed-width text fields and big-endian numbers, so each expected value can be traced to its
 * bytes.
 */
package parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.message.MessageContext;
import app.packet.PacketDecoder;
import app.protocol.CreateDatabaseCommandBody;
import app.protocol.DataSource;
import app.protocol.FieldListCommandBody;
import app.protocol.PositionRange;
import app.protocol2.CommandType;
import app.protocol2.Endpoint;
import app.protocol2.Frame;
import app.util.ByteUtils;
import command.EntryListParser;
import command.StringListParser;
import device.DataTable;
import java.util.Arrays;
import listener.SegmentListener;
import message.FrameParser;
import message.Message2;
import org.junit.Test;
import request.Request;

/** The link's list bodies, taken from a frame as FrameParser hands it to BasePort.dispatchCommand. */
public class ListParserTest {
    private final MessageContext context = new MessageContext();

    /**
     * Concatenates the parts into one payload and round-trips it through Frame.encode and
     * FrameParser, so the parsers see a message as the link would deliver it.
     */
    private static Message2 message(CommandType type, byte[]... payload) {
        Frame frame = new Frame();
        frame.prepare(null, (short) type.getCode(), ByteUtils.concat(payload), Endpoint.values()[0]);
        return new FrameParser().parse(frame.encode(1));
    }

    /**
     * Pads the text with zero bytes, or cuts it, to the fixed width; the asserts trim what the
     * parsers return.
     */
    private static byte[] text(String text, int length) {
        return Arrays.copyOf(text.getBytes(), length);
    }

    @Test
    public void databaseQueryAndTableBodiesGiveTheirLists() {
        CreateDatabaseCommandBody create = new EntryListParser().parseWith(message(CommandType.CREATE_DATA_BASE,
                text("bms", 15), ByteUtils.intToBytes(500), new byte[]{0, 0, 60, 1},
                text("volt", 20), new byte[]{0, 0x79, 1, 0x01, 0x10, 2},
                text("soc", 20), new byte[]{0, 0x52, 2, 0, 0x20, 1}, new byte[]{9, 9}), context);
        assertEquals(500, create.getSaveCountMax());
        assertEquals(60, create.getCollectInterval());
        assertEquals(2, create.getDataSourceList().size());
        // The soc entry's six bytes 0,0x52,2,0,0x20,1 give device id 0x5202, address 0x20 and
        // count 1; the trailing 9,9 does not become a third entry, so the list has two.
        DataSource soc = create.getDataSourceList().get(1);
        assertEquals("soc", soc.getTableField().trim());
        assertEquals(0x5202, soc.getDevId());
        assertEquals(0x20, soc.getAddr());
        assertEquals(1, soc.getCount());

        FieldListCommandBody search = new StringListParser().parseWith(message(CommandType.SEARCH_DATA_BASE,
                text("bms", 15), ByteUtils.intToBytes(100), ByteUtils.intToBytes(200), new byte[]{1},
                text("volt", 20), text("soc", 20)), context);
        // Of the two ints after the name, 100 and 200, the second is read as the collect interval.
        assertEquals(200, search.getCollectInterval());
        assertEquals(2, search.getFieldNames().size());
        assertEquals("soc", search.getFieldNames().get(1).trim());
        // A three-byte payload, shorter than the 15-byte name field alone, yields null instead of
        // a body.
        assertNull(new StringListParser().parseWith(message(CommandType.SEARCH_DATA_BASE, new byte[3]), context));

        PositionRange range = new PacketDecoder().parseWith(message(CommandType.QUERY_SEND,
                new byte[]{0, (byte) 0xFF, (byte) 0xFF, 0, 0, 1, (byte) 0xFF, (byte) 0xFF, 0, 0, 9}), context);
        // The first four bytes 00 FF FF 00, read big-endian, give 0x00FFFF00 = 16776960; the final
        // byte gives the end offset 9.
        assertEquals(16776960, range.getStartPos());
        assertEquals(9, range.getEndOffset());
        assertTrue(range.isEmptyRange());

        Request request = new ResultParser(false).parseWith(message(CommandType.FLEET_DATA_PROTOCOL_CONTENT_SEND,
                new byte[]{3, 1, 2, 3, 4, 5}), context);
        // The leading 3 selects GET_DATA_TABLE_CONTENT and the other five bytes pass through
        // unchanged as the request payload.
        assertEquals(SegmentListener.GET_DATA_TABLE_CONTENT, request.getCommand());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, request.getPayload());
        assertNull(new ResultParser(true).parseWith(message(CommandType.FLEET_DATA_PROTOCOL_CONTENT_SEND,
                new byte[]{0x55}), context));
    }

    @Test
    public void paramTableGivesUnitsAndRegisterRanges() {
        // address5 | attributes, interval 1000 ms, value-change reply | push 0, flags, cache max, interval
        byte[] descriptor = {1, 2, 3, 4, 5, 0x05, 0x03, (byte) 0xE8, 0, 0, 0, 0, 3, 10, 5};
        DataTable table = new FleetEntryParser().parseWith(message(CommandType.PARAM_DATA_CONVERSION_FLEET_PARAM_TABLE_SEND,
                descriptor, new byte[]{0, 0x79, 1},
                new byte[]{0x03, (byte) 0xE8, 0x07, 1}, new byte[]{0x03, (byte) 0xE9, 0x0F, 1},
                new byte[]{0x07, (byte) 0xD0, 0x07, 1}), context).table;
        // The three bytes after the descriptor, 0,0x79,1, give the source device 0x7901.
        assertEquals(0x7901, table.getSourceDevId());
        // The descriptor bytes 0x03,0xE8 give the 1000 ms poll interval.
        assertEquals(1000, table.getInfo().getPollConfig().getInterval());
        assertTrue(table.getInfo().getPollConfig().getCountConfig().isEnabled());
        assertFalse(table.getInfo().getCacheConfig().getFlags().isTimedPushEnabled());
        assertEquals(3, table.getUnits().size());
        assertEquals(4, table.getUnits().get(1).getData().length);
        // The units at 1000 and 1001 (0x03E8, 0x03E9) join into one range ending at 1002, while
        // the unit at 2000 (0x07D0) forms a range of its own.
        assertArrayEquals(new int[]{1000, 1002}, table.getRanges().get(0));
        assertArrayEquals(new int[]{2000, 2000}, table.getRanges().get(1));
    }
}
