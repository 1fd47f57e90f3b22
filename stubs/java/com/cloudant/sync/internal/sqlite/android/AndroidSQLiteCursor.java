// Stand-in for cloudant-sync-datastore-android (not served): the core's Cursor over an Android cursor.
package com.cloudant.sync.internal.sqlite.android;

import com.cloudant.sync.internal.sqlite.Cursor;

/** The FIELD_TYPE constants of both cursor types have the same values. */
public class AndroidSQLiteCursor implements Cursor {
    private final android.database.Cursor cursor;

    AndroidSQLiteCursor(android.database.Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public int getColumnCount() {
        return cursor.getColumnCount();
    }

    @Override
    public int columnType(int index) {
        return cursor.getType(index);
    }

    @Override
    public String columnName(int index) {
        return cursor.getColumnName(index);
    }

    @Override
    public boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    @Override
    public String getString(int index) {
        return cursor.getString(index);
    }

    @Override
    public int getInt(int index) {
        return cursor.getInt(index);
    }

    @Override
    public long getLong(int index) {
        return cursor.getLong(index);
    }

    @Override
    public float getFloat(int index) {
        return cursor.getFloat(index);
    }

    @Override
    public byte[] getBlob(int index) {
        return cursor.getBlob(index);
    }

    @Override
    public boolean isAfterLast() {
        return cursor.isAfterLast();
    }

    @Override
    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    @Override
    public void close() {
        cursor.close();
    }

    @Override
    public int getColumnIndex(String columnName) {
        return cursor.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return cursor.getColumnIndexOrThrow(columnName);
    }
}
