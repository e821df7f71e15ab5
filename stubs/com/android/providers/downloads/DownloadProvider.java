/*
 * Stand-in for the phone's download provider (authority "downloads"): it keeps the download rows
 * that the app inserts and reads, and fetches nothing. A test finishes a download as the download
 * manager would: it sets status and _data, then sends DOWNLOAD_COMPLETED with the row's URI to
 * the row's notificationpackage/notificationclass. Tests register it with
 * Robolectric.setupContentProvider.
 */
package com.android.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Downloads;

public class DownloadProvider extends ContentProvider {
    private static final String TABLE = "downloads";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " uri TEXT, entity TEXT, hint TEXT, _data TEXT, title TEXT,"
                + " destination INTEGER, visibility INTEGER, restriction INTEGER,"
                + " otaupdate BOOLEAN, no_integrity BOOLEAN, otheruid TEXT,"
                + " notificationpackage TEXT, notificationclass TEXT, notificationextras TEXT,"
                + " status INTEGER, lastmod INTEGER)");
        return true;
    }

    /** An item URI ends in the row's _id, which narrows the selection. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        return DatabaseUtils.concatenateWhere(selection, "_id=?");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) return selectionArgs;
        return DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[] {uri.getLastPathSegment()});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query(TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("status")) {
            row.put("status", Downloads.Impl.STATUS_PENDING);
        }
        row.put("lastmod", System.currentTimeMillis());
        long id = mDb.insert(TABLE, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(Downloads.Impl.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
    }
}
