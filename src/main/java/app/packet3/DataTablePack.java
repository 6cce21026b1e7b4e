/*
 * Carries one queued send: a priority type, response and send ports, an optional protocol Frame,
 * the packet list and, in the fullest constructor, a device address and data-table records.
 * Instances sort by type, higher first, then by creation order.
 */
package app.packet3;

import meta.DeviceAddress;
import app.protocol2.Frame;
import app.support.IdGenerator;
import datatable.DataTableDataUnit;
import device.base.BasePort;
import response.Response;

import java.util.List;

public class DataTablePack implements Comparable {
    public DataTablePack(byte type, BasePort resPort, BasePort sendPort, Frame protocolPackage, List<PacketData> packetDataList) {
        this.type = type;
        this.resPort = resPort;
        this.sendPort = sendPort;
        this.protocolPackage = protocolPackage;
        this.packetDataList = packetDataList;
    }

    public DataTablePack(byte type, BasePort sendPort, List<PacketData> packetDataList) {
        this.type = type;
        this.sendPort = sendPort;
        this.packetDataList = packetDataList;
    }

    public DataTablePack(byte type, BasePort resPort, BasePort sendPort, Response res, Frame protocolPackage, List<PacketData> packetDataList, DeviceAddress meta, List<DataTableDataUnit> records) {
        this.type = type;
        this.resPort = resPort;
        this.sendPort = sendPort;
        this.protocolPackage = protocolPackage;
        this.packetDataList = packetDataList;
        this.meta = meta;
        this.records = records;
    }

    public DeviceAddress meta;
    public List<DataTableDataUnit> records;

    /**
     * Drawn from IdGenerator when the object is built, so it records creation order and breaks
     * ties in compareTo.
     */
    public int order = IdGenerator.nextId();
    public byte type;

    public BasePort resPort;
    public BasePort sendPort;

    public Frame protocolPackage;

    public List<PacketData> packetDataList;
    public byte[] data;

    /**
     * True for packs built by the three-argument constructor, which sets neither a response port
     * nor a protocol frame.
     */
    public boolean isUnset() {
        return resPort == null && protocolPackage == null;
    }

    @Override
    public int compareTo(Object o) {
        // The cast throws ClassCastException if o is not a DataTablePack.
        DataTablePack v = (DataTablePack) o;
        if (type != v.type) {
            // Reversed subtraction puts higher types first: with this type 2 and the other type 1,
            // 1 - 2 = -1, so this sorts earlier.
            return v.type - type;
        }
        // Among equal types, the lower order, meaning the earlier-built pack, sorts first.
        return order - v.order;
    }

    @Override
    public String toString() {
        return "DataTablePack{" +
                "type=" + type +
                ", resPort=" + resPort +
                ", sendPort=" + sendPort +
                ", protocolPackage=" + protocolPackage +
                ", packetDataList=" + packetDataList +
                '}';
    }
}
