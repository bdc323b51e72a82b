/*
 * Read-only view of a swim length message: every getter reads one field by profile name, and the
 * only constructor wraps an existing message.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitLengthMesg;

/**
 * A pool length (101) of a swim.
 */
public class LengthMesg extends EventBase implements ICruxFitLengthMesg {

    public LengthMesg(EventBase mesg) {
        super(mesg);
    }

    @Override
    public Float getAvgSpeed() {
        return floatOf("avg_speed");
    }

    @Override
    public Short getAvgSwimmingCadence() {
        return shortOf("avg_swimming_cadence");
    }

    @Override
    public int getLengthTypeCode() {
        // Unboxes length_type to a plain int and returns 255 when shortOf gives null, so callers
        // of this getter never need a null check.
        Short type = shortOf("length_type");
        return (type != null) ? type : 255;
    }

    @Override
    public Long getTimeMs() {
        return timeMsOf("timestamp");
    }

    @Override
    public Float getTotalElapsedTime() {
        return floatOf("total_elapsed_time");
    }

    @Override
    public Integer getTotalStrokes() {
        return intOf("total_strokes");
    }
}
