/*
 * Builds the JSON checkin request sent to the checkin server and reads the JSON reply.
 * formatRequest collects identifiers, system build properties and rows from the event, stat and
 * property cursors into one object whose nested "checkin" object holds "build", "event" and
 * "stat". After sending, sentEventDate and sentStats read that same request back, so the caller
 * can tell which events went out and subtract the reported stats. The remaining static methods
 * each pull one part from the reply: status flags, server time, intents to fire, and settings with
 * their digest.
 */
package com.android.providers.htcCheckin;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.htcCheckin;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods for communicating with a htc Checkin service.
 *
 */
public class CheckinProtocol {
    /**
     * Formats a Web request.
     */
    public static JSONObject formatRequest(String androidId, long loggingId,
    		String digest, Locale locale, Cursor events, Cursor stats,
    		Cursor properties, int maxEvents, int maxEventData,
    		long lastCheckinMsec) throws JSONException {
        // Top-level request object; each optional identifier is added only when present, so an
        // absent value produces no key at all.
        final JSONObject request = new JSONObject();
        if (androidId != null) {
            request.put("id", androidId);
        }
        // Zero is treated as meaning no logging id, so an id of 0 is never sent.
        if (loggingId != 0L) {
        	request.put("logging_id", loggingId);
        }
        if (digest != null) {
            request.put("digest", digest);
        }
        if (locale != null) {
            request.put("locale", locale.toString());
        }
        
        // Device id from the telephony service; like the system properties below, it is skipped
        // when null or empty.
        String imei_str=TelephonyManager.getDefault().getDeviceId();
        if (imei_str != null && imei_str.length() > 0) {
            request.put("imei", imei_str);
        }
        
        String model_number = SystemProperties.get("ro.product.model");
        if (model_number != null && model_number.length() > 0) {
            request.put("model_number", model_number);
        }
        
        // Pass the server the last checkin time
        String last_checkin_time = String.valueOf(lastCheckinMsec);
        if (last_checkin_time != null && last_checkin_time.length() > 0) {
            request.put("last_checkin_msec", last_checkin_time);
        }

        // The nested checkin object is attached before it is filled; put stores the reference, so
        // later puts into checkin and checkinBuild show up inside the request.
        final JSONObject checkin = new JSONObject();
        request.put("checkin", checkin);
        
        final JSONObject checkinBuild = new JSONObject();
        checkin.put("build", checkinBuild);
        
        // Carrier and id are written without the empty check that the properties below go through.
        checkinBuild.put("carrier", Build.BRAND);
        
        checkinBuild.put("id", Build.FINGERPRINT);
        
        String product = SystemProperties.get("ro.hardware");
        if (product != null && product.length() > 0) {
            checkinBuild.put("product", product);
        }

        String revision = SystemProperties.get("ro.revision");
        if (revision != null && revision.length() > 0) {
            checkinBuild.put("revision", revision);
        }
        
        String sn = SystemProperties.get("ro.serialno");
        if (sn != null && sn.length() > 0) {
            checkinBuild.put("serialno", sn);
        }
        
        String bootloader = SystemProperties.get("ro.bootloader");
        if (bootloader != null && bootloader.length() > 0) {
            checkinBuild.put("bootloader", bootloader);
        }
        
        String radio = SystemProperties.get("gsm.version.baseband");
        if (radio != null && radio.length() > 0) {
            checkinBuild.put("radio", radio);
        }
        
        String clientId = SystemProperties.get("ro.com.google.clientid");
        if (clientId != null && clientId.length() > 0) {
            checkinBuild.put("client", clientId);
        }
        
        String version = SystemProperties.get("ro.build.description");
        if (version != null && version.length() > 0) {
            checkinBuild.put("firmware_version", version);
        }
        
        String changeList = SystemProperties.get("ro.build.changelist");
        if (changeList != null && changeList.length() > 0) {
            checkinBuild.put("changelist", changeList);
        }
        
        String buildType = SystemProperties.get("ro.build.type");
        if (buildType != null && buildType.length() > 0) {
            checkinBuild.put("build_type", buildType);
        }
         

        if (events != null) {
            final JSONArray checkinEvents = new JSONArray();

            final int tagColumn = events.getColumnIndex("tag");
            final int valueColumn = events.getColumnIndex("value");
            final int timestampColumn = events.getColumnIndex("date");

            int dataLength = 0;

            final String tagCheckinSuccess = android.provider.Checkin.Events.Tag.CHECKIN_SUCCESS.toString();
            // Reads events until maxEvents entries are taken, the running serialized size reaches
            // maxEventData, or the cursor runs out. The size is checked before each row, so the
            // last event can push the total past the limit: with maxEventData 100 and events of 60
            // characters each, two events (120 characters) are sent.
            while (checkinEvents.length() < maxEvents && dataLength < maxEventData && events.moveToNext()) {
                String tag = events.getString(tagColumn);

                // A checkin-success event stores its timestamp as checkin.last_checkin_msec,
                // separate from the top-level string set from lastCheckinMsec; if several such
                // events are read, the last one wins.
                if (tag.equals(tagCheckinSuccess)) {
                    checkin.put("last_checkin_msec", events.getLong(timestampColumn));
                }

                final JSONObject event = new JSONObject();
                event.put("tag", tag);
                event.put("value", events.getString(valueColumn));
                event.put("time_msec", events.getLong(timestampColumn));
                checkinEvents.put(event);

                // The length of the event's JSON text, in characters, is the measure compared
                // against maxEventData.
                dataLength += event.toString().length();
            }

            // No event key is written when nothing was read; sentEventDate handles that case
            // through optJSONArray.
            if (checkinEvents.length() > 0) {
                checkin.put("event", checkinEvents);
            }
        }

        if (stats != null) {
            final JSONArray checkinStats = new JSONArray();

            final int tagColumn = stats.getColumnIndex("tag");
            final int sumColumn = stats.getColumnIndex("sum");
            final int countColumn = stats.getColumnIndex("count");

            // Stats have no count or size limit, so every remaining row is sent.
            while (stats.moveToNext()) {
                final JSONObject stat = new JSONObject();
                stat.put("tag", stats.getString(tagColumn));
                stat.put("count", stats.getInt(countColumn));
                stat.put("sum", stats.getDouble(sumColumn));
                checkinStats.put(stat);
            }

            if (checkinStats.length() > 0) {
                checkin.put("stat", checkinStats);
            }
        }

        if (properties != null) {
            final int tagColumn = properties.getColumnIndex("tag");
            final int valueColumn = properties.getColumnIndex("value");

            while (properties.moveToNext()) {
                String tag = properties.getString(tagColumn);
                String value = properties.getString(valueColumn);

                // The tag text must match a Tag constant name, because Enum.valueOf throws
                // IllegalArgumentException otherwise; only DESIRED_BUILD is copied, and it goes to
                // the top level of the request.
                switch (htcCheckin.Properties.Tag.valueOf(tag)) {
                    case DESIRED_BUILD:
                        request.put("desired_build", value);
                        break;

                    default:
                        // ignored
                        break;
                }
            }
        }
        
        return request;
    }

