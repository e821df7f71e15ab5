/*
 * Tests of DumpStateReceiver under Robolectric. The first inserts two crash rows into the checkin
 * provider and waits until the row inserted with null logs gets a crash dump, while the row that
 * already had logs keeps them; the second writes a full dump to a byte stream and checks its
 * header and processes section.
 */
package com.android.providers.htcCheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.htcCheckin;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 5 and 6: state dumps. */
@RunWith(RobolectricTestRunner.class)
public class DumpStateReceiverTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Finds the row by the _id at the end of the URI that insert returned; it gives null while
     * logs are unset, and moveToFirst assumes the row exists.
     */
    private String logs(Uri crash) {
        try (Cursor c = resolver.query(htcCheckin.Crashes.CONTENT_URI, new String[] {"logs"},
                "_id=?", new String[] {crash.getLastPathSegment()}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Returns the new row's URI, which logs() reads back.
     */
    private Uri crash(String logs) {
        ContentValues values = new ContentValues();
        values.put("data", "java.lang.NullPointerException");
        values.put("logs", logs);
        return resolver.insert(htcCheckin.Crashes.CONTENT_URI, values);
    }

    @Test
    public void newCrashGetsTheCrashDump() throws Exception {
        Uri older = crash("earlier logs");
        Uri crash = crash(null);
        // Running the main looper's queued work lets the receiver react to the new rows before
        // polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 100 times at 100 ms, about 10 seconds, because the dump may be written after
        // the looper is idle.
        for (int n = 0; n < 100 && logs(crash) == null; n++) {
            Thread.sleep(100);
        }
        // The logs are the assertion message, so a failure shows what was written instead.
        assertTrue(logs(crash), logs(crash).startsWith("== dumpcrash: "));
        assertEquals("earlier logs", logs(older));
    }

    @Test
    public void fullDumpIsWhatDumpstatePrints() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The true flag asks for the full dump, whose output starts with the dumpstate header.
        DumpStateReceiver.dumpStateTo(os, true);
        assertTrue(os.toString().startsWith("== dumpstate: "));
        assertTrue(os.toString().contains("-- processes --"));
    }
}
