package app.device;

import com.garmin.fit.DeveloperDataIdMesg;
import com.garmin.fit.DeveloperField;
import com.garmin.fit.Factory;
import com.garmin.fit.Field;
import com.garmin.fit.Mesg;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates messages and fields from the message profiles, and converts messages to and from the
 * FIT SDK, which encodes and decodes them. The profiles are the fork's own messages (the custom
 * ones and those declared in their classes) and, for every other field, the FIT SDK profile.
 */
public class EventCopier {

    private static final Map<Integer, EventBase> FORK_PROFILES = new HashMap<>();
    private static final Map<Integer, EventBase> SDK_PROFILES = new HashMap<>();
    private static final Map<String, Integer> FIELD_NUMS = new HashMap<>();

    private static synchronized EventBase forkProfile(int num) {
        if (FORK_PROFILES.isEmpty()) {
            for (EventBase def : new EventBase[]{
                    PausedRecordMesg.PAUSED_RECORD_MESG, WahooIdMesg.MESSAGE_DEFINITION,
                    SegmentEntryMesg.SEGMENT_ENTRY_MESG, WahooCustomNumMesg.CUSTOM_NUM_MESG,
                    ClmMessage.MESSAGE_TYPE, TorqueRecordMesg.TORQUE_RECORD_MESG,
                    SportMesg.SPORT_MESG, MemoGlobalMesg.memoGlobal, OhrSettingsMesg.ohrSettings}) {
                FORK_PROFILES.put(def.num, def);
            }
        }
        return FORK_PROFILES.get(num);
    }

    /**
     * The FIT SDK profile of a message, with every field it defines.
     */
    static synchronized EventBase sdkProfile(int num) {
        EventBase def = SDK_PROFILES.get(num);
        if (def == null) {
            def = new EventBase(Factory.createMesg(num).getName(), num);
            for (int fieldNum = 0; fieldNum < 256; fieldNum++) {
                Field field = Factory.createField(num, fieldNum);
                if (field != null && !"unknown".equals(field.getName())) {
                    def.fields.add(toWorkout(field));
                }
            }
            SDK_PROFILES.put(num, def);
        }
        return def;
    }

    /**
     * A message with the name of its profile and no values.
     */
    public static EventBase createMesg(int num) {
        EventBase def = forkProfile(num);
        return new EventBase((def != null) ? def.name : sdkProfile(num).name, num);
    }

    /**
     * Copies a message into the class that reads it, such as RecordMesg for number 20.
     */
    public static EventBase copy(EventBase mesg) {
        switch (mesg.num) {
            case 0: return new FileIdMesg(mesg);
            case 8: return new HrZoneMesg(mesg);
            case 9: return new PowerZoneMesg(mesg);
            case 12: return new SportMesg(mesg);
            case 18: return new SessionMesg(mesg);
            case 19: return new LapMesg(mesg);
            case 20: return new RecordMesg(mesg);
            case 21: return new EventMesgAccessor(mesg);
            case 23: return new DeviceInfoMesg(mesg);
            case 26: return new WorkoutMesg(mesg);
            case 31: return new CourseMesg(mesg);
            case 32: return new CoursePointMesg(mesg);
            case 34: return new ActivityMesgBase(mesg);
            case 53: return new SpeedZoneMesg(mesg);
            case 80: return new DeveloperDataMesg(mesg);
            case 81: return new MesgAux(mesg);
            case 101: return new LengthMesg(mesg);
            case 142: return new SegmentLapMesg(mesg);
            case 145: return new MemoGlobalMesg(mesg);
            case 188: return new OhrSettingsMesg(mesg);
            case 206: return new FieldDescriptionMesg(mesg);
            case 207: return new DeveloperData(mesg);
            case 313: return new SplitSummary(mesg);
            case 65280: return new PausedRecordMesg(mesg);
            case 65281: return new WahooIdMesg(mesg);
            case 65282: return new SegmentEntryMesg(mesg);
            case 65284: return new WahooCustomNumMesg(mesg);
            case 65285: return new ClmMessage(mesg);
            case 65286: return new TorqueRecordMesg(mesg);
            default: return new EventBase(mesg);
        }
    }

    public static EventBase copy(Event event) {
        return copy((EventBase) event);
    }

    /**
     * True when a profile names the message.
     */
    static boolean isKnown(int num) {
        return forkProfile(num) != null || !"unknown".equals(sdkProfile(num).name);
    }

    /**
     * A field of a message without values, from the fork's profile of the message or else the
     * FIT SDK's. A field no profile names is an "unknown" uint8 field.
     */
    static Workout createField(int mesgNum, int fieldNum) {
        EventBase def = forkProfile(mesgNum);
        Workout field = (def != null) ? def.getField(fieldNum) : null;
        if (field == null) {
            field = sdkProfile(mesgNum).getField(fieldNum);
        }
        if (field == null) {
            return new Workout("unknown", fieldNum, 2, 1.0, 0.0, "", false, null);
        }
        Workout copy = new Workout(field);
        copy.entries.clear();
        return copy;
    }

