/*
 * Parses a response buffer into the sender address and an insertion-ordered map from device
 * address to body bytes. parse returns null when the buffer is too short or an entry runs past its
 * end.
 */
package device;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import datatable.DataTableDataUnit;
import meta.DeviceAddress;

public class ResponseFrame {
    private DeviceAddress deviceId;
    private HashMap<DeviceAddress, byte[]> extras;
    private List<DataTableDataUnit> units;

    public ResponseFrame(DeviceAddress deviceAddress, HashMap<DeviceAddress,byte[]> extras) {
        this.deviceId = deviceAddress;
        this.extras = extras;
    }

    public static ResponseFrame parse(byte[] buffer) {
        HashMap<DeviceAddress, byte[]> extras = new LinkedHashMap<DeviceAddress, byte[]>();
        DeviceAddress destAddr = DeviceAddress.fromBytes(buffer);
        // Buffers of 11 bytes or fewer give null. Entries are read from offset 5 onward.
        if (buffer.length > 11) {
            // Each entry: 5-byte address, one length byte, then the body
            for (int i = 5; i < buffer.length; ) {
                // Fewer than 6 bytes left cannot hold an address plus its length byte, so the
                // whole parse fails rather than dropping the tail.
                if (buffer.length - i < 6) {
                    return null;
                }
                // The i+=5 inside the call advances i past the address. For a 14-byte buffer the
                // address is bytes 5 to 9, the length is byte 10, and a length of 3 takes bytes 11
                // to 13, ending the loop at 14.
                DeviceAddress id = DeviceAddress.fromBytes(
                        Arrays.copyOfRange(buffer, i, i+=5));
                // Masking with 0xff reads lengths of 128 to 255 as positive.
                int len = (buffer[i++]) & 0xff;
                if (len > buffer.length - i) {
                    return null;
                }
                byte[] body = new byte[len];
                System.arraycopy(buffer, i, body, 0, len);
                i += len;
                extras.put(id, body);
            }
            return new ResponseFrame(destAddr, extras);
        }
        return null;
    }

    public HashMap<DeviceAddress, byte[]> getExtras() {
        return extras;
    }

    public DeviceAddress getDeviceId() {
        return deviceId;
    }

    public void setUnits(List<DataTableDataUnit> units) {
        this.units = units;
    }
}
