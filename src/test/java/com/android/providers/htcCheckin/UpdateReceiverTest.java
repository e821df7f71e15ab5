/*
 * Tests of UpdateReceiver's firmware update flow under Robolectric, against the download provider
 * registered under authority "downloads" and a RecoverySystemService object registered as the
 * "recovery" binder service. Tests insert download rows directly, send the receiver's actions with
 * UpdateReceiver.PERMISSION and run the main looper, then end downloads as the download manager
 * does by updating status and _data and broadcasting to the notification class. Assertions read
 * events, download rows and message rows back as space-joined strings and look up the last
 * broadcast of an action.
 */
package com.android.providers.htcCheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IRecoverySystem;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Downloads;
import android.provider.htcCheckin;

import com.android.providers.downloads.DownloadProvider;
import com.android.server.RecoverySystemService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

/** Jobs 7 to 11: firmware updates, from the broadcasts that start them. */
@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {
    private static final String URL = "http://fota.test/update.zip";
    private static final String CHECKIN = "android.server.HTCcheckin.CHECKIN";
    private static final String PACKAGE = "com.android.providers.htcCheckin";
    /**
     * The nested receiver named as notificationclass in the download rows; finish() addresses its
     * broadcasts to it.
     */
    private static final String NOTIFY_CLASS = PACKAGE + ".UpdateReceiver$DownloadCompletedBroadcastReceiver";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Its command field records what the receiver wrote for recovery, checked in the install test.
     */
    private final RecoverySystemService recovery = new RecoverySystemService();
    private File file;

    @Before
    public void setUp() throws Exception {
        // Registered again for every test over a new in-memory database, so the first download
        // inserted in a test gets _id 1, which later tests rely on.
        Robolectric.setupContentProvider(DownloadProvider.class, "downloads");
        ShadowServiceManager.addBinderService("recovery", IRecoverySystem.class, recovery);
        // A fresh file in the cache directory, written as _data of every download row.
        file = File.createTempFile("update", ".zip", app.getCacheDir());
        // An update from an earlier test may still be current: checkin cancels it.
        send(new Intent(UpdateReceiver.CANCEL_ACTION).putExtra("name", CHECKIN));
    }

    /**
     * Idling the main looper runs the receivers before the method returns, so assertions can
     * follow at once.
     */
    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent, UpdateReceiver.PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An update offer: the data URI is the package URL, the message becomes the download title,
     * and name must be CHECKIN or the offer is ignored.
     */
    private static Intent update() {
        return new Intent(UpdateReceiver.UPDATE_ACTION, Uri.parse(URL)).putExtra("name", CHECKIN)
                .putExtra("message", "System update").putExtra("promptVersion", "2.0");
    }

    /**
     * Inserts a download row the way this app or another package would, pointing at the shared
     * temp file.
     */
    private Uri download(String url, String notificationPackage, int status) {
        ContentValues values = new ContentValues();
        values.put("entity", url);
        values.put("notificationpackage", notificationPackage);
        values.put("notificationclass", NOTIFY_CLASS);
        values.put("status", status);
        values.put("_data", file.getPath());
        return resolver.insert(Downloads.Impl.CONTENT_URI, values);
    }

    /** Ends a download as the download manager does: sets its status, then tells the app. */
    private void finish(Uri download, int status, String action) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("_data", file.getPath());
        resolver.update(download, values, null, null);
        app.sendBroadcast(new Intent(action, download).setClassName(PACKAGE, NOTIFY_CLASS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the chosen columns with spaces in _id order; a null column shows as "null".
     */
    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(uri, columns, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(String.valueOf(c.getString(0)));
                for (int n = 1; n < columns.length; n++) row.append(' ').append(c.getString(n));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private List<String> events() {
        return rows(htcCheckin.Events.CONTENT_URI, "tag", "value");
    }

    private List<String> downloads() {
        return rows(Downloads.Impl.CONTENT_URI, "entity", "notificationpackage");
    }

    /**
     * Returns the last broadcast with that action, or null if none was sent.
     */
    private static Intent sent(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    @Test
    public void offeredUpdateIsDownloaded() {
        // An older download of this app and one of another package exist before the offer.
        download("http://fota.test/old.zip", PACKAGE, Downloads.Impl.STATUS_SUCCESS);
        download("http://other.test/app.apk", "com.other", Downloads.Impl.STATUS_SUCCESS);
        send(update());

        assertEquals(List.of("FOTA_BEGIN " + URL), events());
        // The old download of this app is removed, the other package's row stays, and the new URL
        // is added last.
        assertEquals(List.of("http://other.test/app.apk com.other", URL + " " + PACKAGE), downloads());
        // The new row reads as the URL in uri and hint, the message as title, then the numeric
        // columns as the receiver writes them and the notification class.
        assertEquals(URL + " " + URL + " System update 2 0 1 190 " + NOTIFY_CLASS,
                rows(Downloads.Impl.CONTENT_URI, "uri", "hint", "title", "restriction",
                        "destination", "visibility", "status", "notificationclass").get(1));
        // Feature and size are stored as empty strings, so the joined row ends in two spaces: "URL
        // 2.0  ".
        assertEquals(List.of(URL + " 2.0  "),
                rows(htcCheckin.Message.CONTENT_URI, "link", "version", "feature", "size"));
    }

    @Test
    public void updateFromElsewhereIsIgnored() {
        // An offer whose name is not CHECKIN logs nothing and adds no download.
        send(update().putExtra("name", "someone.else"));
        assertTrue(events().isEmpty());
        assertTrue(downloads().isEmpty());
    }

    @Test
    public void earlierDownloadIsVerifiedOrLeftToRun() {
        // A running download of the same URL is left to run: no new event and no verification.
        Uri running = download(URL, PACKAGE, Downloads.Impl.STATUS_RUNNING);
        send(update());
        assertTrue(events().isEmpty());
        assertNull(sent("com.android.updater.VERIFY"));

        // Once that download has succeeded, the same offer goes straight to verification with the
        // file path, logs no event and adds no row.
        finish(running, Downloads.Impl.STATUS_SUCCESS, "android.intent.action.DOWNLOAD_COMPLETED");
        // Clearing earlier broadcasts makes sent() see only what the second offer caused.
        shadowOf(app).clearBroadcastIntents();
        send(update());
        assertTrue(events().isEmpty());
        assertEquals(file.getPath(), sent("com.android.updater.VERIFY").getStringExtra("update"));
        assertEquals(1, downloads().size());
    }

    @Test
    public void finishedDownloadIsVerified() {
        send(update());
        // The offer's download is row 1 in the fresh provider.
        Uri download = Uri.withAppendedPath(Downloads.Impl.CONTENT_URI, "1");
        finish(download, Downloads.Impl.STATUS_SUCCESS, "android.intent.action.DOWNLOAD_COMPLETED");

        Intent verify = sent("com.android.updater.VERIFY");
        assertEquals(URL, verify.getDataString());
        assertEquals(file.getPath(), verify.getStringExtra("update"));
        // _ID carries the download row's id.
        assertEquals(1, verify.getIntExtra("_ID", 0));
        assertTrue(verify.getBooleanExtra("enable_verify", true));
    }

    @Test
    public void failedOrUnfinishedDownloadIsReported() {
        send(update());
        Uri download = Uri.withAppendedPath(Downloads.Impl.CONTENT_URI, "1");
        // A notification click on an unfinished download reports its status in a progress
        // broadcast.
        finish(download, Downloads.Impl.STATUS_RUNNING,
                "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");
        assertEquals(Downloads.Impl.STATUS_RUNNING,
                sent("com.android.updater.FOTA_DOWNLOAD_PROGRESS").getIntExtra("Status", 0));

        // A failed status logs FOTA_FAILURE with the code; it is event 1 because event 0 is the
        // FOTA_BEGIN of the offer.
        finish(download, Downloads.Impl.STATUS_HTTP_DATA_ERROR,
                "android.intent.action.DOWNLOAD_COMPLETED");
        assertEquals("FOTA_FAILURE Download failed: code " + Downloads.Impl.STATUS_HTTP_DATA_ERROR,
                events().get(1));
        assertNull(sent("com.android.updater.VERIFY"));
    }

    @Test
    public void updateComesBackFromTheMessageAfterARestart() {
        // No offer is sent in this test: the update is found from the saved message row when the
        // download finishes, and the empty size leaves out promptSize.
        htcCheckin.saveMessage(resolver, URL, "2.0", "Fixes", "");
        Uri download = download(URL, PACKAGE, Downloads.Impl.STATUS_RUNNING);
        finish(download, Downloads.Impl.STATUS_SUCCESS, "android.intent.action.DOWNLOAD_COMPLETED");

        Intent verify = sent("com.android.updater.VERIFY");
        assertEquals(URL, verify.getDataString());
        assertEquals("2.0", verify.getStringExtra("promptVersion"));
        assertEquals("Fixes", verify.getStringExtra("promptFeature"));
        assertFalse(verify.hasExtra("promptSize"));
    }

    @Test
    public void anotherUpdatesDownloadIsDeleted() {
        send(update());
        // A finished download of a different URL while this update is current is deleted, not
        // verified.
        Uri old = download("http://fota.test/old.zip", PACKAGE, Downloads.Impl.STATUS_RUNNING);
        finish(old, Downloads.Impl.STATUS_SUCCESS, "android.intent.action.DOWNLOAD_COMPLETED");
        assertEquals(List.of(URL + " " + PACKAGE), downloads());
        assertNull(sent("com.android.updater.VERIFY"));
    }

    @Test
    public void installRebootsIntoRecovery() throws Exception {
        // The event records the file path, the recovery command starts with --update_package= and
        // the canonical path, and one reboot with the recovery update reason follows.
        send(new Intent(UpdateReceiver.INSTALL_ACTION, Uri.fromFile(file)));

        assertEquals("FOTA_INSTALL " + file, events().get(0));
        assertTrue(recovery.command, recovery.command.startsWith(
                "--update_package=" + file.getCanonicalPath() + "\n"));
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals(List.of(PowerManager.REBOOT_RECOVERY_UPDATE), shadowOf(pm).getRebootReasons());
    }

    @Test
    public void cancelRemovesThisAppsDownloadsWhenCheckinAsks() {
        download(URL, PACKAGE, Downloads.Impl.STATUS_RUNNING);
        download("http://other.test/app.apk", "com.other", Downloads.Impl.STATUS_RUNNING);
        // Cancel without a name deletes nothing; with name CHECKIN only this app's rows go.
        send(new Intent(UpdateReceiver.CANCEL_ACTION));
        assertEquals(2, downloads().size());

        send(new Intent(UpdateReceiver.CANCEL_ACTION).putExtra("name", CHECKIN));
        assertEquals(List.of("http://other.test/app.apk com.other"), downloads());
    }

    @Test
    public void wipeDataRequestTellsWhetherTheDeviceNeedsIt() {
        // The device name set here is what the last log line under htcCheckinService reports.
        SystemProperties.set("ro.product.device", "mecha");
        send(new Intent(UpdateReceiver.VZW_WIPEDATA_ACTION));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("htcCheckinService");
        assertEquals("The device is mecha, perform --wipe_data_vzw_hpst:true",
                logs.get(logs.size() - 1).msg);
    }
}
