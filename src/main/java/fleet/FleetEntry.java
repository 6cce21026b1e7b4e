package fleet;

import device.DataTable;

/** A fleet data table handed over by WIRELESS_DATA_CONVERSION_FLEET_DATA_CMD_SEND. */
public class FleetEntry {
    public DataTable table;

    public FleetEntry(DataTable table) {
        this.table = table;
    }
}
