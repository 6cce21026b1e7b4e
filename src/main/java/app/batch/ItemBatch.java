/*
 * Pairs a count with a list of data-table units; the constructor stores both as given and never
 * checks the count against the list's size.
 */
package app.batch;

import datatable.DataTableDataUnit;
import java.util.List;

public class ItemBatch {
    private int count;
    private List<DataTableDataUnit> items;

    public ItemBatch(int count, List<DataTableDataUnit> items) {
        this.count = count;
        this.items = items;
    }

    public List<DataTableDataUnit> getItems() {
        return this.items;
    }

    public int getCount() {
        return this.count;
    }
}
