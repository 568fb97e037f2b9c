/*
 * Stores video records in one SQLite table inside an app-private database file, creating the file
 * when the object is built and the table if it is absent. Each operation opens its own connection
 * through openForRead or openForWrite, runs one statement or query, and closes the connection
 * before returning, so no connection is kept between calls. The fair read-write lock is held only
 * while a connection is being opened. If the table could not be ensured at construction, ready
 * stays false and later queries return no rows while inserts, deletes and resets change nothing.
 */
package cn.m4399.operate.k5.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.util.AppContext;
import cn.m4399.operate.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Interact with SQLiteDatabase.
 *
 */
class VideoTable {
    // Create a read-write lock.
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    // Specify the read lock for reading.
    private final Lock readLock = lock.readLock();
    // Specify the write lock for writing.
    private final Lock writeLock = lock.writeLock();

    /**
     * Absolute path of the database file under the app-private "databases" directory; every open
     * uses this path.
     */
    private final File dbFile;
    private final String tableName;
    private final String insertSql;
    private final String selectSql;
    private final String orderSql;
    /**
     * Result of ensureTable at construction; false when the database could not be opened writable
     * or table creation threw, and each public operation checks it before touching the table.
     */
    private final boolean ready;

    /**
     * Throws SQLException only when the folder or file cannot be created; errors while ensuring
     * the table are logged instead and leave ready false.
     */
    VideoTable(String dbName, String tableName) {
        dbFile = getDbFile(dbName);
        if (dbFile == null) {
            throw new SQLException("Create database failed!");
        }
        this.tableName = tableName;
        // The ten placeholders bind positionally to the ten columns declared in buildCreateSql, so
        // video.toValues must supply values in that column order; OR IGNORE makes an insert with
        // an existing key keep the stored row and raise no error.
        insertSql = "INSERT OR IGNORE INTO " + tableName + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + tableName;
        // Appended after any where clause so query results come newest createdAt first.
        orderSql = "ORDER BY createdAt DESC";
        //When you create this object, you should try to create the table first.
        boolean isReady = false;
        try {
            isReady = ensureTable();
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.log("Init database error: " + e.getMessage());
        }
        ready = isReady;
    }

    /**
     * The column order here fixes the positional order that insertSql relies on, and key is the
     * primary key that deleteByKey and OR IGNORE use.
     */
    private String buildCreateSql() {
        return "CREATE TABLE " + tableName +
                " (key VARCHAR(32) PRIMARY KEY, " +
                "type INTEGER, " +
                "uid VARCHAR(32), " +
                "mp4 VARCHAR(128), " +
                "duration INTEGER, " +
                "thumbnail VARCHAR(128), " +
                "createdAt INTEGER, " +
                "updatedAt INTEGER, " +
                "published INTEGER, " +
                "origin VARCHAR(32))";
    }

