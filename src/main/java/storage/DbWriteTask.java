/*
 * A plain holder for one database write. It is filled field by field after the empty constructor,
 * or all at once; every field is public and nothing here checks its values.
 */
package storage;

import android.content.ContentValues;
import device.base.BaseDevice;

/** One database write for the write thread: type 1/2/3, table, where clause and values. */
public class DbWriteTask {
    public BaseDevice device;
    public int index;
    public int sub;
    public int type;
    public String table;
    public String[] columns;
    public String where;
    public String[] whereArgs;
    public ContentValues values;

    public DbWriteTask() {
    }

    /**
     * Each argument is stored in the field of the same name, and the arrays and ContentValues are
     * kept as the caller's own objects rather than copies.
     */
    public DbWriteTask(BaseDevice device, int index, int sub, int type, String table, String[] columns,
                       String where, String[] whereArgs, ContentValues values) {
        this.device = device;
        this.index = index;
        this.sub = sub;
        this.type = type;
        this.table = table;
        this.columns = columns;
        this.where = where;
        this.whereArgs = whereArgs;
        this.values = values;
    }
}
