/*
 * Decodes battery telemetry that arrives either as CAN frames or as serial replies, and stores
 * each field as raw bytes in per-port tables keyed by numeric ids, passing every field through
 * swapValue and handing the collected changes to sendChanges. sendData routes serial replies by
 * header bytes; parseCanData handles the five CAN ids registered in getIdMap. Three polling
 * requests retry through handler messages 0, 3 and 4 until a matching reply sets their counter to
 * 3. CAN frames 0x624 and 0x625 also queue day and minute rows to the database port, and hand day
 * changes to delayed messages 1 and 2. lastDayTime, lastMinuteTime and the two SOC maps are shared
 * between those paths, and those paths lock this instance while they touch them.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.DataBasePort;
import app.ixrotro.SocketCanPort;
import app.command.ActivateBusCommand;
import command.CommandEntry;
import storage.DbWriteTask;
import command.ItemRegistry;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import app.support.LogUtil;
import com.mibebex.mid.service.MainService;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BMS数据
 */

public class BatteryHistory extends BaseDevice {
    /**
     * Shared instance created lazily by getInstance; volatile so the double-checked lock in
     * getInstance reads a fully built object.
     */
    public static volatile BatteryHistory instance;
    /**
     * Time in seconds of the last day row written or scheduled; 0 means the next 0x624 frame
     * writes a fresh row for the current day.
     */
    public int lastDayTime=0;
    /**
     * Time in seconds of the last minute row written; 0 makes updateMinuteSoc write at once
     * without the same-day check.
     */
    public int lastMinuteTime=0;

    /**
     * The first 0x624 frame sets endSocEnabled and the first 0x625 frame sets powerEnabled, and
     * each resets a last-write time; rows include the endsoc and power columns only while the
     * matching flag is true.
     */
    public boolean endSocEnabled=false;
    public boolean powerEnabled=false;

    //日记录写入时的SOC,以写入时间为键
    public ConcurrentHashMap<Integer,Integer> daySocMap=new ConcurrentHashMap<>();

    //分钟记录写入时的SOC,以写入时间为键
    public ConcurrentHashMap<Integer,Integer> minuteSocMap=new ConcurrentHashMap<>();

    /**
     * Double-checked locking: the unsynchronized test skips the lock once an instance exists, and
     * the second test inside the lock stops two threads from both building one.
     */
    public static BatteryHistory getInstance(Context context) {
        if (instance==null) {
            synchronized (BatteryHistory.class) {
                if (instance==null) {
                    instance=new BatteryHistory(context);
                }
            }
        }
        return instance;
    }

    public BatteryHistory(Context context) {
        super(context);
    }

    /**
     * The minute table name; updateMinuteSoc and onLog test against this same string.
     */
    @Override
    public String getSerial() {
        return "batm12400_minute";
    }

    /**
     * The day table name, which parseCanData and handler message 1 write to and onLog matches.
     */
    @Override
    public String getDescription() {
        return "batm12400_day";
    }

    @Override
    public Integer getPrimaryId() {
        return 4100;
    }

    /**
     * Column names in a fixed order; slot 0 is an empty string and the remaining six match the
     * ContentValues keys used by the database writes.
     */
    @Override
    public List<String> listNames() {
        ArrayList<String> ret=new ArrayList<>();
        ret.add("");
        ret.add("sub");
        ret.add("timestamp");
        ret.add("power");
        ret.add("startsoc");
        ret.add("endsoc");
        ret.add("flag");
        return ret;
    }

    /**
     * Returns the same seven entries as listNames, in the same order.
     */
    @Override
    public List<String> listAliases() {
        ArrayList<String> ret=new ArrayList<>();
        ret.add("");
        ret.add("sub");
        ret.add("timestamp");
        ret.add("power");
        ret.add("startsoc");
        ret.add("endsoc");
        ret.add("flag");
        return ret;
    }

    /**
     * CAN ports get the fixed two bytes from shortToBytes(3) straight away; any other port gets an
     * eight-byte command sent through sendWithTimeout, and the method then returns null.
     */
    @Override
    public byte[] buildPacket(BasePort port, BasePort target, DataFrame frame, Frame buf) {
        int src=frame.getId();
        int dst=frame.getLength();
        // The frame id selects a table built by cacheGroup4 and the frame length selects the
        // entry, so for a length of 16 the sub value is 15.
        int sub=versionTable.get(src).get(dst);
        if (port instanceof SocketCanPort||port instanceof CanPort) {
            return ByteUtils.shortToBytes((short) 3);
        } else {
            // Bytes 6 and 7 of the command are elements 2 and 3 of the four-byte form of sub.
            byte[] cmd=new byte[]{'~', (byte) 0xFF, (byte) 0xA0, 6, 3, 12, ByteUtils.intToBytes(sub)[2], (byte) ByteUtils.intToBytes(sub)[3]};
            sendWithTimeout(port, target, cmd, sub, frame, buf);
        }
        return null;
    }

    /**
     * Stores a lookup for group i in which keys 0 to 13 map to themselves and key 16 maps to 15;
     * keys 14 and 15 have no entry.
     */
    @Override
    public void cacheGroup4(int i) {
        HashMap<Integer, Integer> maps=new HashMap<>();
        maps.put(0, 0);
        maps.put(1, 1);
        maps.put(2, 2);
        maps.put(3, 3);
        maps.put(4, 4);
        maps.put(5, 5);
        maps.put(6, 6);
        maps.put(7, 7);
        maps.put(8, 8);
        maps.put(9, 9);
        maps.put(10, 10);
        maps.put(11, 11);
        maps.put(12, 12);
        maps.put(13, 13);
        maps.put(16, 15);
        versionTable.put(i, maps);
    }

