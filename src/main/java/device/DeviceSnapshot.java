/*
 * Bundles a device address, its ConfigBlock and its list of data units, stored as passed to the
 * constructor; each getter returns the same reference it was given.
 */
package device;

import java.util.List;

import datatable.DataTableDataUnit;
import meta.DeviceAddress;
import types.ConfigBlock;

public class DeviceSnapshot {

    private DeviceAddress deviceId;
    private ConfigBlock config;
    private List<DataTableDataUnit> units;

    public DeviceSnapshot(DeviceAddress deviceId, ConfigBlock config, List<DataTableDataUnit> units) {
        this.deviceId = deviceId;
        this.config = config;
        this.units = units;
    }

    public List<DataTableDataUnit> getUnits() {
        return units;
    }

    public DeviceAddress getDeviceId() {
        return deviceId;
    }

    public ConfigBlock getConfig() {
        return config;
    }
}
