/*
 * Tests, run under Robolectric, of CheckinProtocol's request building and reply parsing. format()
 * reads the events, stats and properties tables of the checkin provider and passes the three
 * cursors to formatRequest with fixed identifiers and limits, so a test only fills the tables and
 * reads the JSON back. The other tests parse replies written as JSON strings and check the flags,
 * times, negated stats, intents and settings that come back, along with the exceptions thrown on
 * malformed input.
 */
package com.android.providers.htcCheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Checkin;
import android.provider.htcCheckin;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 to 4: the request over the provider's rows, what was sent, and the reply. */
@RunWith(RobolectricTestRunner.class)
public class CheckinProtocolTest {
    /**
     * Resolves the checkin provider's URIs within the Robolectric application, so rows written by
     * one test are what format() reads.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Events are sorted by _id, so the request lists them in insertion order; the cursors are
     * closed as soon as formatRequest returns, so the request must be fully built inside that
     * call.
     */
    private JSONObject format(int maxEvents, int maxEventData) throws JSONException {
        try (Cursor events = resolver.query(htcCheckin.Events.CONTENT_URI, null, null, null, "_id");
                Cursor stats = resolver.query(Uri.parse("content://" + htcCheckin.AUTHORITY + "/stats"),
                        null, null, null, null);
                Cursor properties = resolver.query(htcCheckin.Properties.CONTENT_URI,
                        null, null, null, null)) {
            // The last argument, 5L, comes back as the top-level last_checkin_msec string checked
            // in the first test.
            return CheckinProtocol.formatRequest("android-id", 0L, null, Locale.US, events, stats,
                    properties, maxEvents, maxEventData, 5L);
        }
    }

    @Test
    public void requestCarriesIdsBuildEventsStatsAndDesiredBuild() throws Exception {
        // The device ID set on the telephony shadow is the value the request reports as imei.
        shadowOf(TelephonyManager.getDefault()).setDeviceId("357001");
        SystemProperties.set("ro.product.model", "Dream");
        SystemProperties.set("ro.build.type", "user");
        // Dialing this code stores DESIRED_BUILD=canary in the properties table, which the request
        // then reports as desired_build.
        SecretCodeReceiverTest.dial("682226");
        htcCheckin.logEvent(resolver, Checkin.Events.Tag.CHECKIN_SUCCESS, "ok");
        htcCheckin.logEvent(resolver, Checkin.Events.Tag.FOTA_BEGIN, "http://host/u.zip");
        ContentValues stat = new ContentValues();
        stat.put("tag", "crash");
        stat.put("count", 3);
        stat.put("sum", 4.5);
        // The stats row goes straight into the provider through its stats path, since the contract
        // class has no stats URI.
        resolver.insert(Uri.parse("content://" + htcCheckin.AUTHORITY + "/stats"), stat);

        JSONObject request = format(100, 10000);
        assertEquals("android-id", request.getString("id"));
        assertFalse(request.has("logging_id"));
        assertEquals("en_US", request.getString("locale"));
        assertEquals("357001", request.getString("imei"));
        assertEquals("Dream", request.getString("model_number"));
        // The top-level value is the string form of the passed time, while
        // checkin.last_checkin_msec below equals the time of the first event, the CHECKIN_SUCCESS
        // row.
        assertEquals("5", request.getString("last_checkin_msec"));
        assertEquals("canary", request.getString("desired_build"));
        JSONObject checkin = request.getJSONObject("checkin");
        assertEquals("user", checkin.getJSONObject("build").getString("build_type"));
        JSONArray events = checkin.getJSONArray("event");
        assertEquals(2, events.length());
        assertEquals("FOTA_BEGIN", events.getJSONObject(1).getString("tag"));
        assertEquals("http://host/u.zip", events.getJSONObject(1).getString("value"));
        assertEquals(events.getJSONObject(0).getLong("time_msec"), checkin.getLong("last_checkin_msec"));
        JSONObject sentStat = checkin.getJSONArray("stat").getJSONObject(0);
        assertEquals("crash", sentStat.getString("tag"));
        assertEquals(3, sentStat.getInt("count"));
        assertEquals(4.5, sentStat.getDouble("sum"), 0);
    }

    @Test
    public void eventsStopAtTheCountOrOnceTheSizeIsReached() throws JSONException {
        // Three events are logged, so the limits below cut the list short.
        for (int n = 0; n < 3; n++) {
            htcCheckin.logEvent(resolver, Checkin.Events.Tag.FOTA_BEGIN, "event " + n);
        }
        // A count limit of 2 keeps the first two of the three events.
        assertEquals(2, format(2, 10000).getJSONObject("checkin").getJSONArray("event").length());
        // The event that crosses the size limit is still sent.
        assertEquals(1, format(100, 1).getJSONObject("checkin").getJSONArray("event").length());
        // With a count limit of zero the event key is left out entirely, not sent as an empty
        // array.
        assertFalse(format(0, 10000).getJSONObject("checkin").has("event"));
    }

