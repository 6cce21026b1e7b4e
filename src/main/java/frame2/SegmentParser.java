/*
 * Reply that splits its payload into fixed-size device records and builds a DeviceNode for each,
 * clearing the list on every payload. Payloads whose length divides by 15 are read as 15-byte
 * records; any other length is read as 64-byte records, where only the first record takes its
 * route from the reply header.
 */
package frame2;

import device.codes.ChipModel;

import model.DeviceNode;

import app.frame.Reply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SegmentParser extends Reply {

    final List<DeviceNode> entries = new ArrayList<DeviceNode>();

    @Override
    protected void onPayload(byte[] payload) {
        super.onPayload(payload);
        // Records are 15 bytes long, or 64 bytes when the payload is not a multiple of 15
        int size = payload.length % 15 == 0 ? 15 : 64;
        // Trailing bytes that do not fill a whole record are dropped; a 130-byte payload leaves
        // remainder 10 mod 15, so it is read as two 64-byte records and its last 2 bytes are
        // ignored.
        int countDevices = payload.length / size;
        entries.clear();
        for (int i = 0; i < countDevices; i++) {
            // A record that throws is printed and ends the loop, keeping the records already
            // added.
            try {
                byte[] deviceData = Arrays.copyOfRange(payload, i * size, (i + 1) * size);

                DeviceNode dp = new DeviceNode();
                if (size == 64) {
                    // Later long records get no route set here.
                    if (i == 0) {
                        dp.setRoute(getHeader().getCode());
                    }

                    dp.setLabel(Arrays.copyOfRange(deviceData, 0, 30));
                    dp.setAddress(Arrays.copyOfRange(deviceData, 30, 33));
                    dp.setVersion( Arrays.copyOfRange(deviceData, 33, 63));
                    dp.setChildCount(deviceData[63]);
                } else {
                    dp.setRoute(deviceData[0] & 0xFF);

                    dp.setAddress(Arrays.copyOfRange(deviceData, 1, 4));

                    // Bytes 4 to 13 form the info block: info[0] gives the chip type, info[4..6]
                    // the version code and info[7..8] the program id, and the whole block is also
                    // stored as the version.
                    byte[] info = Arrays.copyOfRange(deviceData, 4, 14);
                    dp.setChipType( ChipModel.fromValue(info[0]));
                    dp.setVersionCode(Arrays.copyOfRange(info, 4, 7));
                    dp.setProgramId(Arrays.copyOfRange(info, 7, 9));
                    dp.setChildCount(deviceData[14]);
                    dp.setVersion(info);
                }
                entries.add(dp);
            } catch (Exception e) {
                System.out.println(e);
                break;
            }
        }
    }

    public List<DeviceNode> getEntries() {
        return entries;
    }
}
