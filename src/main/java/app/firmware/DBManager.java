/*
 * Opens one SQLite database file, tbbpower.db, in a database folder under a storage root, and
 * wraps update, delete, insert, query and raw SQL calls around it. Each wrapper takes the static
 * lock and, when there is no open database, calls createDatabase to make the folders and file and
 * open them. All wrappers except execSql catch SQL errors, log them, write them as files into
 * logDir through saveErrorLog, and return a default value instead of throwing. createDatabase
 * records its progress in status and rewrites basePath once, so later calls reuse the same folder.
 */
package app.firmware;

import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.support.LogUtil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * Process-wide holder of one SQLite database file under basePath. All reads and writes go
 * through the shared lock.
 */
public class DBManager {

    /**
     * Double-checked singleton reference; volatile so a thread that sees it non-null also sees the
     * fully built object.
     */
    public static volatile DBManager instance;
    /**
     * Storage root from the mid.storage system property; createDatabase appends /database to it on
     * its first successful pass, so afterwards it names the database folder itself.
     */
    public String basePath = System.getProperty("mid.storage", "/storage/card");

    public SQLiteDatabase database = null;
    /**
     * Set true once the database is opened, false when the storage root does not exist.
     */
    public boolean dbReady = false;

    /**
     * Zero-length array used only as a monitor; being static, it is shared by every DBManager, and
     * every wrapper method runs its SQL while holding it.
     */
    public static final byte[] lock = new byte[0];

    public DateFormat dateFormat;
    /**
     * Built from the same property as basePath but fixed at class load, so the /database suffix
     * that createDatabase adds to basePath does not affect it; it lies inside the database folder.
     */
    public static String logDir = System.getProperty("mid.storage", "/storage/card") + "/database/log";
    /**
     * 单次未处理错误量
     */
    public int errorLogLimit = 1000;
    /**
     * Counts error files written; saveErrorLog stops once it passes errorLogLimit, and no method
     * here resets it.
     */
    public int errorLogCount = 0;
    /**
     * Progress of createDatabase: 1 while running, 3 once a database is held, 4 when the storage
     * root is missing, 2 on failure, 0 before any call.
     */
    public int status = 0;

