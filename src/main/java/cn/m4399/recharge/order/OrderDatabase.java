/*
 * Keeps a local SQLite record of payment orders in one table, with one row per order number, and
 * lets callers add, remove, re-state and list the current user's orders. The constructor chooses
 * the database file, then prunes expired rows or creates the table, and records in ready whether
 * that worked. When setup fails, later writes are skipped and queries return null. Each operation
 * opens the file anew, runs each write in its own transaction, and closes the file before
 * returning. A fair read-write lock guards the opening of the file: queries open it on the read
 * side and changes open it on the write side.
 */
package cn.m4399.recharge.order;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.recharge.config.AppContext;
import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayState;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.SdkLog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class OrderDatabase {
    /** 订单数据库文件 */
    private final File file;
    /** 订单过期时间 */
    private final int expiryMillis = RechargeConfig.getInstance().getPayOrderLifetime() * 60 * 60 * 1000;
    /** 建表语句 */
    private final String createTableSql = "CREATE TABLE " + OrderColumns.TABLE_NAME + " ("
            + "uid VARCHAR(32), "
            + "uname VARCHAR(64), "
            + "gname VARCHAR, "
            + "gunion VARCHAR(16), "
            + "server VARCHAR(8), "
            + "ctype VARCHAR(8), "
            + "mark VARCHAR(32), "
            + "pmoney VARCHAR(8), "
            + "subject VARCHAR, "
            + "ptime VARCHAR(64), "
            + "porder VARCHAR(32) PRIMARY KEY, "
            + "state INTEGER)";
    /** 插入语句 */
    private final String insertSql = "INSERT OR IGNORE INTO " + OrderColumns.TABLE_NAME + " VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Every query selects all columns; query() appends a WHERE clause and then orderSuffix, so
     * rows come back newest ptime first.
     */
    private final String selectSql = "SELECT * FROM " + OrderColumns.TABLE_NAME;
    private final String orderSuffix = "ORDER BY ptime DESC";
    /**
     * True only when initTable finished on a writable database; isAvailable checks it, so after a
     * failed setup writes do nothing and queries return null.
     */
    private final boolean ready;
    /**
     * Fair lock, so waiting openers get it in arrival order; openForRead takes the read side and
     * openForWrite the write side.
     */
    private ReadWriteLock lock;
    private Lock readLock;
    private Lock writeLock;

    /**
     * 缓冲数据库对象
     */
    public OrderDatabase(final String dbPath) {
        lock = new ReentrantReadWriteLock(true);
        readLock = lock.readLock();
        writeLock = lock.writeLock();

        // 缓冲数据库的初始化
        file = getDatabaseFile(dbPath);
        // A null file means neither location could be used, so construction fails instead of
        // producing an object with no file.
        if (null == file) {
            throw new SQLException("Create order database failed!");
        }

        // 初始化数据库的表
        boolean isOk = false;
        // A failure while setting up the table is logged, not thrown, and leaves ready false.
        try {
            isOk = initTable();
        } catch (SQLException e) {
            SdkLog.v("Init database error: " + e.getMessage());
        }
        ready = isOk;
    }

    /**
     * Init tbl. Expired orders in an existing table are removed.
     *
     * @return true if this order database is ready to work
     * @throws android.database.SQLException when we can't init db.
     */
    private boolean initTable() throws SQLException {
        boolean isOk = false;
        // Setup needs a writable open database; otherwise nothing is created and false is
        // returned.
        SQLiteDatabase db = openForWrite();
        if (null != db && db.isOpen() && !db.isReadOnly()) {
            // 查找支付流水表是否存在
            final String condition = "SELECT DISTINCT tbl_name from sqlite_master WHERE "
                    + "tbl_name = '" + OrderColumns.TABLE_NAME + "'";
            // The query returns a row when a table with this name exists and no rows otherwise.
            Cursor cursor = db.rawQuery(condition, null);
            // A null cursor is treated like a missing table, so the table is created.
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    // 表已经存在，则清除过期数据
                    String where = (System.currentTimeMillis() - expiryMillis) + "";
                    int count = db.delete(OrderColumns.TABLE_NAME, "ptime<?",
                            new String[]{where});
                    SdkLog.v("Remove" + count + " expired order");
                } else {
                    // 建流水表
                    db.execSQL(createTableSql);
                }
                cursor.close();
            } else {
                // 建流水表
                db.execSQL(createTableSql);
            }
            // The setup connection is closed here; each later operation opens its own.
            db.close();
            isOk = true;
        }
        SdkLog.v("m4399SDK.db is ready?: " + isOk);
        return isOk;
    }

    /**
     * insert a order in record
     */
    public void insert(HistoryOrder order) {
        // When the database is unavailable, the order is dropped without notice.
        SQLiteDatabase db = openForWrite();
        if (isAvailable(db)) {
            db.beginTransaction();

            // INSERT OR IGNORE with porder as the primary key means that inserting an existing
            // order number changes nothing; toArray must supply twelve values in table column
            // order.
            try {
                //execute the insert record sql
                db.execSQL(insertSql, order.toArray());
                SdkLog.d("Add a new order in record: " + order);
                //execute successful,mark the transaction as successful
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                // A failed statement leaves the transaction unmarked, so endTransaction rolls it
                // back.
                e.printStackTrace();
            } finally {
                //commit or roll back the transaction
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * delete the order in record
     */
    public void delete(final String orderNo) {
        // Deletes the row whose porder equals orderNo; an unknown number deletes nothing, and the
        // call does nothing when the database is unavailable.
        SQLiteDatabase db = openForWrite();
        if (isAvailable(db)) {
            db.beginTransaction();
            try {
                SdkLog.v("Delete an order: " + orderNo);
                db.delete(OrderColumns.TABLE_NAME, "porder=?", new String[]{orderNo});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * 拼接命令语句：只能查询属于当前用户的订单
     */
    private final String ownerClause() {
        // The trailing space lets callers append AND directly, as queryUnfinished does.
        return "uid=" + Order.getInstance().getUserId() + " ";
    }

    /**
     * Returns null when the database can't be used or the cursor is null, an empty array when
     * nothing matches, and otherwise one HistoryOrder per row in newest-first order; querys binds
     * any ? placeholders in where.
     */
    private HistoryOrder[] query(final String where, final String[] querys) {
        SdkLog.v(where);
        HistoryOrder[] data = null;
        SQLiteDatabase db = openForRead();
        if (isAvailable(db)) {
            Cursor cs = db.rawQuery(selectSql + " " + where + " " + orderSuffix, querys);
            if (null != cs) {
                // The array is sized from the row count before iterating, so each row fills the
                // next slot.
                data = new HistoryOrder[cs.getCount()];
                int i = 0;
                while (cs.moveToNext()) {
                    // Columns are looked up by name, so this mapping does not depend on the column
                    // order of the table.
                    HistoryOrder order = new HistoryOrder(
                            cs.getString(cs.getColumnIndex("uid")),
                            cs.getString(cs.getColumnIndex("uname")),
                            cs.getString(cs.getColumnIndex("gname")),
                            cs.getString(cs.getColumnIndex("gunion")),
                            cs.getString(cs.getColumnIndex("server")),
                            cs.getString(cs.getColumnIndex("ctype")),
                            cs.getString(cs.getColumnIndex("mark")),
                            cs.getString(cs.getColumnIndex("pmoney")),
                            cs.getString(cs.getColumnIndex("subject")),
                            cs.getString(cs.getColumnIndex("ptime")),
                            cs.getString(cs.getColumnIndex("porder")),
                            cs.getInt(cs.getColumnIndex("state")));
                    data[i++] = order;
                }
                cs.close();
            }
            db.close();
        }
        return data;
    }

    public HistoryOrder[] queryUnfinished() {
        // Unfinished means state 3 or 2, limited to the current user's rows.
        String where = "WHERE " + ownerClause() + "AND (state=3 OR state=2)";
        return query(where, null);
    }

    public HistoryOrder[] queryByState(PayState state) {
        // Matches the numeric code of the given PayState, again only for the current user.
        String where = "WHERE state="
                + String.valueOf(state.getCode()) + " AND " + ownerClause();
        return query(where, null);
    }

    /**
     * update the order's status
     */
    public void updateState(final String orderNo, final int status) {
        // Only the state column changes; an order number with no matching row updates nothing.
        SQLiteDatabase db = openForWrite();
        if (isAvailable(db)) {
            ContentValues cv = new ContentValues();
            cv.put("state", status);
            db.beginTransaction();
            try {
                db.update(OrderColumns.TABLE_NAME, cv, "porder=?", new String[]{orderNo});
                SdkLog.v("Update order: " + orderNo + ", " + status);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * 数据库是否可用：数据库初始化成功，且数据库对象不为空并已打开
     */
    private boolean isAvailable(SQLiteDatabase db) {
        // A failed open yields a null db, so it also counts as unavailable.
        return ready && db != null && db.isOpen();
    }

    /**
     * 获取数据库文件对象
     */
    private File getDatabaseFile(final String dbPath) {

        File extFile = FtnnIOUtils.getExternalFile(dbPath);
        // A readable external file is used as is; otherwise the app databases directory is used.
        if (null == extFile || !extFile.canRead()) {
            // 使用应用的 databases 目录来建库
            File dir = AppContext.getContext().getDir("databases", Context.MODE_PRIVATE);
            // Under the private databases directory the file keeps the same relative dbPath.
            extFile = new File(dir.getAbsoluteFile() + File.separator + dbPath);
            if (!extFile.exists()) {
                // create file
                try {
                    // If createNewFile returns false or throws, the result is null and the
                    // constructor throws.
                    if (!extFile.createNewFile()) {
                        extFile = null;
                    }
                } catch (IOException e) {
                    extFile = null;
                    SdkLog.v(e.getMessage());
                }
            }
        }

        return extFile;
    }

    /**
     * open sqlite database,use the readLock
     *
     * @return database
     */
    private SQLiteDatabase openForRead() {
        SQLiteDatabase db = null;
        readLock.lock();
        try {
            // Open failures are logged and return null, which isAvailable then rejects; the read
            // lock is held only for this open call, not for the query that follows.
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
        } catch (SQLException e) {
            e.printStackTrace();
            SdkLog.e("Open database error: %s", e.getMessage());
        } finally {
            readLock.unlock();
        }
        return db;
    }

    /**
     * open sqlite database,use the writeLock
     *
     * @return database
     */
    private SQLiteDatabase openForWrite() {
        SQLiteDatabase db = null;
        writeLock.lock();
        try {
            // Holding the write side excludes any concurrent read or write open while this one
            // runs.
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
        } catch (SQLException e) {
            e.printStackTrace();
            SdkLog.e("Open database error: %s", e.getMessage());
        } finally {
            writeLock.unlock();
        }
        return db;
    }
}
