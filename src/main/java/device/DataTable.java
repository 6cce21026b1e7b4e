/*
 * Observable holder of a device descriptor, its data units and a list of int ranges. mergeUnits
 * copies incoming unit values into the held units and notifies observers when any of them matched.
 * Readiness and availability are read from the descriptor, while index changes and unit additions
 * are forwarded to a DataTracker that is built with this table.
 */
package device;

import java.util.List;
import java.util.Observable;

import tracking.DataTracker;
import datatable.DataTableDataUnit;
import meta.DeviceDescriptor;

public class DataTable extends Observable {
    private int sourceDevId;
    /**
     * Built at field initialisation, so either constructor gets a tracker bound to this instance.
     */
    private DataTracker tracker = new DataTracker(this);
    private DeviceDescriptor info;
    private java.util.List<DataTableDataUnit> units;

    private List<int[]> ranges;

    /**
     * Leaves info, units and ranges null; setInfo must run before isReady or isAvailable, and
     * setUnits before mergeUnits or toString.
     */
    public DataTable() {

    }

    public DataTable(DeviceDescriptor descriptor, List<DataTableDataUnit> dataTableDataUnits, List<int[]> ranges) {
        this.info = descriptor;
        this.units = dataTableDataUnits;
        this.ranges = ranges;
    }

    /**
     * Passes straight through to the tracker; the parameter named size is the list of units.
     */
    public void addUnits(int lastIndex, List<DataTableDataUnit> size) {

        tracker.add(lastIndex, size);
    }

    public List<int[]> getRanges() {
        return ranges;
    }

    public DataTracker getTracker() {
        return tracker;
    }

    public DeviceDescriptor getInfo() {
        return info;
    }

    public int getSourceDevId() {
        return sourceDevId;
    }

    public java.util.List<DataTableDataUnit> getUnits() {
        return units;
    }

    public boolean isReady() {
        return info.isReady();
    }

    public boolean isAvailable() {
        return info.isAvailable();
    }

    public void setIndex(int index) {
        this.tracker.setIndex(index);
    }

    public void setInfo(DeviceDescriptor info) {
        this.info = info;
    }

    public void setSourceDevId(int sourceDevId) {
        this.sourceDevId = sourceDevId;
    }

    public void setUnits(java.util.List<DataTableDataUnit> units) {
        this.units = units;
    }

    /**
     * For each incoming unit, units is scanned in order for the first one whose getRealAddr
     * matches (compared with ==). That unit gets both data and time; the others keep theirs.
     */
    public void mergeUnits(List<DataTableDataUnit> units2) {
        // Set on any match, so observers get one notification per call however many units matched.
        boolean foundFirst = false;
        for (DataTableDataUnit u : units2) {
            for (DataTableDataUnit u2 : units) {
                if (u2.getRealAddr() == u.getRealAddr()) {
                    u2.setData(u.getData());
                    u2.setLastUpdateTime(u.getLastUpdateTime());
                    foundFirst = true;
                    // Stops at the first held unit with that address, so a later held unit with
                    // the same address keeps its old data.
                    break;
                }
            }
        }
        // setChanged must come first, because Observable sends nothing to observers unless the
        // changed flag is set.
        if (foundFirst) {
            setChanged();
            notifyObservers();
        }
    }

    @Override
    public String toString() {
        return "DataTableBody{" +
                "sourceDevId=" + sourceDevId +
                ", info=" + info +
                ", units size=" + units.size() +
                '}';
    }
}
