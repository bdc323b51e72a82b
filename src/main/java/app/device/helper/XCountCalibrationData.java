/*
 * Holds the parameters for counting exercise repetitions: axis, orientation, filter, detection
 * cutoff, crossings per repetition, and bounds on duration and acceleration. Instances come from a
 * fixed per-exercise table, from two binary parts, or from a compact JSON form with keys a to k.
 * getBytes writes part 0 as a 15-byte block led by a flags byte and part 1 as revision plus
 * exercise type, and fromData reads both back. equals and hashCode cover every field except tag,
 * so a table entry and a decoded copy compare equal when their values agree.
 */
package app.device.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.codec.ByteReader;
import app.codec.ByteWriter;
import app.device.api.SportMode;
import app.device.api.ActivityControl;
import app.log.PrefixLogger;

/**
 * XCount calibration data.
 */

class XCountCalibrationData implements ActivityControl.SensorData {

    private static final PrefixLogger LOG = new PrefixLogger("CalibrationDataXCount");

    /**
     * Tag naming the exercise or the origin of the data.
     */
    private final String tag;

    /**
     * Exercise long axis (bit mask).
     */
    private final int axis;

    /**
     * Exercise type: 1 = Exercise_Axis_Aligned 2 = Exercise_Axis_Not_Aligned (asymmetric changes the logic of this).
     */
    private final int exerciseType;


    /**
     * Sensor orientation.
     */
    private final int sensorOrientation;

    /**
     * Filter frequency code.
     */
    private final int filterFrequency;

    /**
     * Detection function cutoff.
     */
    private final int cutoff;

    /**
     * Repetition Configuration (How many times it crosses axis per rep).
     */
    private final int crossingsPerCount;

    /**
     * Asymmetric exercise flag.
     */
    private final boolean asymmetric;

    /**
     * min Time for 1 rep.
     */
    private final int minRepetitionDuration;

    /**
     * max Time for 1 rep.
     */
    private final int maxRepetitionDuration;

    /**
     * min Peak to Peak Acceleration Range [0, 65535].
     */
    private final int minAccelerationRange;

    /**
     * max Peak to Peak Acceleration Range [0, 65535].
     */
    private final int maxAccelerationRange;

    /**
     * Always 1, because the constructor sets it. fromData reads the revision byte of part 1 but
     * discards it, and getBytes writes this value as the first byte of part 1.
     */
    private final int formatRevision;

    /**
     * Masks for the first byte of part 0. FLAG_FIRST marks exercise type TYPE_ONE and FLAG_SECOND
     * marks asymmetric. The literal bit 0x80 is set on every part 0 that getBytes writes, and it
     * gates reading part 1 in fromData.
     */
    static class FlagBits {
        static final int FLAG_NONE = 0;
        static final int FLAG_FIRST = 0x01;
        static final int FLAG_SECOND = 0x02;
        static final int FLAG_THIRD = 0x04;
        static final int FLAG_FOURTH = 0x08;
        static final int FLAG_FIFTH = 0x10;
        static final int FLAG_SIXTH = 0x20;
        static final int FLAG_MASK = 0xFF;
    }

    /**
     * fromData picks TYPE_ONE when FLAG_FIRST is set and TYPE_TWO otherwise. getBytes sets that
     * bit only for TYPE_ONE.
     */
    static class TypeCodes {
        static final int TYPE_NONE = 0;
        static final int TYPE_ONE = 1;
        static final int TYPE_TWO = 2;
        static final int TYPE_THREE = 3;
    }

    /**
     * Single-bit axis masks. Axis values in fromExercise are 1, 2, 4 or 7, where 7 is X, Y and Z
     * together (0x01 | 0x02 | 0x04).
     */
    static class AxisBits {
        static final int AXIS_X = 0x01;
        static final int AXIS_Y = 0x02;
        static final int AXIS_Z = 0x04;
    }

