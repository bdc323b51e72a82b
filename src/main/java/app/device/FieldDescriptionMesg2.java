package app.device;

import java.util.Date;

/**
 * A FIT date_time: seconds since the FIT epoch (1989-12-31 00:00:00 UTC).
 */
public class FieldDescriptionMesg2 extends com.garmin.fit.DateTime {

    public FieldDescriptionMesg2(long timestamp) {
        super(timestamp);
    }

    public FieldDescriptionMesg2(Date date) {
        super(date);
    }
}
