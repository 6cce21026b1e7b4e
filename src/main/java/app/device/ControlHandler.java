/*
 * Links a CAN-attached device to the shared data model. sendData splits message types 1637 and
 * 1638 into fixed keys of the stored table and publishes them with sendChanges. buildPacket looks
 * the target key up in versionTable and passes the write to forwardCommand. fillGroup0,
 * cacheGroup4 and getIdMap lay out the keys, the version table and the message registration that
 * these two rely on.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import command.CommandEntry;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import com.mibebex.mid.service.MainService;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.HashMap;
import java.util.List;

public class ControlHandler extends BaseDevice {
    public static volatile ControlHandler instance;

    public ControlHandler(Context context) {
        super(context);
    }

    /**
     * Only the first call's context is used; later calls return the existing instance until
     * release clears it.
     */
    public static ControlHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (ControlHandler.class) {
                if (instance == null) {
                    instance = new ControlHandler(context);
                }
            }
        }
        return instance;
    }

    @Override
    public List<Byte> buildCommand(int i) {
        return null;
    }

    @Override
    public byte[] parseResponse(DataFrame dataFrame) {
        return ByteUtils.shortToBytes(3);
    }

    @Override
    public void handleOtherMessage(Message message) {
    }

    @Override
    public byte[] buildPacket(BasePort port, BasePort otherPort, DataFrame dataFrame, Frame frame) {
        int id = dataFrame.getId();
        int length = dataFrame.getLength();
        byte[] payload = dataFrame.getPayload();
        // The value is unboxed, so cacheGroup4 must have stored a table for id that contains
        // length.
        int versionValue  = this.versionTable.get(id).get(length);
        // Other port kinds get code 3 and nothing is sent.
        if (port instanceof SocketCanPort || port instanceof CanPort) {
            // First payload byte offsets the command, the rest is sent as data
            if (length == 4101) {
                // A wrong size returns code 4 before the frame changes; the three bytes are an
                // offset byte followed by two data bytes.
                if (payload.length != getDataLength(id, length)) {
                    return ByteUtils.shortToBytes(4);
                }
                // payload[0] is signed: a looked-up 100 with payload[0] = 2 sends 102, and with -1
                // it sends 99.
                versionValue += payload[0];
                dataFrame.setPayload(new byte[]{payload[1], payload[2]});
            }
            forwardCommand(port, otherPort, versionValue, dataFrame, frame);
            return null;
        }
        return ByteUtils.shortToBytes(3);
    }

    @Override
    public boolean checkState(int i) {
        return false;
    }

    @Override
    public void cacheGroup4(int mainDeviceId) {
        Integer num = (Integer) MainService.getInstance().getDeviceIdMap().get(mainDeviceId);
        if (num != null) {
            HashMap<Integer, Integer> table = new HashMap<>();
            // Compares num shifted right eight bits with 82: num = 21000 gives 82 and stores the
            // table, while 20000 gives 78 and stores none.
            if (82 == ((short)(num.intValue() >> 8))) {
                table.put(MapPutUtil.putAndReturn(8336, table, MapPutUtil.putAndReturn(8335, table, 0, 1), 4101), 16900);
                this.versionTable.put(mainDeviceId, table);
            }
        }
    }

    @Override
    public void fillGroup1(int i, HashMap<Integer, byte[]> map) {
    }

    @Override
    public void sendData(int deviceId, int flag, int messageType, byte[] rawData) {

        HashMap<Integer, byte[]> collectedData;
        // Other device ids and message types return without publishing.
        if (deviceId == 0) {
            if (messageType == 1637) {
                collectedData = new HashMap<>();
                HashMap<Integer, byte[]> dataTable = this.dataTable.get(flag);
                if (dataTable == null) return;
                swapValue(dataTable,collectedData,4097,new byte[]{rawData[0],rawData[1]});
                swapValue(dataTable,collectedData,4098,new byte[]{rawData[2],rawData[3]});
                swapValue(dataTable,collectedData,4099,new byte[]{rawData[4],rawData[5]});
                swapValue(dataTable,collectedData,4100,new byte[]{rawData[6],rawData[7]});
            } else if (messageType == 1638) {
                collectedData = new HashMap<>();
                HashMap<Integer, byte[]> dataTable = this.dataTable.get(flag);
                if (dataTable == null) return;
                // Padded with two leading zeros to fill the three-byte slot that fillGroup0 gives
                // key 4101.
                swapValue(dataTable,collectedData,4101,new byte[]{0,0,rawData[0]});
                swapValue(dataTable,collectedData,4102,new byte[]{rawData[1],rawData[2]});
                swapValue(dataTable,collectedData,4103,new byte[]{rawData[3],rawData[4]});
                // Keeps only the low two bits, so 0x07 becomes 3.
                swapValue(dataTable,collectedData,4104,new byte[]{(byte) (rawData[5]&0x3)});
            } else {
                return;
            }
            sendChanges(collectedData,flag);
        }
    }

    @Override
    public void fillGroup3(int i, HashMap<Integer, byte[]> map) {
    }

    @Override
    public void release() {
        super.release();
        // Lets the next getInstance build a fresh handler.
        instance = null;
    }

    @Override
    public void fillGroup0(int i, HashMap<Integer, byte[]> map) {
        // Trace: 4096 gets one byte and 4097–4100 two each. The loop leaves x at 4101 for three
        // bytes, then 4102 and 4103 get two and 4104 gets one.
        int x = 4096;
        map.put(x++, new byte[1]);
        for (; x <= 4100; x++) {
            map.put(x, new byte[2]);
        }
        map.put(x++, new byte[3]);
        map.put(x++, new byte[2]);
        map.put(x++, new byte[2]);
        map.put(x, new byte[1]);
    }

    @Override
    public void fillGroup2(int i, HashMap<Integer, byte[]> map) {
        map.put(0, new byte[2]);
        map.put(1, new byte[2]);
    }

    @Override
    public Integer getFlag(int i) {
        return this.flagTable.get(i);
    }

    @Override
    public HashMap<Integer, Integer> getIdMap() {
        // Registers both message types under 28416 on each call; getFlag reads this table, so it
        // finds them only after this has run.
        this.flagTable.put(1637, 28416);
        this.flagTable.put(1638, 28416);
        return this.flagTable;
    }

    @Override
    public void onConnectChanged(int command, int status, boolean isConnected) {

    }

    @Override
    public CommandEntry getResponse(int portType, int command) {
        return null;
    }

    @Override
    public Integer getPrimaryId() {
        return null;
    }
}
