// Stand-in for cloudant-sync-datastore-android's SQLite provider (not served; -core loads it by name on
// Android): the core's SQLDatabase over android.database.sqlite.
package com.cloudant.sync.internal.sqlite.android;

import android.database.sqlite.SQLiteDatabase;

import com.cloudant.sync.internal.android.ContentValues;
import com.cloudant.sync.internal.sqlite.Cursor;
import com.cloudant.sync.internal.sqlite.SQLDatabase;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

public class AndroidSQLite extends SQLDatabase {
    private final SQLiteDatabase database;

    private AndroidSQLite(SQLiteDatabase database) {
        this.database = database;
        this.filename = database.getPath();
    }

    /** A null path opens an in-memory database. */
    public static AndroidSQLite open(File path) {
        return new AndroidSQLite(path == null ? SQLiteDatabase.create(null) : SQLiteDatabase.openOrCreateDatabase(path, null));
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        try {
            database.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        try {
            database.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public void compactDatabase() {
        database.execSQL("VACUUM");
    }

    @Override
    public int getVersion() {
        return database.getVersion();
    }

    @Override
    public void open() {
        // opened by open(File)
    }

    @Override
    public void close() {
        database.close();
    }

    @Override
    public boolean isOpen() {
        return database.isOpen();
    }

    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, toAndroid(values), whereClause, whereArgs);
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) throws SQLException {
        try {
            return new AndroidSQLiteCursor(database.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    @Override
    public long insert(String table, ContentValues values) {
        return database.insert(table, null, toAndroid(values));
    }

    /** The conflict constants of SQLDatabase and SQLiteDatabase have the same values. */
    @Override
    public long insertWithOnConflict(String table, ContentValues values, int conflictAlgorithm) {
        return database.insertWithOnConflict(table, null, toAndroid(values), conflictAlgorithm);
    }

    private static android.content.ContentValues toAndroid(ContentValues values) {
        android.content.ContentValues result = new android.content.ContentValues(values.size());
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) result.putNull(key);
            else if (value instanceof String) result.put(key, (String) value);
            else if (value instanceof Long) result.put(key, (Long) value);
            else if (value instanceof Integer) result.put(key, (Integer) value);
            else if (value instanceof Short) result.put(key, (Short) value);
            else if (value instanceof Byte) result.put(key, (Byte) value);
            else if (value instanceof Double) result.put(key, (Double) value);
            else if (value instanceof Float) result.put(key, (Float) value);
            else if (value instanceof Boolean) result.put(key, (Boolean) value);
            else if (value instanceof byte[]) result.put(key, (byte[]) value);
            else result.put(key, value.toString());
        }
        return result;
    }
}
