/*
 * Message object with three fields stored through the EventBase field API, addressed by the index
 * constants DEVICE_ID, WORKOUT_ID and STD_WORKOUT_TYPE. Each setter and getter delegates by index
 * to setFieldValue or getFieldStringValue and getFieldIntegerValue. A static block builds
 * MESSAGE_DEFINITION, message number 65281, and registers one field descriptor per index. The
 * no-argument constructor starts from EventCopier.createMesg with that same number, and the other
 * constructor wraps an existing EventBase.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitWahooIdMesg;

public class WahooIdMesg extends EventBase implements ICruxFitWahooIdMesg {
    public static final int DEVICE_ID = 0;
    public static final int WORKOUT_ID = 1;
    public static final int STD_WORKOUT_TYPE = 2;
    protected static final EventBase MESSAGE_DEFINITION;

    public WahooIdMesg() {
        super(EventCopier.createMesg(65281));
    }

    public void setDeviceId(String value)
    {
        setFieldValue(DEVICE_ID, value);
    }

    public void setStdWorkoutType(int value)
    {
        setFieldValue(STD_WORKOUT_TYPE, value);
    }

    public void setWorkoutId(int value)
    {
        setFieldValue(WORKOUT_ID, value);
    }

    @Override
    public String getDeviceId()
    {
        return getFieldStringValue(DEVICE_ID);
    }

    @Override
    public Integer getStdWorkoutType()
    {
        return getFieldIntegerValue(STD_WORKOUT_TYPE);
    }

    @Override
    public Integer getWorkoutId()
    {
        return getFieldIntegerValue(WORKOUT_ID);
    }

    static {
        // The indexes passed to each Workout descriptor must match the public constants, because
        // the accessors look fields up only by those indexes.
        MESSAGE_DEFINITION = new EventBase("WahooIdMesg", 65281);

        MESSAGE_DEFINITION.addField(new Workout("device_id", DEVICE_ID, 7, 1.0D, 0.0D, "", false, FieldType.BaseType.STRING));
        MESSAGE_DEFINITION.addField(new Workout("workout_id", WORKOUT_ID, 134, 1.0D, 0.0D, "", false, FieldType.BaseType.UINT32));
        MESSAGE_DEFINITION.addField(new Workout("std_workout_type", STD_WORKOUT_TYPE, 132, 1.0D, 0.0D, "", false, FieldType.BaseType.UINT16));
    }

    public WahooIdMesg(EventBase other) {
        super(other);
    }
}