    /**
     * Opens, creating if needed, the database at dbFile and returns null when that throws
     * SQLException; the caller must check for null and close the returned connection.
     */
    private SQLiteDatabase openForRead() {
        readLock.lock();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Open database error: %s", e.getMessage());
        } finally {
            readLock.unlock();
        }
        return db;
    }

    /**
     * Creates the private folder and an empty file when either is missing, returning null if
     * mkdirs or createNewFile fails or an IOException occurs; an existing file is reused
     * unchanged.
     */
    private File getDbFile(String dbName) {
        Context context = AppContext.getContext();
        File folderFile = context.getDir("databases", Context.MODE_PRIVATE);
        if (!folderFile.exists()) {
            if (!folderFile.mkdirs()) {
                return null;
            }
        }
        File dbFile = new File(folderFile.getAbsoluteFile() + File.separator + dbName);
        if (!dbFile.exists()) {
            try {
                if (!dbFile.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                Logger.log(e.getMessage());
                return null;
            }
        }
        return dbFile;
    }

    /**
     * Same as openForRead but under the write lock, so opens for writing wait for any open in
     * progress; the lock is fair, so waiting threads get it in arrival order.
     */
    private SQLiteDatabase openForWrite() {
        writeLock.lock();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Open database error: %s", e.getMessage());
        } finally {
            writeLock.unlock();
        }
        return db;
    }

    /**
     * Returns false when no writable open connection is available; otherwise looks up the table
     * name in sqlite_master and runs CREATE only when no row is found, so existing data survives a
     * new VideoTable. SQLException from the lookup or the create reaches the constructor.
     */
    private boolean ensureTable() throws SQLException {
        SQLiteDatabase db = openForWrite();
        if (db == null || !db.isOpen() || db.isReadOnly()) {
            return false;
        }

        String existTableSql = "SELECT DISTINCT tbl_name from sqlite_master"
                + " WHERE tbl_name = '" + tableName + "'";

        // A null cursor is treated the same as an empty result, so the table is created.
        Cursor cursor = db.rawQuery(existTableSql, null);
        String createSql = buildCreateSql();
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                db.execSQL(createSql);
            }
            cursor.close();
        } else {
            db.execSQL(createSql);
        }
        db.close();
        return true;
    }

    /**
     * Builds the array from the cursor count and fills it in cursor order; returns an empty array
     * when not ready or no open connection is available.
     */
    private VideoRecord[] queryWhere(String where) {
        VideoRecord[] videos = new VideoRecord[0];
        SQLiteDatabase db = openForRead();
        if (!ready || db == null || !db.isOpen()) {
            return videos;
        }

        // Example: queryByType(1) runs "SELECT * FROM <table> WHERE type=1 ORDER BY createdAt
        // DESC"; with the empty where of queryAll the two spaces still form valid SQL.
        Cursor cursor = db.rawQuery(selectSql + " " + where + " " + orderSql, null);
        Logger.debug("Query Model: %s", selectSql + " " + where + " " + orderSql);
        if (cursor != null) {
            videos = new VideoRecord[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                videos[i] = VideoRecord.fromCursor(cursor);
                i++;
            }
            cursor.close();
        }
        db.close();
        return videos;
    }

    /**
     * Runs inside a transaction; on SQLException the stack trace is printed and endTransaction
     * runs without the success mark, so the insert is rolled back.
     */
    void insert(VideoRecord video) {
        SQLiteDatabase db = openForWrite();
        if (!ready || db == null || !db.isOpen()) {
            return;
        }

        db.beginTransaction();
        try {
            db.execSQL(insertSql, video.toValues());
            Logger.info("Add a new VideoModel %s in TABLE %s", video, tableName);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * The key is bound as an argument; when no row matches, the table is unchanged and no error is
     * raised.
     */
    void deleteByKey(String key) {
        SQLiteDatabase db = openForWrite();
        if (!ready || db == null || !db.isOpen()) {
            return;
        }
        db.beginTransaction();
        try {
            Logger.log("Delete an VideoModel: " + key);
            db.delete(tableName, "key=?", new String[]{key});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    VideoRecord[] queryByType(int type) {
        return queryWhere("WHERE type=" + type);
    }

    /**
     * Returns the newest matching record, the first after the descending order, or null when none
     * matches; a null mp4 becomes the text "null" through String.valueOf. Example: a'b is queried
     * as 'a''b'.
     */
    VideoRecord queryByMp4(String mp4) {
        // Quotes in the path are escaped for the SQL literal
        VideoRecord[] videoRecords = queryWhere("WHERE mp4='" + String.valueOf(mp4).replace("'", "''") + "'");
        if (videoRecords.length > 0) {
            return videoRecords[0];
        } else {
            return null;
        }
    }

    /**
     * Sets type to 0 and createdAt to now for every row with this mp4 path, which moves it to the
     * top of newest-first lists; the update is rolled back if it throws.
     */
    void resetByMp4(String mp4) {
        SQLiteDatabase db = openForWrite();
        if (!ready || db == null || !db.isOpen()) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("type", 0);
        cv.put("createdAt", System.currentTimeMillis());
        db.beginTransaction();
        try {
            db.update(tableName, cv, "mp4=?", new String[]{mp4});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * No where clause, so every row is returned, newest first.
     */
    VideoRecord[] queryAll() {
        return queryWhere("");
    }
}
