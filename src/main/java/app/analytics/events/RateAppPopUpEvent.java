/*
 * Records which option the user picked on the rate-app prompt, stored as the "selection" property.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

public class RateAppPopUpEvent extends StdAnalyticsEvent {

    public RateAppPopUpEvent(@NonNull String selection) {
        super(1, "RateAppPopUp");

        putProperty("selection", selection);
    }

}
