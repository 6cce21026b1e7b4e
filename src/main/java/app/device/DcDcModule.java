/*
 * Decodes DC-DC converter packets into per-id value buffers in the shared dataTable, and logs
 * power and working time to the "dcdc_day" and "dcdc_minute" tables through the write queue of
 * channel port 9. sendData routes incoming frames by internal address: status fields are unpacked
 * in place, and 1586 packets go to analyseDcDcPacket, which stores three values and then runs the
 * day and minute logging blocks. lastDayTime and lastMinuteTime carry the time of the last logged
 * sample between calls. A change of day is written later by handleOtherMessage through delayed
 * handler messages 1 and 2. Both logging blocks and handleOtherMessage lock this instance.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;

import device.base.BaseDevice;
import device.base.BasePort;
import app.ixrotro.DataBasePort;
import com.mibebex.mid.service.MainService;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.support.LogUtil;
import command.CommandEntry;
import storage.DbWriteTask;
import app.util.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DcDcModule extends BaseDevice {
    /**
     * Single shared instance, created lazily by getInstance and cleared by release; volatile so
     * the double-checked creation publishes a fully built object to other threads.
     */
    public static volatile DcDcModule instance;
    /**
     * Time of the last sample written to dcdc_day; 0 means nothing has been logged yet, which
     * sends the next sample down the first-sample branch. handleOtherMessage also sets it after a
     * deferred day write.
     */
    public int lastDayTime = 0;
    /**
     * Same role for dcdc_minute: the time of the last minute sample, 0 before the first one.
     */
    public int lastMinuteTime = 0;
    /**
     * Power by sample time for queued minute writes; the key is the same time value handed to
     * DbWriteTask, and an entry stays until onLog receives that time as its flag.
     */
    public ConcurrentHashMap<Integer, Short> minutePowerMap = new ConcurrentHashMap<>();
    /**
     * Same bookkeeping as minutePowerMap, for dcdc_day writes.
     */
    public ConcurrentHashMap<Integer, Short> dayPowerMap = new ConcurrentHashMap<>();

    /**
     * Set by the first analysed packet; until then both last-times are forced to 0.
     */
    public boolean initialized = false;
    public DcDcModule(Context context) {
        super(context);
    }

    /**
     * The unsynchronized check avoids locking once the instance exists; the second check inside
     * the lock stops two threads that both saw null from building two instances. Only the call
     * that creates the instance uses its context.
     */
    public static DcDcModule getInstance(Context context) {
        if (instance == null) {
            synchronized (DcDcModule.class) {
                if (instance == null) {
                    instance = new DcDcModule(context);
                }
            }
        }
        return instance;
    }

    /**
     * Stores three values from a 1586 packet under sub, then logs the values held for 0x800700.
     * Reads data[0] to data[7]. If dataTable has no entry for sub, it returns before logging and
     * sends no changes.
     */
    public final void analyseDcDcPacket(int sub, byte[] data) {
        // Collects what swapValue records for this packet; it is passed to sendChanges only after
        // both logging blocks have run.
        HashMap<Integer, byte[]> update = new HashMap<>();
        HashMap<Integer, byte[]> old = dataTable.get(sub);
        if (old == null) return;
        // Bytes 0 and 1 become the 2-byte value under 4357 (0x1105), the id that onNames maps to
        // "power" and that both logging blocks read as power.
        byte[] vBytes = ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[0], data[1]}));
        swapValue(old, update, 4357, vBytes);
        // Bytes 2 to 5 become the 4-byte value under 4358 (0x1106), matching the 4-byte buffer
        // fillGroup0 gives that id.
        byte[] uBytes = ByteUtils.intToBytes(ByteUtils.bytesToInt(new byte[]{data[2], data[3], data[4], data[5]}));
        swapValue(old, update, 4358, uBytes);
        // Keeps only the low four bits of byte 6 as the first byte, with byte 7 as the second;
        // e.g. data[6]=0x3A and data[7]=0x10 give {0x0A, 0x10}. Stored under 0x110A, which onNames
        // maps to "dcdcworkingtime".
        byte[] sBytes = new byte[]{
                (byte) ((data[6] & 0x0F)), data[7]
        };
        swapValue(old, update, 0x110A, sBytes);

        // Resets both last-times on the first packet so each logging block starts in its
        // first-sample branch.
        if (!initialized) {
            lastDayTime = 0;
            lastMinuteTime = 0;
            initialized = true;
        }

        // Daily record: first sample inserts, same day updates at most every 10 minutes, a new day is written deferred
        synchronized (this) {
            // Both logging blocks read the 0x800700 entry, whatever sub this packet came for;
            // without that entry nothing is logged.
            HashMap<Integer, byte[]> vMap = dataTable.get(0x800700);
            if (vMap != null) {
                if (hasRegisteredDevice("dcdc_day")) {
                    try {
                        // The current time comes from the command port stored under key -1 in the
                        // short port map. Without that port, or while its time is 0 or below, no
                        // day row is written.
                        CommandPort status = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
                        if (status != null) {
                            DataBasePort port = (DataBasePort) MainService.getInstance().getChannelPorts().get(9);
                            int now = status.getCurrentTime();
                            if (now > 0) {
                                // Rounds both times down to a multiple of 86400 so they can be
                                // compared by day; e.g. now=172900 gives today=172800, and
                                // lastDayTime=86500 gives lastDay=86400, so the two fall on
                                // different days.
                                int today = now - now % 86400;
                                int lastDay = lastDayTime - lastDayTime % 86400;
                                byte subAddr = (byte) 0x800700;
                                short power = ByteUtils.bytesToShort(vMap.get(4357));
                                int workingTime = ByteUtils.bytesToShort(vMap.get(0x110A));
                                // First sample since start-up: queues a code-3 task keyed by the
                                // day start that matches on both timestamp and sub, then remembers
                                // now as the last day time.
                                if (lastDayTime == 0) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("timestamp", today);
                                    if (initialized) {
                                        cv.put("power", power);
                                    }
                                    cv.put("sub", subAddr);
                                    if (initialized) {
                                        cv.put("dcdcworkingtime", workingTime);
                                    }
                                    String[] wargs = new String[]{"timestamp"};
                                    int timeBack = now;
                                    String val1 = "" + today;
                                    String val2 = "" + subAddr;
                                    String[] actualTimestamp = {val1, val2};
                                    // The third argument, now, is also the key put into
                                    // dayPowerMap below; that shared value is what lets onLog find
                                    // the entry.
                                    DbWriteTask task = new DbWriteTask(
                                            this,
                                            0x800700,
                                            now,
                                            3,
                                            "dcdc_day",
                                            wargs,
                                            "timestamp=? and sub=?",
                                            actualTimestamp,
                                            cv
                                    );
                                    // A task is queued only while the database port is enabled;
                                    // otherwise it is discarded, but lastDayTime and the power map
                                    // still advance.
                                    if (port.enabled) {
                                        port.writeQueue.offer(task);
                                    }
                                    if (initialized) {
                                        dayPowerMap.put(timeBack, power);
                                        dayPowerMap.put(timeBack, power);
                                    }
                                    lastDayTime = timeBack;
                                } else {
                                    // Same day: the row is refreshed only when more than 600 units
                                    // have passed since the last write. E.g. lastDayTime=86500 and
                                    // now=87200 differ by 700, so a code-1 task without a sub
                                    // column is queued and lastDayTime becomes 87200; at now=86900
                                    // (difference 400) nothing happens. Because of Math.abs, a
                                    // clock that jumps back by more than 600 also triggers a
                                    // write.
                                    if (today == lastDay) {
                                        int diff = Math.abs(now - lastDayTime);
                                        if (diff > 600) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("timestamp", today);
                                            if (initialized) {
                                                cv.put("power", power);
                                            }
                                            if (initialized) {
                                                cv.put("dcdcworkingtime", workingTime);
                                            }
                                            String[] wargs = new String[]{"timestamp"};
                                            int timeBack = now;
                                            String val1 = "" + today;
                                            String val2 = "" + subAddr;
                                            String[] actualTimestamp = {val1, val2};
                                            DbWriteTask task = new DbWriteTask(
                                                    this,
                                                    0x800700,
                                                    now,
                                                    1,
                                                    "dcdc_day",
                                                    wargs,
                                                    "timestamp=? and sub=?",
                                                    actualTimestamp,
                                                    cv
                                            );
                                            if (port.enabled) {
                                                port.writeQueue.offer(task);
                                            }
                                            if (initialized)
                                                dayPowerMap.put(timeBack, power);
                                            lastDayTime = now;
                                        }
                                    } else {
                                        // New day: the row is not written here. A what=1 message
                                        // carrying now and 0x800700 is posted with a 5000 ms
                                        // delay, and hasMessages keeps later samples from posting
                                        // another while one is pending. lastDayTime is left
                                        // unchanged, so those samples keep reaching this branch
                                        // until handleOtherMessage writes the row and sets
                                        // lastDayTime.
                                        if (!handler.hasMessages(1)) {
                                            Message msg = new Message();
                                            msg.arg1 = now;
                                            msg.arg2 = 0x800700;
                                            msg.what = 1;
                                            handler.sendMessageDelayed(msg, 5000);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception in the day block is logged and swallowed, so the minute
                        // block still runs.
                        LogUtil.logError("DCDC", "updateTbDcDcDayPower-Exception:" + ex.getMessage());
                    }
                }
            }
        }

        // Minute record: written at most every 15 seconds, a new day is written deferred
        synchronized (this) {
            HashMap<Integer, byte[]> vMap = dataTable.get(0x800700);
            if (vMap != null) {
                if (hasRegisteredDevice("dcdc_minute")) {
                    CommandPort status = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
                    if (status != null) {
                        DataBasePort port = (DataBasePort) MainService.getInstance().getChannelPorts().get(9);
                        int now = status.getCurrentTime();
                        if (now > 0) {
                            // Minute logging goes on only when more than 15 units separate now
                            // from the last write; e.g. with lastMinuteTime=1000, now=1010 is
                            // skipped and now=1030 proceeds. The absolute difference also lets a
                            // backward jump of more than 15 through.
                            if (Math.abs(now - lastMinuteTime) > 15) {
                                short power = ByteUtils.bytesToShort(vMap.get(4357));
                                byte subAddr = (byte) 0x800700;
                                // Rounds to a multiple of 60 and to a multiple of 86400; e.g.
                                // now=1030 gives currentMinute=1020, while lastMinuteTime=1000
                                // gives lastMinute=960.
                                int currentMinute = now - now % 60;
                                int currentDay = now - now % 86400;
                                int lastDay = lastMinuteTime - lastMinuteTime % 86400;
                                int lastMinute = lastMinuteTime - lastMinuteTime % 60;
                                // First sample: queues a code-3 task keyed by the minute start
                                // that matches on timestamp and sub, and sets lastMinuteTime.
                                if (lastMinuteTime == 0) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("timestamp", currentMinute);
                                    cv.put("power", power);
                                    cv.put("sub", subAddr);
                                    String[] wargs = new String[]{"timestamp"};
                                    int timeBack = now;
                                    String val1 = "" + currentMinute;
                                    String val2 = "" + subAddr;
                                    String[] actualTimestamp = {val1, val2};
                                    DbWriteTask task = new DbWriteTask(
                                            this,
                                            0x800700,
                                            now,
                                            3,
                                            "dcdc_minute",
                                            wargs,
                                            "timestamp=? and sub=?",
                                            actualTimestamp,
                                            cv
                                    );
                                    if (port.enabled) {
                                        port.writeQueue.offer(task);
                                    }
                                    minutePowerMap.put(timeBack, power);
                                    lastMinuteTime = timeBack;
                                } else {
                                    // A day change is handled as in the day block: a delayed
                                    // what=2 message is posted once while pending, and
                                    // lastMinuteTime stays unchanged until handleOtherMessage
                                    // writes the row.
                                    if (currentDay != lastDay) {
                                        if (!handler.hasMessages(2)) {
                                            Message msg = new Message();
                                            msg.arg1 = now;
                                            msg.arg2 = 0x800700;
                                            msg.what = 2;
                                            handler.sendMessageDelayed(msg, 5000);
                                        }
                                    } else {
                                        // Same minute as the last write: queues a code-1 task with
                                        // no sub column that matches timestamp and sub; e.g.
                                        // lastMinuteTime=962 and now=980 are 18 apart but both
                                        // fall in minute 960.
                                        if (currentMinute == lastMinute) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("timestamp", currentMinute);
                                            cv.put("power", power);
                                            String[] wargs = new String[]{"timestamp"};
                                            int timeBack = now;
                                            String val1 = "" + currentMinute;
                                            String val2 = "" + subAddr;
                                            String[] actualTimestamp = {val1, val2};
                                            DbWriteTask task = new DbWriteTask(
                                                    this,
                                                    0x800700,
                                                    now,
                                                    1,
                                                    "dcdc_minute",
                                                    wargs,
                                                    "timestamp=? and sub=?",
                                                    actualTimestamp,
                                                    cv
                                            );
                                            if (port.enabled) {
                                                port.writeQueue.offer(task);
                                            }
                                            minutePowerMap.put(timeBack, power);
                                        } else {
                                            // New minute on the same day: queues a code-3 task
                                            // that carries a sub column but matches on timestamp
                                            // only; with the 1000 and 1030 example this writes
                                            // minute 1020.
                                            ContentValues cv = new ContentValues();
                                            cv.put("timestamp", currentMinute);
                                            cv.put("power", power);
                                            cv.put("sub", subAddr);
                                            String[] wargs = new String[]{"timestamp"};
                                            int timeBack = now;
                                            String val1 = "" + currentMinute;
                                            String[] actualTimestamp = {val1};
                                            DbWriteTask task = new DbWriteTask(
                                                    this,
                                                    0x800700,
                                                    now,
                                                    3,
                                                    "dcdc_minute",
                                                    wargs,
                                                    "timestamp=?",
                                                    actualTimestamp,
                                                    cv
                                            );
                                            if (port.enabled) {
                                                port.writeQueue.offer(task);
                                            }
                                            minutePowerMap.put(timeBack, power);
                                        }
                                        // Both same-day branches advance lastMinuteTime to now,
                                        // which restarts the 15-unit gap.
                                        lastMinuteTime = now;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Publishes the changes for this packet only after both logging blocks have run.
        sendChanges(update, sub);
    }

    @Override
    public List<Byte> buildCommand(int serial) {
        return null;
    }

    @Override
    public byte[] parseResponse(DataFrame frame) {
        return ByteUtils.shortToBytes(3);
    }

    /**
     * Performs the writes that analyseDcDcPacket deferred at a day change: arg1 carries the sample
     * time and arg2 the data-table key. what=1 writes dcdc_day and what=2 writes dcdc_minute, each
     * as a code-3 task matched on timestamp only, and other codes are ignored. If the key has no
     * dataTable entry when the message runs, nothing is written and the last time stays unchanged,
     * so the next sample posts the message again.
     */
    @Override
    public void handleOtherMessage(Message msg) {
        if (msg.what == 1) {
            int time = msg.arg1;
            int sub = msg.arg2;
            synchronized (this) {
                HashMap<Integer, byte[]> vMap = dataTable.get(sub);
                if (vMap != null) {
                    DataBasePort port = (DataBasePort) MainService.getInstance().getChannelPorts().get(9);
                    // Day start of the deferred sample; e.g. time=172900 gives 172800.
                    int currentDay = time - time % 86400;
                    byte subAddr = (byte) sub;
                    short power = ByteUtils.bytesToShort(vMap.get(4357));

                    ContentValues cv = new ContentValues();
                    cv.put("timestamp", currentDay);
                    if (initialized)
                        cv.put("power", power);
                    cv.put("sub", subAddr);
                    int workingTime = ByteUtils.bytesToShort(vMap.get(0x110A));
                    if (initialized)
                        cv.put("dcdcworkingtime", workingTime);
                    String[] wargs = new String[]{"timestamp"};
                    String val1 = "" + currentDay;
                    String[] actualTimestamp = {val1};
                    DbWriteTask task = new DbWriteTask(
                            this,
                            sub,
                            time,
                            3,
                            "dcdc_day",
                            wargs,
                            "timestamp=?",
                            actualTimestamp,
                            cv
                    );

                    if (port.enabled) {
                        port.writeQueue.offer(task);
                    }
                    if (initialized)
                        dayPowerMap.put(time, power);
                    // Setting lastDayTime to the new day's time sends later samples of that day to
                    // the same-day branch, so the next refresh comes more than 600 units later.
                    lastDayTime = time;
                }
            }
        } else if (msg.what == 2) {
            int time = msg.arg1;
            int sub = msg.arg2;
            synchronized (this) {
                HashMap<Integer, byte[]> vMap = dataTable.get(sub);
                if (vMap != null) {
                    DataBasePort port = (DataBasePort) MainService.getInstance().getChannelPorts().get(9);
                    // Minute start of the deferred sample; e.g. time=86430 gives 86400.
                    int currentMinute = time - time % 60;
                    short power = ByteUtils.bytesToShort(vMap.get(4357));

                    ContentValues cv = new ContentValues();
                    cv.put("timestamp", currentMinute);
                    cv.put("power", power);
                    cv.put("sub", (byte) sub);
                    String[] wargs = new String[]{"timestamp"};
                    String val1 = "" + currentMinute;
                    String[] actualTimestamp = {val1};
                    DbWriteTask task = new DbWriteTask(
                            this,
                            sub,
                            time,
                            3,
                            "dcdc_minute",
                            wargs,
                            "timestamp=?",
                            actualTimestamp,
                            cv
                    );
                    if (port.enabled) {
                        port.writeQueue.offer(task);
                    }
                    minutePowerMap.put(time, power);
                    // Later samples of the new day now take the same-day minute branches.
                    lastMinuteTime = time;
                }
            }
        }
    }

    @Override
    public byte[] buildPacket(BasePort port, BasePort chPort, DataFrame command, Frame frame) {
        return ByteUtils.shortToBytes(3);
    }

    // Default value buffers for each data id
    @Override
    public void fillGroup0(int sub, HashMap<Integer, byte[]> dataUpdates) {
        // Each id gets a new zero-filled array: 2 bytes for 0x1100 to 0x1103 and for 0x1105, 1
        // byte for 0x1104, 4 bytes for 0x1106 and 0x1107, and 2 bytes for 0x1108 to 0x110A. For
        // the ids that sendData and analyseDcDcPacket write, these sizes match the arrays they
        // build.
        for (int id = 0x1100; id <= 0x1103; id++) {
            dataUpdates.put(id, new byte[2]);
        }
        dataUpdates.put(0x1104, new byte[1]);
        dataUpdates.put(0x1105, new byte[2]);
        dataUpdates.put(0x1106, new byte[4]);
        dataUpdates.put(0x1107, new byte[4]);
        for (int id = 0x1108; id <= 0x110A; id++) {
            dataUpdates.put(id, new byte[2]);
        }
    }

    @Override
    public void release() {
        // Clearing instance after the base release makes the next getInstance build a fresh module
        // with its state back at the defaults.
        super.release();
        instance = null;
    }

    @Override
    public boolean checkState(int sub) {
        return false;
    }

    @Override
    public void cacheGroup4(int sub) {

    }

    @Override
    public CommandEntry getResponse(int sub, int type) {
        return null;
    }

    @Override
    public void onConnectChanged(int sub, int type, boolean enabled) {

    }

    @Override
    public void fillGroup1(int sub, HashMap<Integer, byte[]> vMap) {

    }

    @Override
    public void fillGroup2(int sub, HashMap<Integer, byte[]> dataUpdates) {
        
    }

    @Override
    public void fillGroup3(int sub, HashMap<Integer, byte[]> dataUpdates) {
        
    }

    @Override
    public Integer getFlag(int sub) {
        // Looks sub up in flagTable, which getIdMap fills; returns null when the key is absent.
        return flagTable.get(sub);
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        // Maps internal addresses to data-table keys: 1649 to 0x800701 and the other four to
        // 0x800700. Repeated calls put the same entries again, so the content stays the same.
        flagTable.put(1585, 0x800700);
        flagTable.put(1649, 0x800701);
        flagTable.put(1586, 0x800700);
        flagTable.put(1644, 0x800700);
        flagTable.put(1127, 0x800700);
        return flagTable;
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }

    /**
     * Acts only when pri is 0; other pri values and other internal addresses are ignored. 1585 and
     * 1649 carry packed status fields, 1586 the full packet for analyseDcDcPacket, and 1644 a
     * 4-byte value for 0x1107.
     */
    @Override
    public void sendData(int pri, int sub, int internalAddr, byte[] data) {
        if (pri == 0) {
            if (internalAddr == 1585 || internalAddr == 1649) {
                HashMap<Integer, byte[]> update = new HashMap<>();
                HashMap<Integer, byte[]> old = dataTable.get(sub);
                if (old != null) {
                    try {
                    // Each field is read as a 16-bit value from two adjacent bytes, then shifted
                    // and masked. The mask also strips sign extension: 0xABCD shifted right by 4
                    // is 0xFFFFFABC as an int, and & 0x0FFF leaves 0xABC. Neighbouring pairs share
                    // data[1], data[4] and data[5], so the fields are packed across byte
                    // boundaries.
                    int field = (ByteUtils.bytesToShort(new byte[]{data[0], data[1]}) >> 4)&0x0FFF;
                    swapValue(old, update, 0x1100, ByteUtils.shortToBytes((short)field));
                    // Shifting by 1 and masking with 0x07FF keeps 11 bits.
                    field = (ByteUtils.bytesToShort(new byte[]{data[1], data[2]}) >> 1)&0x07FF;
                    swapValue(old, update, 0x1101, ByteUtils.shortToBytes((short)field));
                    field = (ByteUtils.bytesToShort(new byte[]{data[3], data[4]}) >> 4)&0x0FFF;
                    swapValue(old, update, 0x1102, ByteUtils.shortToBytes((short)field));
                    field = (ByteUtils.bytesToShort(new byte[]{data[4], data[5]}) >> 1)&0x07FF;
                    swapValue(old, update, 0x1103, ByteUtils.shortToBytes((short)field));

                    // Shifting by 6 and masking with 7 keeps three bits, stored as one byte to fit
                    // the 1-byte buffer of 0x1104.
                    field = (ByteUtils.bytesToShort(new byte[]{data[5], data[6]}) >> 6)&7;
                    swapValue(old, update, 0x1104, new byte[]{(byte)field});

                    sendChanges(update, sub);
                    }catch (Exception ex){
                        LogUtil.logError("DCDC", "analyseDCDCChargerSep1-Exception:" + ex.getMessage());
                    }
                }
            } else if (internalAddr == 1586) {
                // analyseDcDcPacket returns early when dataTable has no entry for this sub.
                analyseDcDcPacket(sub, data);
            }else if (internalAddr == 1644) {
                HashMap<Integer, byte[]> update = new HashMap<>();
                HashMap<Integer, byte[]> old = dataTable.get(sub);
                if (old != null) {
                    // Copies bytes 0 to 3 unchanged into the 4-byte value.
                    swapValue(old, update, 0x1107, new byte[]{data[0], data[1], data[2], data[3]});
                    sendChanges(update, sub);
                }
            }
        }
    }

    @Override
    public List<String> listNames() {
        // Column names shared by both tables; listAliases returns the same six names in the same
        // order.
        List<String> list = new ArrayList<>();
        list.add("id");
        list.add("sub");
        list.add("timestamp");
        list.add("power");
        list.add("flag");
        list.add("dcdcworkingtime");
        return list;
    }

    @Override
    public List<String> listAliases() {
        List<String> list = new ArrayList<>();
        list.add("id");
        list.add("sub");
        list.add("timestamp");
        list.add("power");
        list.add("flag");
        list.add("dcdcworkingtime");
        return list;
    }

    /**
     * getDescription and getSerial return the two table names that the logging blocks write.
     */
    @Override
    public String getDescription() {
        return "dcdc_day";
    }

    @Override
    public String getSerial() {
        return "dcdc_minute";
    }

    @Override
    public void onNames(HashMap<Integer, String> map) {
        // The keys put 0x8007 in the upper half and the data id in the lower half: 0x1105 is the
        // id read as power and 0x110A the id read as working time.
        map.put(0x80071105, "power");
        map.put(0x8007110A, "dcdcworkingtime");
    }

    /**
     * Picks the power map by table name and removes the entry whose sample-time key equals flag;
     * names other than the two tables are ignored.
     */
    @Override
    public void onLog(String table, int timestamp, int flag, long channelRowId) {
        ConcurrentHashMap<Integer, Short> map;
        if (table.equals("dcdc_day"))
            map = dayPowerMap;
        else if (table.equals("dcdc_minute"))
            map = minutePowerMap;
        else return;
        if (map.containsKey(flag)) {
            map.remove(flag);
        }
    }

}
