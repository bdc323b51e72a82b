/*
 * Defines the developer-data fields this app writes into FIT files and reads back from decoded
 * messages. Each nested field class owns one static DeveloperData and one FieldDescriptionMesg,
 * which its static initializer fills once with a shared developer data index, field definition
 * number 0, a base type, a name and units. Its newValue factory wraps a caller's value together
 * with those two objects. The extraction helpers go the other way: they walk a message's developer
 * fields, match them by name rather than by index, and turn raw values back into integers, longs
 * or a map, returning null when the data is absent.
 */
package app.fit.session;

import app.util2.Pair;

import app.device.DeveloperData;
import app.device.DeveloperFieldData;
import app.device.EventBase;
import app.device.FieldDescriptionMesg;

import com.garmin.fit.Fit;
import com.ralrevio.crux.fit.ICruxFitDeveloperField;
import com.ralrevio.crux.fit.ICruxFitEventMesg;
import com.ralrevio.crux.fit.ICruxFitRecordMesg;
import com.ralrevio.crux.fit.ICruxFitSessionMesg;
import com.ralrevio.crux.track.CruxDataType;

import java.util.HashMap;
import java.util.Map;

public class CruxFitFields {

    /**
     * Fields about the bike and its sensors: battery charge, crank length and a raw calibration
     * reading.
     */
    public static class BikeFields {

        public static class BatteryChargeField {

            /**
             * Names the developer entry (index and manufacturer id) that owns this field; its
             * index must equal the one set on fieldDesc, because that index is what ties the
             * description to this entry.
             */
            @androidx.annotation.NonNull
            public final static DeveloperData fieldDef = new DeveloperData();
            @androidx.annotation.NonNull
            public final static FieldDescriptionMesg fieldDesc = new FieldDescriptionMesg();

            static {
                // Runs once, when the nested class is first used. Each field class in this file
                // takes its own developer data index (0 to 6 and 10 to 14 are taken), so a new
                // field needs an unused one.
                fieldDef.setDeveloperDataIndex((short) 1);
                fieldDef.setManufacturerId(32);

                fieldDesc.setDeveloperDataIndex((short) 1);
                // Every field here is the first and only field (number 0) under its own developer
                // index, so the index alone tells the fields apart.
                fieldDesc.setFieldDefinitionNumber((short) 0);
                fieldDesc.setFitBaseTypeId((short) 2);
                // Name and units go into slot 0; this name is what a reader sees for the field in
                // the written file.
                fieldDesc.setFieldName(0, "charge");
                fieldDesc.setUnits(0, "%");
            }

            @androidx.annotation.NonNull
            public static DeveloperFieldData newValue(float chargePercent) {
                // Every value built by this factory is constructed from the same two static
                // objects, so the value always carries this class's index, name and units.
                DeveloperFieldData fieldData = new DeveloperFieldData(fieldDesc, fieldDef);
                // The charge is written as given, with no scaling, in the percent units declared
                // above.
                fieldData.setValue(chargePercent);
                return fieldData;
            }
        }

        public static class CrankLengthField {

            @androidx.annotation.NonNull
            public final static DeveloperData fieldDef = new DeveloperData();
            @androidx.annotation.NonNull
            public final static FieldDescriptionMesg fieldDesc = new FieldDescriptionMesg();

            static {
                fieldDef.setDeveloperDataIndex((short) 5);
                fieldDef.setManufacturerId(32);

                fieldDesc.setDeveloperDataIndex((short) 5);
                fieldDesc.setFieldDefinitionNumber((short) 0);
                fieldDesc.setFitBaseTypeId((short) 132);
                fieldDesc.setFieldName(0, "crank_length");
                // The units string records the scaling applied in newValue.
                fieldDesc.setUnits(0, "mm x 10");
            }

            @androidx.annotation.NonNull
            public static DeveloperFieldData newValue(float crankLengthMm) {
                DeveloperFieldData fieldData = new DeveloperFieldData(fieldDesc, fieldDef);
                // Scaled by 10 before storing to match the declared units; a 172.5 mm crank is
                // written as 1725, so readers must divide by 10.
                fieldData.setValue(crankLengthMm * 10f);
                return fieldData;
            }
        }

        public static class CalibrationField {

