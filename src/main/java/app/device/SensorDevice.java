/*
 * Keeps one process-wide device, ready as soon as it is built, that turns a block of 48-byte
 * string records into the group-0 state held under table key 0xFF00. fillGroup0 lays out one-byte
 * slots 0x100 and 0x101, two-byte slots 0x102 to 0x10B, and slots 0x10C to 0x111 for the first two
 * strings. sendData reads the record count, per-string values and totals from the incoming bytes.
 * It hands each value to swapValue with the stored state and a changes map, then publishes the
 * changes through sendChanges. getResponse answers only command 0x1A11, with a fixed frame plus
 * checksum.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import device.base.BaseDevice;
import device.base.BasePort;
import command.CommandEntry;

import java.util.HashMap;
import java.util.List;

public class SensorDevice extends BaseDevice {

    /**
     * Created lazily by getInstance and cleared by release, so a later getInstance builds a new
     * one.
     */
    public static volatile SensorDevice instance;

    public SensorDevice(Context context) {
        super(context);
        isReady = true;
    }

    public static SensorDevice getInstance(Context context) {
        if (instance == null) {
            synchronized (SensorDevice.class) {
                if (instance == null) {
                    instance = new SensorDevice(context);
                }
            }
        }
        return instance;
    }

    /**
     * Maps a raw status word to a one-byte code: 1 and 3 give 0, 0 and 2 give 1, 4 gives 2, and -1
     * or any other value gives 3.
     */
    public final byte toStatusCode(short value) {
        if (value == -1) {
            return 0x03;
        } else if (value == 0x04) {
            return 0x02;
        } else if (value == 0x00 || value == 0x02) {
            return 0x01;
        } else if (value == 0x01 || value == 0x03) {
            return 0x00;
        } else {
            return 0x03;
        }
    }

    @Override
    public void release() {
        super.release();
        instance=null;
    }

    @Override
    public CommandEntry getResponse(int frameId, int cmd) {
        if (cmd == 0x1A11) {
            byte[] data = new byte[]{
                    0x7E, (byte) 0xFF, 0x11, 0x03, (byte) 0xA2,
                    0x0C, 0x00, 0x00, 0x00, 0x19,
                    0x00, 0x00
            };
            appendChecksum(data);
            CommandEntry entry = new CommandEntry();
            entry.data = data;
            return entry;
        } else {
            return null;
        }
    }

    @Override
    public Integer getFlag(int id) {
        return null;
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        return null;
    }

    @Override
    public void onConnectChanged(int baudRate, int parity, boolean isConnected) {

    }

    @Override
    public List<Byte> buildCommand(int frameId) {
        return null;
    }

    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        return ByteUtils.shortToBytes(0x03);
    }

    @Override
    public byte[] buildPacket(BasePort port, BasePort targetPort, DataFrame dataFrame, Frame frame) {
        return ByteUtils.shortToBytes(0x03);
    }

    @Override
    public boolean checkState(int id) {
        return false;
    }

    @Override
    public void cacheGroup4(int id) {

    }

    @Override
    public void fillGroup0(int id, HashMap<Integer, byte[]> state) {
        //状态段
        for (int i = 0x100; i <= 0x101; i++) {
            state.put(i, new byte[1]);
        }
        //参数段
        for (int i = 0x102; i <= 0x10B; i++) {
            //2个字节16位
            state.put(i, new byte[2]);
        }
        //汇流加入数据
        state.put(0x10C, new byte[1]);
        state.put(0x10D, new byte[1]);
        state.put(0x10E, new byte[2]);
        state.put(0x10F, new byte[1]);
        state.put(0x110, new byte[1]);
        state.put(0x111, new byte[2]);
    }

    @Override
    public void fillGroup1(int id, HashMap<Integer, byte[]> state) {

    }

    @Override
    public void fillGroup2(int id, HashMap<Integer, byte[]> state) {

    }

    @Override
    public void fillGroup3(int id, HashMap<Integer, byte[]> state) {

    }

    @Override
    public void handleOtherMessage(Message msg) {

    }

    @Override
    public void sendData(int id, int port, int sourceType, byte[] data) {
        // Id 0 is ignored before anything is touched. Other ids are marked connected even if the
        // data later proves too short. Nothing is published while no state exists for 0xFF00.
        if (id == 0) {
            return;
        }
        updateConnectState(id, 0xFF00, true);
        HashMap<Integer, byte[]> oldData = dataTable.get(0xFF00);
        if (oldData != null) {
            HashMap<Integer, byte[]> changes = new HashMap<Integer, byte[]>();
            if (data.length < 18) {
                return;
            }
            // Bytes 6 and 7 hold the string count. With at least one string, the data must reach
            // 48 times count minus 2 bytes, because the last string's highest read is at offset
            // 45: one string needs 46 bytes and two need 94. A count of 0 or below skips both this
            // check and the per-string loop.
            short bitSwitch = ByteUtils.bytesToShort(new byte[]{data[6], data[7]});
            //每个组串占48字节，最后一个组串读到偏移45
            if (bitSwitch > 0 && data.length < 48 * bitSwitch - 2) {
                return;
            }

            // The count is narrowed to one byte for slot 0x100.
            swapValue(oldData, changes, 0x100, new byte[]{(byte) bitSwitch});

            // 标记位，如果是直流就是3和5表示直流
            int isAC = 0;
            // Byte 9 belongs to the first string, so the first string alone decides 0x101 and
            // which phase slots are written later.
            if (!(data[9] == 0x03 || data[9] == 0x05)) {
                isAC = 1;
            }

            if (isAC == 1){
                swapValue(oldData, changes, 0x101, new byte[]{(byte) 1});
            }else {
                swapValue(oldData, changes, 0x101, new byte[]{(byte) 0});
            }
            //组串1
            if (bitSwitch >= 1) {
                swapValue(oldData, changes, 0x10C, new byte[]{(byte) data[9]});
                swapValue(oldData, changes, 0x10D, new byte[]{(byte) toStatusCode(ByteUtils.bytesToShort(new byte[]{data[12], data[13]}))});
                // The four-byte value at offset 30 is cut to its low 16 bits by the short cast.
                // Only the first two strings get their own slots; later strings count only toward
                // the totals.
                swapValue(oldData, changes, 0x10E, ByteUtils.shortToBytes((short) ByteUtils.bytesToInt(new byte[]{data[30], data[31], data[32], data[33]})));
                if (bitSwitch >= 2) {
                    //组串2
                    swapValue(oldData, changes, 0x10F, new byte[]{(byte) data[9 + 48]});
                    swapValue(oldData, changes, 0x110, new byte[]{(byte) toStatusCode(ByteUtils.bytesToShort(new byte[]{data[12 + 48], data[13 + 48]}))});
                    swapValue(oldData, changes, 0x111, ByteUtils.shortToBytes((short) ByteUtils.bytesToInt(new byte[]{data[30 + 48], data[31 + 48], data[32 + 48], data[33 + 48]})));
                }
            }

            swapValue(oldData, changes, 0x104, new byte[]{data[16], data[17]});

            //累加值
            short a = 0;
            short b = 0;
            short d = 0;

            //最大值
            short c = 0;
            short e = 0;
            short f = 0;


            //合计数量
            for (int i = 0; i < bitSwitch; i++) {
                //每个组串占48字节
                int offset = 48 * i;
                // The sums are shorts, so compound addition wraps past 32767, and d truncates each
                // four-byte value to 16 bits as it adds. The maxima start at 0, so if every string
                // reports a negative value, that slot stays 0.
                a += ByteUtils.bytesToShort(new byte[]{data[offset + 42], data[offset + 43]});
                b += ByteUtils.bytesToShort(new byte[]{data[offset + 44], data[offset + 45]});
                d += ByteUtils.bytesToInt(new byte[]{data[offset + 30], data[offset + 31], data[offset + 32], data[offset + 33]});

                if(ByteUtils.bytesToShort(new byte[]{data[offset + 18], data[offset + 19]})>c){
                    c = ByteUtils.bytesToShort(new byte[]{data[offset + 18], data[offset + 19]});
                }
                if(ByteUtils.bytesToShort(new byte[]{data[offset + 20], data[offset + 21]})>e){
                    e = ByteUtils.bytesToShort(new byte[]{data[offset + 20], data[offset + 21]});
                }
                if(ByteUtils.bytesToShort(new byte[]{data[offset + 22], data[offset + 23]})>f){
                    f = ByteUtils.bytesToShort(new byte[]{data[offset + 22], data[offset + 23]});
                }
            }
            swapValue(oldData, changes, 0x102, ByteUtils.shortToBytes(a));
            swapValue(oldData, changes, 0x103, ByteUtils.shortToBytes(b));
            swapValue(oldData, changes, 0x105, ByteUtils.shortToBytes(d));

            // Integer division splits the total evenly and drops the remainder, so 100 gives 33 in
            // each of 0x106 to 0x108. The other branch writes only 0x106 and 0x109 and leaves
            // 0x107, 0x108, 0x10A and 0x10B unwritten.
            if(isAC == 1){
                //如果接线方式是三相四线，更新A、B、C三相
                short q = (short) (d / 3);
                //0x106~0x108
                swapValue(oldData, changes, 0x106, ByteUtils.shortToBytes(q));
                swapValue(oldData, changes, 0x107, ByteUtils.shortToBytes(q));
                swapValue(oldData, changes, 0x108, ByteUtils.shortToBytes(q));
                swapValue(oldData, changes, 0x109, ByteUtils.shortToBytes(c));
                swapValue(oldData, changes, 0x10A, ByteUtils.shortToBytes(e));
                swapValue(oldData, changes, 0x10B, ByteUtils.shortToBytes(f));
            }else {
                //如果接线方式是两相三线，更新A、B相
                swapValue(oldData, changes, 0x106, ByteUtils.shortToBytes(d));
                swapValue(oldData, changes, 0x109, ByteUtils.shortToBytes(c));
            }

            // All collected changes are published together under the 0xFF00 key.
            sendChanges(changes, 0xFF00);
        }
    }
}
