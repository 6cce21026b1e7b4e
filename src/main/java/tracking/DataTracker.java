package tracking;

import datatable.DataTableDataUnit;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/** History of a data table's unit snapshots, keeping the newest `capacity` of them. */
public class DataTracker {
    private final Deque<Object[]> history = new ArrayDeque<>();
    private int capacity;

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
}