            @androidx.annotation.NonNull
            public final static DeveloperData fieldDef = new DeveloperData();
            @androidx.annotation.NonNull
            public final static FieldDescriptionMesg fieldDesc = new FieldDescriptionMesg();

            static {
                fieldDef.setDeveloperDataIndex((short) 0);
                fieldDef.setManufacturerId(32);

                fieldDesc.setDeveloperDataIndex((short) 0);
                fieldDesc.setFieldDefinitionNumber((short) 0);
                fieldDesc.setFitBaseTypeId((short) 133);
                fieldDesc.setFieldName(0, "calibration");
                fieldDesc.setUnits(0, "adc");
            }

            @androidx.annotation.NonNull
            public static DeveloperFieldData newValue(int adcValue) {
                DeveloperFieldData fieldData = new DeveloperFieldData(fieldDesc, fieldDef);
                // The raw integer reading is stored unchanged, in the units named above.
                fieldData.setValue(adcValue);
                return fieldData;
            }
        }
    }

    /**
     * Fields attached to individual records: running smoothness, glucose and ascent.
     */
    public static class RecordFields {

        public static class RunningSmoothnessField {

            @androidx.annotation.NonNull
            public final static DeveloperData fieldDef = new DeveloperData();
            @androidx.annotation.NonNull
            public final static FieldDescriptionMesg fieldDesc = new FieldDescriptionMesg();

            static {
                fieldDef.setDeveloperDataIndex((short) 2);
                fieldDef.setManufacturerId(32);

                fieldDesc.setDeveloperDataIndex((short) 2);
                fieldDesc.setFieldDefinitionNumber((short) 0);
                fieldDesc.setFitBaseTypeId((short) 2);
                // The extraction helper below matches this exact string, so renaming it here
                // without changing that literal would stop existing files from being read back.
                fieldDesc.setFieldName(0, "running_smoothness");
                fieldDesc.setUnits(0, "%");
            }

            @androidx.annotation.NonNull
            public static DeveloperFieldData newValue(float value) {
                DeveloperFieldData fieldData = new DeveloperFieldData(fieldDesc, fieldDef);
                fieldData.setValue(value);
                return fieldData;
            }

            /**
             * @param record to extract running smoothness developer field from
             * @return running smoothness (or null if field not present)
             */
            @androidx.annotation.Nullable
            public static Integer extractRunningSmoothness(@androidx.annotation.NonNull ICruxFitRecordMesg record) {
                // Finds the developer field by name and returns its integer value. The scan stops
                // at the first match, so a later duplicate is ignored.
                Iterable<ICruxFitDeveloperField> developerFields = record.getCruxFitDeveloperFields();
                if (developerFields == null)
                    return null;

                for (ICruxFitDeveloperField field : developerFields) {
                    // Null entries and unnamed fields are skipped rather than failing the whole
                    // lookup.
                    if (field == null)
                        continue;

                    String name = field.getName();
                    if (name == null)
                        continue;

                    if (name.equals("running_smoothness"))
                        return field.getIntegerValue();
                }

                // Null when the list is empty or no field carries the name.
                return null;
            }

        }

        public static class GlucoseField {

            @androidx.annotation.NonNull
            public final static DeveloperData fieldDef = new DeveloperData();
            @androidx.annotation.NonNull
            public final static FieldDescriptionMesg fieldDesc = new FieldDescriptionMesg();

            static {
                fieldDef.setDeveloperDataIndex((short) 6);
                fieldDef.setManufacturerId(32);

                fieldDesc.setDeveloperDataIndex((short) 6);
                fieldDesc.setFieldDefinitionNumber((short) 0);
                fieldDesc.setFitBaseTypeId((short) 132);
                fieldDesc.setFieldName(0, "glucose");
                fieldDesc.setUnits(0, "mg/dL");
            }

            @androidx.annotation.NonNull
            public static DeveloperFieldData newValue(float bslMgDl) {
                DeveloperFieldData fieldData = new DeveloperFieldData(fieldDesc, fieldDef);
                // The value is stored as given, in the declared units.
                fieldData.setValue(bslMgDl);
                return fieldData;
            }
        }

        public static class AscentField {

            @androidx.annotation.NonNull
            public final static DeveloperData fieldDef = new DeveloperData();
            @androidx.annotation.NonNull
            public final static FieldDescriptionMesg fieldDesc = new FieldDescriptionMesg();

