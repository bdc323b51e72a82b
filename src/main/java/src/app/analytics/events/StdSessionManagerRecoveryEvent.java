package app.analytics.events;

import androidx.annotation.h0;

public class StdSessionManagerRecoveryEvent extends StdAnalyticsEvent {

    public StdSessionManagerRecoveryEvent(@h0 String reason) {
        super(1, "StdSessionManagerRecovery");

        putProperty("reason", reason);
    }

    @Override
    @h0
    public String toString() {
        // Reads the reason back from the stored properties for log output.
        return "StdAnalyticsEvent_StdSessionManagerRecovery" + " [" + getProperty("reason") + ']';
    }

}