    /**
     * Stores each argument as given, with no range checks. formatRevision is fixed at 1 whatever
     * the source.
     */
    XCountCalibrationData(
            String tag,
            int axis,
            int exerciseType,
            int sensorOrientation,
            int filterFrequency,
            int cutoff,
            int crossingsPerCount,
            boolean asymmetric,
            int minRepetitionDuration,
            int maxRepetitionDuration,
            int minAccelerationRange,
            int maxAccelerationRange
    ) {
        this.tag = tag;
        this.axis = axis;
        this.exerciseType = exerciseType;
        this.sensorOrientation = sensorOrientation;
        this.filterFrequency = filterFrequency;
        this.cutoff = cutoff;
        this.crossingsPerCount = crossingsPerCount;
        this.asymmetric = asymmetric;
        this.minRepetitionDuration = minRepetitionDuration;
        this.maxRepetitionDuration = maxRepetitionDuration;
        this.minAccelerationRange = minAccelerationRange;
        this.maxAccelerationRange = maxAccelerationRange;
        this.formatRevision = 1;
    }

    /**
     * Reads keys a to k in the order serialize writes them and passes them positionally, so a is
     * axis and k is maxAccelerationRange. tag becomes deserialize because the JSON carries no tag.
     * A missing key or malformed text is logged and yields null.
     */
    static ActivityControl.SensorData fromJson(String encoded)  {
        try {
            JSONObject json = new JSONObject(encoded);
            int a = json.getInt("a");
            int b = json.getInt("b");
            int c = json.getInt("c");
            int d = json.getInt("d");
            int e = json.getInt("e");
            int f = json.getInt("f");
            boolean g = json.getBoolean("g");
            int h = json.getInt("h");
            int i = json.getInt("i");
            int j = json.getInt("j");
            int k = json.getInt("k");
            return new XCountCalibrationData("deserialize", a, b, c, d, e, f, g, h, i, j, k);
        }
        catch (JSONException jex) {
            LOG.error("serialize JSONException", jex.getMessage());
            jex.printStackTrace();
        }
        return null;
    }

