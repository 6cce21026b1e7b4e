package fleet;

import device.DataTable;
import meta.DeviceAddress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The fleet parameter tables the app has set up, one per device address. */
public class FleetCache {
    private static final FleetCache instance = new FleetCache();

    public final List<DataTable> fleets = new CopyOnWriteArrayList<>();

    public static FleetCache getInstance() {
        return instance;
    }

    public DataTable findFleet(DeviceAddress address) {
        for (DataTable table : fleets) {
            if (address.equals(table.getInfo().getAddress())) {
                return table;
            }
        }
        return null;
    }

    /** A table for an address already held replaces the old one. */
    public void addFleet(DataTable table) {
        DataTable old = findFleet(table.getInfo().getAddress());
        if (old != null) {
            fleets.remove(old);
        }
        fleets.add(table);
    }
}
