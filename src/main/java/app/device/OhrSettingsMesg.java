/*
 * Typed wrapper for message number 188, whose single field 0 holds a switch value that the
 * accessors convert between its stored short and EnabledState.
 */
package app.device;

/**
 * Implements the OhrSettings profile message.
 */
public class OhrSettingsMesg extends EventBase {
    public static final int ENABLED = 0;

    protected static final EventBase ohrSettings = new EventBase("ohr_settings", 188);

    static {
        ohrSettings.addField(new Workout("enabled", 0, 0, 1.0, 0.0, "", false, FieldType.BaseType.SWITCH));
    }

    public OhrSettingsMesg() {
        super(EventCopier.createMesg(188));
    }

    /**
     * Returns null when field 0 holds no value; otherwise the stored short is mapped through
     * EnabledState.fromValue.
     */
    public EnabledState getEnabled() {
        final Short value = getFieldShortValue(0, 0, 65535);
        if (value == null) {
            return null;
        } else return EnabledState.fromValue(value);
    }

    public void setEnabled(EnabledState enabled) {
        setFieldValue(0, 0, enabled.value, 65535);
    }

    public OhrSettingsMesg(EventBase base) {
        super(base);
    }
}