    /**
     * Creates an XCountCalibrationData defaults for the given exercise.
     * @param exerciseType one of the supported exercise types
     * @return XCountCalibrationData
     */
    static XCountCalibrationData fromExercise(CalibrationDataFactory.CalibrationDataType exerciseType) {
        // Each case passes, in order: axis, exercise type, sensor orientation, filter code,
        // cutoff, crossings per count, asymmetric, min and max repetition duration, then min and
        // max acceleration range. Example: AbdominalCrunches gives axis 2, type 2, orientation 0,
        // filter 1, cutoff -20, 1 crossing, durations 90 to 260 and acceleration 20 to 160.
        switch (exerciseType) {
            case AbdominalCrunches:
                return new XCountCalibrationData(exerciseType.name(),
                        2,
                        2,
                        0,
                        1,
                        -20,
                        1,
                        false,
                        90,
                        260,
                        20,
                        160);
            // ChairStepUps and JumpingJacks count 2 crossings per repetition, and every other
            // counted exercise uses 1. Filter code 2 appears only here and in RunningInPlace,
            // JumpingJacks and MountainClimbers.
            case ChairStepUps:
                return new XCountCalibrationData(exerciseType.name(),
                        2,
                        2,
                        0,
                        2,
                        -155,
                        2,
                        false,
                        65,
                        525,
                        80,
                        280);
            case RunningInPlace:
                return new XCountCalibrationData(exerciseType.name(),
                        2,
                        2,
                        0,
                        2,
                        -200,
                        1,
                        false,
                        20,
                        45,
                        80,
                        250);
            case JumpingJacks:
                return new XCountCalibrationData(exerciseType.name(),
                        2,
                        2,
                        0,
                        2,
                        -175,
                        2,
                        false,
                        50,
                        150,
                        160,
                        280);
            case ForLunges:
                return new XCountCalibrationData(exerciseType.name(),
                        2,
                        2,
                        0,
                        1,
                        -140,
                        1,
                        false,
                        125,
                        320,
                        25,
                        85);
            case PushUps:
                return new XCountCalibrationData(exerciseType.name(),
                        4,
                        2,
                        0,
                        1,
                        -125,
                        1,
                        false,
                        75,
                        300,
                        15,
                        90);
            // The only entry with asymmetric true and a positive cutoff, and it uses axis 1 alone.
            case PushUpsWithRotation:
                return new XCountCalibrationData(exerciseType.name(),
                        1,
                        2,
                        0,
                        1,
                        60,
                        1,
                        true,
                        175,
                        540,
                        70,
                        125);
            case Squats:
                return new XCountCalibrationData(exerciseType.name(),
                        4,
                        2,
                        0,
                        1,
                        -40,
                        1,
                        false,
                        120,
                        450,
                        30,
                        140);
            case TricepsDips:
                return new XCountCalibrationData(exerciseType.name(),
                        2,
                        2,
                        0,
                        1,
                        -130,
                        1,
                        false,
                        100,
                        390,
                        20,
                        100);
            case MountainClimbers:
                return new XCountCalibrationData(exerciseType.name(),
                        4,
                        2,
                        0,
                        2,
                        -88,
                        1,
                        false,
                        30,
                        150,
                        55,
                        170);
            case BoxSquat:
                return new XCountCalibrationData(exerciseType.name(),
                        4,
                        2,
                        0,
                        1,
                        -20,
                        1,
                        false,
                        135,
                        300,
                        20,
                        150);
            case WallPushUps:
                // The one-line cases use the same argument order as the multi-line cases above.
                return new XCountCalibrationData(exerciseType.name(), 4, 2, 0, 1, -20, 1, false, 80, 380, 20, 100);
            case BentLegRaises:
                return new XCountCalibrationData(exerciseType.name(), 2, 2, 0, 1, -140, 1, false, 150, 400, 30, 85);
            case PlieSquats:
                return new XCountCalibrationData(exerciseType.name(), 4, 2, 0, 1, -20, 1, false, 160, 400, 35, 130);
            case DiamondPushUps:
                return new XCountCalibrationData(exerciseType.name(), 4, 2, 0, 1, -125, 1, false, 75, 300, 15, 110);
            case BearCrawls:
                return new XCountCalibrationData(exerciseType.name(), 1, 2, 0, 1, -5, 1, false, 30, 200, 10, 50);
            case Skipping:
                return new XCountCalibrationData(exerciseType.name(), 2, 2, 0, 1, -150, 1, false, 35, 60, 75, 300);
            case OneLegDeadLifts:
                return new XCountCalibrationData(exerciseType.name(), 2, 2, 0, 1, -75, 1, false, 180, 550, 70, 220);
            case WidePushUps:
                return new XCountCalibrationData(exerciseType.name(), 4, 2, 0, 1, -125, 1, false, 75, 400, 20, 220);
            // Plank, SidePlank, WallSit and BirdDog use type 1 with all three axes (7) and differ
            // only in orientation. Filter, cutoff, crossings and all four bounds are zero.
            case Plank:
                return new XCountCalibrationData(exerciseType.name(), 7, 1, 32, 0, 0, 0, false, 0, 0, 0, 0);
            case SidePlank:
                return new XCountCalibrationData(exerciseType.name(), 7, 1, 12, 0, 0, 0, false, 0, 0, 0, 0);
            case WallSit:
                return new XCountCalibrationData(exerciseType.name(), 7, 1, 1, 0, 0, 0, false, 0, 0, 0, 0);
            case BirdDog:
                return new XCountCalibrationData(exerciseType.name(), 7, 1, 32, 0, 0, 0, false, 0, 0, 0, 0);
            // A type with no case here throws an AssertionError naming it, so each new enum value
            // needs its own case.
            default:
                throw new AssertionError(exerciseType.name());
        }
    }

