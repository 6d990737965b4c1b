// Stand-in for the manager app's content provider (content://com.milera.manager.DataProvider/dataInfo),
// which belongs to another program that is not part of this project. It keeps the one row it was given:
// insert stores its user (JSON text), tactics (JSON text) and manageStatus (int), query returns that row.
// It is not in this app's manifest: tests register it where the manager app would be installed.
package com.milera.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class DataProvider extends ContentProvider {
    private static final String[] COLUMNS = {"user", "tactics", "manageStatus"};
    private ContentValues row;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (row != null) {
            cursor.addRow(new Object[]{row.getAsString("user"), row.getAsString("tactics"), row.getAsInteger("manageStatus")});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        row = new ContentValues(values);
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
