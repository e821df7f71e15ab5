/*
 * Manages over-the-air update packages. A registered receiver takes an update intent carrying an
 * http(s) link, reuses or replaces matching rows in the downloads provider, and stores the prompt
 * details so they survive a restart. When the provider reports on a download,
 * DownloadCompletedBroadcastReceiver either passes progress to the updater package or, once the
 * current link finishes, asks it to verify the file through startVerify. The static fields
 * mUpdateIntent and mVerificationStarted are shared by all receivers: the first holds the pending
 * update, and the second holds off a second full verification for twelve hours. Other receivers
 * cancel downloads, hand a given file to recovery for installation, and log a device check.
 */
package com.android.providers.htcCheckin;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.RecoverySystem;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Checkin;
import android.provider.Downloads;
import android.provider.htcCheckin;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class UpdateReceiver {
    public static final String CANCEL_ACTION = "android.server.checkin.FOTA_CANCEL";
    private static final String DM_NOTIFICATION_CLASS = "com.android.providers.htcCheckin.UpdateReceiver$DownloadCompletedBroadcastReceiver";
    private static final String DM_NOTIFICATION_PACKAGE = "com.android.providers.htcCheckin";
    public static final String INSTALL_ACTION = "android.server.checkin.FOTA_INSTALL";
    private static final boolean LOCAL_LOGV = true;
    public static final String PERMISSION = "android.permission.HTC_FOTA_UPDATE";
    /**
     * Column order matters because values are read by index: 0 is the row id, 1 the entity (the
     * request URL), 2 the status, 3 the local file path and 4 the last-modified time.
     */
    private static final String[] QUERY_PROJECTION = new String[]{"_id", "entity", "status", "_data", "lastmod"};
    /**
     * Matches only the rows whose completion notification targets
     * DownloadCompletedBroadcastReceiver, so removeAllDownloads deletes this code's downloads and
     * no others.
     */
    private static final String QUERY_WHERE_CLAUSE = "notificationpackage=? AND notificationclass=?";
    private static final String[] QUERY_WHERE_ARGS = new String[]{DM_NOTIFICATION_PACKAGE, DM_NOTIFICATION_CLASS};
    public static final String READY_ACTION = "android.server.checkin.FOTA_READY";
    /**
     * One day in milliseconds. An unfinished download last modified longer ago than this is
     * treated as expired by checkPreviousDownloads.
     */
    private static final long REDOWNLOAD_MSEC = 86400000;
    /**
     * Twelve hours of elapsed realtime, during which a second full verification is not requested.
     */
    private static final long REVERIFY_MSEC = 43200000;
    private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
    private static final String TAG = "htcCheckinService";
    private static final String UPDATER_PACKAGE_NAME = "com.android.updater";
    public static final String UPDATE_ACTION = "android.server.checkin.FOTA_UPDATE";
    private static final String UPDATE_SCRIPT_ENTRY = "META-INF/com/google/android/updater-script";
    public static final String VZW_WIPEDATA_ACTION = "android.server.checkin.FOTA_WIPE_DATA_VZW_HPST";
    /**
     * The update being handled, shared by the static completion receiver and the instance
     * receivers. It is null after a cancel or a process restart, and is then rebuilt from the
     * stored message.
     */
    private static Intent mUpdateIntent;
    /**
     * Starts at minus the window so the first check passes. For example, elapsed time 1000 gives
     * 1000 + 43200000, which is not below REVERIFY_MSEC, so verification is allowed.
     */
    private static long mVerificationStarted = -REVERIFY_MSEC;
    /**
     * Guards jobRunning so that only one thread at a time deletes downloads.
     */
    private static final Object lockPkg = new Object();
    private static boolean jobRunning;
    private static boolean cleanUserdata;
    private final AlarmManager mAlarmManager;
    private final Context mContext;

    /**
     * Named as the notification class of every row this code inserts, so the downloads provider
     * calls it with that row's URI as the intent data.
     */
    public static class DownloadCompletedBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            ContentResolver resolver = context.getContentResolver();
            Log.d(TAG, "DownloadCompletedBroadcastReceiver(\"" + data + "\")");
            Cursor cursor = null;
            try {
                cursor = resolver.query(data, QUERY_PROJECTION, null, null, null);
                // No cursor or no row means the download row is gone, so nothing is reported.
                if (cursor == null || !cursor.moveToFirst()) {
                    Log.e(TAG, "Can't find download: " + data);
                    return;
                }
                int Id = cursor.getInt(0);
                String requesturl = cursor.getString(1);
                int status = cursor.getInt(2);
                String pathToFile = cursor.getString(3);
                long current_time = SystemClock.elapsedRealtime();
                // After a restart the static field is empty. Reloading it from storage lets a
                // finished download still be matched against the saved link.
                if (mUpdateIntent == null) {
                    Log.d(TAG, "This can happen after reboot.");
                    mUpdateIntent = loadUpdateInfo(context);
                }
                // In-progress statuses and notification clicks are passed to the updater as a
                // progress broadcast carrying the row id, URL, status and file path. A click on a
                // failed download also records a failure event.
                if (Downloads.Impl.isStatusInformational(status) || intent.getAction().equals(Downloads.Impl.ACTION_NOTIFICATION_CLICKED)) {
                    if (Downloads.Impl.isStatusCompleted(status) && !Downloads.Impl.isStatusSuccess(status)) {
                        Log.e(TAG, "Download failed (code " + status + "): " + requesturl);
                        htcCheckin.logEvent(resolver, Checkin.Events.Tag.FOTA_FAILURE, "Download failed: code " + status);
                    }
                    Log.d(TAG, "Download information (code " + status + "): " + requesturl);
                    Intent infoIntent = new Intent("com.android.updater.FOTA_DOWNLOAD_PROGRESS");
                    infoIntent.putExtra("uri", data.toString());
                    infoIntent.putExtra("_ID", Id);
                    infoIntent.putExtra("URL", requesturl);
                    infoIntent.putExtra("Status", status);
                    infoIntent.putExtra("Update", pathToFile);
                    context.sendBroadcast(infoIntent);
                } else if (!Downloads.Impl.isStatusSuccess(status)) {
                    Log.e(TAG, "Download failed (code " + status + "): " + requesturl);
                    htcCheckin.logEvent(resolver, Checkin.Events.Tag.FOTA_FAILURE, "Download failed: code " + status);
                } else if (mUpdateIntent == null) {
                    Log.w(TAG, "Unknown update finished: " + requesturl);
                } else if (requesturl.equals(mUpdateIntent.getData().toString())) {
                    // Uses the same twelve-hour window as startVerify, so a repeated completion
                    // broadcast does not start a second verification.
                    if (current_time - mVerificationStarted < REVERIFY_MSEC) {
                        Log.e(TAG, "Already verifying download: " + requesturl);
                    } else if (pathToFile != null) {
                        Log.i(TAG, "Verifying update after download: " + pathToFile);
                        // The row id travels to the updater as an extra so that it can refer back
                        // to this download.
                        mUpdateIntent.putExtra("_ID", Id);
                        startVerify(context, mUpdateIntent, pathToFile);
                    } else {
                        Log.e(TAG, "No file for download: " + requesturl);
                    }
                } else {
                    Log.e(TAG, "Wrong update finished: " + requesturl);
                    resolver.delete(data, null, null);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error when query download provider. error: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A cancel is acted on only when the intent's "name" extra carries the marker checked
            // by IsHtcCheckin.
            if (!IsHtcCheckin(intent)) {
                Log.d(TAG, "Receive cancel Intent, but not by htc");
                return;
            }
            Log.d(TAG, "mCancelReceiver() remove all downloads");
            removeAllDownloads(context);
            // With the pending update cleared, later completion broadcasts reload it from storage
            // or report an unknown update.
            mUpdateIntent = null;
        }
    };
    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The filter admits only file URIs, so the URI path is the local package handed to
            // recovery.
            installUpdate(context, new File(intent.getData().getPath()));
        }
    };
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (!IsHtcCheckin(intent)) {
                Log.i(TAG, "Intent is not from HTC checkin server " + intent);
            } else {
                // The caption is removed from the intent so it becomes the download title and is
                // not among the extras that startVerify later copies.
                String mNotifyCaption = intent.getStringExtra("message");
                intent.removeExtra("message");
                Log.d(TAG, "mUpdateReceiver() : received msg = \"" + mNotifyCaption + "\"");
                String requesturl = intent.getData().toString();
                Log.i(TAG, "Received update intent to download: " + requesturl);
                if (intent.getData().getScheme().equals("http") || intent.getData().getScheme().equals("https")) {
                    // filterEquals compares action, data, type, class and categories but not
                    // extras. A new link therefore resets the verification window, while a resent
                    // intent for the same link keeps it.
                    if (!intent.filterEquals(mUpdateIntent)) {
                        mVerificationStarted = -REVERIFY_MSEC;
                    }
                    mUpdateIntent = intent;
                    // A false result means no usable or running download exists, so old rows are
                    // cleared and a fresh one is inserted.
                    if (!checkPreviousDownloads(context, intent, requesturl)) {
                        removeAllDownloads(mContext);
                        ContentResolver resolver = context.getContentResolver();
                        htcCheckin.logEvent(resolver, Checkin.Events.Tag.FOTA_BEGIN, requesturl);
                        ContentValues values = new ContentValues();
                        boolean mNeedWifiOnly = intent.getBooleanExtra("wifiOnly", false);
                        // Restriction 1 is used when the sender set wifiOnly and 2 otherwise,
                        // matching the log messages beside each value.
                        if (mNeedWifiOnly) {
                            Log.v(TAG, "User selected to download image by WIFI only.");
                            values.put("restriction", 1);
                        } else {
                            Log.v(TAG, "Set Restriction: NO ROAMING");
                            values.put("restriction", 2);
                        }
                        values.put("otaupdate", true);
                        values.put("uri", requesturl);
                        values.put("entity", requesturl);
                        values.put("notificationextras", "skipcheckmimetype");
                        values.put("destination", getDownloadLocation());
                        values.put("visibility", Downloads.Impl.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        values.put("title", mNotifyCaption);
                        values.put("hint", requesturl);
                        values.put("no_integrity", true);
                        values.put("notificationpackage", DM_NOTIFICATION_PACKAGE);
                        values.put("notificationclass", DM_NOTIFICATION_CLASS);
                        try {
                            // Records the updater package's uid on the download. If that package
                            // is not installed, the row is inserted without it.
                            int OTHER_UID = mContext.getPackageManager().getApplicationInfo(UPDATER_PACKAGE_NAME, 0).uid;
                            Log.d(TAG, "Insert Download task: OTHER_UID = " + OTHER_UID);
                            values.put("otheruid", Integer.toString(OTHER_UID));
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.w(TAG, "Insert Download task: OTHER_UID = Could not find the updater package. e:" + e);
                        }
                        try {
                            // A null URI from insert is turned into an exception, so both failure
                            // paths log and record the same FOTA_FAILURE event.
                            if (resolver.insert(Downloads.Impl.CONTENT_URI, values) == null) {
                                throw new SQLException("Could not insert update download");
                            }
                            Log.i(TAG, "Started a new update download: " + requesturl);
                        } catch (Exception e) {
                            Log.e(TAG, "Could not start update download", e);
                            htcCheckin.logEvent(resolver, Checkin.Events.Tag.FOTA_FAILURE, e.toString());
                        }
                        // Runs even when the insert failed, so the link and prompt details are
                        // stored for loadUpdateInfo either way.
                        saveUpdateInfo(resolver, intent);
                    }
                } else {
                    // The filter already limits schemes to http and https, so this branch is
                    // reached only by an intent delivered outside that filter.
                    throw new RuntimeException("Update is not HTTP(S): " + intent);
                }
            }
        }

        // Scans every provider row whose entity equals the link. It returns true at the first row
        // that either starts verification or is still downloading. False tells the caller to start
        // a new download, and a failed query also gives false.
        private boolean checkPreviousDownloads(Context context, Intent updateIntent, String requesturl) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = resolver.query(Downloads.Impl.CONTENT_URI, QUERY_PROJECTION, "entity=?", new String[]{requesturl}, null);
                while (cursor != null && cursor.moveToNext()) {
                    int status = cursor.getInt(2);
                    String pathToFile = cursor.getString(3);
                    long modified = cursor.getLong(4);
                    long current_time = System.currentTimeMillis();
                    if (Downloads.Impl.isStatusCompleted(status)) {
                        if (!Downloads.Impl.isStatusSuccess(status)) {
                            Log.i(TAG, "Previous update download failed.");
                        } else if (pathToFile == null) {
                            Log.w(TAG, "Previous update download missing.");
                        } else if (pathToFile.equals(updateIntent.getStringExtra("checkFile")) || new File(pathToFile).exists()) {
                            Log.i(TAG, "Start verify since previous download is ready");
                            updateIntent.putExtra("_ID", cursor.getInt(0));
                            startVerify(context, updateIntent, pathToFile);
                            return true;
                        } else {
                            Log.w(TAG, "Previous update download loss.");
                        }
                    } else if (current_time < modified || current_time - modified > REDOWNLOAD_MSEC) {
                        Log.w(TAG, "Restarting expired download.");
                    } else {
                        Log.i(TAG, "Update is already being downloaded.");
                        // A recent unfinished download is left running, and no new row is
                        // inserted.
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error when query download provider. error: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return false;
        }

        // Picks external storage or the cache partition without roaming, as decided by
        // isSavetoExternal.
        private int getDownloadLocation() {
            return isSavetoExternal() ? Downloads.Impl.DESTINATION_EXTERNAL : Downloads.Impl.DESTINATION_CACHE_PARTITION_NOROAMING;
        }
    };
    private BroadcastReceiver mVZWWipeDataReceiver = new BroadcastReceiver() {
        // Reads the device name property and logs whether it matches, ignoring case, either of the
        // two listed names.
        public void onReceive(Context context, Intent intent) {
            String mDevName = SystemProperties.get("ro.product.device");
            boolean bVZWDev = false;
            for (String dev : new String[]{"lexikon", "mecha"}) {
                if (dev.equalsIgnoreCase(mDevName)) {
                    bVZWDev = true;
                }
            }
            Log.d(TAG, "The device is " + mDevName + ", perform --wipe_data_vzw_hpst:" + bVZWDev);
        }
    };

    /**
     * Returns true only when the "name" extra is present and equals the checkin marker. A missing
     * extra gives false.
     */
    private boolean IsHtcCheckin(Intent intent) {
        String strChk = intent.getStringExtra("name");
        if (strChk == null) {
            return false;
        }
        return strChk.equals("android.server.HTCcheckin.CHECKIN");
    }

    /**
     * Registers four receivers, each requiring the sender to hold PERMISSION. Update intents must
     * carry an http or https URI and install intents a file URI. The cancel and wipe filters set
     * no scheme.
     */
    public UpdateReceiver(Context context) {
        this.mContext = context;
        this.mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        IntentFilter filter = new IntentFilter(UPDATE_ACTION);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        context.registerReceiver(this.mUpdateReceiver, filter, PERMISSION, null);
        filter = new IntentFilter(INSTALL_ACTION);
        filter.addDataScheme("file");
        context.registerReceiver(this.mInstallReceiver, filter, PERMISSION, null);
        filter = new IntentFilter(CANCEL_ACTION);
        context.registerReceiver(this.mCancelReceiver, filter, PERMISSION, null);
        context.registerReceiver(this.mVZWWipeDataReceiver, new IntentFilter(VZW_WIPEDATA_ACTION), PERMISSION, null);
    }

    /**
     * Records an install event, then asks RecoverySystem to install the package, which reboots
     * into recovery. An IOException is logged and recorded as FOTA_FAILURE.
     */
    private static void installUpdate(Context context, File update) {
        htcCheckin.logEvent(context.getContentResolver(), Checkin.Events.Tag.FOTA_INSTALL, update.toString());
        try {
            Log.w(TAG, "!!! REBOOTING TO INSTALL " + update + " !!!");
            RecoverySystem.installPackage(context, update);
        } catch (IOException e) {
            Log.e(TAG, "Update installation failed", e);
            htcCheckin.logEvent(context.getContentResolver(), Checkin.Events.Tag.FOTA_FAILURE, e.toString());
        }
    }

    /**
     * Deletes every row matched by QUERY_WHERE_CLAUSE. If another thread is already deleting, it
     * returns at once and leaves the verification window unchanged. The flag is cleared in
     * finally, so a failed delete does not leave it set.
     */
    private static void removeAllDownloads(Context context) {
        synchronized (lockPkg) {
            if (jobRunning) {
                Log.w(TAG, "Can't remove! Another thread is running for OTA Package.");
                return;
            }
            jobRunning = true;
        }
        Log.d(TAG, "removeAllDownloads()");
        try {
            context.getContentResolver().delete(Downloads.Impl.CONTENT_URI, QUERY_WHERE_CLAUSE, QUERY_WHERE_ARGS);
        } catch (Exception e) {
            Log.e(TAG, "Could not remove from download provider. error: " + e);
        } finally {
            synchronized (lockPkg) {
                jobRunning = false;
            }
        }
        // Resetting the start time lets the next download of any link be fully verified at once.
        mVerificationStarted = -REVERIFY_MSEC;
    }

    /**
     * Stores the link and prompt details through htcCheckin.saveMessage. Missing prompt extras are
     * saved as empty strings, which loadUpdateInfo turns back into absent extras.
     */
    private static void saveUpdateInfo(ContentResolver resolver, Intent updateIntent) {
        String requesturl = updateIntent.getData().toString();
        String mVersion = updateIntent.getStringExtra("promptVersion");
        String mFeature = updateIntent.getStringExtra("promptFeature");
        String mSize = updateIntent.getStringExtra("promptSize");
        htcCheckin.saveMessage(resolver, requesturl, mVersion == null ? "" : mVersion, mFeature == null ? "" : mFeature, mSize == null ? "" : mSize);
    }

    /**
     * Rebuilds an update intent from the first stored message row and adds the name marker so that
     * it passes IsHtcCheckin. It returns null when there is no cursor, no row, a null link,
     * version or feature, or a read error.
     */
    protected static Intent loadUpdateInfo(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(htcCheckin.Message.CONTENT_URI, null, null, null, null);
        Intent intent = null;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    int colLink = cursor.getColumnIndex("link");
                    int colVersion = cursor.getColumnIndex("version");
                    int colFeature = cursor.getColumnIndex("feature");
                    int colSize = cursor.getColumnIndex("size");
                    String link = cursor.getString(colLink);
                    String mVersion = cursor.getString(colVersion);
                    String mFeature = cursor.getString(colFeature);
                    String mSize = cursor.getString(colSize);
                    if (link == null || mVersion == null || mFeature == null) {
                        Log.e(TAG, "There is no message from server and either in database.");
                    } else {
                        Log.v(TAG, "There is no message from server. Let's try local database. /Link: " + link + " /Version: " + mVersion + " /Feature: " + mFeature);
                        intent = new Intent(UPDATE_ACTION, Uri.parse(link));
                        intent.putExtra("name", "android.server.HTCcheckin.CHECKIN");
                        if (!mVersion.equals("")) {
                            intent.putExtra("promptVersion", mVersion);
                        }
                        if (!mFeature.equals("")) {
                            intent.putExtra("promptFeature", mFeature);
                        }
                        // Written with the literal first, so a null size, which the null check
                        // above does not cover, does not throw.
                        if (!"".equals(mSize)) {
                            intent.putExtra("promptSize", mSize);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Fail to get messages from local database.");
            } finally {
                cursor.close();
            }
        }
        return intent;
    }

    /**
     * Checks in this order: the settings.fota.saveto property "external" gives true; "cache" or
     * "cache_noroaming" gives false; a device name in the list gives false; anything else gives
     * true. For example, with the property unset on a listed device the result is false, so the
     * download goes to the cache partition.
     */
    protected static boolean isSavetoExternal() {
        String mDevName = SystemProperties.get("ro.product.device");
        String mSaveTo = SystemProperties.get("settings.fota.saveto");
        if ("external".equals(mSaveTo)) {
            return true;
        }
        if ("cache_noroaming".equals(mSaveTo) || "cache".equals(mSaveTo)) {
            return false;
        }
        for (String dev : new String[]{"hero", "heroc", "bahamas", "desirec", "inc", "suc", "supersonic"}) {
            if (dev.equals(mDevName)) {
                Log.v(TAG, "Save to cache partition because device is " + mDevName);
                return false;
            }
        }
        Log.v(TAG, "Save to SD card because device is " + mDevName);
        return true;
    }

    /**
     * Broadcasts com.android.updater.VERIFY for the update's link, carrying all of its extras plus
     * the file path under "update". Inside the twelve-hour window it sets enable_verify to false
     * and keeps the old start time; outside the window it records the current time as the new
     * start. For example, a start at 1000 and a call at 5000 give 4000, which is below 43200000,
     * so enable_verify is false.
     */
    protected static void startVerify(Context context, Intent updateIntent, String update) {
        Intent intent = new Intent("com.android.updater.VERIFY", updateIntent.getData());
        long current_time = SystemClock.elapsedRealtime();
        if (current_time - mVerificationStarted < REVERIFY_MSEC) {
            intent.putExtra("enable_verify", false);
        } else {
            mVerificationStarted = current_time;
        }
        intent.putExtras(updateIntent);
        intent.putExtra("update", update);
        context.sendBroadcast(intent);
    }
}
