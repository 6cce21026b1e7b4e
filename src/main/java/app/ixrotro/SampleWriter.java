/*
 * Builds one timestamped sample row from cached register history and queues it on its owner's
 * writeQueue. For each DataSource item, it reads the item's registers for its device from
 * CacheManager and joins them into one value. That value is scaled through owner.multiplyToString
 * using the first register's unit and stored under the item's table column. The row is queued only
 * if at least one column was filled and the owner is enabled.
 */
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

public class SampleWriter implements Runnable {
    public final DynamicDataPort owner;
    public final String table;
    /**
     * 0 aligns the timestamp to the minute and 2 to the day; any other value keeps the wall-clock
     * seconds from System.currentTimeMillis.
     */
    public final byte period;
    /**
     * Raw list whose elements are cast to DataSource in run.
     */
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
            int timestamp = (int) (System.currentTimeMillis() / 1000L);
            // Periods 0 and 2 use this device time: for example, 1000 gives 960 for minutes, and
            // 100000 gives 86400 for days.
            int deviceTime = CommandPort.getInstance(owner.context).getCurrentTime();
            // Align the timestamp to the minute (period 0) or the day (period 2).
            if (period == 0) {
                timestamp = deviceTime - deviceTime % 60;
            } else if (period == 2) {
                timestamp = deviceTime - deviceTime % 86400;
            }
            ContentValues values = new ContentValues();
            for (int i = 0; i < items.size(); i++) {
                DataSource dataUnit = (DataSource) items.get(i);
                String column = dataUnit.getTableField();
                int address = dataUnit.getDevId();
                int start = dataUnit.getAddr();
                byte count = dataUnit.getCount();
                HashMap<Integer, DataTableDataUnit> registers = CacheManager.getInstance().getHistory(address);
                if (registers != null) {
                    // Each register holds two bytes, so count 2 gives a 4-byte buffer; registers
                    // missing from the history stay zero.
                    int size = count * 2;
                    byte[] data = new byte[size];
                    for (int reg = start; reg < start + count; reg++) {
                        DataTableDataUnit source = registers.get(reg);
                        if (source != null) {
                            byte[] raw = source.getData();
                            System.arraycopy(raw, 0, data, (reg - start) * 2, raw.length);
                        }
                    }
                    // The unit and scale come from the first register only.
                    DataTableDataUnit source = registers.get(start);
                    if (source != null) {
                        String unitName = Unit.scaleForCode((byte) source.getUnit().getData());
                        String text;
                        if (size == 1) {
                            text = owner.multiplyToString(data[0] & 0xff, unitName);
                        } else {
                            // 2 bytes become an unsigned 16-bit value, 4 an unsigned 32-bit value
                            // and 8 a signed 64-bit value; any other length leaves the column out.
                            long value;
                            if (size == 2) {
                                value = ByteUtils.bytesToShort(data) & 0xffff;
                                text = owner.multiplyToString(value, unitName);
                            } else if (size == 4) {
                                value = ByteUtils.bytesToInt(data) & 0xffffffffL;
                                text = owner.multiplyToString(value, unitName);
                            } else if (size != 8) {
                                text = null;
                            } else {
                                value = ByteUtils.bytesToLong(data);
                                text = owner.multiplyToString(value, unitName);
                            }
                        }
                        if (text != null) {
                            // multiplyToString must return a numeric string. Otherwise the exception
                            // ends the whole run and the sample is lost.
                            values.put(column, Double.valueOf(text));
                        }
                    }
                }
            }
            // Nothing is queued when no column got a value; whereArgs carries the timestamp as
            // text.
            if (values.size() != 0) {
                values.put("timestamp", Integer.valueOf(timestamp));
                DbWriteTask task = new DbWriteTask();
                task.table = table;
                task.whereArgs = new String[]{"" + timestamp};
                task.values = values;
                if (owner.enabled) {
                    // offer drops the sample if the queue already holds 500 tasks.
                    owner.writeQueue.offer(task);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
