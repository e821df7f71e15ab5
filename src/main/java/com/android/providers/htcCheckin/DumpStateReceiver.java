package com.android.providers.htcCheckin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.htcCheckin;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Returns system state information (a "bugreport") when requested.
 */
class DumpStateReceiver {
    private static final String TAG = "_DumpStateReceiver";
    private static final String DUMPSTATE = "/system/bin/dumpstate";
    private static final String DUMPCRASH = "/system/bin/dumpcrash";

    /**
     * Simple ContentObserver that filters only on the last crash ID
     * and, when notified, dumps the phone state (via /system/bin/dumpcrash)
     * and fills in the newly added crash report with the phone state (logs).
     */
    private static class CrashReportObserver extends ContentObserver implements Runnable {
        /**
         * Only rows with a higher _id are filled in. This is set once, to the largest existing
         * _id, so crashes that were already stored are never given logs. An empty table leaves it
         * at 0.
         */
        private long mHighestId = 0;  // highest _id for which we can apply an update
        private ContentResolver mContentResolver;

        public CrashReportObserver(Context context) {
            super(new Handler());
            mContentResolver = context.getContentResolver();
            
            // Get the current highest ID in the table.
            Cursor c = null;
            try {
                // Descending order makes the first row the largest _id.
                c = mContentResolver.query(htcCheckin.Crashes.CONTENT_URI, new String[] {
                        "_id", }, null, null, "_id DESC");
            } catch (Exception e) {
                Log.e(TAG, "Could not query Crashes in checkin provider. error: " + e);
            }
            if (c == null) {
                Log.e(TAG, "Couldn't scan crashes database");
            } else {
                if (c.moveToNext()) {
                    mHighestId = c.getLong(0);
                }
                c.close();
            }
        }

        @Override
        public void onChange(boolean selfUpdate) {
            // Delegate work to a new thread
            new Thread(this, "DumpStateReceiver.CrashReportObserver").start();
        }

        /**
         *  Synchronized on this observer only, not against the database.
         */
        public synchronized void run() {
            try {
                Cursor c = mContentResolver.query(htcCheckin.Crashes.CONTENT_URI,
                        null,  // all columns
                        "_id>? AND logs ISNULL",  // selection
                        new String[] { Long.toString(mHighestId) },// selection arguments
                        null);  // no ordering

                // Checking first avoids running dumpcrash when no crash is waiting for logs.
                if (c == null || c.getCount() == 0) {
                    if (c != null) c.close();
                    return;
                }
                c.close();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                dumpStateTo(baos, false);

                ContentValues values = new ContentValues();
                // Bytes are decoded with the platform default charset.
                values.put("logs", new String(baos.toByteArray()));

                // The same selection as the query, so rows added between the query and the update
                // get this dump too.
                int n = mContentResolver.update(htcCheckin.Crashes.CONTENT_URI,
                        values,
                        "_id>? AND logs ISNULL",
                        new String[] { Long.toString(mHighestId) });
                Log.i(TAG, "Added state dump to " + n + " crashes");
            } catch (Throwable t){
                Log.e(TAG, t.toString());
            }
            
        }
    }

    /**
     * Run dumpstate or dumpcrash and write to an outputstream
     * @param os output stream of dumpstate
     * @param dumpFullState True to use dumpstate; otherwise, use dumpcrash.
     */
    public static void dumpStateTo(OutputStream os, boolean dumpFullState) throws IOException {
        String command = dumpFullState ? DUMPSTATE : DUMPCRASH;
        Log.v(TAG, "Running: " + command);
        // Only the process's standard output is captured. An exec failure throws IOException to
        // the caller. A read failure is logged, and whatever was already written to os is kept.
        Process p = Runtime.getRuntime().exec(command);
        DataInputStream in = new DataInputStream(p.getInputStream());

        int total = 0;
        try {
            byte[] buf = new byte[4096];
            for (;;) {
                int nr = in.read(buf, 0, buf.length);
                if (nr == -1) {
                    break;
                }

                total += nr;
                os.write(buf, 0, nr);
            }
        } catch (IOException e) {
            Log.d(TAG, "fail: " + e.toString());
        }
        in.close();

        // Stays -1 if waiting for the process fails.
        int status = -1;
        try {
            status = p.waitFor();
        } catch (Exception e) {
            Log.w(TAG, "Exec " + command + " fail: " + e.toString());
        }

        Log.i(TAG, "Finished: " + total + " bytes read; status " + status);
    }

    public DumpStateReceiver(Context context) {
        ContentResolver r = context.getContentResolver();

        // Add a content observer for crashes
        r.registerContentObserver(htcCheckin.Crashes.CONTENT_URI,
                true,  // notifyForDescendents
                new CrashReportObserver(context));
    }
}