            static {
                fieldDef.setDeveloperDataIndex((short) 12);
                fieldDef.setManufacturerId(32);

                fieldDesc.setDeveloperDataIndex((short) 12);
                fieldDesc.setFieldDefinitionNumber((short) 0);
                fieldDesc.setFitBaseTypeId((short) 132);
                fieldDesc.setFieldName(0, "ascent");
                fieldDesc.setUnits(0, "m");
            }

            @androidx.annotation.NonNull
            public static DeveloperFieldData newValue(float ascentm) {
                DeveloperFieldData fieldData = new DeveloperFieldData(fieldDesc, fieldDef);
                // The ascent is stored as given, in metres per the units above.
                fieldData.setValue(ascentm);
                return fieldData;
            }
        }
    }

    /**
     * The travel assist level, written on event messages.
     */
    public static class TravelAssistFields {

        public static class TravelAssistLevelField {

            @androidx.annotation.NonNull
            public final static DeveloperData fieldDef = new DeveloperData();
            @androidx.annotation.NonNull
            public final static FieldDescriptionMesg fieldDesc = new FieldDescriptionMesg();

            /**
             * Read by both the description and extractTravelAssistLevel, so the written name and
             * the looked-up name come from this one string.
             */
            @androidx.annotation.NonNull
            static String levelName = "travel_assist_level";

            static {
                fieldDef.setDeveloperDataIndex((short) 10);
                fieldDef.setManufacturerId(32);

                fieldDesc.setDeveloperDataIndex((short) 10);
                fieldDesc.setFieldDefinitionNumber((short) 0);
                fieldDesc.setFitBaseTypeId((short) 2);
                fieldDesc.setFieldName(0, levelName);
                // The units are empty because the level is a plain number with no unit.
                fieldDesc.setUnits(0, "");
            }

            @androidx.annotation.NonNull
            public static DeveloperFieldData newValue(float travelAssistLevel) {
                DeveloperFieldData fieldData = new DeveloperFieldData(fieldDesc, fieldDef);
                fieldData.setValue(travelAssistLevel);
                return fieldData;
            }

            @androidx.annotation.Nullable
            public static Integer extractTravelAssistLevel(@androidx.annotation.NonNull ICruxFitEventMesg session) {

                // Unlike extractRunningSmoothness, this scans the whole list and overwrites result
                // on each match, so the last field with this name wins. The result is null if the
                // list is null or no field matches.
                Iterable<ICruxFitDeveloperField> developerFields = session.getCruxFitDeveloperFields();
                Integer result = null;
                if (developerFields != null) {
                    for (ICruxFitDeveloperField field : developerFields) {
                        if (field == null)
                            continue;

                        String name = field.getName();
                        if (name == null)
                            continue;

                        if (name.equals(levelName))
                            result = field.getIntegerValue();
                    }
                }
                return result;
            }

        }
    }

    /**
     * Fields holding time spent at each travel assist level and the auto-lap settings.
     */
    public static class LevFields {

        public static class TravelAssistTimeInZoneField {
            @androidx.annotation.NonNull
            public final static DeveloperData fieldDef = new DeveloperData();
            @androidx.annotation.NonNull
            public final static FieldDescriptionMesg fieldDesc = new FieldDescriptionMesg();

            /**
             * Shared by the description and by extractTimeInZone, so writer and reader use the
             * same name.
             */
            @androidx.annotation.NonNull
            static String zoneTimeName = "lev_travel_assist_level_time_in_zone";

            static {
                fieldDef.setDeveloperDataIndex((short) 11);
                fieldDef.setManufacturerId(32);

                fieldDesc.setDeveloperDataIndex((short) 11);
                fieldDesc.setFieldDefinitionNumber((short) 0);
                fieldDesc.setFitBaseTypeId((short) 134);
                fieldDesc.setFieldName(0, zoneTimeName);
                fieldDesc.setUnits(0, "ms");
            }

            @androidx.annotation.NonNull
            public static DeveloperFieldData newValues(@androidx.annotation.NonNull long[] timeInZones) {
                DeveloperFieldData fieldData = new DeveloperFieldData(fieldDesc, fieldDef);
                int hrsz = timeInZones.length;
                for (int ii = 0; ii < hrsz; ii++) {
                    fieldData.setValue(ii, timeInZones[ii], null);
                }
                return fieldData;
            }

