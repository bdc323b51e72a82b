package app.device;

import com.ralrevio.crux.fit.ICruxFitSpeedZoneMesg;

/**
 * A speed zone (53): its index, name and upper limit in m/s.
 */
public class SpeedZoneMesg extends EventBase implements ICruxFitSpeedZoneMesg {

    public SpeedZoneMesg(EventBase mesg) {
        super(mesg);
    }

    @Override
    public Float getHighValue() {
        return floatOf("high_value");
    }

    @Override
    public Integer getMessageIndex() {
        return intOf("message_index");
    }

    @Override
    public String getName() {
        return stringOf("name");
    }
}
