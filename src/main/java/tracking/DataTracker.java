package tracking;

import datatable.DataTableDataUnit;
import device.DataTable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * History of a data table's unit snapshots, keeping the newest `capacity` of them. Two trackers
 * are equal when they track tables of one address.
 */
public class DataTracker {
    private final Deque<Object[]> history = new ArrayDeque<>();
    private final DataTable table;
    private int capacity;

    public DataTracker(DataTable table) {
        this.table = table;
    }

    /** Adds a snapshot taken at the given time (seconds), dropping the oldest beyond capacity. */
    public synchronized void add(int time, List<DataTableDataUnit> units) {
        history.addLast(new Object[]{time, units});
        while (history.size() > capacity) {
            history.removeFirst();
        }
    }

    public synchronized void setIndex(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataTracker && table.getInfo().getAddress().equals(((DataTracker) o).table.getInfo().getAddress());
    }

    @Override
    public int hashCode() {
        return table.getInfo().getAddress().hashCode();
    }
}
