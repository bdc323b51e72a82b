/*
 * Wraps the power-zone message built by EventCopier.createMesg(9), or an existing EventBase,
 * writing its index and high value by field name with put and reading the high value back through
 * intOf.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitPowerZoneMesg;

/**
 * A power zone (9): its index and upper limit in watts.
 */
public class PowerZoneMesg extends EventBase implements ICruxFitPowerZoneMesg {

    public PowerZoneMesg() {
        super(EventCopier.createMesg(9));
    }

    public PowerZoneMesg(EventBase mesg) {
        super(mesg);
    }

    public void setMessageIndex(int index) {
        put("message_index", index);
    }

    public void setHighValue(int highValue) {
        put("high_value", highValue);
    }

    @Override
    public Integer getHighValue() {
        return intOf("high_value");
    }
}
