package model;

import app.util.ByteUtils;
import device.codes.ChipModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One device of the device tree, as the device-tree record gives it: label (30 bytes), 3-byte
 * address (the device id, 0x00TTNN: type TT, position NN), version/info bytes, and the status byte
 * that counts the children following it in the list. The burn adds the bus address it answers on
 * (route), the chip and ids from the short record, and the links of the tree.
 */
public class DeviceNode {
    private byte[] label = new byte[30];
    private byte[] address = new byte[3];
    private byte[] version = new byte[30];
    private byte childCount;
    private int route;
    private ChipModel chipType;
    private byte[] programId;
    private byte[] versionCode;
    private int group;
    private byte[] parentAddress = new byte[0];
    private final List<DeviceNode> children = new ArrayList<>();

    public byte[] getAddrBytes() {
        return label;
    }

    public void setLabel(byte[] label) {
        this.label = label;
    }

    public byte[] getAddress() {
        return address;
    }

    public void setAddress(byte[] address) {
        this.address = address;
    }

    public byte[] getVersionBytes() {
        return version;
    }

    public String getVersion() {
        return new String(version).trim();
    }

    public void setVersion(byte[] version) {
        this.version = version;
    }

    public int getChildCount() {
        return childCount & 0xFF;
    }

    public void setChildCount(byte childCount) {
        this.childCount = childCount;
    }

    public int getRoute() {
        return route;
    }

    public void setRoute(int route) {
        this.route = route;
    }

    public ChipModel getChipType() {
        return chipType;
    }

    public void setChipType(ChipModel chipType) {
        this.chipType = chipType;
    }

    public byte[] getProgramId() {
        return programId;
    }

    public void setProgramId(byte[] programId) {
        this.programId = programId;
    }

    public byte[] getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(byte[] versionCode) {
        this.versionCode = versionCode;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setParentAddress(byte[] parentAddress) {
        this.parentAddress = parentAddress;
    }

    /** The addresses from the top of the tree down to this node, 3 bytes each. */
    public byte[] getAddressPath() {
        return ByteUtils.concat(parentAddress, address);
    }

    public List<DeviceNode> getChildren() {
        return children;
    }

    /** Position of the device among those of its type: the low byte of its id. */
    public int getPosition() {
        return address[2] & 0xFF;
    }

    /** This node and every node below it whose device type (id >> 8) is the given one. */
    public List<DeviceNode> getDevicesOfType(short type) {
        List<DeviceNode> result = new ArrayList<>();
        if ((short) (ByteUtils.bytesToInt(address) >> 8) == type) {
            result.add(this);
        }
        for (DeviceNode child : children) {
            result.addAll(child.getDevicesOfType(type));
        }
        return result;
    }
}