    /**
     * Sets the byte width of every id this group holds; sendData and parseCanData later write
     * values of these widths, such as 4 bytes for 0x1107 and 0x1210.
     */
    @Override
    public void fillGroup1(int i, HashMap<Integer, byte[]> table) {
        table.put(0x1100, new byte[1]);
        table.put(0x1101, new byte[1]);
        for (int id=0x1102; id<=0x1104; id++) {
            table.put(id, new byte[2]);
        }
        table.put(0x1105, new byte[1]);
        table.put(0x1106, new byte[2]);
        table.put(0x1107, new byte[4]);
        for (int id=0x1108; id<=0x110C; id ++) {
            table.put(id, new byte[2]);
        }
        table.put(0x110D, new byte[1]);
        table.put(0x110E, new byte[2]);
        for (int id=0x110F; id<=0x1113; id ++) {
            table.put(id, new byte[1]);
        }
        for (int id=0x1114; id<=0x112D; id ++) {
            table.put(id, new byte[2]);
        }
        // The wide entries 0x112E and 0x1132 receive 20 and 30 bytes copied from a register 122
        // reply; 0x112F gets 30 bytes here, but no path in this class writes to it.
        table.put(0x112E, new byte[20]);
        table.put(0x112F, new byte[30]);
        table.put(0x1130, new byte[2]);
        table.put(0x1131, new byte[2]);
        table.put(0x1132, new byte[30]);
        table.put(0x1133, new byte[2]);
        table.put(0x1134, new byte[4]);
        for (int id=0x1135; id<=0x120F; id ++) {
            table.put(id, new byte[2]);
        }
        table.put(0x1210, new byte[4]);
        table.put(0x1211, new byte[4]);
        table.put(0x1212, new byte[2]);
        table.put(0x1213, new byte[4]);
        table.put(0x1214, new byte[4]);
        for (int id=0x1215; id<=0x1230; id ++) {
            table.put(id, new byte[2]);
        }
        table.put(0x1231, new byte[4]);
        table.put(0x1232, new byte[4]);
        for (int id=0x1233; id<=0x1236; id ++) {
            table.put(id, new byte[2]);
        }
        table.put(0x1237, new byte[4]);
        table.put(0x1238, new byte[4]);
    }

    /**
     * Ids 0 to 16, two bytes each, for the status block that the 3/3 reply fills; that reply
     * writes ids 0 to 14 and 16, so 15 is never written there.
     */
    @Override
    public void fillGroup2(int i, HashMap<Integer, byte[]> table) {
        for (int id=0; id<=16; id++) {
            table.put(id, new byte[2]);
        }
    }

    @Override
    public void fillGroup3(int i, HashMap<Integer, byte[]> table) {
    }

    /**
     * Lays out the group that holds the sub-device record buffer and the status word.
     */
    @Override
    public void fillGroup0(int i, HashMap<Integer, byte[]> table) {
        byte[] bys=new byte[220];
        byte[] localBySu=new byte[]{};
        //数据拷贝到bys
        System.arraycopy(localBySu, 0, bys, 0, 11);
        // 220 bytes hold twenty 11-byte records, the slot size sendData uses when it rebuilds this
        // buffer.
        table.put(0x1000, bys);
        table.put(0x1001, new byte[2]);
        // 0x1002 keeps the last status word, which sendData compares against to decide whether to
        // rebuild the records.
        table.put(0x1002, new byte[2]);
        table.put(0x1003, new byte[2]);
    }

    /**
     * Registers each CAN id that parseCanData handles, mapping all five to port 20736, and returns
     * the shared flagTable.
     */
    @Override
    public HashMap<Integer, Integer> getIdMap() {
        flagTable.put(0x624, 20736);
        flagTable.put(0x625, 20736);
        flagTable.put(0x646, 20736);
        flagTable.put(0x452, 20736);
        flagTable.put(0x453, 20736);
        return flagTable;
    }

    /**
     * Returns null for any port that getIdMap has not registered.
     */
    @Override
    public Integer getFlag(int port) {
        return flagTable.get(port);
    }

    /**
     * Only port 20736 gets a command: the encoded frame of an ActivateBusCommand built with 247;
     * any other port yields null.
     */
    @Override
    public CommandEntry getCommand(int port) {
        CommandEntry ret=null;
        if (port==20736) {
            byte[] data=new ActivateBusCommand(247).getFrame().encodeFrame();
            ret=new CommandEntry();
            ret.data=data;
        }
        return ret;
    }

    /**
     * Keyed on subPort rather than port; any value other than 20736 yields null.
     */
    @Override
    public CommandEntry getResponse(int port, int subPort) {
        CommandEntry ret=null;
        if (subPort==20736) {
            byte[] data=new byte[]{};
            appendChecksum(data);
            ret=new CommandEntry();
            ret.data=data;
        }
        return ret;
    }

    /**
     * Same guard as getResponse: only port 20736 returns an entry.
     */
    @Override
    public CommandEntry getPendingCommand(int port) {
        if (port!=20736) {
            return null;
        }
        byte[] data=new byte[]{};
        appendChecksum(data);
        CommandEntry entry=new CommandEntry();
        entry.data=data;
        return entry;
    }

    /**
     * For port 20736 returns a single-byte list holding -96 (0xA0, the value also placed in byte 2
     * of sub-device queries); otherwise null.
     */
    @Override
    public List<Byte> buildCommand(int port) {
        ArrayList<Byte> ret = null;
        if (port==20736) {
            ret = new ArrayList();
            ret.add((byte) -96);
        }
        return ret;
    }

    /**
     * Ignores the frame and always returns the two bytes from shortToBytes(3).
     */
    @Override
    public byte[] parseResponse(DataFrame frame){
        return ByteUtils.shortToBytes((short) 3);
    }