    @Test
    public void sentEventDateIsTheNewestEventTime() throws JSONException {
        // The result is the largest time_msec, not the last: among 10, 30 and 20 it is 30. No
        // event array gives 0, but no checkin object throws IllegalArgumentException.
        assertEquals(30L, CheckinProtocol.sentEventDate(new JSONObject(
                "{checkin:{event:[{tag:a,time_msec:10},{tag:b,time_msec:30},{tag:c,time_msec:20}]}}")));
        assertEquals(0L, CheckinProtocol.sentEventDate(new JSONObject("{checkin:{}}")));
        assertThrows(IllegalArgumentException.class,
                () -> CheckinProtocol.sentEventDate(new JSONObject("{}")));
    }

    @Test
    public void sentStatsAreNegated() throws JSONException {
        // Each sent stat comes back with count and sum negated: 5 becomes -5 and 12.5 becomes
        // -12.5.
        ContentValues[] stats = CheckinProtocol.sentStats(new JSONObject(
                "{checkin:{stat:[{tag:s,count:5,sum:12.5}]}}"));
        assertEquals(1, stats.length);
        assertEquals("s", stats[0].getAsString("tag"));
        assertEquals(-5, (int) stats[0].getAsInteger("count"));
        assertEquals(-12.5, stats[0].getAsDouble("sum"), 0);
        assertEquals(0, CheckinProtocol.sentStats(new JSONObject("{checkin:{}}")).length);
        // A non-numeric count throws IllegalArgumentException rather than a JSONException.
        assertThrows(IllegalArgumentException.class, () -> CheckinProtocol.sentStats(
                new JSONObject("{checkin:{stat:[{tag:s,count:x,sum:1}]}}")));
    }

    @Test
    public void replyFlagsAndTime() throws JSONException {
        // The reply flags and time are read from top-level keys.
        JSONObject reply = new JSONObject("{stats_ok:true,market_ok:false,time_msec:1234}");
        assertTrue(CheckinProtocol.isReplyOk(reply));
        assertFalse(CheckinProtocol.isMarketReplyOk(reply));
        assertEquals(1234L, CheckinProtocol.getReplyTime(reply));

        JSONObject empty = new JSONObject();
        // Missing keys read as false and 0, but a stats_ok that is not a boolean throws
        // JSONException.
        assertFalse(CheckinProtocol.isReplyOk(empty));
        assertFalse(CheckinProtocol.isMarketReplyOk(empty));
        assertEquals(0L, CheckinProtocol.getReplyTime(empty));
        assertThrows(JSONException.class,
                () -> CheckinProtocol.isReplyOk(new JSONObject("{stats_ok:maybe}")));
    }

    @Test
    public void replyIntentsCarryDataTypeAndExtras() throws JSONException {
        // The first intent carries data, type and one extra; the second carries only an action.
        Intent[] intents = CheckinProtocol.getReplyIntents(new JSONObject("{intent:["
                + "{action:'a.UPDATE',data_uri:'http://host/u.zip',mime_type:'application/zip',"
                + "extra:[{name:n,value:v}]},{action:'a.PLAIN'}]}"));
        assertEquals(2, intents.length);
        assertEquals("a.UPDATE", intents[0].getAction());
        assertEquals("http://host/u.zip", intents[0].getDataString());
        assertEquals("application/zip", intents[0].getType());
        assertEquals("v", intents[0].getStringExtra("n"));
        // Without data_uri the intent has no data.
        assertNull(intents[1].getData());

        assertEquals(0, CheckinProtocol.getReplyIntents(new JSONObject()).length);
        // An intent entry without an action throws JSONException.
        assertThrows(JSONException.class, () -> CheckinProtocol.getReplyIntents(
                new JSONObject("{intent:[{data_uri:'http://host'}]}")));
    }

    @Test
    public void replySettingsNeedADigest() throws JSONException {
        // The digest is put into the returned map under the key "digest", next to each setting's
        // name and value.
        Map<String, String> settings = CheckinProtocol.getReplySettings(new JSONObject(
                "{digest:d1,setting:[{name:a,value:'1'},{name:b,value:'2'}]}"));
        assertEquals(Map.of("digest", "d1", "a", "1", "b", "2"), settings);
        // Without a digest the result is null even when a setting array is present; a digest
        // without a setting array throws JSONException.
        assertNull(CheckinProtocol.getReplySettings(new JSONObject("{setting:[]}")));
        assertThrows(JSONException.class,
                () -> CheckinProtocol.getReplySettings(new JSONObject("{digest:d1}")));
    }
}
