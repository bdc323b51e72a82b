/*
 * Builds pedal torque records by field name: the static block describes the message's fields once,
 * and each setter stores one sample value with put. The class offers only setters, so values are
 * written here and read elsewhere.
 */
package app.device;

/**
 * A pedal torque record (65286), one of the fork's own messages: the torque, cadence and
 * efficiency a pedal reports, with the angle and force of the sample.
 */
public class TorqueRecordMesg extends EventBase {

    protected static final EventBase TORQUE_RECORD_MESG = new EventBase("pedal_monitor", 65286);

    static {
        TORQUE_RECORD_MESG.addField(new Workout("timestamp", 253, 134, 1.0, 0.0, "s", false, FieldType.BaseType.DATE_TIME));
        // torque is declared with scale 256.0, the only field here whose scale is not 1.0.
        TORQUE_RECORD_MESG.addField(new Workout("torque", 1, 132, 256.0, 0.0, "Nm", false, FieldType.BaseType.UINT16));
        TORQUE_RECORD_MESG.addField(new Workout("efficiency", 2, 2, 1.0, 0.0, "%", false, FieldType.BaseType.UINT8));
        TORQUE_RECORD_MESG.addField(new Workout("cadence", 3, 2, 1.0, 0.0, "rpm", false, FieldType.BaseType.UINT8));
        TORQUE_RECORD_MESG.addField(new Workout("sequence", 6, 132, 1.0, 0.0, "", false, FieldType.BaseType.UINT16));
        TORQUE_RECORD_MESG.addField(new Workout("angle", 7, 132, 1.0, 0.0, "deg", false, FieldType.BaseType.UINT16));
        // force is the only field declared with null in place of a base type constant.
        TORQUE_RECORD_MESG.addField(new Workout("force", 8, 133, 1.0, 0.0, "N", false, null));
    }

    public TorqueRecordMesg() {
        super(EventCopier.createMesg(65286));
    }

    public TorqueRecordMesg(EventBase mesg) {
        super(mesg);
    }

    /**
     * A null timestamp throws, since getTimestamp is called on it.
     */
    public void setTimestamp(FitDateTime timestamp) {
        put("timestamp", timestamp.getTimestamp());
    }

    /**
     * Sequence, angle and the measured values are all passed as double, whatever their declared
     * field type.
     */
    public void setSequence(double sequence) {
        put("sequence", sequence);
    }

    public void setAngle(double angleDegrees) {
        put("angle", angleDegrees);
    }

    public void setForce(double forceN) {
        put("force", forceN);
    }

    public void setTorque(double torqueNm) {
        put("torque", torqueNm);
    }

    public void setCadence(double cadenceRpm) {
        put("cadence", cadenceRpm);
    }

    public void setEfficiency(double efficiencyPercent) {
        put("efficiency", efficiencyPercent);
    }
}
