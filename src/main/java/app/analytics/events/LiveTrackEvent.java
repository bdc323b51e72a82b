/*
 * Builds live tracking events from one of three constructors, each writing a different set of
 * properties. The no-argument constructor uses a separate event name and the CODE_ZERO type.
 */
package app.analytics.events;

import androidx.annotation.Nullable;

public class LiveTrackEvent extends StdAnalyticsEvent {

    public LiveTrackEvent(@Nullable String createLinkResult, @Nullable String sendEmailResult) {
        super(Codes.CODE_ONE, "LiveTrack");

        // A null result skips its property, so an event may carry none, one or both.
        if (createLinkResult != null)
            putProperty("CreateLink", createLinkResult);

        if (sendEmailResult != null)
            putProperty("SendEmail", sendEmailResult);
    }

    @SuppressWarnings("SameParameterValue")
    public LiveTrackEvent(boolean batteryOptimisationExcluded) {
        super(Codes.CODE_ONE, "LiveTrack");

        putProperty("LiveTrackStarted-BatteryOptimisationExcluded", batteryOptimisationExcluded);
    }

    /**
     * Always records Email as the notification type.
     */
    public LiveTrackEvent() {
        super(Codes.CODE_ZERO, "LiveTrackUrlShares");
        putProperty("NotificationType", "Email");
    }

}