    public DBManager(Context context) {
        // The pattern has second resolution; saveErrorLog adds a millisecond timestamp to keep
        // file names apart.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    }

    /**
     * The context matters only on the first call, which creates the instance; later calls return
     * that instance whatever context they pass.
     */
    public static DBManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DBManager.class) {
                if (instance == null) {
                    instance = new DBManager(context);

                }
            }
        }
        return instance;
    }

    public int createDatabase() {
        try {
            if (Objects.nonNull(database)) {
                status = 3;
                return status;
            }
            // Status 1 means a run is under way, so a second caller returns at once instead of
            // creating the file again.
            if (status == 1) {
                return status;
            }
            status = 1;
            File basePathFile = new File(basePath);
            //路径都不存在返回4
            if (!basePathFile.exists()) {
                dbReady = false;
                status = 4;
                return status;
            }
            // The suffix check stops repeated calls from appending twice: /storage/card becomes
            // /storage/card/database and then stays that way.
            if (!basePath.endsWith("/database")) {
                basePath += "/database";
            }
            LogUtil.logInfo("DBManager", "createDB-dbPath:" + basePath);
            File dbPathFile = new File(basePath);
            File dbFile = new File(basePath + "/tbbpower.db");
            if (!dbPathFile.exists()) {
                dbPathFile.mkdir();
                LogUtil.logInfo("DBManager", "createDB-mkdir-dbPath:" + basePath);
            }
            // mkdir creates only the last path level, and logDir sits inside the database folder,
            // so this has to come after that folder is made above.
            File logDirFile = new File(logDir);
            if (!logDirFile.exists()) {
                logDirFile.mkdir();
                LogUtil.logInfo("DBManager", "createDB-mkdir-logDir:" + logDir);
            }
            boolean isFileCreateSuccess = false;
            // createNewFile only makes an empty file, which openOrCreateDatabase below turns into
            // a database; a file that already exists is reused as is.
            if (!dbFile.exists()) {
                try {
                    isFileCreateSuccess = dbFile.createNewFile();
                } catch (IOException e) {
                    LogUtil.logError("DBManager", "createDB-IOException:" + e.getMessage());
                }
            } else {
                isFileCreateSuccess = true;
            }
            LogUtil.logInfo("DBManager", "createDB-isFileCreateSuccess:" + isFileCreateSuccess);
            if (isFileCreateSuccess) {
                if (Objects.isNull(database)) {
                    database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                    LogUtil.logInfo("DBManager", "createDB-打开或者创建数据库成功");
                }
                dbReady = true;
                status = 3;
            } else {
                status = 2;
            }
        } catch (Exception e) {
            status = 2;
            ErrorLogger.logError(e, MessageBuilder.create("createDB-Exception:"), "DBManager");
        }
        return status;
    }

    /**
     * Returns the number of rows changed, or 0 when the database cannot be opened or the update
     * fails.
     */
    public int update(String table, ContentValues values, String where, String[] whereArgs) {
        int num = 0;
        try {
            synchronized (lock) {
                try {
                    ensureOpen();
                    // SQLiteCantOpenDatabaseException is a subclass of SQLException, so catching
                    // it first makes an unopenable database return quietly without writing an
                    // error file.
                    num = database.update(table, values, where, whereArgs);
                } catch (SQLiteCantOpenDatabaseException e) {
                } catch (SQLException e) {
                    LogUtil.logError("DBManager", "update-数据库异常被锁了-SQLException:" + e.getMessage());
                    saveErrorLog(e.getMessage());
                }
            }
        } catch (Exception e) {
        }
        return num;
    }

    /**
     * Returns the deleted row count, or -1 on failure; the finally ends the transaction, which
     * commits only if setTransactionSuccessful was reached.
     */
    public int delete(String table, String where, String[] whereArgs) {
        int num = -1;
        try {
            synchronized (lock) {
                try {
                    ensureOpen();
                    database.beginTransaction();
                    num = database.delete(table, where, whereArgs);
                    database.setTransactionSuccessful();
                } catch (SQLiteCantOpenDatabaseException e) {
                } catch (Exception e) {
                    LogUtil.logError("DBManager", "delete-数据库异常被锁了-Exception:" + e.getMessage());
                    saveErrorLog(e.getMessage());
                } finally {
                    database.endTransaction();
                }
            }
        } catch (Exception e) {
        }
        return num;
    }

    /**
     * Returns the new row id, or -1 when opening or inserting fails; SQLiteDatabase.insert also
     * reports a failed insert as -1 without throwing.
     */
    public long insert(ContentValues contentValues, String table) {
        long rowId = -1;
        try {
            synchronized (lock) {
                try {
                    ensureOpen();
                    database.beginTransaction();
                    rowId = database.insert(table, null, contentValues);
                    database.setTransactionSuccessful();
                } catch (SQLiteCantOpenDatabaseException e) {
                } catch (SQLException e) {
                    LogUtil.logError("DBManager", "insert-数据库异常被锁了-SQLException:" + e.getMessage());
                    saveErrorLog(e.getMessage());
                } finally {
                    database.endTransaction();
                }
            }
        } catch (Exception e) {
        }
        return rowId;
    }

    /**
     * Selects the given columns from every row; a null columns array selects all columns. The
     * cursor is returned open for the caller to close, or null on failure.
     */
    public Cursor query(String table, String[] columns) {
        Cursor cursor = null;
        try {
            synchronized (lock) {
                ensureDatabase();
                try {
                    cursor = database.query(table, columns
                            , null, null, null, null, null);
                } catch (SQLiteCantOpenDatabaseException e) {
                } catch (SQLException e) {
                    LogUtil.logError("DBManager", "query2-数据库异常被锁了-SQLException:" + e.getMessage());
                    saveErrorLog(e.getMessage());
                }
            }
        } catch (Exception e) {
        }
        return cursor;
    }

    /**
     * Like query but with a WHERE clause; each ? in selection is bound in order from
     * selectionArgs.
     */
    public Cursor queryWithSelection(String table, String[] projections, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            synchronized (lock) {
                ensureDatabase();
                try {
                    cursor = database.query(table, projections
                            , selection, selectionArgs, null, null, null);
                } catch (SQLiteCantOpenDatabaseException e) {
                } catch (SQLException e) {
                    LogUtil.logError("DBManager", "query4-数据库异常被锁了-SQLException:" + e.getMessage());
                    saveErrorLog(e.getMessage());
                }
            }
        } catch (Exception e) {
        }
        return cursor;
    }


    /**
     * Takes the shared lock but catches nothing. SQL errors reach the caller, and nothing runs if
     * the database still isn't open.
     */
    public void execSql(String sql) {
        synchronized (lock) {
            if (Objects.isNull(database) || !database.isOpen()) {
                createDatabase();
            }
            if (Objects.nonNull(database) && database.isOpen()) {
                database.execSQL(sql);
            }
        }
    }

    /**
     * Same check as ensureOpen; the query methods call it while holding lock.
     */
    public final void ensureDatabase() {
        if (Objects.isNull(database) || !database.isOpen()) {
            createDatabase();
        }
    }

    /**
     * Logs and stores SQL errors instead of letting them reach the caller as execSql does.
     */
    public void execSqlLocked(String sql) {
        try {
            synchronized (lock) {
                try {
                    ensureOpen();
                    database.execSQL(sql);
                } catch (SQLiteCantOpenDatabaseException e) {
                } catch (SQLException e) {
                    LogUtil.logError("DBManager", "excute-数据库异常被锁了-SQLException:" + e.getMessage());
                    saveErrorLog(e.getMessage());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs sql with no bound arguments and returns the open cursor, or null on failure.
     */
    public Cursor rawQuery(String sql) {
        Cursor cursor = null;
        try {
            synchronized (lock) {
                ensureDatabase();
                try {
                    cursor = database.rawQuery(sql, null);
                } catch (SQLiteCantOpenDatabaseException e) {
                } catch (SQLException e) {
                    LogUtil.logError("DBManager", "queryBySql1-数据库异常被锁了-SQLException:" + e.getMessage());
                    saveErrorLog(e.getMessage());
                }
            }
        } catch (Exception e) {
        }
        return cursor;
    }

    /**
     * Callers run this inside their try, so if createDatabase leaves no database the next call on
     * it throws and the wrapper catches that.
     */
    public void ensureOpen() {
        if (Objects.isNull(database) || !database.isOpen()) {
            createDatabase();
        }
    }

    /**
     * 存到本地
     */
    public void saveErrorLog(String errInfo) {
        // With the default limit of 1000, files are written while errorLogCount is 0 through 1000,
        // so at most 1001; the count rises only after a successful write.
        if (errorLogCount > errorLogLimit) {
            return;
        }
        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            // Joins the second-resolution time and the millisecond timestamp, so two errors in the
            // same second still get separate files unless they share a millisecond.
            String errorLogPath = logDir + "/error-info-" + time + "-" +
                    timestamp + ".log";
            File file = new File(errorLogPath);
            // try-with-resources closes the writer, which flushes the text; OutputStreamWriter
            // without a charset uses the platform default.
            try (FileOutputStream fos = new FileOutputStream(file);
                 BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos))) {
                bw.write(errInfo);
            }
            errorLogCount++;
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("saveErrInfoToFile-Exception:"), "DBManager");
        }
    }

}