            @androidx.annotation.Nullable
            public static Map<CruxDataType, Long> extractTimeInZone(@androidx.annotation.NonNull ICruxFitSessionMesg session) {

                // Looks for the field by name and maps its first eight values to the eight TIZ_TAL
                // types, in order. It returns null if the list is null, no field matches, any of
                // the eight values is null, or none of them holds a real time.
                Iterable<ICruxFitDeveloperField> developerFields = session.getCruxFitDeveloperFields();
                Map<CruxDataType, Long> result = null;

                if (developerFields == null)
                    return result;

                for (ICruxFitDeveloperField field : developerFields) {
                    if (field == null)
                        continue;

                    String name = field.getName();
                    if (name == null)
                        continue;

                    // If several fields carry this name, each one rebuilds result, so the last
                    // match is what gets returned. A null value in any of them returns null at
                    // once.
                    if (name.equals(zoneTimeName)) {
                        boolean anyZoneTimeNotNull = false;
                        result = new HashMap<>();
                        result.put(CruxDataType.TIZ_TAL_1, field.getLongValue(0));
                        result.put(CruxDataType.TIZ_TAL_2, field.getLongValue(1));
                        result.put(CruxDataType.TIZ_TAL_3, field.getLongValue(2));
                        result.put(CruxDataType.TIZ_TAL_4, field.getLongValue(3));
                        result.put(CruxDataType.TIZ_TAL_5, field.getLongValue(4));
                        result.put(CruxDataType.TIZ_TAL_6, field.getLongValue(5));
                        result.put(CruxDataType.TIZ_TAL_7, field.getLongValue(6));
                        result.put(CruxDataType.TIZ_TAL_8, field.getLongValue(7));
                        // A null value discards the whole map. The FIT invalid marker for unsigned
                        // 32-bit values is replaced by -1, and any other value counts as a real
                        // time. For example, values 5000, invalid and 0 give TIZ_TAL_1=5000,
                        // TIZ_TAL_2=-1 and TIZ_TAL_3=0, and the map is returned.
                        for (Map.Entry<CruxDataType, Long> entry : result.entrySet()) {
                            Long tiz = entry.getValue();
                            if (tiz == null) {
                                return null;
                            } else if (tiz.equals(Fit.UINT32_INVALID)) {
                                entry.setValue(-1L);
                            } else {
                                anyZoneTimeNotNull = true;
                            }
                        }
                        // If all eight values were invalid, the field carries no time, so null is
                        // returned instead of a map of -1s.
                        if (!anyZoneTimeNotNull)
                            return null;
                    }
                }
                return result;
            }
        }

        /**
         * The auto-lap duration in seconds, kept on its own developer index, 13.
         */
        public static class AutoLapDurationField {

            @androidx.annotation.NonNull
            public final static DeveloperData fieldDef = new DeveloperData();
            @androidx.annotation.NonNull
            public final static FieldDescriptionMesg fieldDesc = new FieldDescriptionMesg();

            static {
                fieldDef.setDeveloperDataIndex((short) 13);
                fieldDef.setManufacturerId(32);

                fieldDesc.setDeveloperDataIndex((short) 13);
                fieldDesc.setFieldDefinitionNumber((short) 0);
                fieldDesc.setFitBaseTypeId((short) 132);
                fieldDesc.setFieldName(0, "auto_lap_duration");
                fieldDesc.setUnits(0, "s");
            }

            @androidx.annotation.NonNull
            public static DeveloperFieldData newValue(float bslMgDl) {
                DeveloperFieldData fieldData = new DeveloperFieldData(fieldDesc, fieldDef);
                // The value is stored as given, in the seconds declared above; no conversion
                // happens here.
                fieldData.setValue(bslMgDl);
                return fieldData;
            }
        }

        /**
         * The auto-lap distance in metres, on developer index 14. Its factory stores the value
         * unchanged, just as the duration field's does.
         */
        public static class AutoLapDistanceField {

            @androidx.annotation.NonNull
            public final static DeveloperData fieldDef = new DeveloperData();
            @androidx.annotation.NonNull
            public final static FieldDescriptionMesg fieldDesc = new FieldDescriptionMesg();

