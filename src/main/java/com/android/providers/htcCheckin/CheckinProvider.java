/*
 * Keeps five SQLite tables in one database and serves them through a content provider, where the
 * first path segment of a URI picks the table. Every query, insert, update and delete first passes
 * the URI through table(), which rejects any segment not in TABLES, then hands the caller's
 * selection and arguments to SQLiteDatabase unchanged. A successful insert, and an update or
 * delete that changes at least one row, notify observers of the URI the caller gave.
 */
package com.android.providers.htcCheckin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Stores the checkin data behind htcCheckin's URIs: the first path segment names the table.
 */
public class CheckinProvider extends ContentProvider {
    /**
     * The helper opens this file in the app's database directory; a new name means a new, empty
     * database.
     */
    private static final String DATABASE_NAME = "htcCheckin.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Must match the table names created in DatabaseHelper.onCreate, or table() accepts a name
     * that SQLite then cannot find.
     */
    private static final List<String> TABLES =
            Arrays.asList("events", "stats", "properties", "crashes", "message");

    /**
     * Set in onCreate; the helper opens the database, and creates the tables, only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, when the database file does not yet exist.
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " tag TEXT NOT NULL, value TEXT, date INTEGER NOT NULL)");
            // Each insert adds a row; rows with the same tag are not merged here.
            db.execSQL("CREATE TABLE stats (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " tag TEXT NOT NULL, count INTEGER, sum REAL)");
            // One row a tag: a new value replaces the old.
            db.execSQL("CREATE TABLE properties (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " tag TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)");
            db.execSQL("CREATE TABLE crashes (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " data TEXT, logs TEXT)");
            db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " link TEXT, version TEXT, feature TEXT, size TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is only the first version.
        }
    }

    @Override
    public boolean onCreate() {
        // Building the helper does not open the file, so provider start stays cheap.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return table;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // An id in the URI is not applied, and there is no grouping.
        return mOpenHelper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Every table reports the directory type, even for a URI that ends in an id.
        return "vnd.android.cursor.dir/" + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite returns -1 when the row is rejected, for example an events row without the NOT
        // NULL tag or date; the caller then gets null and no notification is sent.
        long rowId = mOpenHelper.getWritableDatabase().insert(table(uri), null, values);
        if (rowId < 0) {
            return null;
        }
        notifyChange(uri);
        // Example: inserting into .../events as row 12 returns .../events/12.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(table(uri), values, selection,
                selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
