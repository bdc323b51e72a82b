// Stand-in for AppCenter Crashes: keeps the listener and reports nothing.
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;

import java.util.Map;

public final class Crashes {
    private static CrashesListener listener;

    private Crashes() {
    }

    /** Sets the crash listener; null removes it. */
    public static synchronized void setListener(CrashesListener crashesListener) {
        listener = crashesListener;
    }

    /** Tracks a handled error; the stand-in reports nothing. */
    public static void trackError(Throwable throwable, Map<String, String> properties, Iterable<ErrorAttachmentLog> attachments) {
    }
}
