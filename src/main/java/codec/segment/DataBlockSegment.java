/*
 * Wraps a CommandFrame whose encoding becomes the payload once isLast() is true. The first two
 * constructors build the frame by concatenating the data of the non-null units in order. One
 * passes the latest unit update time as the frame's integer argument and the other passes the
 * batch count; the third takes a ready frame.
 */
package codec.segment;

import meta.DeviceAddress;
import app.batch.ItemBatch;
import app.util.ByteUtils;
import datatable.DataTableDataUnit;
import device.CommandFrame;
import frame.CountedMessage;
import listener.SegmentListener;

import java.util.ArrayList;
import java.util.List;

public class DataBlockSegment extends CountedMessage {

    private CommandFrame symbolData;

    public DataBlockSegment(DeviceAddress header, List<DataTableDataUnit> items, SegmentListener responder) {
        super(0x00, responder);

        long timeStamp = 0;
        List<Byte> data_block = new ArrayList<>();

        // Null units are skipped; an empty or all-null list yields timestamp 0 and an empty data
        // block.
        for (int i = 0; i < items.size(); i++) {
            DataTableDataUnit segment = items.get(i);
            if (segment == null) continue;

            long update = segment.getLastUpdateTime();
            // Keeps the largest update time, so times 10 and 25 give 25; the later cast to int
            // keeps only its low 32 bits.
            if (update > timeStamp) timeStamp = update;

            byte[] data_segment = segment.getData();
            for (byte data_byte : data_segment) data_block.add(data_byte);
        }
        this.symbolData = new CommandFrame(header, (int) timeStamp, ByteUtils.toByteArray(data_block));
    }

    public DataBlockSegment(DeviceAddress handle, ItemBatch itemBatch, SegmentListener responder){
        super(0x00, responder);

        List<Byte> dataBlock = new ArrayList<>();
        List<DataTableDataUnit> items = itemBatch.getItems();

        for(int i = 0; i < items.size(); i++){
            DataTableDataUnit segment = items.get(i);
            if (segment == null) continue;

            byte[] dataSegment = segment.getData();
            for(byte dataByte : dataSegment)
                dataBlock.add(dataByte);
        }

        this.symbolData = new CommandFrame(handle, itemBatch.getCount(), ByteUtils.toByteArray(dataBlock));
    }

    public DataBlockSegment(CommandFrame symbolData, SegmentListener responder) {
        super(0x00, responder);
        this.symbolData = symbolData;
    }

    @Override
    public byte[] emptyPayload() { return isLast() ? symbolData.encode() : new byte[0]; }

}
