package parser;

import model.DeviceNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the device list that a bus or CAN gateway reports: 64-byte records of label (30 bytes),
 * address (3), version (30) and child count (1), the record frame2.SegmentParser reads in its
 * 64-byte form. Bytes past the last whole record are ignored.
 */
public final class ResponseParser {
    private ResponseParser() {
    }

    public static List<DeviceNode> parseDevices(byte[] data) {
        List<DeviceNode> nodes = new ArrayList<>();
        for (int pos = 0; pos + 64 <= data.length; pos += 64) {
            DeviceNode node = new DeviceNode();
            node.setLabel(Arrays.copyOfRange(data, pos, pos + 30));
            node.setAddress(Arrays.copyOfRange(data, pos + 30, pos + 33));
            node.setVersion(Arrays.copyOfRange(data, pos + 33, pos + 63));
            node.setChildCount(data[pos + 63]);
            nodes.add(node);
        }
        return nodes;
    }
}