    /**
     * Source 0 means a CAN frame and goes to parseCanData; any other source is a serial reply,
     * routed by bytes 2 to 5, where byte 2 is always -1 and bytes 3 and 4 select the handler.
     */
    @Override
    public void sendData(int source, int cmd, int canId, byte[] data) {
        if (source == 0) {
            parseCanData(canId, data);
        } else if (data.length < 6) {
            return;
        } else if (data[2] == -1 && data[3] == 3 && data[4] == 0) {
            // 64 bytes covers the highest offset read in this branch, data[63].
            if (data.length < 64) {
                return;
            }
            // Before the table lookup, the connection state of port 20736 is updated to true.
            updateConnectState(source, 20736, true);
            HashMap<Integer, byte[]> changes = new HashMap<>();
            HashMap<Integer, byte[]> table = dataTable.get(20736);
            if (table != null) {
                int id = 0x1114;
                int pos = 6;
                // Ids 0x1114 to 0x1117 take two bytes each from offsets 6, 8, 10 and 12.
                while (id <= 0x1117) {
                    swapValue(table, changes, id, new byte[]{data[pos], data[pos + 1]});
                    id++;
                    pos += 2;
                }
                // Several bytes feed more than one id: data[17] is the low byte of 0x1118 and all
                // of 0x110D, data[20..21] go to both 0x112D and 0x1103, and data[45] is 0x1100 as
                // well as part of 0x1123.
                swapValue(table, changes, 0x1101, new byte[]{data[15]});
                swapValue(table, changes, 0x1118, new byte[]{data[16], data[17]});
                swapValue(table, changes, 0x110D, new byte[]{data[17]});
                swapValue(table, changes, 0x1108, new byte[]{data[18], data[19]});
                swapValue(table, changes, 0x112D, new byte[]{data[20], data[21]});
                swapValue(table, changes, 0x1103, new byte[]{data[20], data[21]});
                swapValue(table, changes, 0x1104, new byte[]{data[22], data[23]});
                swapValue(table, changes, 0x1105, new byte[]{data[25]});
                // Nine two-byte ids, 0x1119 to 0x1121, from offsets 24 to 40, so data[25] is also
                // part of 0x1119.
                id = 0x1119;
                pos = 24;
                while (id <= 0x1121) {
                    swapValue(table, changes, id, new byte[]{data[pos], data[pos + 1]});
                    id++;
                    pos += 2;
                }
                swapValue(table, changes, 0x1100, new byte[]{data[45]});
                swapValue(table, changes, 0x1123, new byte[]{data[44], data[45]});
                // Status word from data[48..49]; the sub-device record buffer is rebuilt only when
                // it differs from the word stored at 0x1002.
                short status = ByteUtils.bytesToShort(new byte[]{data[48], data[49]});
                if (status != ByteUtils.bytesToShort(table.get(0x1002))) {
                    //按状态位生成子设备记录,每条11字节
                    byte[] records = new byte[220];
                    ArrayList<Integer> indexes = new ArrayList<>();
                    // Each set bit picks a record index: bits 1, 2, 3, 4, 7 and 8 give 3, 5, 7, 9,
                    // 11 and 13. For example, status 0x0006 sets bits 1 and 2 and yields indexes
                    // [3, 5].
                    if ((status >> 1 & 1) == 1) {
                        indexes.add(3);
                    }
                    if ((status >> 2 & 1) == 1) {
                        indexes.add(5);
                    }
                    if ((status >> 3 & 1) == 1) {
                        indexes.add(7);
                    }
                    if ((status >> 4 & 1) == 1) {
                        indexes.add(9);
                    }
                    if ((status >> 7 & 1) == 1) {
                        indexes.add(11);
                    }
                    if ((status >> 8 & 1) == 1) {
                        indexes.add(13);
                    }
                    // Record k takes bytes k*11 to k*11+10: two index bytes, then 0,0,0,81, then
                    // five zeros; with [3, 5], records fill bytes 0 to 21 and the rest of the 220
                    // stay zero.
                    for (int k = 0; k < indexes.size(); k++) {
                        byte[] index = ByteUtils.intToBytes(indexes.get(k));
                        System.arraycopy(new byte[]{index[2], index[3], 0, 0, 0, 81, 0, 0, 0, 0, 0}, 0, records, k * 11, 11);
                    }
                    swapValue(table, changes, 0x1000, records);
                    // The new status is stored only after the records are written, so the next
                    // reply with the same status skips the rebuild.
                    swapValue(table, changes, 0x1002, new byte[]{data[48], data[49]});
                }
                // 0x1127 comes from data[52..53] and is read back below as the sub-device count.
                swapValue(table, changes, 0x1127, new byte[]{data[52], data[53]});
                swapValue(table, changes, 0x1128, new byte[]{data[54], data[55]});
                swapValue(table, changes, 0x1129, new byte[]{data[56], data[57]});
                swapValue(table, changes, 0x1102, new byte[]{data[58], data[59]});
                swapValue(table, changes, 0x110E, new byte[]{data[58], data[59]});
                swapValue(table, changes, 0x112A, new byte[]{data[60], data[61]});
                swapValue(table, changes, 0x112B, new byte[]{data[62], data[63]});
                // Collected changes go out before the per-device queries, so listeners see the
                // summary first.
                sendChanges(changes, 20736);
                //逐个查询子设备详细数据
                short count = ByteUtils.bytesToShort(table.get(0x1127));
                int index = 0;
                while (index < count) {
                    byte[] request = new byte[10];
                    request[0] = 126;
                    request[1] = -1;
                    request[2] = -96;
                    request[3] = 3;
                    request[4] = -80;
                    request[5] = 10;
                    request[6] = 0;
                    // index is incremented before it is stored, so queries carry 1 to count; with
                    // count 2, byte 7 is 1 and then 2.
                    index++;
                    request[7] = (byte) index;
                    request[8] = 0;
                    request[9] = 0;
                    appendChecksum(request);
                    sendRaw(20736, 1, request, 300);
                }
            }
        } else if (data[2] == -1 && data[3] == 3 && data[4] == -80) {
            // Detail reply for one sub-device; 136 bytes covers the highest offset read,
            // data[135].
            if (data.length < 136) {
                return;
            }
            // Device number from data[6..7]; 160 goes to port 20736, and any other value goes to
            // (81<<8) + low four bits - 1, so 3 gives 20738 and 1 gives 20736.
            short index = ByteUtils.bytesToShort(new byte[]{data[6], data[7]});
            int subPort;
            if (index != 160) {
                subPort = (81 << 8) + (index & 0xf) - 1;
            } else {
                subPort = 20736;
            }
            HashMap<Integer, byte[]> changes = new HashMap<>();
            // Only ports that already have a table are filled; otherwise the reply is dropped.
            HashMap<Integer, byte[]> table = dataTable.get(subPort);
            if (table != null) {
                int id = 0x1200;
                int pos = 6;
                // Sixteen two-byte ids, 0x1200 to 0x120F, from offsets 6 to 36, which ends at
                // data[37], just before the four-byte field at 38.
                while (id <= 0x120F) {
                    swapValue(table, changes, id, new byte[]{data[pos], data[pos + 1]});
                    id++;
                    pos += 2;
                }
                swapValue(table, changes, 0x1210, new byte[]{data[38], data[39], data[40], data[41]});
                swapValue(table, changes, 0x1211, new byte[]{data[42], data[43], data[44], data[45]});
                swapValue(table, changes, 0x1212, new byte[]{data[46], data[47]});
                swapValue(table, changes, 0x1213, new byte[]{data[48], data[49], data[50], data[51]});
                swapValue(table, changes, 0x1214, new byte[]{data[52], data[53], data[54], data[55]});
                id = 0x1215;
                pos = 56;
                // Twenty-eight two-byte ids, 0x1215 to 0x1230, from offsets 56 to 110, ending at
                // data[111] before 0x1231 at 112.
                while (id <= 0x1230) {
                    swapValue(table, changes, id, new byte[]{data[pos], data[pos + 1]});
                    id++;
                    pos += 2;
                }
                swapValue(table, changes, 0x1231, new byte[]{data[112], data[113], data[114], data[115]});
                swapValue(table, changes, 0x1232, new byte[]{data[116], data[117], data[118], data[119]});
                id = 0x1233;
                pos = 120;
                while (id <= 0x1236) {
                    swapValue(table, changes, id, new byte[]{data[pos], data[pos + 1]});
                    id++;
                    pos += 2;
                }
                swapValue(table, changes, 0x1237, new byte[]{data[128], data[129], data[130], data[131]});
                swapValue(table, changes, 0x1238, new byte[]{data[132], data[133], data[134], data[135]});
                sendChanges(changes, subPort);
            }
        } else if (data[2] == -1 && data[3] == 6 && data[4] == 3) {
            // Acknowledgement reply: the two bytes at data[6..7] name the request passed to
            // completeRequest, which is given the two bytes from shortToBytes(0).
            if (data.length < 8) {
                return;
            }
            completeRequest(ByteUtils.bytesToShort(new byte[]{data[6], data[7]}), ByteUtils.shortToBytes((short) 0));
            // Resetting the counter before requestStatus restarts the full three-try status poll.
            statusRetries = 0;
            requestStatus();
        } else if (data[2] == -1 && data[3] == 3 && data[4] == 3) {
            // Status block reply; 38 bytes covers data[37].
            if (data.length < 38) {
                return;
            }
            // Setting 3 and removing pending message 0 stops the retry loop: a timeout that still
            // fires would find the counter at 4 or more and not resend.
            statusRetries = 3;
            if (handler.hasMessages(0)) {
                handler.removeMessages(0);
            }
            HashMap<Integer, byte[]> table = dataTable.get(20736);
            if (table == null) {
                return;
            }
            HashMap<Integer, byte[]> changes = new HashMap<>();
            int id = 0;
            int pos = 6;
            // Ids 0 to 14 take two bytes each from offsets 6 to 34; id 16 takes data[36..37].
            while (id <= 14) {
                swapValue(table, changes, id, new byte[]{data[pos], data[pos + 1]});
                id++;
                pos += 2;
            }
            swapValue(table, changes, 16, new byte[]{data[36], data[37]});
            sendChanges(changes, 20736);
        } else if (data[2] == -1 && data[3] == 3 && data[4] == 4) {
            // Byte 5 selects the register set: 10 answers requestMinuteData's poll (message 3) and
            // 122 answers requestExtraData's (message 4); any other value is ignored.
            int register = data[5] & 0xff;
            HashMap<Integer, byte[]> changes;
            if (register == 10) {
                if (data.length < 8) {
                    return;
                }
                // Same stop pattern as the status reply: counter to 3, pending message 3 removed.
                detailRetries = 3;
                if (handler.hasMessages(3)) {
                    handler.removeMessages(3);
                }
                HashMap<Integer, byte[]> table = dataTable.get(20736);
                if (table == null) {
                    return;
                }
                changes = new HashMap<>();
                swapValue(table, changes, 0x110A, new byte[]{data[6], data[7]});
            } else if (register == 122) {
                if (data.length < 120) {
                    return;
                }
                // Stops the extra-data retries through message 4 in the same way.
                queryRetries = 3;
                if (handler.hasMessages(4)) {
                    handler.removeMessages(4);
                }
                HashMap<Integer, byte[]> table = dataTable.get(20736);
                if (table == null) {
                    return;
                }
                changes = new HashMap<>();
                // 0x112E takes the 20 bytes at data[6..25]; 0x1132 below takes the 30 bytes at
                // data[80..109], and 0x1134 takes data[116..119].
                byte[] first = new byte[20];
                for (int k = 0; k < 20; k++) {
                    first[k] = data[k + 6];
                }
                swapValue(table, changes, 0x112E, first);
                byte[] second = new byte[30];
                for (int k = 0; k < 30; k++) {
                    second[k] = data[k + 80];
                }
                swapValue(table, changes, 0x1132, second);
                swapValue(table, changes, 0x1134, new byte[]{data[116], data[117], data[118], data[119]});
            } else {
                return;
            }
            // Reached only by registers 10 and 122, which both set changes; the other registers
            // return earlier.
            sendChanges(changes, 20736);
        }
    }

