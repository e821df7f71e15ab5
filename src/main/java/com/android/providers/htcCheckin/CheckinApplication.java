package com.android.providers.htcCheckin;

import android.app.Application;

/**
 * The app's start: the system creates it when the persistent process comes up.
 */
public class CheckinApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Not from the provider's onCreate: DumpStateReceiver queries the provider as it is built.
        new DumpStateReceiver(this);
        new UpdateReceiver(this);
    }
}
