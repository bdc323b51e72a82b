// Stand-in for the AppCenter SDK entry point: remembers that it was started; nothing is ever sent.
package com.microsoft.appcenter;

import android.app.Application;

public final class AppCenter {
    private static boolean configured;

    private AppCenter() {
    }

    /** Whether start was called with an app secret. */
    public static synchronized boolean isConfigured() {
        return configured;
    }

    /** Starts the given services; the stand-in only records that it was started. */
    public static synchronized void start(Application application, String appSecret, Class<?>... services) {
        configured = appSecret != null && !appSecret.isEmpty();
    }
}