    /**
     * Decodes the given data and extraData to create a XCountCalibrationData.
     */
    static XCountCalibrationData fromData(byte[] data, byte[] extraData) {

        // Part 0 holds 15 bytes: flags, axis, orientation and filter as single bytes, a signed
        // 16-bit cutoff, a crossings byte, then four unsigned 16-bit bounds. Nothing is caught
        // here, so whatever ByteReader throws for a short or null array reaches the caller.
        ByteReader brData = new ByteReader(data);

        int exerciseFlags = brData.readUnsignedByte();

        boolean isAxisAligned = (exerciseFlags & FlagBits.FLAG_FIRST) != 0;
        boolean isAsymmetric = (exerciseFlags & FlagBits.FLAG_SECOND) != 0;
        boolean isValid = (exerciseFlags & 0x80) != 0;

        // Example: flags 0x83 decode as TYPE_ONE, asymmetric and valid. Flags 0x80 decode as
        // TYPE_TWO, symmetric and valid.
        int exerciseType = isAxisAligned ? TypeCodes.TYPE_ONE : TypeCodes.TYPE_TWO;

        int axis = brData.readUnsignedByte();
        int sensorOrientation = brData.readUnsignedByte();
        int filterFreqCode = brData.readUnsignedByte();
        // Read as signed because table cutoffs are negative. Read unsigned, -20 would come back as
        // 65516.
        int detectionFunctionCutoff = brData.readShort();
        int repetitionCrossings = brData.readUnsignedByte();
        // Durations and acceleration bounds are read unsigned, matching the 0 to 65535 range that
        // getBytes writes.
        int timeRepMin = brData.readUnsignedShort();
        int timeRepMax = brData.readUnsignedShort();
        int accelRepMin = brData.readUnsignedShort();
        int accelRepMax = brData.readUnsignedShort();


        // If the valid bit is clear, extraData is never touched and may be null. Otherwise its
        // second byte, when present, replaces the flag-derived type. Example: type 3 encodes with
        // FLAG_FIRST clear, decodes from the flags as TYPE_TWO, and becomes 3 again from part 1.
        if (isValid) {
            ByteReader brExtra = new ByteReader(extraData);
            if (brExtra.remaining() > 0) {
                brExtra.readUnsignedByte(); // formatRevision
            }
            if (brExtra.remaining() > 0) {
                exerciseType = brExtra.readUnsignedByte();
            }
        }

        // tag becomes fromData, and formatRevision is 1 again whatever part 1 held.
        return new XCountCalibrationData(
                "fromData",
                axis,
                exerciseType,
                sensorOrientation,
                filterFreqCode,
                detectionFunctionCutoff,
                repetitionCrossings,
                isAsymmetric,
                timeRepMin,
                timeRepMax,
                accelRepMin,
                accelRepMax
        );
    }

    @Override
    public SportMode getDevice() {
        return SportMode.X_COUNTING;
    }

