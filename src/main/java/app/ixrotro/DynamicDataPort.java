/*
 * Keeps timestamp-keyed tables of double columns in the database that DBManager returns, and
 * writes rows to them on a background thread. Callers create a table with createTable or extend
 * one with addMissingColumns, and both of these set enabled. Tasks placed on writeQueue are taken
 * by QueueWorker and passed to insertWithLimit. insertWithLimit updates the row that has the same
 * timestamp, or inserts a new row after deleting the oldest one once the table's entry in
 * maxRecords is reached. getInstance returns the single shared port, and open discards queued
 * writes.
 */
package app.ixrotro;

import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.firmware.DBManager;
import app.protocol.DataSource;
import app.support.LogUtil;
import device.base.BasePort;
import storage.DbWriteTask;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class DynamicDataPort extends BasePort
{
    /**
     * Written once under the class lock in getInstance; volatile lets the unlocked first check
     * there see a fully built object.
     */
    public static volatile DynamicDataPort instance;
    public DBManager database;
    /**
     * Per-table row limit read by insertWithLimit; a table with no entry here never gets inserts,
     * only updates of rows it already holds.
     */
    public HashMap<String, Integer> maxRecords = new HashMap<>();
    /**
     * Holds at most 500 pending writes; QueueWorker is its consumer in this class, and open
     * empties it.
     */
    public LinkedBlockingQueue<DbWriteTask> writeQueue = new LinkedBlockingQueue<DbWriteTask>(500);
    public QueueWorker workerThread = null;
    public boolean enabled = false;
    public DynamicDataPort(Context context)
    {
        super(context);
        LogUtil.logInfo("DynamicDataBasePort", "DataBasePort-构造函数");
        database = DBManager.getInstance(context);
        if (workerThread == null)
        {
            // On a new object workerThread is still null, so this branch builds the thread and the
            // start below runs it.
            workerThread = new QueueWorker();
            workerThread.setName("DataBaseThread");
        }
        else if (workerThread.getState() == Thread.State.TERMINATED)
        {
            //该线程已结束
        }
        else
        {
            return;
        }

        workerThread.start();
    }

    public static DynamicDataPort getInstance(Context context)
    {
        // Double-checked locking: the outer check skips the lock once the port exists, and the
        // inner one stops two threads that both saw null from building two ports.
        if (instance == null)
        {
            //自己创建端口
            synchronized (DynamicDataPort.class)
            {
                if (instance == null)
                {
                    instance = new DynamicDataPort(context);
                }
            }
        }
        return instance;
    }

    public final long insertWithLimit(String table, String[] columns, String selection, String[] selectionArgs, ContentValues values) {
        // -1 means nothing was written; the same value comes back when the table has no limit in
        // maxRecords.
        if (database == null || !database.dbReady) {
            return -1;
        }

        // 查询是否存在对应的记录
        Cursor cursor = database.queryWithSelection(table, columns, selection, selectionArgs);
        // A row matching the selection (the worker passes timestamp=?) is overwritten in place,
        // and the return is then the update count, not a row id.
        if (cursor.moveToNext()) {
            // 存在则更新记录
            long count = database.update(table, values, selection, selectionArgs);
            cursor.close(); // 确保关闭Cursor
            return count;
        }

        cursor.close(); // 如果没有找到记录，关闭Cursor

        // 查询表中的记录数
        String countSql = "select count(*) from " + table + ";";
        // Rows are counted only when no matching row exists, so an update never causes a deletion.
        Cursor countCursor = database.rawQuery(countSql);
        int count = 0;
        if (countCursor.moveToNext()) {
            count = countCursor.getInt(0);
            countCursor.close(); // 确保关闭Cursor
        }

        // 检查表的最大记录数，未设置最大记录数的表不插入
        long result = -1;
        Integer maxCount = this.maxRecords.get(table);
        if (maxCount != null) {
            // Example: a limit of 100 with 100 rows present deletes the row with the smallest
            // timestamp, and the insert brings the table back to 100. Only one row is removed per
            // call.
            if (count >= maxCount) {
                // 删除最旧的记录
                String deleteSql = "delete from " + table + " where timestamp = (select timestamp from " + table + " order by timestamp limit 1);";
                Log.i("DynamicDataBasePort", "deleteOldestDataAndInsert: " + deleteSql);
                database.execSqlLocked(deleteSql);
                LogUtil.logInfo("DynamicDataBasePort", "超出最大设置条目：" + maxCount + " 先删除最旧的数据");
            }

            // 执行插入操作
            result = database.insert(values, table);
        }

        return result; // 返回插入操作的结果
    }

    /**
     * Exact product through BigDecimal, e.g. b=3 and a="1.25" give "3.75"; a non-numeric a makes
     * the BigDecimal constructor throw NumberFormatException.
     */
    public final String multiplyToString(long b, String a) {
        // 将基本类型转换为BigDecimal
        BigDecimal bigB = new BigDecimal(b);
        BigDecimal bigA = new BigDecimal(a);

        // 进行乘法运算
        BigDecimal result = bigB.multiply(bigA);

        // String.valueOf uses BigDecimal.toString, which can give exponent form, e.g. a="1E3" and
        // b=2 give "2E+3".
        return String.valueOf(result);
    }

    public final void addMissingColumns(String tableName, List<DataSource> dataSources) {
        List<String> missingColumns = new ArrayList<>();
        List<String> exitColumn = new ArrayList<>();
        // 查询表中的所有列名
        Cursor cursor = database.rawQuery("pragma table_info(" + tableName + ")");
        // A null cursor leaves the list of existing columns empty, so every field is treated as
        // missing.
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // 从Cursor中获取列名
                int nameIndex = cursor.getColumnIndex("name");
                if (nameIndex != -1)
                {
                    String columnName = cursor.getString(nameIndex);
                    exitColumn.add(columnName);
                }
            }
            // 关闭Cursor
            cursor.close();
        }
        LogUtil.logInfo("DynamicDataBasePort","当前数据表："+tableName+" 存在的列名："+exitColumn);
        // 遍历数据源，检查列名是否存在于表中
        for (int i = 0; i < dataSources.size(); i++)
        {
            String tableField = dataSources.get(i).getTableField();
            if (!exitColumn.contains(tableField))
            {
                missingColumns.add(tableField);
            }
        }
        LogUtil.logInfo("DynamicDataBasePort","当前数据表："+tableName+" 需要新建的列："+missingColumns);
        if(!missingColumns.isEmpty())
        {
            // 执行 ALTER TABLE 添加缺失的列
            for (int i = 0; i < missingColumns.size(); i++)
            {
                String sql = "alter table " + tableName + " add column " + missingColumns.get(i) + " double default 0;";
                LogUtil.logInfo("DynamicDataBasePort","当前数据表："+tableName+" 执行新建列："+sql);
                database.execSqlLocked(sql);
            }
        }
        // Set even when no column had to be added.
        enabled = true;
    }

    /**
     * Example: fields a and b give "timestamp integer primary key default 0,a double default 0,b
     * double default 0". Because of "if not exists" an existing table stays unchanged, so new
     * fields for it need addMissingColumns.
     */
    public final void createTable(String tableName, List<DataSource> dataSources) {
        String columns = "";
        for(int i=0;i<dataSources.size();i++)
        {
            String column = dataSources.get(i).getTableField();
            columns+=column+" double default 0,";
        }
        // Drops the comma left after the last column.
        if(columns.endsWith(","))
        {
            columns = columns.substring(0,columns.length()-1);
        }
        String sql = "create table if not exists "+tableName+" (timestamp integer primary key default 0," + columns +");";
        LogUtil.logInfo("DynamicDataBasePort","createTable: "+sql);
        database.execSql(sql);
        enabled = true;
    }
    /**
     * Consumer of writeQueue; take blocks while the queue is empty.
     */
    public class QueueWorker extends Thread
    {
        @Override
        public void run()
        {
            super.run();
            // The loop has no exit: any exception, interruption included, is logged and the next
            // task is taken.
            while (true)
            {
                try
                {
                    DbWriteTask task = writeQueue.take();
                    if (task != null)
                    {
                        // whereArgs fills the timestamp=? selection, so a task whose timestamp
                        // already exists updates that row instead of adding one.
                        insertWithLimit(task.table,new String[] { "timestamp" },"timestamp=?",task.whereArgs,task.values);
                    }
                    // Pauses 10 ms after each task before taking the next one.
                    sleep(10);
                } catch (Exception ex) {
                    ErrorLogger.logError(ex, MessageBuilder.create("proccessRunable-Exception:"),"DynamicDataBasePort");
                }
            }
        }
    }
    @Override
    public void open()
    {
        // Discards writes still waiting; a task the worker has already taken still runs.
        writeQueue.clear();
    }
}