    /**
     * The number of a field by its name or by the name of one of its sub fields, or -1.
     */
    static synchronized int fieldNum(int mesgNum, String name) {
        Integer cached = FIELD_NUMS.get(mesgNum + ":" + name);
        if (cached == null) {
            cached = findFieldNum(mesgNum, name);
            FIELD_NUMS.put(mesgNum + ":" + name, cached);
        }
        return cached;
    }

    private static int findFieldNum(int mesgNum, String name) {
        EventBase def = forkProfile(mesgNum);
        if (def != null) {
            for (Workout field : def.fields) {
                if (field.label.equals(name)) {
                    return field.sportCode;
                }
            }
        }
        Field field = Factory.createField(mesgNum, name);
        return (field != null && !"unknown".equals(field.getName())) ? field.getNum() : -1;
    }

    private static Workout toWorkout(Field field) {
        SdkField sdkField = new SdkField(field);
        String units = field.getUnits();
        return new Workout(field.getName(), field.getNum(), field.getType(), sdkField.scale(),
                sdkField.offset(), (units != null) ? units : "", field.getIsAccumulated(),
                (field.getProfileType() != null) ? FieldType.BaseType.fromName(field.getProfileType().name()) : null);
    }

    /**
     * The message in the FIT SDK's form, for encoding. Only fields that hold values are taken.
     */
    static Mesg toSdk(EventBase mesg) {
        Mesg sdkMesg = new SdkMesg(mesg.name, mesg.num);
        for (Workout field : mesg.fields) {
            if (field.getNumValues() == 0) {
                continue;
            }
            SdkField sdkField = new SdkField(field.label, field.sportCode, field.rank, field.scale,
                    field.offset, field.note, field.active);
            for (Object value : field.entries) {
                sdkField.addRawValue((value != null) ? value : invalidValue(field.rank));
            }
            sdkMesg.addField(sdkField);
        }
        for (DeveloperFieldData field : mesg.developerFields) {
            FieldRecord definition = field.getState();
            if (!definition.isValid() || field.getNumValues() == 0) {
                continue;
            }
            com.garmin.fit.FieldDescriptionMesg description = new com.garmin.fit.FieldDescriptionMesg();
            description.setDeveloperDataIndex(definition.getIndex());
            description.setFieldDefinitionNumber(definition.getNumber());
            description.setFitBaseTypeId(definition.getBaseType());
            description.setFieldName(0, definition.getName());
            description.setUnits(0, definition.getUnits());
            DeveloperDataIdMesg developerDataId = new DeveloperDataIdMesg();
            developerDataId.setDeveloperDataIndex(definition.getIndex());
            DeveloperField sdkField = new DeveloperField(description, developerDataId);
            for (Object value : field.entries) {
                sdkField.addRawValue((value != null) ? value : invalidValue(definition.getBaseType()));
            }
            sdkMesg.addDeveloperField(sdkField);
        }
        return sdkMesg;
    }

    /**
     * The decoded FIT SDK message in the fork's form. Developer fields are taken when their
     * description came earlier in the file.
     */
    static EventBase fromSdk(Mesg sdkMesg, Map<Integer, DeveloperFieldData> developerFieldDefs) {
        EventBase mesg = createMesg(sdkMesg.getNum());
        for (Field sdkField : sdkMesg.getFields()) {
            Workout field = createField(sdkMesg.getNum(), sdkField.getNum());
            if ("unknown".equals(field.label)) {
                field = toWorkout(sdkField);
                field.entries.clear();
            }
            for (int i = 0; i < sdkField.getNumValues(); i++) {
                field.entries.add(sdkField.getRawValue(i));
            }
            mesg.fields.add(field);
        }
        for (DeveloperField sdkField : sdkMesg.getDeveloperFields()) {
            DeveloperFieldData def = developerFieldDefs.get((sdkField.getDeveloperDataIndex() << 8) | sdkField.getNum());
            if (def == null) {
                continue;
            }
            DeveloperFieldData field = new DeveloperFieldData(def);
            field.entries.clear();
            for (int i = 0; i < sdkField.getNumValues(); i++) {
                field.entries.add(sdkField.getRawValue(i));
            }
            mesg.developerFields.add(field);
        }
        return mesg;
    }

    private static Object invalidValue(int baseType) {
        switch (baseType & 0x1F) {
            case 0x01: return (long) 0x7F;
            case 0x03: return (long) 0x7FFF;
            case 0x05: return 0x7FFFFFFFL;
            case 0x07: return "";
            case 0x08: return Float.NaN;
            case 0x09: return Double.NaN;
            case 0x0A: case 0x0B: case 0x0C: case 0x10: return 0L;
            case 0x0E: return Long.MAX_VALUE;
            default: return -1L;
        }
    }

    /** A FIT SDK message, made from a name and a number. */
    private static final class SdkMesg extends Mesg {
        SdkMesg(String name, int num) {
            super(name, num);
        }
    }

    /** A FIT SDK field, made from its definition, that tells its scale and offset. */
    private static final class SdkField extends Field {
        SdkField(Field field) {
            super(field);
        }

        SdkField(String name, int num, int type, double scale, double offset, String units, boolean accumulated) {
            super(name, num, type, scale, offset, units, accumulated, null);
        }

        double scale() {
            return getScale();
        }

        double offset() {
            return getOffset();
        }
    }
}
