package app.device;

import com.ralrevio.crux.fit.ICruxFitWahooCustomNumMesg;

/**
 * A custom number (65284), one of the fork's own messages: a typed value at a time.
 */
public class WahooCustomNumMesg extends EventBase implements ICruxFitWahooCustomNumMesg {

    protected static final EventBase CUSTOM_NUM_MESG = new EventBase("custom_num", 65284);

    static {
        CUSTOM_NUM_MESG.addField(new Workout("timestamp", 253, 134, 1.0, 0.0, "s", false, FieldType.BaseType.DATE_TIME));
        CUSTOM_NUM_MESG.addField(new Workout("type", 0, 2, 1.0, 0.0, "", false, FieldType.BaseType.UINT8));
        CUSTOM_NUM_MESG.addField(new Workout("sub_type", 1, 132, 1.0, 0.0, "", false, FieldType.BaseType.UINT16));
        CUSTOM_NUM_MESG.addField(new Workout("value", 2, 137, 1.0, 0.0, "", false, null));
    }

    public WahooCustomNumMesg(EventBase mesg) {
        super(mesg);
    }

    @Override
    public Integer getSubType() {
        return intOf("sub_type");
    }

    /**
     * The time in ms since the Unix epoch, or 0 without a timestamp.
     */
    @Override
    public long getTimeMs() {
        Long timeMs = timeMsOf("timestamp");
        return (timeMs != null) ? timeMs : 0L;
    }

    @Override
    public Integer getType() {
        return intOf("type");
    }

    @Override
    public Double getValue() {
        return getFieldDoubleValue(EventCopier.fieldNum(num, "value"), 0, 65535);
    }
}
