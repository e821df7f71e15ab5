/*
 * Stand-in for the platform's android.provider.Checkin, which no package serves: only the event
 * tags that this app logs.
 */
package android.provider;

public final class Checkin {
    public interface Events {
        /** Tags of the events that the checkin provider stores. */
        enum Tag {
            CHECKIN_SUCCESS,
            FOTA_BEGIN,
            FOTA_FAILURE,
            FOTA_INSTALL,
        }
    }
}
