// Stand-in for AppCenter Analytics: accepts events and records nothing.
package com.microsoft.appcenter.analytics;

import java.util.Map;

public final class Analytics {
    private Analytics() {
    }

    /** Tracks an event; the stand-in records nothing. */
    public static void trackEvent(String name, Map<String, String> properties) {
    }
}
