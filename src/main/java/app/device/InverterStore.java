/*
 * Decodes inverter values that arrive as serial replies or as CAN frames, keeps them per sub in
 * the inherited dataTable, and queues per-minute power rows and per-day energy rows on the
 * database port's write queue. sendData is the entry point: serial replies are matched by header
 * bytes and unpacked two bytes per key, while CAN ids 1574 to 1582 go to parseStatus, parsePower
 * and parseInvPower for subs 13056 to 13058. parsePower and updateDayPower use lastTimestamp and
 * lastDayTimestamp to decide when a row is due. They either write at once or defer through handler
 * messages, which handleOtherMessage later turns into the same writes. onLog settles pendingPower
 * after each write, and cacheGroup4 has to run for a sub before buildPacket can resolve its
 * registers.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.DataBasePort;
import app.ixrotro.SocketCanPort;
import com.mibebex.mid.service.MainService;
import device.base.BaseDevice;
import device.base.BasePort;
import app.protocol.DataFrame;
import command.CommandEntry;
import storage.DbWriteTask;
import app.protocol2.Frame;
import app.util.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class InverterStore extends BaseDevice {

    /**
     * Singleton slot; volatile so the double-checked locking in getInstance publishes a fully
     * built object, and release resets it to null.
     */
    public static volatile InverterStore instance;
    /**
     * Power values waiting for a database result, keyed by the time passed to each minute
     * DbWriteTask; onLog moves a value into lastPower on success and removes the entry either way.
     */
    public ConcurrentHashMap<Integer, Short> pendingPower = new ConcurrentHashMap();
    /**
     * Per sub, the time of the last minute-row decision; 0 means the next parsePower writes a row
     * straight away.
     */
    public HashMap<Integer, Integer> lastTimestamp = new HashMap();
    /**
     * Per sub, the time the last day-row write was scheduled; 0 makes updateDayPower schedule one
     * after 1000 ms.
     */
    public HashMap<Integer, Integer> lastDayTimestamp = new HashMap();
    /**
     * Per sub, the power of the last minute row whose write reported a non-negative result.
     */
    public HashMap<Integer, Short> lastPower = new HashMap();
    /**
     * Set by the first parsePower or parseInvPower frame and used to gate the power, invdischarge
     * and invpower columns; they are shared by all subs, so the timestamp reset done when each one
     * flips applies only to the sub whose frame flipped it.
     */
    public boolean powerEnabled = false;
    public boolean dischargeEnabled = false;
    public boolean invPowerEnabled = false;
    /**
     * Subs seen by cacheGroup4, each added once.
     */
    public List<Integer> registeredSubs = new ArrayList();

    /**
     * invpower and invdischarge match the columns handleOtherMessage and updateDayPower put into
     * inverter_day rows.
     */
    @Override
    public List<String> listNames() {
        ArrayList<String> columns = new ArrayList<>();
        columns.add("id");
        columns.add("sub");
        columns.add("timestamp");
        columns.add("invpower");
        columns.add("flag");
        columns.add("invdischarge");
        return columns;
    }

    /**
     * Five names; power matches the column written into inverter_minute rows.
     */
    @Override
    public List<String> listAliases() {
        ArrayList<String> columns = new ArrayList<>();
        columns.add("id");
        columns.add("sub");
        columns.add("timestamp");
        columns.add("power");
        columns.add("flag");
        return columns;
    }

    @Override
    public void fillGroup3(int sub, HashMap<Integer, byte[]> values) {
    }

    /**
     * Same name as the table that minute rows are written to.
     */
    @Override
    public String getSerial() {
        return "inverter_minute";
    }

    @Override
    public List<Byte> buildCommand(int sub) {
        return null;
    }

    /**
     * Returns the same two-byte encoding of 3 that buildPacket returns for CAN ports.
     */
    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        return ByteUtils.shortToBytes((short) 3);
    }

    /**
     * Runs deferred writes queued on handler. Code 1 comes from parsePower on a day change and
     * writes a minute row, code 2 comes from updateDayPower and writes a day row, and other codes
     * are ignored.
     */
    @Override
    public void handleOtherMessage(Message message) {
        int what = message.what;
        if (what != 1) {
            if (what == 2) {
                int time = message.arg1;
                int sub = message.arg2;
                synchronized (this) {
                    // If the sub's map is gone by the time the message runs, no day row is
                    // written.
                    HashMap current = (HashMap) dataTable.get(Integer.valueOf(sub));
                    if (current != null) {
                        DataBasePort dataBasePort = (DataBasePort) MainService.getInstance().getChannelPorts().get(Integer.valueOf(9));
                        // Rounds down to the start of the day, e.g. 90061 becomes 90061 − 3661 =
                        // 86400, which together with sub is the row's match key.
                        int day = time - (time % 86400);
                        // Only the low byte of sub goes into rows: 13056 becomes 0, 13057 becomes
                        // 1 and 13058 becomes 2.
                        byte subId = (byte) sub;
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("timestamp", Integer.valueOf(day));
                        // Both values are read from the live map when the message runs, not when
                        // it was queued, so they carry the newest values.
                        int discharge = ByteUtils.bytesToInt((byte[]) current.get(Integer.valueOf(325)));
                        int invPower = ByteUtils.bytesToInt((byte[]) current.get(Integer.valueOf(326)));
                        if (this.dischargeEnabled) {
                            contentValues.put("invdischarge", Integer.valueOf(discharge));
                        }
                        if (this.invPowerEnabled) {
                            contentValues.put("invpower", Integer.valueOf(invPower));
                        }
                        contentValues.put("sub", Byte.valueOf(subId));
                        DbWriteTask dbWriteTask = new DbWriteTask(this, sub, time, 3, "inverter_day", new String[]{"timestamp"}, "timestamp=? and sub=?", new String[]{"" + day, "" + subId}, contentValues);
                        // When the database port is disabled the task is dropped, not retried.
                        if (dataBasePort.enabled) {
                            dataBasePort.writeQueue.offer(dbWriteTask);
                        }
                    }
                }
            }
        } else {
            // Deferred minute row: time is the currentTime parsePower saw when it queued the
            // message, so the row lands in that minute even after the 5000 ms delay.
            int time = message.arg1;
            int sub = message.arg2;
            HashMap current = (HashMap) dataTable.get(Integer.valueOf(sub));
            if (current != null) {
                DataBasePort dataBasePort = (DataBasePort) MainService.getInstance().getChannelPorts().get(Integer.valueOf(9));
                short power = ByteUtils.bytesToShort((byte[]) current.get(Integer.valueOf(261)));
                byte subId = (byte) sub;
                // e.g. time 1000 becomes 1000 − 40 = 960, the start of its minute.
                int minute = time - (time % 60);
                ContentValues contentValues = new ContentValues();
                contentValues.put("timestamp", Integer.valueOf(minute));
                if (this.powerEnabled) {
                    contentValues.put("power", Short.valueOf(power));
                }
                contentValues.put("sub", Byte.valueOf(subId));
                DbWriteTask dbWriteTask = new DbWriteTask(this, sub, time, 3, "inverter_minute", new String[]{"timestamp"}, "timestamp=? and sub=?", new String[]{"" + minute, "" + subId}, contentValues);
                if (dataBasePort.enabled) {
                    dataBasePort.writeQueue.offer(dbWriteTask);
                }
                // Stored under the same time passed to the DbWriteTask, so onLog can find it by
                // key.
                if (this.powerEnabled) {
                    this.pendingPower.put(Integer.valueOf(time), Short.valueOf(power));
                }
                // Recording time ends the day-change deferral in parsePower, since the next frame
                // compares against this new value.
                this.lastTimestamp.put(Integer.valueOf(sub), Integer.valueOf(time));
            }
        }
    }

    /**
     * On a non-negative result for inverter_minute, the pending power becomes lastPower for the
     * sub; the entry is removed whatever the table or result, so failed writes leave nothing
     * behind.
     */
    @Override
    public void onLog(String table, int sub, int key, long result) {
        if (result >= 0 && table.equals("inverter_minute") && this.pendingPower.get(Integer.valueOf(key)) != null) {
            this.lastPower.put(Integer.valueOf(sub), this.pendingPower.get(Integer.valueOf(key)));
        }
        if (this.pendingPower.containsKey(Integer.valueOf(key))) {
            this.pendingPower.remove(Integer.valueOf(key));
        }
    }

    @Override
    public void onConnectChanged(int sub, int state, boolean active) {
    }

    @Override
    public CommandEntry getResponse(int address, int code) {
        // Any other code returns null, so callers get no command for it.
        if (code != 6673) {
            return null;
        }
        byte[] request = {(byte) 126, (byte) -1, (byte) address, (byte) 3, (byte) 3, (byte) 12, (byte) 0, (byte) 1, (byte) 0, (byte) 92, (byte) 0, (byte) 0};
        appendChecksum(request);
        CommandEntry commandEntry = new CommandEntry();
        commandEntry.data = request;
        return commandEntry;
    }

    public InverterStore(Context context) {
        super(context);
        // Marks the device ready from construction on.
        isReady = true;
    }

    /**
     * The unlocked check skips the monitor once an instance exists, and the locked check stops two
     * threads from building two; the context of later calls is ignored.
     */
    public static InverterStore getInstance(Context context) {
        if (instance == null) {
            synchronized (InverterStore.class) {
                if (instance == null) {
                    instance = new InverterStore(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onNames(HashMap<Integer, String> names) {
        // Each key is (51 << 16) plus a value key: 3342336 + 261 = 3342597, the key parsePower
        // fills with power, while 325 and 326 give 3342661 and 3342662.
        names.put(Integer.valueOf(3342597), "power");
        names.put(Integer.valueOf(3342661), "invdischarge");
        names.put(Integer.valueOf(3342662), "invpower");
    }

    @Override
    public void release() {
        super.release();
        // Clearing instance lets the next getInstance build a new object.
        instance = null;
    }

    @Override
    public boolean checkState(int sub) {
        return false;
    }

    /**
     * Has to run for a sub before buildPacket can resolve its registers; it also zeroes the sub's
     * timestamps and last power, so the next parsePower and updateDayPower start fresh minute and
     * day rows.
     */
    @Override
    public void cacheGroup4(int sub) {
        // each readable register maps to itself
        HashMap<Integer, Integer> registers = new HashMap<>();
        registers.put(Integer.valueOf(1), Integer.valueOf(1));
        registers.put(Integer.valueOf(16), Integer.valueOf(16));
        registers.put(Integer.valueOf(17), Integer.valueOf(17));
        registers.put(Integer.valueOf(18), Integer.valueOf(18));
        registers.put(Integer.valueOf(19), Integer.valueOf(19));
        registers.put(Integer.valueOf(23), Integer.valueOf(23));
        registers.put(Integer.valueOf(24), Integer.valueOf(24));
        registers.put(Integer.valueOf(25), Integer.valueOf(25));
        registers.put(Integer.valueOf(26), Integer.valueOf(26));
        registers.put(Integer.valueOf(27), Integer.valueOf(27));
        registers.put(Integer.valueOf(28), Integer.valueOf(28));
        registers.put(Integer.valueOf(29), Integer.valueOf(29));
        registers.put(Integer.valueOf(30), Integer.valueOf(30));
        registers.put(Integer.valueOf(32), Integer.valueOf(32));
        registers.put(Integer.valueOf(33), Integer.valueOf(33));
        registers.put(Integer.valueOf(34), Integer.valueOf(34));
        registers.put(Integer.valueOf(35), Integer.valueOf(35));
        registers.put(Integer.valueOf(36), Integer.valueOf(36));
        registers.put(Integer.valueOf(48), Integer.valueOf(48));
        registers.put(Integer.valueOf(49), Integer.valueOf(49));
        registers.put(Integer.valueOf(50), Integer.valueOf(50));
        registers.put(Integer.valueOf(64), Integer.valueOf(64));
        registers.put(Integer.valueOf(65), Integer.valueOf(65));
        registers.put(Integer.valueOf(66), Integer.valueOf(66));
        registers.put(Integer.valueOf(67), Integer.valueOf(67));
        registers.put(Integer.valueOf(68), Integer.valueOf(68));
        registers.put(Integer.valueOf(70), Integer.valueOf(70));
        registers.put(Integer.valueOf(72), Integer.valueOf(72));
        registers.put(Integer.valueOf(73), Integer.valueOf(73));
        registers.put(Integer.valueOf(74), Integer.valueOf(74));
        registers.put(Integer.valueOf(75), Integer.valueOf(75));
        registers.put(Integer.valueOf(76), Integer.valueOf(76));
        registers.put(Integer.valueOf(77), Integer.valueOf(77));
        registers.put(Integer.valueOf(78), Integer.valueOf(78));
        registers.put(Integer.valueOf(79), Integer.valueOf(79));
        registers.put(Integer.valueOf(80), Integer.valueOf(80));
        registers.put(Integer.valueOf(81), Integer.valueOf(81));
        registers.put(Integer.valueOf(82), Integer.valueOf(82));
        registers.put(Integer.valueOf(83), Integer.valueOf(83));
        registers.put(Integer.valueOf(84), Integer.valueOf(84));
        registers.put(Integer.valueOf(85), Integer.valueOf(85));
        registers.put(Integer.valueOf(86), Integer.valueOf(86));
        registers.put(Integer.valueOf(87), Integer.valueOf(87));
        registers.put(Integer.valueOf(88), Integer.valueOf(88));
        registers.put(Integer.valueOf(89), Integer.valueOf(89));
        registers.put(Integer.valueOf(92), Integer.valueOf(92));
        registers.put(Integer.valueOf(145), Integer.valueOf(145));
        registers.put(Integer.valueOf(146), Integer.valueOf(146));
        registers.put(Integer.valueOf(147), Integer.valueOf(147));
        registers.put(Integer.valueOf(148), Integer.valueOf(148));
        registers.put(Integer.valueOf(149), Integer.valueOf(149));
        registers.put(Integer.valueOf(152), Integer.valueOf(152));
        registers.put(Integer.valueOf(176), Integer.valueOf(176));
        registers.put(Integer.valueOf(177), Integer.valueOf(177));
        registers.put(Integer.valueOf(178), Integer.valueOf(178));
        registers.put(Integer.valueOf(1000), Integer.valueOf(1000));
        registers.put(Integer.valueOf(1011), Integer.valueOf(1011));
        registers.put(Integer.valueOf(1109), Integer.valueOf(1109));
        // Replaces any earlier register map for this sub.
        versionTable.put(Integer.valueOf(sub), registers);
        this.lastTimestamp.put(Integer.valueOf(sub), Integer.valueOf(0));
        this.lastDayTimestamp.put(Integer.valueOf(sub), Integer.valueOf(0));
        this.lastPower.put(Integer.valueOf(sub), Short.valueOf((short) 0));
        if (!this.registeredSubs.contains(Integer.valueOf(sub))) {
            this.registeredSubs.add(Integer.valueOf(sub));
        }
    }

    /**
     * For serial ports it sends a register request through sendWithTimeout and returns null; for
     * SocketCanPort or CanPort it sends nothing and returns the same encoded 3 as parseResponse.
     */
    @Override
    public byte[] buildPacket(BasePort port, BasePort source, DataFrame dataFrame, Frame frame) {
        int deviceId = dataFrame.getId();
        int address = dataFrame.getLength();
        // Unboxing throws NullPointerException when the sub has no map from cacheGroup4 or the
        // address is not one of its keys; with the map cacheGroup4 builds, the register equals the
        // address.
        int register = ((Integer) ((HashMap) versionTable.get(Integer.valueOf(deviceId))).get(Integer.valueOf(address))).intValue();
        if (!(port instanceof SocketCanPort) && !(port instanceof CanPort)) {
            // Index 4 is 0 for encrypted frames and 6 otherwise, the two values sendData accepts
            // at index 4 before calling onAck; indexes 6 and 7 carry bytes 2 and 3 of
            // intToBytes(register).
            sendWithTimeout(port, source, new byte[]{(byte) 126, (byte) -1, (byte) deviceId, (byte) 6, (byte) (dataFrame.isEncrypted() ? 0 : 6), (byte) 12, ByteUtils.intToBytes(register)[2], ByteUtils.intToBytes(register)[3]}, register, dataFrame, frame);
            return null;
        }
        return ByteUtils.shortToBytes((short) 3);
    }

    /**
     * A non-zero source means a serial reply, and updateConnectState runs for it before any header
     * check. A zero source means a CAN frame, dispatched by canId in groups of three:
     * 1574/1577/1580 go to parseStatus, 1575/1578/1581 to parsePower, and 1576/1579/1582 to
     * parseInvPower, for subs 13056, 13057 and 13058 in turn. Unknown ids are ignored.
     */
    @Override
    public void sendData(int source, int flags, int canId, byte[] data) {
        if (source != 0) {
            // sub id: device type 0x33 in the high byte, address in the low byte
            updateConnectState(source, (51 << 8) + (data[1] & 0xFF), true);
            if (data[2] == (byte) -1 && data[3] == (byte) 3 && data[4] == (byte) 3) {
                // data[5] is read unsigned and reduced by 8 to give the payload length in bytes:
                // −64 reads as 192, which gives 184 bytes, i.e. 92 two-byte values.
                int length = (data[5] & 255) - 8;
                int sub = (51 << 8) + (data[1] & 0xFF);
                // A reply for a sub with no dataTable map is dropped, and no follow-up request is
                // sent.
                HashMap current = (HashMap) dataTable.get(Integer.valueOf(sub));
                if (current != null) {
                    HashMap changes = new HashMap();
                    // Only two length values are decoded under this header; any other value sends
                    // an empty change set.
                    if (data[5] == (byte) -64) {
                        // offset + 7 < data.length keeps index + 1 inside the array when the reply
                        // is shorter than its length byte claims; the value at offset 0 goes to
                        // key 1, the value at offset 2 to key 2, and so on.
                        for (int offset = 0; offset < length && offset + 7 < data.length; offset += 2) {
                            byte[] value = new byte[2];
                            int index = offset + 6;
                            value[0] = data[index];
                            value[1] = data[index + 1];
                            swapValue(current, changes, (offset / 2) + 1, value);
                        }
                        // After this block a further request goes out through sendRaw; the request
                        // after the 76 block has −96 at index 4, the value the next branch of
                        // sendData checks at data[4].
                        byte[] request = {(byte) 126, (byte) -1, data[1], (byte) 3, (byte) 3, (byte) 12, (byte) 0, (byte) -111, (byte) 0, (byte) 34, (byte) 0, (byte) 0};
                        appendChecksum(request);
                        sendRaw(sub, 1, request, 300);
                    } else if (data[5] == (byte) 76) {
                        // 76 gives a length of 68 bytes: 34 values at keys 145 to 178, the top of
                        // fillGroup0's range.
                        for (int offset = 0; offset < length && offset + 7 < data.length; offset += 2) {
                            byte[] value = new byte[2];
                            int index = offset + 6;
                            value[0] = data[index];
                            value[1] = data[index + 1];
                            swapValue(current, changes, (offset / 2) + 145, value);
                        }
                        byte[] request = {(byte) 126, (byte) -1, data[1], (byte) 3, (byte) -96, (byte) 12, (byte) 0, (byte) 0, (byte) 0, (byte) 67, (byte) 0, (byte) 0};
                        appendChecksum(request);
                        sendRaw(sub, 1, request, 300);
                    }
                    // Sent even when neither length matched, in which case changes is empty.
                    sendChanges(changes, sub);
                }
            } else if (data[2] == (byte) -1 && data[3] == (byte) 3 && data[4] == (byte) -96) {
                int length = (data[5] & 255) - 8;
                int sub = (51 << 8) + (data[1] & 0xFF);
                HashMap current = (HashMap) dataTable.get(Integer.valueOf(sub));
                if (current != null) {
                    HashMap changes = new HashMap();
                    for (int offset = 0; offset < length && offset + 7 < data.length; offset += 2) {
                        byte[] value = new byte[2];
                        int index = offset + 6;
                        value[0] = data[index];
                        value[1] = data[index + 1];
                        // Unlike the branch above, keys start at 0 here: the value at offset 0
                        // goes to key 0.
                        swapValue(current, changes, offset / 2, value);
                    }
                    sendChanges(changes, sub);
                }
            } else if ((data[2] == (byte) -1 && data[3] == (byte) 6 && data[4] == (byte) 6) || (data[2] == (byte) -1 && data[3] == (byte) 6 && data[4] == (byte) 0)) {
                onAck(data);
            }
        } else if (canId == 1574) {
            parseStatus(13056, data);
        } else if (canId == 1575) {
            parsePower(13056, data);
        } else if (canId == 1576) {
            parseInvPower(13056, data);
        } else if (canId == 1577) {
            parseStatus(13057, data);
        } else if (canId == 1578) {
            parsePower(13057, data);
        } else if (canId == 1579) {
            parseInvPower(13057, data);
        } else if (canId == 1580) {
            parseStatus(13058, data);
        } else if (canId == 1581) {
            parsePower(13058, data);
        } else if (canId == 1582) {
            parseInvPower(13058, data);
        }
    }

    /**
     * Unpacks an eight-byte status frame into bit fields and sends the collected changes once at
     * the end. Key 327 is the top nibble of data[0]: 0xA3 gives (−93 >> 4) & 15 = 10, where the
     * mask undoes sign extension.
     */
    public final void parseStatus(int sub, byte[] data) {
        HashMap changes = new HashMap();
        HashMap current = (HashMap) dataTable.get(Integer.valueOf(sub));
        if (current != null) {
            swapValue(current, changes, 327, new byte[]{(byte) ((data[0] >> 4) & 15)});
            // The masks 4095, 2047 and 16383 keep the low 12, 11 and 14 bits of the shifted 16-bit
            // value; overlapping pairs such as data[2..3] and data[3..4] share a byte between two
            // fields, and 267 and 269 are scaled by 10.
            swapValue(current, changes, 264, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{data[0], data[1]}) & 4095)));
            swapValue(current, changes, 266, ByteUtils.shortToBytes((short) ((ByteUtils.bytesToShort(new byte[]{data[2], data[3]}) >> 4) & 4095)));
            swapValue(current, changes, 267, ByteUtils.shortToBytes((short) (((ByteUtils.bytesToShort(new byte[]{data[3], data[4]}) >> 1) & 2047) * 10)));
            swapValue(current, changes, 269, ByteUtils.shortToBytes((short) (((ByteUtils.bytesToShort(new byte[]{data[5], data[6]}) >> 5) & 2047) * 10)));
            swapValue(current, changes, 271, ByteUtils.shortToBytes((short) ((ByteUtils.bytesToShort(new byte[]{data[6], data[7]}) >> 2) & 2047)));
            // Only sub 13056 (canId 1574) sets the single-bit keys 323 and 324 from data[7]; other
            // subs leave them as filled.
            if (sub == 13056) {
                swapValue(current, changes, 323, new byte[]{(byte) (data[7] & 1)});
                swapValue(current, changes, 324, new byte[]{(byte) ((data[7] >> 1) & 1)});
            }
            sendChanges(changes, sub);
        }
    }

    /**
     * Decodes a power frame into keys 289, 261 and 325, decides whether an inverter_minute row is
     * due, and hands the day row to updateDayPower; changes are sent last.
     */
    public final void parsePower(int sub, byte[] data) {
        HashMap changes = new HashMap();
        HashMap current = (HashMap) dataTable.get(Integer.valueOf(sub));
        if (current != null) {
            // Key 289 stores data[0] as the second of two bytes, with a zero first byte.
            swapValue(current, changes, 289, new byte[]{(byte) 0, data[0]});
            swapValue(current, changes, 261, ByteUtils.shortToBytes((short) ((ByteUtils.bytesToShort(new byte[]{data[1], data[2]}) >> 2) & 16383)));
            swapValue(current, changes, 325, ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[4], data[5]})));
            // On the first power frame, zeroing this sub's timestamps forces an immediate minute
            // row and a day row from updateDayPower.
            if (!this.powerEnabled) {
                this.lastTimestamp.put(Integer.valueOf(sub), Integer.valueOf(0));
                this.powerEnabled = true;
            }
            if (!this.dischargeEnabled) {
                this.lastDayTimestamp.put(Integer.valueOf(sub), Integer.valueOf(0));
                this.dischargeEnabled = true;
            }
            // Holding the lock keeps this decision from interleaving with the code-2 day write in
            // handleOtherMessage, which locks the same object.
            synchronized (this) {
                HashMap latest = (HashMap) dataTable.get(Integer.valueOf(sub));
                // Needs a registered inverter_minute device and a last timestamp and last power
                // for the sub, which cacheGroup4 sets up.
                if (latest != null && hasRegisteredDevice("inverter_minute") && this.lastTimestamp.get(Integer.valueOf(sub)) != null && this.lastPower.get(Integer.valueOf(sub)) != null) {
                    CommandPort commandPort = (CommandPort) MainService.getInstance().getShortPortMap().get(Short.valueOf((short) -1));
                    if (commandPort != null) {
                        DataBasePort dataBasePort = (DataBasePort) MainService.getInstance().getChannelPorts().get(Integer.valueOf(9));
                        int currentTime = commandPort.getCurrentTime();
                        // A currentTime of 0 or less means there is no clock yet. Frames within 15
                        // s of the last decision, in either direction, are skipped: with last
                        // 1000, a frame at 1010 writes nothing and a frame at 1020 goes on.
                        if (currentTime > 0 && Math.abs(currentTime - ((Integer) this.lastTimestamp.get(Integer.valueOf(sub))).intValue()) > 15) {
                            short power = ByteUtils.bytesToShort((byte[]) latest.get(Integer.valueOf(261)));
                            byte subId = (byte) sub;
                            int minute = currentTime - (currentTime % 60);
                            int last = ((Integer) this.lastTimestamp.get(Integer.valueOf(sub))).intValue();
                            // First write since a reset: a row for the current minute is inserted
                            // with sub, as handleOtherMessage does for code 1.
                            if (last == 0) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("timestamp", Integer.valueOf(minute));
                                if (this.powerEnabled) {
                                    contentValues.put("power", Short.valueOf(power));
                                }
                                contentValues.put("sub", Byte.valueOf(subId));
                                DbWriteTask dbWriteTask = new DbWriteTask(this, sub, currentTime, 3, "inverter_minute", new String[]{"timestamp"}, "timestamp=? and sub=?", new String[]{"" + minute, "" + subId}, contentValues);
                                if (dataBasePort.enabled) {
                                    dataBasePort.writeQueue.offer(dbWriteTask);
                                }
                                if (this.powerEnabled) {
                                    this.pendingPower.put(Integer.valueOf(currentTime), Short.valueOf(power));
                                }
                                this.lastTimestamp.put(Integer.valueOf(sub), Integer.valueOf(currentTime));
                            } else if (currentTime - (currentTime % 86400) != last - (last % 86400)) {
                                // day changed: write the minute row later from the handler
                                if (!handler.hasMessages(1)) {
                                    Message message = new Message();
                                    message.arg1 = currentTime;
                                    message.arg2 = sub;
                                    message.what = 1;
                                    handler.sendMessageDelayed(message, 5000);
                                }
                            } else {
                                // Same minute as last: e.g. last 965 and now 990 both round to
                                // 960, so the row is written with 1 instead of 3 and without the
                                // sub column; a different minute, such as now 1020, gets a new row
                                // with sub and 3.
                                if (minute == last - (last % 60)) {
                                    ContentValues contentValues2 = new ContentValues();
                                    contentValues2.put("timestamp", Integer.valueOf(minute));
                                    if (this.powerEnabled) {
                                        contentValues2.put("power", Short.valueOf(power));
                                    }
                                    DbWriteTask dbWriteTask2 = new DbWriteTask(this, sub, currentTime, 1, "inverter_minute", new String[]{"timestamp"}, "timestamp=? and sub=?", new String[]{"" + minute, "" + subId}, contentValues2);
                                    if (dataBasePort.enabled) {
                                        dataBasePort.writeQueue.offer(dbWriteTask2);
                                    }
                                    if (this.powerEnabled) {
                                        this.pendingPower.put(Integer.valueOf(currentTime), Short.valueOf(power));
                                    }
                                } else {
                                    ContentValues contentValues3 = new ContentValues();
                                    contentValues3.put("timestamp", Integer.valueOf(minute));
                                    if (this.powerEnabled) {
                                        contentValues3.put("power", Short.valueOf(power));
                                    }
                                    contentValues3.put("sub", Byte.valueOf(subId));
                                    DbWriteTask dbWriteTask3 = new DbWriteTask(this, sub, currentTime, 3, "inverter_minute", new String[]{"timestamp"}, "timestamp=? and sub=?", new String[]{"" + minute, "" + subId}, contentValues3);
                                    if (dataBasePort.enabled) {
                                        dataBasePort.writeQueue.offer(dbWriteTask3);
                                    }
                                    if (this.powerEnabled) {
                                        this.pendingPower.put(Integer.valueOf(currentTime), Short.valueOf(power));
                                    }
                                }
                                // Updated in both same-day branches, so the 15 s gap counts from
                                // this frame.
                                this.lastTimestamp.put(Integer.valueOf(sub), Integer.valueOf(currentTime));
                            }
                        }
                    }
                }
            }
            // Runs after the lock is released and on every power frame; updateDayPower does its
            // own throttling.
            updateDayPower("inverter_day", sub, current);
            sendChanges(changes, sub);
        }
    }

    /**
     * Inverter power arrives as one two-byte value at key 326; the first such frame zeroes
     * lastDayTimestamp for this sub, so updateDayPower schedules a day row at once.
     */
    public final void parseInvPower(int sub, byte[] data) {
        HashMap current = (HashMap) dataTable.get(Integer.valueOf(sub));
        if (current != null) {
            HashMap changes = new HashMap();
            swapValue(current, changes, 326, ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[0], data[1]})));
            if (!this.invPowerEnabled) {
                this.lastDayTimestamp.put(Integer.valueOf(sub), Integer.valueOf(0));
                this.invPowerEnabled = true;
            }
            updateDayPower("inverter_day", sub, current);
            sendChanges(changes, sub);
        }
    }

    /**
     * The request to complete is identified by reply bytes 6 and 7, the positions where
     * buildPacket placed the register bytes, and it is completed with a zero short.
     */
    public final void onAck(byte[] data) {
        completeRequest(ByteUtils.bytesToShort(new byte[]{data[6], data[7]}), ByteUtils.shortToBytes((short) 0));
    }

    /**
     * Schedules a day row for the sub. The first call after a reset posts a Runnable after 1000
     * ms. A later call on the same day sends message code 2 after 1000 ms, but only once more than
     * 1800 s have passed. A call on a new day sends code 2 after 5000 ms. lastDayTimestamp is set
     * before scheduling, so calls in between see it already updated.
     */
    public final void updateDayPower(final String table, final int sub, final HashMap<Integer, byte[]> values) {
        try {
            // Each missing prerequisite returns without scheduling anything or touching
            // lastDayTimestamp.
            if (((HashMap) dataTable.get(Integer.valueOf(sub))) == null) {
                return;
            }
            if (!hasRegisteredDevice(table)) {
                return;
            }
            if (this.lastDayTimestamp.get(Integer.valueOf(sub)) == null) {
                return;
            }
            CommandPort commandPort = (CommandPort) MainService.getInstance().getShortPortMap().get(Short.valueOf((short) -1));
            if (commandPort == null) {
                return;
            }
            final DataBasePort dataBasePort = (DataBasePort) MainService.getInstance().getChannelPorts().get(Integer.valueOf(9));
            final int currentTime = commandPort.getCurrentTime();
            if (currentTime <= 0) {
                return;
            }
            final int day = currentTime - (currentTime % 86400);
            Integer last = this.lastDayTimestamp.get(Integer.valueOf(sub));
            // e.g. last 90061 gives lastDay 86400, which is compared with today's day start to
            // detect a new day.
            int lastDay = last.intValue() - (last.intValue() % 86400);
            final byte subId = (byte) sub;
            if (last.intValue() == 0) {
                this.lastDayTimestamp.put(Integer.valueOf(sub), Integer.valueOf(currentTime));
                // The Runnable reads values when it runs, 1000 ms later, so it picks up fields
                // filled by frames arriving in the meantime; day and subId are fixed now.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int discharge = ByteUtils.bytesToInt((byte[]) values.get(Integer.valueOf(325)));
                        int invPower = ByteUtils.bytesToInt((byte[]) values.get(Integer.valueOf(326)));
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("timestamp", Integer.valueOf(day));
                        contentValues.put("sub", Byte.valueOf(subId));
                        if (dischargeEnabled) {
                            contentValues.put("invdischarge", Integer.valueOf(discharge));
                        }
                        if (invPowerEnabled) {
                            contentValues.put("invpower", Integer.valueOf(invPower));
                        }
                        DbWriteTask dbWriteTask = new DbWriteTask(InverterStore.this, sub, currentTime, 3, table, new String[]{"timestamp"}, "timestamp=? and sub=?", new String[]{"" + day, "" + subId}, contentValues);
                        if (dataBasePort.enabled) {
                            dataBasePort.writeQueue.offer(dbWriteTask);
                        }
                    }
                }, 1000);
            } else if (day == lastDay) {
                // e.g. last 3600 and now 5400 is exactly 1800 apart and schedules nothing; 5401
                // schedules a write.
                if (Math.abs(currentTime - last.intValue()) > 1800) {
                    this.lastDayTimestamp.put(Integer.valueOf(sub), Integer.valueOf(currentTime));
                    Message message = new Message();
                    message.arg1 = currentTime;
                    message.arg2 = sub;
                    message.what = 2;
                    handler.sendMessageDelayed(message, 1000);
                }
            } else {
                this.lastDayTimestamp.put(Integer.valueOf(sub), Integer.valueOf(currentTime));
                Message message = new Message();
                message.arg1 = currentTime;
                message.arg2 = sub;
                message.what = 2;
                handler.sendMessageDelayed(message, 5000);
            }
        } catch (Exception e) {
            // Any exception is logged with a tag and swallowed, so the calling parse method goes
            // on to send its changes.
            ErrorLogger.logError(e, new StringBuilder("updatePcuDayPower-Exception:"), "CKINVERTER");
        }
    }

    @Override
    public void fillGroup0(int sub, HashMap<Integer, byte[]> values) {
        // Keys 0 to 178, two zero bytes each, cover every key that sendData's reply branches
        // write.
        for (int key = 0; key <= 178; key++) {
            values.put(Integer.valueOf(key), new byte[2]);
        }
    }

    @Override
    public void fillGroup1(int sub, HashMap<Integer, byte[]> values) {
        // Keys 256 to 322 take two bytes; 323, 324 and 327 take one byte for the bit and nibble
        // fields from parseStatus, and 325 and 326 take two bytes, which the day writes read with
        // bytesToInt.
        for (int key = 256; key <= 322; key++) {
            values.put(Integer.valueOf(key), new byte[2]);
        }
        for (int key = 323; key <= 324; key++) {
            values.put(Integer.valueOf(key), new byte[1]);
        }
        values.put(Integer.valueOf(325), new byte[2]);
        values.put(Integer.valueOf(326), new byte[2]);
        values.put(Integer.valueOf(327), new byte[1]);
    }

    @Override
    public void fillGroup2(int sub, HashMap<Integer, byte[]> values) {
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }

    @Override
    public Integer getFlag(int canId) {
        // The nine CAN entries set by getIdMap are only present after getIdMap has run.
        return (Integer) this.flagTable.get(Integer.valueOf(canId));
    }

    /**
     * Maps the nine CAN ids to subs in groups of three, the same grouping sendData dispatches on;
     * repeat calls write the same values again.
     */
    @Override
    public HashMap<Integer, Integer> getIdMap() {
        this.flagTable.put(Integer.valueOf(1574), Integer.valueOf(13056));
        this.flagTable.put(Integer.valueOf(1575), Integer.valueOf(13056));
        this.flagTable.put(Integer.valueOf(1576), Integer.valueOf(13056));
        this.flagTable.put(Integer.valueOf(1577), Integer.valueOf(13057));
        this.flagTable.put(Integer.valueOf(1578), Integer.valueOf(13057));
        this.flagTable.put(Integer.valueOf(1579), Integer.valueOf(13057));
        this.flagTable.put(Integer.valueOf(1580), Integer.valueOf(13058));
        this.flagTable.put(Integer.valueOf(1581), Integer.valueOf(13058));
        this.flagTable.put(Integer.valueOf(1582), Integer.valueOf(13058));
        return this.flagTable;
    }

    @Override
    public String getDescription() {
        // Same name as the table that updateDayPower and handleOtherMessage write day rows to.
        return "inverter_day";
    }
}
