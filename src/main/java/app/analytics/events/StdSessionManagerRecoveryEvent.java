/*
 * Records why the session manager needed recovery, and gives the event a readable string form.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

public class StdSessionManagerRecoveryEvent extends StdAnalyticsEvent {

    public StdSessionManagerRecoveryEvent(@NonNull String reason) {
        super(1, "StdSessionManagerRecovery");

        putProperty("reason", reason);
    }

    @Override
    @NonNull
    public String toString() {
        // For the reason "timeout", this gives "StdAnalyticsEvent_StdSessionManagerRecovery
        // [timeout]". The value shown is whatever getProperty returns for the key set in the
        // constructor.
        return "StdAnalyticsEvent_StdSessionManagerRecovery" + " [" + getProperty("reason") + ']';
    }

}
