package app.analytics.events;

import androidx.annotation.h0;

public class RateAppPopUpEvent extends StdAnalyticsEvent {

    /**
     * The selection string is stored unchanged under "selection".
     */
    public RateAppPopUpEvent(@h0 String selection) {
        super(1, "RateAppPopUp");

        putProperty("selection", selection);
    }

}
