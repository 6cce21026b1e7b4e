package app.ixrotro;

import app.device.CommandPort;
import app.protocol.DataSource;
import app.support.CacheManager;
import app.unit.Unit;
import app.util.ByteUtils;
import datatable.DataTableDataUnit;
import storage.DbWriteTask;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.List;

/**
 * Reads the cached register values for one sample period and queues them as a single database
 * write.
 */
public class SampleWriter implements Runnable {
    public final DynamicDataPort owner;
    public final String table;
    public final byte period;
    public final List items;

    public SampleWriter(DynamicDataPort owner, String table, byte period, List items) {
        this.owner = owner;
        this.table = table;
        this.period = period;
        this.items = items;
    }

    @Override
    public void run() {
        try {
            // Periods other than 0 and 2 keep this phone clock time in seconds.
            int timestamp = (int) (System.currentTimeMillis() / 1000L);
            int deviceTime = CommandPort.getInstance(owner.context).getTimestamp();
            // Align the timestamp to the minute (period 0) or the day (period 2).
            if (period == 0) {
                // For example, device time 1000 gives 960. For period 2, device time 90000 gives
                // 86400.
                timestamp = deviceTime - deviceTime % 60;
            } else if (period == 2) {
                timestamp = deviceTime - deviceTime % 86400;
            }
            ContentValues values = new ContentValues();
            for (int i = 0; i < items.size(); i++) {
                DataTableDataUnit dataUnit = (DataTableDataUnit) items.get(i);
                String column = dataUnit.getColumn();
                int address = dataUnit.getAddress();
                int start = dataUnit.getStart();
                byte count = dataUnit.getCount();
                HashMap<Integer, DataSource> registers = CacheManager.getInstance().getRegisters(address);
                if (registers != null) {
                    // Each register takes two bytes. Registers missing from the cache leave their
                    // slot as zeros. A register giving more than two bytes spills into the next
                    // slot, or throws for the last one.
                    int size = count * 2;
                    byte[] data = new byte[size];
                    for (int reg = start; reg < start + count; reg++) {
                        DataSource source = registers.get(reg);
                        if (source != null) {
                            byte[] raw = source.getBytes();
                            System.arraycopy(raw, 0, data, (reg - start) * 2, raw.length);
                        }
                    }
                    DataSource source = registers.get(start);
                    if (source != null) {
                        // The unit comes from the first register of the item.
                        String unitName = Unit.getName((byte) source.getUnit().getCode());
                        String text;
                        if (size == 1) {
                            text = owner.formatValue(data[0] & 0xff, unitName);
                        } else {
                            // Only one, two or four registers are decoded. Two and four bytes are
                            // read as unsigned, and eight bytes as signed. Any other length sets
                            // no value for this column.
                            long value;
                            if (size == 2) {
                                value = ByteUtils.toShort(data) & 0xffff;
                                text = owner.formatValue(value, unitName);
                            } else if (size == 4) {
                                value = ByteUtils.toInt(data) & 0xffffffffL;
                                text = owner.formatValue(value, unitName);
                            } else if (size != 8) {
                                text = null;
                            } else {
                                value = ByteUtils.toLong(data);
                                text = owner.formatValue(value, unitName);
                            }
                        }
                        if (text != null) {
                            // formatValue must return a numeric string. Otherwise the exception
                            // ends the whole run and the sample is lost.
                            values.put(column, Double.valueOf(text));
                        }
                    }
                }
            }
            // Nothing is queued when no item could be read.
            if (values.size() != 0) {
                values.put("timestamp", Integer.valueOf(timestamp));
                DbWriteTask task = new DbWriteTask();
                task.table = table;
                task.whereArgs = new String[]{"" + timestamp};
                task.values = values;
                // While the owner is disabled the sample is discarded.
                if (owner.enabled) {
                    owner.writeQueue.offer(task);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
