/*
 * Lap message that takes the shared summary fields from PeriodMesg and adds start and end
 * positions plus a millisecond timestamp.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitLapMesg;

/**
 * A lap (19): the summary of one lap.
 */
public class LapMesg extends PeriodMesg implements ICruxFitLapMesg {

    public LapMesg() {
        super(EventCopier.createMesg(19));
    }

    public LapMesg(EventBase mesg) {
        super(mesg);
    }

    public void setStartPositionLat(int lat) {
        put("start_position_lat", lat);
    }

    public void setStartPositionLong(int lon) {
        put("start_position_long", lon);
    }

    public void setEndPositionLat(int lat) {
        put("end_position_lat", lat);
    }

    public void setEndPositionLong(int lon) {
        put("end_position_long", lon);
    }

    /**
     * Returns timeMsOf as a boxed Long, unlike RecordMesg.getTimeMs, which turns a missing time
     * into 0.
     */
    @Override
    public Long getTimeMs() {
        return timeMsOf("timestamp");
    }
}
