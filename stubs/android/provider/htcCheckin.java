/*
 * Stand-in for the platform's android.provider.htcCheckin, which no package serves: the contract
 * of this app's own provider (com.android.providers.htcCheckin.CheckinProvider), with the members
 * that the app calls.
 */
package android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public final class htcCheckin {
    public static final String AUTHORITY = "android.server.htccheckin";

    public interface Events {
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
    }

    public interface Properties {
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/properties");

        /** Tags of the properties that the provider keeps, one row each. */
        enum Tag {
            DESIRED_BUILD,
        }
    }

    public interface Crashes {
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/crashes");
    }

    public interface Message {
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/message");
    }

    /** Adds an event with the current time. */
    public static Uri logEvent(ContentResolver resolver, Checkin.Events.Tag tag, String value) {
        ContentValues values = new ContentValues();
        values.put("tag", tag.toString());
        values.put("value", value);
        values.put("date", System.currentTimeMillis());
        return resolver.insert(Events.CONTENT_URI, values);
    }

    /** Replaces the current update message. */
    public static Uri saveMessage(ContentResolver resolver, String link, String version,
            String feature, String size) {
        resolver.delete(Message.CONTENT_URI, null, null);
        ContentValues values = new ContentValues();
        values.put("link", link);
        values.put("version", version);
        values.put("feature", feature);
        values.put("size", size);
        return resolver.insert(Message.CONTENT_URI, values);
    }
}