            static {
                fieldDef.setDeveloperDataIndex((short) 14);
                fieldDef.setManufacturerId(32);

                fieldDesc.setDeveloperDataIndex((short) 14);
                fieldDesc.setFieldDefinitionNumber((short) 0);
                fieldDesc.setFitBaseTypeId((short) 132);
                fieldDesc.setFieldName(0, "auto_lap_distance");
                fieldDesc.setUnits(0, "m");
            }

            @androidx.annotation.NonNull
            public static DeveloperFieldData newValue(float bslMgDl) {
                DeveloperFieldData fieldData = new DeveloperFieldData(fieldDesc, fieldDef);
                fieldData.setValue(bslMgDl);
                return fieldData;
            }
        }
    }

    /**
     * Fields pairing a device number with a millisecond time on the same message. They are read
     * back together by extractAntTime.
     */
    public static class AntFields {

        /**
         * The two names are shared by the field descriptions and extractAntTime, so writer and
         * reader use the same strings.
         */
        @androidx.annotation.NonNull
        static String antDeviceNumName = "ant_device_num";

        @androidx.annotation.NonNull
        static String timeMsName = "time_ms";

        public static class AntTimeMsField {

            @androidx.annotation.NonNull
            public final static DeveloperData fieldDef = new DeveloperData();
            @androidx.annotation.NonNull
            public final static FieldDescriptionMesg fieldDesc = new FieldDescriptionMesg();

            static {
                fieldDef.setDeveloperDataIndex((short) 3);
                fieldDef.setManufacturerId(32);

                fieldDesc.setDeveloperDataIndex((short) 3);
                fieldDesc.setFieldDefinitionNumber((short) 0);
                // Unlike the other fields here, this time field is set with a long through
                // newValue.
                fieldDesc.setFitBaseTypeId((short) 143);
                fieldDesc.setFieldName(0, timeMsName);
                fieldDesc.setUnits(0, "ms");
            }

            @androidx.annotation.NonNull
            public static DeveloperFieldData newValue(long timeMs) {
                DeveloperFieldData fieldData = new DeveloperFieldData(fieldDesc, fieldDef);
                fieldData.setValue(timeMs);
                return fieldData;
            }
        }

        public static class AntDeviceNumField {

            @androidx.annotation.NonNull
            public final static DeveloperData fieldDef = new DeveloperData();
            @androidx.annotation.NonNull
            public final static FieldDescriptionMesg fieldDesc = new FieldDescriptionMesg();

            static {
                fieldDef.setDeveloperDataIndex((short) 4);
                fieldDef.setManufacturerId(32);

                fieldDesc.setDeveloperDataIndex((short) 4);
                fieldDesc.setFieldDefinitionNumber((short) 0);
                fieldDesc.setFitBaseTypeId((short) 132);
                fieldDesc.setFieldName(0, antDeviceNumName);
                // The units are empty because the device number is an identifier, not a measured
                // quantity.
                fieldDesc.setUnits(0, "");
            }

            @androidx.annotation.NonNull
            public static DeveloperFieldData newValue(int antDeviceNum) {
                DeveloperFieldData fieldData = new DeveloperFieldData(fieldDesc, fieldDef);
                fieldData.setValue(antDeviceNum);
                return fieldData;
            }
        }

        public static @androidx.annotation.Nullable
        Pair<Integer, Long> extractAntTime(@androidx.annotation.NonNull EventBase event) {
            Iterable<ICruxFitDeveloperField> developerFields = event.getCruxFitDeveloperFields();
            Integer antNum = null;
            Long antTimeMs = null;
            if (developerFields != null) {
                for (ICruxFitDeveloperField field : developerFields) {
                    if (field == null)
                        continue;

                    String name = field.getName();


                    if (name != null && name.equals(antDeviceNumName))
                        antNum = field.getIntegerValue();


                    if (name != null && name.equals(timeMsName))
                        antTimeMs = field.getLongValue();

                }
            }
            // Both values are required; an event with only one of them gives null rather than a
            // half-filled pair.
            if (antNum == null || antTimeMs == null)
                return null;
            return new Pair<>(antNum, antTimeMs);
        }
    }
}
