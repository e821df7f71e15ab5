/*
 * Tests that dialing a secret code stores the matching desired build as the single DESIRED_BUILD
 * property and broadcasts a checkin request. dial() imitates the system's delivery by resolving
 * the receivers whose manifest filters match a SECRET_CODE intent and calling each one's onReceive
 * directly; CheckinProtocolTest reuses it. Results are read back as the properties table written
 * as tag=value; pairs and as the broadcasts the application sent.
 */
package com.android.providers.htcCheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.htcCheckin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: a secret code picks the desired build. */
@RunWith(RobolectricTestRunner.class)
public class SecretCodeReceiverTest {
    /** Delivers the code to the receivers that the manifest's filters pick, as the system does. */
    static void dial(String code) throws Exception {
        // The code travels as the host of an android_secret_code URI, so receivers are chosen by
        // filters that match on scheme and host.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://" + code));
        // Each matching receiver is built by reflection, so it needs a public no-argument
        // constructor; with no match nothing runs.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getConstructor()
                    .newInstance()).onReceive(app, intent);
        }
    }

    /**
     * Returns "" when the table is empty; each row adds "tag=value;".
     */
    private static String properties() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                htcCheckin.Properties.CONTENT_URI, new String[] {"tag", "value"}, null, null, null)) {
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) rows.append(c.getString(0)).append('=').append(c.getString(1)).append(';');
            return rows.toString();
        }
    }

    @Test
    public void eachCodeSetsItsBuildAndRequestsACheckin() throws Exception {
        // Code and expected build pairs; the last code maps to an empty build.
        String[][] codes = {{"682", "dogfood"}, {"682364", "dogfood-eng"},
                {"682226", "canary"}, {"682668", ""}};
        // Each dial replaces the one DESIRED_BUILD row, since the tag column is UNIQUE with
        // REPLACE on conflict, so exactly one row is expected every time.
        for (String[] code : codes) {
            dial(code[0]);
            assertEquals("DESIRED_BUILD=" + code[1] + ";", properties());
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The checkin request is expected to be the last broadcast sent.
            Intent checkin = sent.get(sent.size() - 1);
            assertEquals("android.server.HTCcheckin.CHECKIN", checkin.getAction());
            assertEquals(code[1], checkin.getStringExtra("DESIRED_BUILD"));
            assertEquals("secretcode", checkin.getStringExtra("intentSource"));
        }
    }

    @Test
    public void unknownCodeOrNoDataChangesNothing() throws Exception {
        // Neither an unrecognized code nor an intent without data may write a property or send a
        // broadcast.
        dial("682999");
        // Called directly, since dial() always attaches a data URI.
        new SecretCodeReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("android.provider.Telephony.SECRET_CODE"));
        assertEquals("", properties());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
