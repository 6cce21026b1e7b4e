package fleet;

import device.DataTable;
import meta.DeviceAddress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The fleet data tables the host has set up, found by their address. */
public class FleetCache {
    private static final FleetCache instance = new FleetCache();

    public final List<DataTable> fleets = new CopyOnWriteArrayList<>();

    public static FleetCache getInstance() {
        return instance;
    }

    /** The table with this address, or null. */
    public DataTable findFleet(DeviceAddress address) {
        for (DataTable table : fleets) {
            if (table.getInfo().getAddress().equals(address)) return table;
        }
        return null;
    }

    /** Adds the table, replacing one with the same address. */
    public void addFleet(DataTable table) {
        DataTable old = findFleet(table.getInfo().getAddress());
        if (old != null) fleets.remove(old);
        fleets.add(table);
    }
}
