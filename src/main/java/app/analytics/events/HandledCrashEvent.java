/*
 * Reports a caught exception as an event whose only property is the given message text.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

public class HandledCrashEvent extends StdAnalyticsEvent {

    public HandledCrashEvent(@NonNull String exceptionMessage) {
        super(Codes.CODE_ONE, "HandledCrash");
        putProperty("message", exceptionMessage);
    }

}
