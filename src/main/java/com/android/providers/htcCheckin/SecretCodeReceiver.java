/*
 * Handles broadcasts whose data URI host carries a code, maps each recognised host to a desired
 * build tag, stores that tag as the DESIRED_BUILD property and then broadcasts a checkin request
 * carrying it. CheckinProtocol.formatRequest later copies this property into the request as
 * desired_build.
 */
package com.android.providers.htcCheckin;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.provider.htcCheckin;
import android.util.Log;

/**
 * Register secret codes.
 */
public class SecretCodeReceiver extends BroadcastReceiver {
    private static final String TAG = "_SecretCodeReceiver";
    
    public static String pkg = null;
    public static String clz = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // With no data URI there is no host to match, so the intent is logged and dropped.
        if (intent.getData() == null) {
            Log.e(TAG, "Missing data: " + intent);
        } else {
            Uri data = intent.getData();
            String host = data.getHost();
            
            // Each recognised host selects one tag; host 682668 stores an empty tag.
            if ("682".equals(host)) {
                setDesiredBuild(context, "dogfood");
            } else if ("682364".equals(host)) {
                setDesiredBuild(context, "dogfood-eng");
            } else if ("682226".equals(host)) {
                setDesiredBuild(context, "canary");            
            } else if ("682668".equals(host)) {
                // normal build
                setDesiredBuild(context, "");
                
            }
            else {
                Log.e(TAG, "Unknown code: " + intent);
            }
        }
    }

    /**
     * Inserts a new Properties row; if the insert fails with an argument or SQL error, that is
     * logged and no checkin broadcast is sent.
     */
    private static void setDesiredBuild(Context context, String buildTag) {
        ContentValues values = new ContentValues();
        values.put("value", buildTag);
        values.put("tag", htcCheckin.Properties.Tag.DESIRED_BUILD.toString());
        try {
            context.getContentResolver().insert(htcCheckin.Properties.CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Can't set desire build tag: " + e);
            return;
        } catch (SQLException e) {
            Log.e(TAG, "Can't set desire build tag", e);
            return;
        }
        
        Log.i(TAG, "Set desired build to \"" + buildTag + "\"");

        // Broadcast the checkin request
        Intent newIntent = new Intent("android.server.HTCcheckin.CHECKIN");
        // The tag is also passed as an extra keyed by the DESIRED_BUILD name, and intentSource
        // marks where the request came from.
        newIntent.putExtra(htcCheckin.Properties.Tag.DESIRED_BUILD.toString(), buildTag);
        newIntent.putExtra("intentSource", "secretcode");
        context.sendBroadcast(newIntent);
    }
}
