package app.device;

import java.util.Date;

/**
 * A FIT date_time: seconds since the FIT epoch (1989-12-31 00:00:00 UTC).
 */
public class FitDateTime extends com.garmin.fit.DateTime {

    public FitDateTime(long timestamp) {
        super(timestamp);
    }

    public FitDateTime(Date date) {
        super(date);
    }
}