    /**
     * Part 0 is the 15-byte layout that fromData reads. Part 1 is two bytes, formatRevision then
     * exerciseType. Any other index throws an AssertionError.
     */
    @Override
    public byte[] getBytes(int index) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if (index == 0) {
                // Example: type 1 and symmetric give 0x01 | 0x00 | 0x80 = 0x81. Type 2 and
                // asymmetric give 0x00 | 0x02 | 0x80 = 0x82.
                int exerciseFlags = (exerciseType != TypeCodes.TYPE_ONE ? FlagBits.FLAG_NONE : FlagBits.FLAG_FIRST) |
                        (asymmetric ? FlagBits.FLAG_SECOND : FlagBits.FLAG_NONE) | 0x80;
                // write(int) keeps only the low 8 bits, so an axis of 257 is written as 1.
                baos.write(exerciseFlags);
                baos.write(axis);
                baos.write(sensorOrientation);
                baos.write(filterFrequency);
                // The cutoff is written as a signed 16-bit value so that -20 keeps its sign. The
                // four bounds that follow use unsigned 16-bit values.
                baos.write(ByteWriter.toLittleEndianSigned16(cutoff));
                baos.write(crossingsPerCount);
                baos.write(ByteWriter.toLittleEndianUnsigned16(minRepetitionDuration));
                baos.write(ByteWriter.toLittleEndianUnsigned16(maxRepetitionDuration));
                baos.write(ByteWriter.toLittleEndianUnsigned16(minAccelerationRange));
                baos.write(ByteWriter.toLittleEndianUnsigned16(maxAccelerationRange));
                return baos.toByteArray();
            }
            else if (index == 1) {
                baos.write(formatRevision);
                baos.write(exerciseType);
                return baos.toByteArray();
            }
        } catch (IOException e) {
            throw new AssertionError(e.getMessage());
        }
        throw new AssertionError("Invalid part " + index);
    }

    /**
     * Compares every field except tag. Only this exact class matches, not a subclass.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (XCountCalibrationData.class != obj.getClass())
            return false;
        XCountCalibrationData other = (XCountCalibrationData) obj;
        if (asymmetric != other.asymmetric)
            return false;
        if (axis != other.axis)
            return false;
        if (crossingsPerCount != other.crossingsPerCount)
            return false;
        if (cutoff != other.cutoff)
            return false;
        if (exerciseType != other.exerciseType)
            return false;
        if (filterFrequency != other.filterFrequency)
            return false;
        if (formatRevision != other.formatRevision)
            return false;
        if (maxAccelerationRange != other.maxAccelerationRange)
            return false;
        if (maxRepetitionDuration != other.maxRepetitionDuration)
            return false;
        if (minAccelerationRange != other.minAccelerationRange)
            return false;
        if (minRepetitionDuration != other.minRepetitionDuration)
            return false;
        if (sensorOrientation != other.sensorOrientation)
            return false;
        return true;
    }

    /**
     * Uses the same fields as equals, leaving out tag, so equal objects hash equally. 1231 and
     * 1237 are the values Boolean.hashCode gives for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (asymmetric ? 1231 : 1237);
        result = prime * result + axis;
        result = prime * result + crossingsPerCount;
        result = prime * result + cutoff;
        result = prime * result + exerciseType;
        result = prime * result + filterFrequency;
        result = prime * result + formatRevision;
        result = prime * result + maxAccelerationRange;
        result = prime * result + maxRepetitionDuration;
        result = prime * result + minAccelerationRange;
        result = prime * result + minRepetitionDuration;
        result = prime * result + sensorOrientation;
        return result;
    }

    /**
     * Writes keys a to k in the positional order fromJson reads them. tag and formatRevision are
     * left out, so a round trip yields tag deserialize and revision 1. A JSONException is logged
     * and yields null.
     */
    @Override
    public String serialize() {
        try {
            JSONObject json = new JSONObject();
            json.put("a", axis);
            json.put("b", exerciseType);
            json.put("c", sensorOrientation);
            json.put("d", filterFrequency);
            json.put("e", cutoff);
            json.put("f", crossingsPerCount);
            json.put("g", asymmetric);
            json.put("h", minRepetitionDuration);
            json.put("i", maxRepetitionDuration);
            json.put("j", minAccelerationRange);
            json.put("k", maxAccelerationRange);
            return json.toString();
        } catch (JSONException ex) {
            LOG.error("serialize JSONException", ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Prints tag, which equals ignores, so two equal instances can print differently.
     */
    @Override
    public String toString() {
        return "CalibrationDataXCount [tag=" + tag + ", axis=" + axis + ", exerciseType=" + exerciseType
                + ", sensorOrientation=" + sensorOrientation + ", filterFrequency=" + filterFrequency + ", cutoff="
                + cutoff + ", crossingsPerCount=" + crossingsPerCount + ", asymmetric=" + asymmetric
                + ", minRepetitionDuration=" + minRepetitionDuration + ", maxRepetitionDuration=" + maxRepetitionDuration
                + ", minAccelerationRange=" + minAccelerationRange + ", maxAccelerationRange=" + maxAccelerationRange
                + ", formatRevision=" + formatRevision + "]";
    }
}
