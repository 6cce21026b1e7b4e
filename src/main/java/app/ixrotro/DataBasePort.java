/*
 * Keeps per-device history tables in a SQLite database as fixed-size ring buffers and writes to
 * them from a single background thread. loadTableConfig reads table names, columns and extra
 * settings from the devices registered with MainService. initDefaults turns these into per-table
 * state, createTables and addMissingColumns bring the schema in line, and loadIndexTable restores
 * each table's write position and full flag from index_table. Producers put DbWriteTask objects on
 * writeQueue, and WriteThread takes them one at a time, routes each to insertRecord or a plain
 * update, and reports the result to the task's device. After a successful ring write the next
 * position is saved to index_table and to currentIndex.
 */
package app.ixrotro;

import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.device.StringUtils;
import app.firmware.DBManager;
import app.support.LogUtil;
import com.mibebex.mid.service.MainService;
import device.base.BaseDevice;
import device.base.BasePort;
import storage.DbWriteTask;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class DataBasePort extends BasePort {

    /**
     * Per-table flag set by deleteTableRows; while it is true, the next type-1 task goes through
     * insertRecord instead of a plain update, and the flag is then cleared.
     */
    public HashMap<String, Boolean> tableWritten = new HashMap<>();
    /**
     * True once a table's ring has wrapped; from then on insertRecord overwrites the row whose id
     * is the current position instead of inserting. Persisted as opertype in index_table.
     */
    public HashMap<String, Boolean> tableFull = new HashMap<>();
    /**
     * Ring size per table; a table without an entry falls back to maxIndex.
     */
    public HashMap<String, Integer> maxRows = new HashMap<>();
    /**
     * Next id to write for each table, counting from 1, mirrored in index_table.lastpos.
     * insertRecord unboxes it, so the table must have an entry.
     */
    public HashMap<String, Integer> currentIndex = new HashMap<>();
    /**
     * CREATE statements run by createTables, keyed by table name; device-supplied ones from
     * extraCreateSql replace built-in ones of the same name.
     */
    public HashMap<String, String> createSqlByTable = new HashMap<>();

    /**
     * Device address to table name, taken from the device description (first map) or serial
     * (second map); getActiveTables reads both.
     */
    public HashMap<Short, String> shortTableNames = new HashMap<>(), shortTableNamesAlt = new HashMap<>();
    public HashMap<Integer, String> tableNamesByCode = new HashMap<>();
    /**
     * Expected column names per table. addMissingColumns removes names already present from these
     * lists in place, so after a run each list holds only the columns it had to add.
     */
    public HashMap<String, List<String>> columnsByTable = new HashMap<>();

    /**
     * SQL type used when addMissingColumns adds a column; a name with no entry is added as
     * integer.
     */
    public HashMap<String, String> columnTypes = new HashMap<>();

    /**
     * Device-supplied CREATE statements and ring sizes, gathered by loadTableConfig and merged in
     * by initDefaults.
     */
    public HashMap<String, String> extraCreateSql = new HashMap<>();
    public HashMap<String, Integer> extraMaxRows = new HashMap<>();


    /**
     * Bounded to 500 tasks; offer returns false when full, so producers drop a task rather than
     * block.
     */
    public LinkedBlockingQueue<DbWriteTask> writeQueue = new LinkedBlockingQueue<>(500);
    public WriteThread writeThread = null;
    /**
     * Start SOC carried between batm12400_day records; see insertRecord.
     */
    public int lastEndSoc = 0;
    public List<String> tableList = new ArrayList<>();
    public DBManager database = null;
    public static volatile DataBasePort instance = null;

    /**
     * Ring size used for tables that have no maxRows entry.
     */
    public int maxIndex = 525600;
    /**
     * Gate checked by enqueue and by SampleWriter before queueing; open clears it.
     */
    public boolean enabled = false;

    /**
     * Loads the device table configuration, gets the DBManager and starts the WriteThread that
     * drains writeQueue.
     */
    public DataBasePort(Context mContext) {
        super(mContext);
        LogUtil.logInfo("DataBasePort", "DataBasePort-构造函数");
        loadTableConfig();
        database = DBManager.getInstance(context);
        if (writeThread == null) {
            writeThread = new WriteThread();
            writeThread.setName("DataBaseThread");
        } else if (writeThread.getState() != Thread.State.TERMINATED) {
            return;
        }
        writeThread.start();
    }

    /**
     * Sets column col to 0 on every row whose flag is 1 and returns the number of rows changed, or
     * -1 when the database is not ready. Passing "flag" as col clears the marker itself, so a
     * second call changes 0 rows.
     */
    public final int clearFlagColumn(String table, String col) {
        if (database != null && database.dbReady) {
            ContentValues cv = new ContentValues();
            cv.put(col, 0);
            return database.update(table, cv, "flag=?", new String[]{"1"});
        } else {
            return -1;
        }
    }

    /**
     * Writes opertype and lastpos into the rows matching where and arg. Callers pass index_table
     * keyed by tablename, where opertype 1 marks a full ring. Returns rows changed, or -1 when the
     * database is not ready.
     */
    public final int updateIndexRow(String table, String where, String arg, int operType, int lastPos) {
        if (database != null && database.dbReady) {
            ContentValues cv = new ContentValues();
            cv.put("opertype", operType);
            cv.put("lastpos", lastPos);
            return database.update(table, cv, where, new String[]{arg});
        } else {
            return -1;
        }
    }

    /**
     * Writes one record and returns the updated row count or the insert result, or -1 when the
     * database is not ready. With action 3, an existing row matching where and args is updated in
     * place and the ring position is left alone; otherwise, or if no row matches, the record goes
     * into the ring. cv is modified: flag, and id or startsoc, may be added.
     */
    public final long insertRecord(int action, String table, String[] cols, String where, String[] args, ContentValues cv) {
        if (database == null || !database.dbReady) {
            return -1;
        }
        long result = -1;
        if (table.equals("batm12400_day")) {
            // The first end SOC seen for a timestamp is kept as that record's start SOC.
            SharedPreferences editor = context.getSharedPreferences("sp_data", 0);
            // The preference holds "timestamp_soc". For example, a first record with timestamp T
            // and endsoc 80 stores "T_80", and a later record with the same T and endsoc 60 still
            // gets startsoc 80.
            String seq = editor.getString("initBatPower", "");
            if (TextUtils.isEmpty(seq)) {
                // The casts need endsoc and timestamp stored as Integer in cv; any other boxed
                // type throws ClassCastException.
                lastEndSoc = (int) cv.get("endsoc");
                int endTime = (int) cv.get("timestamp");
                SharedPreferences.Editor editor2 = context.getSharedPreferences("sp_data", 0).edit();
                editor2.putString("initBatPower", "" + endTime + "_" + lastEndSoc);
                editor2.commit();
            } else {
                String[] parts = seq.split("_");
                // A stored value without "_" leaves lastEndSoc at whatever the previous record
                // set.
                if (parts.length > 1) {
                    int endTime = (int) cv.get("timestamp");
                    if (endTime != Integer.parseInt(parts[0])) {
                        lastEndSoc = (int) cv.get("endsoc");
                        SharedPreferences.Editor editor2 = context.getSharedPreferences("sp_data", 0).edit();
                        editor2.putString("initBatPower", "" + endTime + "_" + lastEndSoc);
                        editor2.commit();
                    } else {
                        lastEndSoc = Integer.parseInt(parts[1]);
                    }
                }
            }
            cv.put("startsoc", lastEndSoc);
        }
        // Only action 3 looks for an existing row; the cursor is closed on both paths.
        if (action == 3) {
            Cursor c0 = database.queryWithSelection(table, cols, where, args);
            if (c0.moveToNext()) {
                long r2 = database.update(table, cv, where, args);
                c0.close();
                return r2;
            }
            c0.close();
        }
        // Every row written through the ring carries flag 1, which clearFlagColumn later resets.
        cv.put("flag", 1);
        // Each table is a ring buffer of maxRows entries; once full, rows are overwritten from id 1.
        int idx = currentIndex.get(table);
        // Full table: overwrite the row whose id is the current position; the position advances
        // only when that row existed and was updated.
        if (tableFull.get(table)) {
            String whereClause = StringUtils.concatWithIndex("", idx);
            int updated = database.update(table, cv, "id=?", new String[]{whereClause});
            if (updated > 0) {
                int nextIdx = idx + 1;
                Integer mr = maxRows.get(table);
                int limit = (mr == null ? maxIndex : mr.intValue());
                // With limit 43800, overwriting id 43800 moves the position back to 1.
                if (nextIdx > limit) {
                    idx = 1;
                } else {
                    idx = nextIdx;
                }
                int tf = 0;
                if (tableFull.get(table).booleanValue()) {
                    tf = 1;
                }
                // The position is stored in index_table first, and currentIndex moves only if that
                // row was written, so on this path memory does not run ahead of the stored
                // position.
                int ux = updateIndexRow("index_table", "tablename=?", table, tf, idx);
                if (ux > 0) {
                    currentIndex.put(table, idx);
                }
            }
            // The returned value is the number of rows overwritten, 0 when no row had that id.
            result = updated;
        } else {
            // Not yet full: insert with an explicit id equal to the position.
            cv.put("id", idx);
            long insertId = database.insert(cv, table);
            if (insertId > 0) {
                int count = LogUtil.logCount;
                Integer mr = maxRows.get(table);
                int limit = (mr == null ? maxIndex : mr.intValue());
                // With limit 43800, inserting id 43800 fills the ring: tableFull becomes true and
                // the next write at id 1 overwrites instead of inserting.
                if (idx >= limit) {
                    tableFull.put(table, true);
                    idx = 1;
                } else {
                    idx = idx + 1;
                }
                currentIndex.put(table, idx);
                int tf = 0;
                if (tableFull.get(table).booleanValue()) {
                    tf = 1;
                }
                // Unlike the full path, currentIndex is updated before this call and whatever its
                // result.
                updateIndexRow("index_table", "tablename=?", table, tf, idx);
            } else {
                // When insert returns 0 or less, the position is resynced to one past the highest
                // stored id: if maxId is 120 and idx is 118, idx becomes 121, and past the limit
                // the table is marked full at 1. The failed insert's result is still returned.
                Cursor c2 = database.rawQuery("select Max(id) as id from " + table);
                if (c2.moveToNext()) {
                    int maxId = c2.getInt(c2.getColumnIndex("id"));
                    // When maxId is below idx nothing changes, and the same position is tried on
                    // the next record.
                    if (maxId >= idx) {
                        idx = maxId + 1;
                        Integer mr = maxRows.get(table);
                        int limit = (mr == null ? maxIndex : mr.intValue());
                        if (idx > limit) {
                            tableFull.put(table, true);
                            idx = 1;
                        }
                        currentIndex.put(table, idx);
                        int tf = 0;
                        if (tableFull.get(table).booleanValue()) {
                            tf = 1;
                        }
                        updateIndexRow("index_table", "tablename=?", table, tf, idx);
                    }
                }
                c2.close();
            }
            result = insertId;
        }
        return result;
    }


    /**
     * 0 when the table exists, -1 when it is absent or the database can't be read.
     */
    public int checkTable(String table) {
        if (database == null || !database.dbReady) {
            return -1;
        }
        Cursor c = database.queryWithSelection("sqlite_master", new String[]{"name"}, "type='table' and name=?", new String[]{table});
        if (c == null) {
            return -1;
        }
        int count = c.getCount();
        c.close();
        return count > 0 ? 0 : -1;
    }

    /**
     * 0 when the table has the column, -1 when either is absent.
     */
    public int checkColumn(String table, String column) {
        // checkTable also covers the database-not-ready case, so database can be used below.
        if (checkTable(table) < 0) {
            return -1;
        }
        Cursor c = database.rawQuery("PRAGMA table_info(\"" + table.replace("\"", "\"\"") + "\")");
        if (c == null) {
            return -1;
        }
        int result = -1;
        int nameIndex = c.getColumnIndex("name");
        // Stops at the first matching row; the comparison is case-sensitive.
        while (result < 0 && c.moveToNext()) {
            if (column.equals(c.getString(nameIndex))) {
                result = 0;
            }
        }
        c.close();
        return result;
    }

    /**
     * Tasks are dropped when the port is disabled or when writeQueue already holds 500.
     */
    public void enqueue(DbWriteTask task) {
        if (!enabled) {
            return;
        }
        writeQueue.offer(task);
    }

    /**
     * Consumer of writeQueue. Type 3 updates an existing row matching where or else writes to the
     * ring, type 2 always writes to the ring, and type 1 does a plain update unless the table was
     * just emptied by deleteTableRows. Any other type is taken and dropped without a callback.
     * Each handled result goes to task.device.onLog.
     */
    public class WriteThread extends Thread {


        @Override
        public void run() {
            super.run();
            while (true) {
                try {

                    // take blocks until a task arrives, so the loop idles without polling.
                    DbWriteTask task = writeQueue.take();
                    if (task != null) {
                        if (task.type == 3) {
                            long r = insertRecord(3, task.table, task.columns, task.where, task.whereArgs, task.values);
                            task.device.onLog(task.table, task.index, task.sub, r);
                        } else {
                            if (task.type != 2) {
                                if (task.type == 1) {
                                    // The table must have a tableWritten entry; unboxing a missing
                                    // one throws, the catch below logs it, and the task gets no
                                    // onLog call.
                                    if (tableWritten.get(task.table)) {
                                        long r = insertRecord(3, task.table, task.columns, task.where, task.whereArgs, task.values);
                                        task.device.onLog(task.table, task.index, task.sub, r);
                                        // Only the first type-1 task after a delete goes through
                                        // insertRecord; later ones update in place.
                                        tableWritten.put(task.table, false);
                                    } else {
                                        long r = -1;
                                        if (database != null && database.dbReady) {
                                            // A plain update never moves the ring position; r is
                                            // the count of rows changed, or -1 when the database
                                            // is not ready.
                                            r = database.update(task.table, task.values, task.where, task.whereArgs);
                                        }
                                        task.device.onLog(task.table, task.index, task.sub, r);
                                    }
                                }
                            } else {
                                long r = insertRecord(2, task.table, task.columns, task.where, task.whereArgs, task.values);
                                task.device.onLog(task.table, task.index, task.sub, r);
                            }
                        }
                    }
                    // A 10 ms pause after each task holds the rate to at most about 100 tasks a
                    // second.
                    Thread.sleep(10);
                } catch (Exception e) {
                    // The error is logged and passed to saveErrorLog, and the loop carries on with
                    // the next task.
                    ErrorLogger.logError(e, MessageBuilder.create("proccessRunable-Exception:"), "DataBasePort");
                    DBManager.getInstance(context).saveErrorLog(e.getMessage());

                }
            }
        }
    }

    /**
     * Empties the table and resets its index_table row to not full at position 1. currentIndex and
     * tableFull in memory are reset the same way. Marking tableWritten routes the next type-1 task
     * through insertRecord.
     */
    public final int deleteTableRows(String table) {
        // A null where clause deletes every row.
        int deleted = database.delete(table, null, new String[]{});
        // A count of 0 still resets the position, so an already empty table is reset as well.
        if (deleted >= 0) {
            updateIndexRow("index_table", "tablename=?", table, 0, 1);
            tableFull.put(table, false);
            currentIndex.put(table, 1);
            if (tableWritten.containsKey(table)) {
                tableWritten.put(table, true);
            }
        }
        return deleted;
    }

    /**
     * Adds columns that the devices expect but the active tables lack, also refreshing tableList.
     * Returns without changes when the database is not ready or MainService is absent.
     */
    public final void addMissingColumns() {
        if (database == null || !database.dbReady || MainService.getInstance() == null) {
            return;
        }
        tableList = getActiveTables();
        for (String table : tableList) {
            String sql0 = "PRAGMA table_info(" + table + ")";
            Cursor cur = database.rawQuery(sql0);
            List<String> cols = columnsByTable.get(table);
            int idx = LogUtil.logCount;
            // Each existing column name is removed from the expected list, leaving only the
            // missing ones.
            while (cur.moveToNext()) {
                String cname = cur.getString(cur.getColumnIndex("name"));
                idx = LogUtil.logCount;
                cols.remove(cname);
            }
            cur.close();
            // For example, a missing code column becomes "alter table <table> add column code text
            // default 0", while a name absent from columnTypes is added as integer.
            for (String c : cols) {
                idx = LogUtil.logCount;
                String type = columnTypes.get(c);
                if (database != null && database.dbReady) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("alter table ").append(table).append(" add column ").append(c).append(" ")
                            .append(type == null ? "integer" : type).append(" default 0");
                    String sql = sb.toString();
                    database.execSqlLocked(sql);
                }
            }
        }
    }

    /**
     * Runs CREATE TABLE IF NOT EXISTS for each table in tableList that has a statement in
     * createSqlByTable, so it relies on initDefaults or addMissingColumns having filled tableList.
     * Existing tables are left as they are, and index_table is then ensured.
     */
    public final void createTables() {
        if (database == null || !database.dbReady) {
            return;
        }
        if (MainService.getInstance() == null) {
            return;
        }
        for (String table : tableList) {
            if (createSqlByTable.containsKey(table)) {
                database.execSql(createSqlByTable.get(table));
            }
        }
        database.execSql("CREATE TABLE IF NOT EXISTS index_table (tablename text primary key,opertype integer,lastpos integer);");
    }

    /**
     * Lists the table names of configured devices whose addresses are in MainService's port map,
     * description-based names first and serial-based ones after. A device with both contributes
     * two tables. Returns an empty list when MainService is absent.
     */
    public List<String> getActiveTables() {

        ArrayList<String> list = new ArrayList<>();

        if (MainService.getInstance() == null) {
            return list;
        }
        HashMap<Short, BaseDevice> ports = MainService.getInstance().getShortPortMap();

        for (Short addr : shortTableNames.keySet()) {
            if (ports.containsKey(addr)) {
                list.add(shortTableNames.get(addr));
            }
        }

        for (Short addr : shortTableNamesAlt.keySet()) {
            if (ports.containsKey(addr)) {
                list.add(shortTableNamesAlt.get(addr));
            }
        }

        return list;
    }

    /**
     * Rebuilds the device-derived configuration from MainService's port map: extra CREATE
     * statements and ring sizes, table names with their column lists, and codes filled in by each
     * device's onNames. It must run before initDefaults for the extras to be merged.
     */
    public final void loadTableConfig() {
        shortTableNames.clear();
        shortTableNamesAlt.clear();
        tableNamesByCode.clear();
        columnsByTable.clear();
        columnTypes.clear();
        extraCreateSql.clear();
        extraMaxRows.clear();

        if (MainService.getInstance() != null) {
            HashMap<Short, BaseDevice> devices = MainService.getInstance().getShortPortMap();
            for (Short addr : devices.keySet()) {
                BaseDevice device = devices.get(addr);
                if (device.getStringMap() != null) {
                    extraCreateSql.putAll(device.getStringMap());
                }
                if (device.getIntMap() != null) {
                    extraMaxRows.putAll(device.getIntMap());
                }
                // The description names the device's main table, with columns from listNames; the
                // serial names a second table, with columns from listAliases. An empty value
                // yields no table.
                String desc = device.getDescription();
                if (!TextUtils.isEmpty(desc)) {
                    shortTableNames.put(addr, desc);
                    columnsByTable.put(desc, device.listNames());
                }
                String serial = device.getSerial();
                if (!TextUtils.isEmpty(serial)) {
                    shortTableNamesAlt.put(addr, serial);
                    columnsByTable.put(serial, device.listAliases());
                }
                device.onNames(tableNamesByCode);
            }
        }

        // Fixed SQL types for known columns: all integer except code, which is text.
        columnTypes.put("id", "integer");
        columnTypes.put("sub", "integer");
        columnTypes.put("timestamp", "integer");
        columnTypes.put("power", "integer");
        columnTypes.put("invpower", "integer");
        columnTypes.put("pvpower", "integer");
        columnTypes.put("startsoc", "integer");
        columnTypes.put("endsoc", "integer");
        columnTypes.put("flag", "integer");

        columnTypes.put("code", "text");


    }

    /**
     * Resets per-table state so the eight built-in tables start not full at position 1, with their
     * own ring sizes and CREATE statements. When MainService is present, tableList is rebuilt from
     * the active devices and each active table is reset the same way. Device-supplied sizes and
     * statements are then merged in, replacing built-in ones of the same name.
     */
    public final void initDefaults() {
        tableWritten.clear();
        tableFull.clear();
        maxRows.clear();
        currentIndex.clear();
        createSqlByTable.clear();

        tableWritten.put("batm12400_day", false);
        tableWritten.put("batm12400_minute", false);
        tableWritten.put("dcdc_day", false);
        tableWritten.put("dcdc_minute", false);
        tableWritten.put("pcu_day", false);
        tableWritten.put("pcu_minute", false);
        tableWritten.put("inverter_minute", false);
        tableWritten.put("inverter_day", false);

        tableFull.put("batm12400_day", false);
        tableFull.put("batm12400_minute", false);
        tableFull.put("dcdc_day", false);
        tableFull.put("dcdc_minute", false);
        tableFull.put("pcu_day", false);
        tableFull.put("pcu_minute", false);
        tableFull.put("inverter_minute", false);
        tableFull.put("inverter_day", false);

        // 365*24*5 gives 43800 rows. The minute tables use 60*24*365*20 = 10512000, except
        // dcdc_minute at 60*24*365*2 = 1051200.
        maxRows.put("batm12400_day", 365 * 24 * 5);
        maxRows.put("batm12400_minute", 60 * 24 * 365 * 20);
        maxRows.put("dcdc_day", 365 * 24 * 5);
        maxRows.put("dcdc_minute", 60 * 24 * 365 * 2);
        maxRows.put("pcu_day", 365 * 24 * 5);
        maxRows.put("pcu_minute", 60 * 24 * 365 * 20);
        maxRows.put("inverter_minute", 60 * 24 * 365 * 20);
        maxRows.put("inverter_day", 365 * 24 * 5);

        currentIndex.put("batm12400_day", 1);
        currentIndex.put("batm12400_minute", 1);
        currentIndex.put("dcdc_day", 1);
        currentIndex.put("dcdc_minute", 1);
        currentIndex.put("pcu_day", 1);
        currentIndex.put("pcu_minute", 1);
        currentIndex.put("inverter_minute", 1);
        currentIndex.put("inverter_day", 1);

        createSqlByTable.put("batm12400_day", "CREATE TABLE IF NOT EXISTS batm12400_day (id integer primary key,sub integer  default 0,timestamp integer default 0,power integer  default 0,startsoc integer  default 0,endsoc integer  default 0,flag integer  default 1);");
        createSqlByTable.put("batm12400_minute", "CREATE TABLE IF NOT EXISTS batm12400_minute (id integer primary key,sub integer  default 0,timestamp integer default 0,power integer  default 0,startsoc integer  default 0,endsoc integer  default 0,flag integer  default 1);");
        createSqlByTable.put("dcdc_day", "CREATE TABLE IF NOT EXISTS dcdc_day (id integer primary key,sub integer  default 0,timestamp integer  default 0,power integer  default 0,flag integer  default 1);");
        createSqlByTable.put("dcdc_minute", "CREATE TABLE IF NOT EXISTS dcdc_minute (id integer primary key,sub integer  default 0,timestamp integer default 0,power integer  default 0,flag integer  default 1);");
        createSqlByTable.put("pcu_day", "CREATE TABLE IF NOT EXISTS pcu_day (id integer primary key,sub integer  default 0,timestamp integer default 0,invpower integer  default 0,pvpower integer  default 0,flag integer  default 1);");
        createSqlByTable.put("pcu_minute", "CREATE TABLE IF NOT EXISTS pcu_minute (id integer primary key,sub integer  default 0,timestamp integer default 0,invpower integer  default 0,pvpower integer  default 0,flag integer  default 1);");
        createSqlByTable.put("inverter_minute", "CREATE TABLE IF NOT EXISTS inverter_minute (id integer primary key,sub integer  default 0,timestamp integer default 0,power integer default 0,flag integer  default 1);");
        createSqlByTable.put("inverter_day", "CREATE TABLE IF NOT EXISTS inverter_day (id integer primary key,sub integer  default 0,timestamp integer default 0,invpower integer  default 0,invdischarge integer  default 0,flag integer  default 1);");
        createSqlByTable.put("index_table", "CREATE TABLE IF NOT EXISTS index_table (tablename text primary key,opertype integer,lastpos integer);");

        if (MainService.getInstance() != null) {
            tableList = getActiveTables();
            for (String table : tableList) {
                tableWritten.put(table, false);
                tableFull.put(table, false);
                currentIndex.put(table, 1);
            }
            // Active tables with no entry here or in extraMaxRows use maxIndex in insertRecord.
            maxRows.putAll(extraMaxRows);
            createSqlByTable.putAll(extraCreateSql);
        }

    }

    /**
     * Restores ring state from index_table: for every row, a non-zero opertype sets tableFull and
     * lastpos becomes currentIndex, including rows for tables outside tableList. Tables in
     * tableList without a row get one with opertype 0 and lastpos 1, and keep the state
     * initDefaults gave them. index_table must already exist, as createTables ensures.
     */
    public final void loadIndexTable() {
        if (database == null || !database.dbReady) {
            return;
        }
        List<String> pending = new ArrayList<>(tableList);
        Cursor c = database.query("index_table", new String[]{"tablename", "opertype", "lastpos"});
        while (c.moveToNext()) {
            String tname = c.getString(c.getColumnIndex("tablename"));
            int opTypeIdx = c.getInt(c.getColumnIndex("opertype"));
            int lastIdx = c.getInt(c.getColumnIndex("lastpos"));
            pending.remove(tname);
            // For example, a row (inverter_day, 1, 250) resumes that table as full, with the next
            // overwrite at id 250.
            tableFull.put(tname, (opTypeIdx == 0 ? false : true));
            currentIndex.put(tname, lastIdx);
        }
        c.close();
        for (String tname : pending) {
            ContentValues cv = new ContentValues();
            cv.put("tablename", tname);
            cv.put("opertype", 0);
            cv.put("lastpos", 1);
            database.insert(cv, "index_table");
        }
    }

    /**
     * Resets the port to empty: clears per-table state, drops queued tasks, forgets tableList and
     * disables queueing. The device-derived maps from loadTableConfig are kept, and the writer
     * thread stays blocked on the empty queue.
     */
    @Override
    public void open() {
        tableWritten.clear();
        tableFull.clear();
        maxRows.clear();
        currentIndex.clear();
        createSqlByTable.clear();
        writeQueue.clear();
        lastEndSoc = 0;
        tableList.clear();
        enabled = false;

    }


}