    //解析CAN帧
    public void parseCanData(int canId, byte[] data) {
        // Each branch checks the frame length, then requires the device type registered for port
        // 20736 (22016 for 0x452 and 0x453, 20992 for the rest) and an existing table before
        // writing any field.
        HashMap<Integer, byte[]> changes;
        if (canId == 0x452) {
            if (data.length < 8) {
                return;
            }
            // Returns if no type is registered or the type differs, so frames for another battery
            // kind leave the table unchanged.
            Integer type = (Integer) MainService.getInstance().getDeviceIdMap().get(20736);
            if (type == null || type.intValue() != 22016) {
                return;
            }
            changes = new HashMap<>();
            HashMap<Integer, byte[]> table = dataTable.get(20736);
            if (table == null) {
                return;
            }
            // Two-byte fields are decoded with bytesToShort and re-encoded with shortToBytes
            // rather than copied raw.
            swapValue(table, changes, 0x110B, ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[0], data[1]})));
            swapValue(table, changes, 0x110C, ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[2], data[3]})));
            swapValue(table, changes, 0x1101, new byte[]{data[4]});
            swapValue(table, changes, 0x1102, ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[6], data[7]})));
        } else if (canId == 0x453) {
            if (data.length < 5) {
                return;
            }
            Integer type = (Integer) MainService.getInstance().getDeviceIdMap().get(20736);
            if (type == null || type.intValue() != 22016) {
                return;
            }
            changes = new HashMap<>();
            HashMap<Integer, byte[]> table = dataTable.get(20736);
            if (table == null) {
                return;
            }
            swapValue(table, changes, 0x1100, new byte[]{data[4]});
        } else if (canId == 0x624) {
            if (data.length < 8) {
                return;
            }
            Integer type = (Integer) MainService.getInstance().getDeviceIdMap().get(20736);
            if (type != null && type.intValue() == 20992) {
                HashMap<Integer, byte[]> socChanges = new HashMap<>();
                HashMap<Integer, byte[]> table = dataTable.get(20736);
                if (table == null) {
                    return;
                }
                // Top three bits of data[0] give 0x1100, for example 0xA0 shifted right 5 and
                // masked with 7 gives 5.
                swapValue(table, socChanges, 0x1100, new byte[]{(byte) (data[0] >> 5 & 7)});
                // Seven bits of data[1] minus 40, so a decoded 65 is stored as 25.
                swapValue(table, socChanges, 0x111A, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{0, (byte) (data[1] & 0x7f)}) - 40)));
                // 14 bits after a right shift by 2, minus 5000; a decoded 24000 gives 6000 and is
                // stored as 1000.
                swapValue(table, socChanges, 0x1104,
                        ByteUtils.shortToBytes((short) ((short) (ByteUtils.bytesToShort(new byte[]{data[2], data[3]}) >> 2 & 0x3fff) - 5000)));
                // The low 10 bits of the short formed by data[3..4]; data[3] is shared with 0x1104
                // above.
                swapValue(table, socChanges, 0x1103, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{data[3], data[4]}) & 0x3ff)));
                swapValue(table, socChanges, 0x1101, new byte[]{(byte) (data[5] >> 1 & 0x7f)});
                swapValue(table, socChanges, 0x1105, new byte[]{(byte) (ByteUtils.bytesToShort(new byte[]{data[5], data[6]}) >> 2 & 0x7f)});
                swapValue(table, socChanges, 0x111B,
                        ByteUtils.shortToBytes((short) ((short) (ByteUtils.bytesToShort(new byte[]{data[6], data[7]}) >> 3 & 0x7f) - 40)));
                sendChanges(socChanges, 20736);
                // The first frame here turns on endsoc and zeroes both last times, so the next day
                // and minute writes take their first-write paths.
                if (!endSocEnabled) {
                    lastDayTime = 0;
                    lastMinuteTime = 0;
                    endSocEnabled = true;
                }
                //写入日记录
                synchronized (this) {
                    // Runs only when the day table is registered and a time source exists; any
                    // exception in this block is caught and logged, so the CAN update above still
                    // stands.
                    HashMap<Integer, byte[]> dayTable = dataTable.get(20736);
                    if (dayTable != null && hasRegisteredDevice("batm12400_day")) {
                        try {
                            CommandPort timePort = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
                            if (timePort != null) {
                                DataBasePort port = (DataBasePort) MainService.getInstance().getChannelPorts().get(9);
                                int second = timePort.getCurrentTime();
                                if (second > 0) {
                                    // Whole seconds are floored to the day, for example 100000
                                    // gives 86400; lastDay is floored the same way to compare
                                    // days.
                                    int dayTime = second - second % 86400;
                                    int lastDay = lastDayTime - lastDayTime % 86400;
                                    // The cast keeps only the low eight bits of 20736, so sub is 0
                                    // in these rows.
                                    byte sub = (byte) 20736;
                                    byte endSoc = dayTable.get(0x1101)[0];
                                    short power = ByteUtils.bytesToShort(dayTable.get(0x1106));
                                    // First write after start or after the flag reset: type 3 task
                                    // keyed on timestamp and sub.
                                    if (lastDayTime == 0) {
                                        ContentValues values = new ContentValues();
                                        values.put("timestamp", dayTime);
                                        if (endSocEnabled) {
                                            values.put("endsoc", (int) endSoc);
                                        }
                                        values.put("sub", sub);
                                        if (powerEnabled) {
                                            values.put("power", (int) power);
                                        }
                                        DbWriteTask task = new DbWriteTask(this, 20736, second, 3, "batm12400_day",
                                                new String[]{"", "timestamp"}, "timestamp=? and sub=?",
                                                new String[]{"" + dayTime, "" + (int) sub}, values);
                                        // The task is queued only while the database port is
                                        // enabled, but the SOC is still recorded and lastDayTime
                                        // still advances.
                                        if (port.enabled) {
                                            port.writeQueue.offer(task);
                                        }
                                        if (endSocEnabled) {
                                            daySocMap.put(second, (int) endSoc);
                                        }
                                        lastDayTime = second;
                                    } else if (dayTime != lastDay) {
                                        if (!handler.hasMessages(1)) {
                                            Message msg = new Message();
                                            msg.arg1 = second;
                                            msg.arg2 = 20736;
                                            msg.what = 1;
                                            handler.sendMessageDelayed(msg, 5000);
                                        }
                                    } else if (Math.abs(second - lastDayTime) > 1800) {
                                        ContentValues values = new ContentValues();
                                        values.put("timestamp", dayTime);
                                        if (endSocEnabled) {
                                            values.put("endsoc", (int) endSoc);
                                        }
                                        if (powerEnabled) {
                                            values.put("power", (int) power);
                                        }
                                        DbWriteTask task = new DbWriteTask(this, 20736, second, 1, "batm12400_day",
                                                new String[]{"timestamp"}, "timestamp=? and sub=?",
                                                new String[]{"" + dayTime, "" + (int) sub}, values);
                                        if (port.enabled) {
                                            port.writeQueue.offer(task);
                                        }
                                        if (endSocEnabled) {
                                            daySocMap.put(second, (int) endSoc);
                                        }
                                        lastDayTime = second;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.logError("BATM12400", "updateTbBmsDaySoc-Exception:" + e.getMessage());
                        }
                    }
                }
                // Minute record follows every decoded 0x624 frame; updateMinuteSoc applies its own
                // 15-second spacing.
                updateMinuteSoc("batm12400_minute", 20736);
            }
            // Returns here because socChanges were already sent above and changes is unset in this
            // branch.
            return;
        } else if (canId == 0x625) {
            // Power frame: 0x1102 from data[0..1], 0x1106 from data[2..3], 0x1107 from data[4..7].
            if (data.length < 8) {
                return;
            }
            Integer type = (Integer) MainService.getInstance().getDeviceIdMap().get(20736);
            if (type == null || type.intValue() != 20992) {
                return;
            }
            changes = new HashMap<>();
            HashMap<Integer, byte[]> table = dataTable.get(20736);
            if (table == null) {
                return;
            }
            swapValue(table, changes, 0x1102, ByteUtils.shortToBytes(ByteUtils.bytesToShort(new byte[]{data[0], data[1]})));
            ByteUtils.bytesToShort(new byte[]{data[2], data[3]});
            // First power frame turns on the power column and zeroes lastMinuteTime, forcing a
            // fresh minute row.
            if (!powerEnabled) {
                lastMinuteTime = 0;
                powerEnabled = true;
            }
            // Runs before data[2..3] is stored at 0x1106, so a row written by this call carries
            // the power value stored before this frame.
            updateMinuteSoc("batm12400_minute", 20736);
            swapValue(table, changes, 0x1106, new byte[]{data[2], data[3]});
            swapValue(table, changes, 0x1107, new byte[]{data[4], data[5], data[6], data[7]});
        } else if (canId == 0x646) {
            if (data.length < 4) {
                return;
            }
            Integer type = (Integer) MainService.getInstance().getDeviceIdMap().get(20736);
            if (type == null || type.intValue() != 20992) {
                return;
            }
            changes = new HashMap<>();
            HashMap<Integer, byte[]> table = dataTable.get(20736);
            if (table == null) {
                return;
            }
            swapValue(table, changes, 0x1108, new byte[]{data[0], data[1]});
            swapValue(table, changes, 0x1109, new byte[]{data[2], data[3]});
        } else {
            return;
        }
        // Shared send for the 0x452, 0x453, 0x625 and 0x646 branches, which are the only ones that
        // reach it.
        sendChanges(changes, 20736);
    }

    //通知当前通道的连接状态
    @Override
    public void onConnectChanged(int reason, int port, boolean connect) {
        // On connect the 220-byte record buffer is cleared; only a nonzero reason restarts the
        // three polls with their counters at 0.
        if (connect) {
            setData(port, 0x1000, new byte[220]);
            if (reason != 0) {
                statusRetries=0;
                requestStatus();
                detailRetries=0;
                requestMinuteData();
                queryRetries=0;
                requestExtraData();
            }
        } else {
            if (ItemRegistry.getInstance()!=null) {
                // The group cleared is the port shifted right by 8, so port 20736 clears group 81.
                ItemRegistry.getInstance().clearGroup((short) (port >> 8));
            }

            // A nonzero reason also resets the record buffer on disconnect.
            if (reason!=0) {
                byte[] bys=new byte[220];
                byte[] localBySu=new byte[]{};
                //数据拷贝到bys
                System.arraycopy(localBySu, 0, bys, 0, 11);
                setData(port, 0x1000, bys);
            }
        }
    }

    /**
     * Clearing instance after the base release makes the next getInstance build a new object.
     */
    @Override
    public void release() {
        super.release();
        instance = null;
    }

    /**
     * Retry counters for the three polls: each starts a round at 0, a timeout adds one, and a
     * matching reply sets it to 3.
     */
    public int statusRetries = 0;
    public int detailRetries = 0;
    public int queryRetries = 0;


    /**
     * Sends the status poll through sendRaw and arms message 0 for one second later; that timeout
     * resends until the counter reaches 3, so a silent device gets three sends in all.
     */
    public final void requestStatus() {
        byte[] data=new byte[]{};
        appendChecksum(data);
        sendRaw(20736, 1, data, 0x12C);
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Same pattern as requestStatus with message 3 and detailRetries; the register 10 reply stops
     * it.
     */
    public final void requestMinuteData() {
        byte[] data=new byte[]{};
        appendChecksum(data);
        sendRaw(20736, 1, data, 0x12C);
        handler.sendEmptyMessageDelayed(3, 1000);
    }

    /**
     * Same pattern with message 4 and queryRetries; the register 122 reply stops it.
     */
    public final void requestExtraData() {
        byte[] data=new byte[]{};
        appendChecksum(data);
        sendRaw(20736, 1, data, 0x12C);
        handler.sendEmptyMessageDelayed(4, 1000);
    }

    /**
     * Called back for a logged write: removes the SOC saved under that write time from the map
     * matching the serial; unknown serials or times change nothing.
     */
    @Override
    public void onLog(String serial, int id, int timeLong, long power) {
        if (serial.equals("batm12400_minute")) {
            if (power>=0 && minuteSocMap.get(timeLong)!=null) {
                minuteSocMap.get(timeLong).intValue();
            }
            if (minuteSocMap.containsKey(timeLong)) {
                minuteSocMap.remove(timeLong);
            } else {
                return;
            }
        } else if (serial.equals("batm12400_day")) {
            if (power>=0 && daySocMap.get(timeLong)!=null) {
                daySocMap.get(timeLong).intValue();
            }
            if (daySocMap.containsKey(timeLong)) {
                daySocMap.remove(timeLong);
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Each key is 0x51 placed above a data id; 0x1101 and 0x1106 are the ids the database writes
     * read endsoc and power from.
     */
    @Override
    public void onNames(HashMap<Integer, String> table) {
        table.put(0x511113, "startsoc");
        table.put(0x511101, "endsoc");
        table.put(0x511106, "power");
    }

    /**
     * Messages 0, 3 and 4 drive poll retries; 1 and 2 perform the delayed day and minute writes
     * scheduled when the day changes.
     */
    @Override
    public void handleOtherMessage(Message msg) {
        switch (msg.what) {
            // One status retry per timeout while the count stays under 3.
            case 0:
                statusRetries++;
                if (statusRetries < 3) {
                    requestStatus();
                }
                break;

            // Same retry rule for the minute-data poll.
            case 3: {
                detailRetries++;
                if (detailRetries<3) {
                    requestMinuteData();
                }
            }
            break;

            // Delayed day write: arg1 is the time that triggered it and arg2 the port whose table
            // supplies the values.
            case 1: {
                int timeLong = msg.arg1;
                int subPort = msg.arg2;
                // Locks the same monitor as parseCanData's day block and updateMinuteSoc, so the
                // last-write times and SOC maps change under one lock.
                synchronized (BatteryHistory.this) {
                    HashMap<Integer, byte[]> table = dataTable.get(subPort);
                    if (table != null) {
                        //写一次定期数据
                        DataBasePort port = (DataBasePort) MainService.getInstance().getChannelPorts().get(9);
                        byte endSoc = table.get(0x1101)[0];
                        short power = ByteUtils.bytesToShort(table.get(0x1106));
                        int dayTime = timeLong - (timeLong % 86400);
                        byte sub = (byte) subPort;
                        ContentValues values = new ContentValues();
                        values.put("timestamp", dayTime);
                        if (endSocEnabled) {
                            values.put("endsoc", (int) endSoc);
                        }
                        values.put("sub", sub);
                        if (powerEnabled) {
                            values.put("power", (int) power);
                        }
                        // Unlike the immediate writes, this type 3 task filters on timestamp
                        // alone, not timestamp and sub.
                        DbWriteTask task=new DbWriteTask(this,subPort,timeLong, 3, "batm12400_day", new String[]{"timestamp"}, "timestamp=?", new String[]{"" + dayTime}, values);
                        if (port.enabled) {
                            port.writeQueue.offer(task);
                        }
                        if (endSocEnabled) {
                            daySocMap.put(timeLong, (int) endSoc);
                        }
                        // Advancing lastDayTime to the triggering time makes later frames from the
                        // new day take the 1800-second update path.
                        lastDayTime = timeLong;
                    }
                }
                break;
            }
            // Delayed minute write for a day change seen by updateMinuteSoc; it always writes a
            // type 3 row and then advances lastMinuteTime.
            case 2: {
                int second = msg.arg1;
                int channel = msg.arg2;
                synchronized (BatteryHistory.this) {
                    HashMap<Integer, byte[]> map = dataTable.get(channel);
                    if (map != null) {
                        DataBasePort port = (DataBasePort) MainService.getInstance().getChannelPorts().get(9);
                        byte endSoc = map.get(0x1101)[0];
                        short power = ByteUtils.bytesToShort(map.get(0x1106));
                        byte sub = (byte) channel;
                        // Floors to the minute, for example 125 gives 120.
                        int minuteTime = second - (second % 60);
                        ContentValues values = new ContentValues();
                        values.put("timestamp", minuteTime);
                        if (endSocEnabled) {
                            values.put("endsoc", (int) endSoc);
                        }
                        if (powerEnabled) {
                            values.put("power", (int) power);
                        }
                        values.put("sub", sub);
                        DbWriteTask task=new DbWriteTask(this, channel, second, 3, "batm12400_minute", new String[]{"timestamp"}, "timestamp=? and sub=?", new String[]{"" + minuteTime, "" + sub}, values);
                        if (port.enabled) {
                            port.writeQueue.offer(task);
                        }
                        if (endSocEnabled) {
                            minuteSocMap.put(second, (int) endSoc);
                        }
                        lastMinuteTime = second;
                    }
                }
                return;
            }
            // Extra-data retry while the count stays under 3.
            case 4: {
                queryRetries++;
                if (queryRetries<3) {
                    requestExtraData();
                }
                return;
            }
        }
    }

    //写入分钟记录
    public final synchronized void updateMinuteSoc(String serial, int channel) {
        // Synchronized on this instance, sharing the lock with the day-write paths.
        CommandPort timePort;
        DataBasePort port;
        int second;
        HashMap<Integer,byte[]> map=dataTable.get(channel);
        if (map==null) {
            return;
        }
        // No row is written unless the serial is registered, a time source exists and the time is
        // positive.
        if (hasRegisteredDevice(serial)) {
            timePort=(CommandPort)MainService.getInstance().getShortPortMap().get((short) -1);
            if (timePort == null) {
                return;
            }
            port=(DataBasePort)MainService.getInstance().getChannelPorts().get(9);
            second = timePort.getCurrentTime();
            if (second > 0) {
                // Rows are written only when more than 15 seconds separate this time from the last
                // minute write.
                if (Math.abs(second - lastMinuteTime) > 15) {
                    byte sub = (byte) channel;
                    int minuteTime = second - (second % 60);
                    byte endSoc = map.get(0x1101)[0];
                    short power = ByteUtils.bytesToShort(map.get(0x1106));
                    // First write after start or a flag reset: type 3 row including sub.
                    if (lastMinuteTime == 0) {
                        ContentValues values = new ContentValues();
                        values.put("timestamp", minuteTime);
                        if (endSocEnabled) {
                            values.put("endsoc", (int) endSoc);
                        }
                        if (powerEnabled) {
                            values.put("power", (int) power);
                        }
                        values.put("sub", sub);
                        DbWriteTask task=new DbWriteTask(this,channel,second, 3, serial, new String[]{"timestamp"}, "timestamp=? and sub=?",
                                new String[]{StringUtils.concatWithIndex("", minuteTime), StringUtils.concatWithIndex("", sub)}, values);
                        if (port.enabled) {
                            port.writeQueue.offer(task);
                        }
                        if (endSocEnabled) {
                            minuteSocMap.put(second, (int) endSoc);
                        }
                        lastMinuteTime = second;
                    } else {
                        // Difference between the day starts of now and the last write; zero means
                        // both fall on the same day.
                        int diff = second - (second % 86400) - (lastMinuteTime - (lastMinuteTime % 86400));
                        if (diff == 0) {
                            // Same minute as the last write: type 1 row without the sub column.
                            // For example, last 120 and now 150 give minute 120 on both sides; now
                            // 190 gives minute 180, which takes the type 3 path below.
                            if (minuteTime == lastMinuteTime - (lastMinuteTime % 60)) {
                                ContentValues values = new ContentValues();
                                values.put("timestamp", minuteTime);
                                if (endSocEnabled) {
                                    values.put("endsoc", (int) endSoc);
                                }
                                if (powerEnabled) {
                                    values.put("power", (int) power);
                                }
                                DbWriteTask task=new DbWriteTask(this,channel,second, 1, serial, new String[]{"timestamp"}, "timestamp=? and sub=?",
                                        new String[]{StringUtils.concatWithIndex("", minuteTime), StringUtils.concatWithIndex("", sub)}, values);
                                if (port.enabled) {
                                    port.writeQueue.offer(task);
                                }
                                if (endSocEnabled) {
                                    minuteSocMap.put(second, (int) endSoc);
                                }
                            } else {
                                ContentValues values = new ContentValues();
                                values.put("timestamp", minuteTime);
                                if (endSocEnabled) {
                                    values.put("endsoc", (int) endSoc);
                                }
                                if (powerEnabled) {
                                    values.put("power", (int) power);
                                }
                                values.put("sub", sub);
                                DbWriteTask task=new DbWriteTask(this,channel,second, 3, serial, new String[]{"timestamp"}, "timestamp=? and sub=?",
                                        new String[]{StringUtils.concatWithIndex("", minuteTime), StringUtils.concatWithIndex("", sub)}, values);
                                if (port.enabled) {
                                    port.writeQueue.offer(task);
                                }
                                if (endSocEnabled) {
                                    minuteSocMap.put(second, (int) endSoc);
                                }
                            }
                            // Both same-day paths advance lastMinuteTime, which restarts the
                            // 15-second spacing.
                            lastMinuteTime = second;
                        } else {
                            // A new day is left to message 2 after 5 seconds; lastMinuteTime is
                            // not changed here, so frames in the meantime keep reaching this
                            // branch while hasMessages stops a second message from being queued.
                            if (!handler.hasMessages(2)) {
                                Message msg = new Message();
                                msg.arg1 = second;
                                msg.arg2 = channel;
                                msg.what = 2;
                                handler.sendMessageDelayed(msg, 5000);
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Always reports false for any port.
     */
    @Override
    public boolean checkState(int port) {
        return false;
    }
}