    /**
     * Returns the largest last event sent.
     */
    public static long sentEventDate(JSONObject request) {
        // Returns the largest time_msec among the sent events, or 0 when none were included; for
        // example, times 500, 900 and 700 give 900. A request with no checkin object raises
        // JSONException, which is rethrown unchecked.
        try {
            final JSONArray events = request.getJSONObject("checkin")
                    .optJSONArray("event");

            long result = 0L;
            final int numEvents = (events != null) ? events.length() : 0;
            for (int n = 0; n < numEvents; n++) {
                final JSONObject event = events.getJSONObject(n);
                final long date = event.getLong("time_msec");
                if (date > result) result = date;
            }
            return result;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Return -(sent statistics), so that they can be added quickly to existing
     * statistics.
     */
    public static ContentValues[] sentStats(JSONObject request) {
        try {
            final JSONArray stats = request.getJSONObject("checkin")
                    .optJSONArray("stat");

            final int numStats = (stats != null) ? stats.length() : 0;
            // One ContentValues per sent stat, with count and sum negated: a stat with count 3 and
            // sum 4.5 gives -3 and -4.5, so adding these to the stored totals removes what was
            // reported. The result is an empty array when no stats were sent.
            final ContentValues[] result = new ContentValues[numStats];
            for (int n = 0; n < numStats; n++) {
                final JSONObject stat = stats.getJSONObject(n);

                ContentValues values = new ContentValues();
                values.put("tag", stat.getString("tag"));
                values.put("count", -stat.getInt("count"));
                values.put("sum", -stat.getDouble("sum"));
                result[n] = values;
            }
            return result;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns whether the reply indicates that the stats-related data was successfully received.
     */
    public static boolean isReplyOk(JSONObject reply) throws JSONException {
        // A missing stats_ok counts as false; a value that cannot be read as a boolean raises
        // JSONException.
        return reply.has("stats_ok") && reply.getBoolean("stats_ok");
    }

    /** Returns whether the reply indicates that a marketcheckin has to be done */
    public static boolean isMarketReplyOk(JSONObject reply) throws JSONException {
        // Same rule as isReplyOk, applied to the market_ok key.
        return reply.has("market_ok") && reply.getBoolean("market_ok");
    }

    public static long getReplyTime(JSONObject reply) throws JSONException {
        // Returns 0 when the reply carries no server time.
        if (!reply.has("time_msec")) return 0L;
        return reply.getLong("time_msec");
    }

    /**
     * Builds one Intent per entry of the intent array from its action, optional data_uri, optional
     * mime_type and name/value string extras; a reply with no intent key gives an empty array.
     */
    public static Intent[] getReplyIntents(JSONObject reply) throws JSONException {
        if (!reply.has("intent")) {
            return new Intent[0];
        }

        JSONArray jr = reply.getJSONArray("intent");
        int numIntents = jr.length();
        Intent[] result = new Intent[numIntents];

        for (int n = 0; n < numIntents; n++) {
            JSONObject ji = jr.getJSONObject(n);
            Intent i = new Intent(ji.getString("action"));

            if (ji.has("data_uri")) {
                i.setData(Uri.parse(ji.getString("data_uri")));
            }

            if (ji.has("mime_type")) {
                // setDataAndType keeps the data set just above, since setting only the type would
                // clear it; when no data_uri was given, the data stays null.
                i.setDataAndType(i.getData(), ji.getString("mime_type"));
            }

            if (ji.has("extra")) {
                JSONArray jex = ji.getJSONArray("extra");
                int extraEntries = jex.length();

                for (int m = 0; m < extraEntries; m++) {
                    JSONObject je = jex.getJSONObject(m);
                    i.putExtra(je.getString("name"), je.getString("value"));
                }
            }

            result[n] = i;
        }

        return result;
    }

    public static Map<String, String> getReplySettings(JSONObject reply) throws JSONException {
        // Null means the reply carries no settings digest; once a digest is present, the setting
        // array is required, or getJSONArray throws.
        if (!reply.has("digest")) return null;
        String digest = reply.getString("digest");

        JSONArray settingArray = reply.getJSONArray("setting");
        int numSettings = settingArray.length();
        // Sized for every setting plus the digest entry, which is stored under the key "digest"
        // next to the settings.
        Map<String, String> result = new HashMap<String, String>(numSettings + 1);
        result.put("digest", digest);

        for (int n = 0; n < numSettings; n++) {
            JSONObject setting = settingArray.getJSONObject(n);
            result.put(setting.getString("name"), setting.getString("value"));
        }
        return result;
    }
}
