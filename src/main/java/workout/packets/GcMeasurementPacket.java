/*
 * Parses a variable-length measurement record in which flag bits decide which metrics are present.
 * Each decoded metric is converted to a unit type and stored in an unmodifiable map keyed by
 * MetricType. The first flag byte says which of four extra flag bytes follow and also carries the
 * paused and ended bits. The merge constructor overlays a newer packet on an older one, so metrics
 * missing from the new packet keep their last values. Callers read values through the MetricReader
 * methods, which return null for an absent metric.
 */
package workout.packets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;

import app.device.machine.MetricsControl;

import app.packet.Packet;

import app.units.Angle;
import app.units.Distance;
import app.units.Energy;
import app.units.EnergyConverter;
import app.units.Power;
import app.units.Rate;
import app.units.Speed;
import app.units.TimePeriod;
import app.units.Torque;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class GcMeasurementPacket extends Packet implements MetricsControl.MetricReader {

    /**
     * Masks for the first flag byte: bits 1, 2, 4 and 8 announce extra flag bytes 1 to 4, bit 16
     * marks paused and bit 32 marks ended.
     */
    private static final int FLAG_BIT_1 = 0b00000001;
    private static final int FLAG_BIT_2 = 0b00000010;
    private static final int FLAG_BIT_4 = 0b00000100;
    private static final int FLAG_BIT_8 = 0b00001000;
    private static final int FLAG_BIT_16 = 0b00010000;
    private static final int FLAG_BIT_32 = 0b00100000;

    /**
     * Only metrics whose flag was set get an entry, so a missing key means the value was not sent,
     * not that it was zero.
     */
    @NonNull
    private final Map<MetricsControl.MetricType, Object> measurements;
    private final boolean isPaused;
    private final boolean isEnded;


    public GcMeasurementPacket(@NonNull ByteReader reader) {
        super(173);
        Map<MetricsControl.MetricType, Object> measurements = new EnumMap<>(MetricsControl.MetricType.class);

        // The first flag byte tells which further flag bytes follow
        byte[] flagBytes = new byte[5];
        // Flag bytes that are not announced stay zero, so their metrics read as absent. For
        // example, a first byte of 0x03 reads extra bytes 1 and 2 only and leaves bytes 3 and 4 at
        // zero.
        flagBytes[0] = (byte) reader.readUnsignedByte();
        if ((flagBytes[0] & FLAG_BIT_1) > 0)
            flagBytes[1] = (byte) reader.readUnsignedByte();
        if ((flagBytes[0] & FLAG_BIT_2) > 0)
            flagBytes[2] = (byte) reader.readUnsignedByte();
        if ((flagBytes[0] & FLAG_BIT_4) > 0)
            flagBytes[3] = (byte) reader.readUnsignedByte();
        if ((flagBytes[0] & FLAG_BIT_8) > 0)
            flagBytes[4] = (byte) reader.readUnsignedByte();
        // Paused and ended are read by mask from the first byte. They do not go through the flags
        // array, whose index order depends on ByteReader.bytesToBits.
        isPaused = (flagBytes[0] & FLAG_BIT_16) == FLAG_BIT_16;
        isEnded = (flagBytes[0] & FLAG_BIT_32) == FLAG_BIT_32;

        // flags covers every bit of the five bytes, but only indices 6 to 26 are read, so any
        // other bits are ignored.
        boolean[] flags = ByteReader.bytesToBits(flagBytes);

        boolean elapsedWorkoutTime = flags[6];
        boolean remainingWorkoutTime = flags[7];
        boolean heartrate = flags[8];
        boolean levelIntensity = flags[9];
        boolean resistance = flags[10];
        boolean speed = flags[11];
        boolean cadence = flags[12];
        boolean movements = flags[13];
        boolean horizontalDistance = flags[14];
        boolean verticalDistance = flags[15];
        boolean verticalDistanceNegative = flags[16];
        boolean energy = flags[17];
        boolean energyRate = flags[18];
        boolean mets = flags[19];
        boolean power = flags[20];
        boolean torque = flags[21];
        boolean gear = flags[22];
        boolean grade = flags[23];
        boolean angle = flags[24];
        boolean floorRate = flags[25];
        boolean floors = flags[26];

        // Each present field consumes bytes and shifts where the next one starts. These blocks
        // must therefore keep this order; reordering them would misalign every later metric.
        if (elapsedWorkoutTime) {
            // Workout times are whole seconds read from an unsigned short.
            TimePeriod time = TimePeriod.ofSeconds(reader.readUnsignedShort());
            measurements.put(MetricsControl.MetricType.ELAPSED_WORKOUT_TIME, time);
        }

        if (remainingWorkoutTime) {
            TimePeriod time = TimePeriod.ofSeconds(reader.readUnsignedShort());
            measurements.put(MetricsControl.MetricType.REMAINING_WORKOUT_TIME, time);
        }

        if (heartrate) {
            int hr = reader.readUnsignedByte();
            measurements.put(MetricsControl.MetricType.HEARTRATE_BPM, hr);
        }

        if (levelIntensity) {
            int levelIntensityAsInt = reader.readUnsignedByte();
            measurements.put(MetricsControl.MetricType.LEVEL_INTENSITY, levelIntensityAsInt);
        }

        if (resistance) {
            // Resistance is sent in tenths and stored as a plain Double; a raw 125 becomes 12.5.
            double out = reader.readUnsignedShort() / 10.0;
            measurements.put(MetricsControl.MetricType.RESISTANCE, out);
        }

        if (speed) {
            // Speed is sent in hundredths of km/h; a raw 1050 becomes 10.5 km/h.
            Speed out = Speed.fromKilometersPerHour(reader.readUnsignedShort() / 100.0);
            measurements.put(MetricsControl.MetricType.SPEED, out);
        }

        if (cadence) {
            Rate out = Rate.fromPerMinute(reader.readUnsignedShort() / 10.0);
            measurements.put(MetricsControl.MetricType.CADENCE, out);
        }

        if (movements) {
            int out = reader.readUnsignedShort();
            measurements.put(MetricsControl.MetricType.MOVEMENTS, out);
        }

        if (horizontalDistance) {
            // Horizontal distance is the only 24-bit field here, and it is whole meters.
            Distance out = Distance.ofMeters(reader.readUnsignedInt24());
            measurements.put(MetricsControl.MetricType.HORIZONTAL_DISTANCE, out);
        }

        if (verticalDistance) {
            Distance out = Distance.ofMeters(reader.readUnsignedShort() / 10.0);
            measurements.put(MetricsControl.MetricType.VERTICAL_DISTANCE, out);
        }

        if (verticalDistanceNegative) {
            // This value is read as an unsigned magnitude in tenths of a meter, just like the
            // positive value, and is kept apart only by its key.
            Distance out = Distance.ofMeters(reader.readUnsignedShort() / 10.0);
            measurements.put(MetricsControl.MetricType.VERTICAL_DISTANCE_NEGATIVE, out);
        }

        if (energy) {
            // Energy arrives as whole kilocalories and is converted to joules before it is stored.
            int totalKiloColories = reader.readUnsignedShort();
            Energy out = Energy.fromJoules(EnergyConverter.kilocaloriesToJoules( totalKiloColories));
            measurements.put(MetricsControl.MetricType.ENERGY, out);
        }

        if (energyRate) {
            // Energy rate is stored per hour, with no scaling.
            Rate out = Rate.fromPerHour(reader.readUnsignedShort());
            measurements.put(MetricsControl.MetricType.ENERGY_RATE, out);
        }

        if (mets) {
            // METS is a single byte in tenths; a raw 45 becomes 4.5.
            double out = reader.readUnsignedByte() / 10.0;
            measurements.put(MetricsControl.MetricType.METS, out);
        }

        if (power) {
            Power out = Power.fromWatts(reader.readUnsignedShort());
            measurements.put(MetricsControl.MetricType.POWER, out);
        }

        if (torque) {
            Torque out = Torque.ofNewtonMeters(reader.readUnsignedShort() / 10.0);
            measurements.put(MetricsControl.MetricType.TORQUE, out);
        }

        if (gear) {
            int out = reader.readUnsignedByte();
            measurements.put(MetricsControl.MetricType.GEAR, out);
        }

        if (grade) {
            // Grade is sent in tenths and angle in hundredths of a degree; a raw 1550 for the
            // angle becomes 15.5 degrees.
            Angle out = Angle.fromGrade(reader.readUnsignedShort() / 10.0);
            measurements.put(MetricsControl.MetricType.GRADE, out);
        }

        if (angle) {
            Angle out = Angle.fromDegrees(reader.readUnsignedShort() / 100.0);
            measurements.put(MetricsControl.MetricType.ANGLE, out);
        }

        if (floorRate) {
            Rate out = Rate.fromPerMinute(reader.readUnsignedShort() / 100.0);
            measurements.put(MetricsControl.MetricType.FLOOR_RATE, out);
        }

        if (floors) {
            // Floors are sent in hundredths and stored as a plain Double; a raw 250 becomes 2.5.
            double out = reader.readUnsignedShort() / 100.0;
            measurements.put(MetricsControl.MetricType.FLOORS, out);
        }

        // The map is read-only from here on, so the merge constructor copies entries into a new
        // map instead of changing this one.
        this.measurements = Collections.unmodifiableMap(measurements);
    }

    /**
     * Copies the old values first and then the new ones, so the new packet overwrites any shared
     * key. For example, old {SPEED, POWER} plus new {POWER} keeps the old SPEED and takes the new
     * POWER. oldPacket may be null for the first packet. Paused and ended come only from
     * newPacket.
     */
    public GcMeasurementPacket(@Nullable GcMeasurementPacket oldPacket, @NonNull GcMeasurementPacket newPacket) {
        super(173);
        Map<MetricsControl.MetricType, Object> measurements = new EnumMap<>(MetricsControl.MetricType.class);
        if (oldPacket != null) {
            measurements.putAll(oldPacket.measurements);
        }

        measurements.putAll(newPacket.measurements);

        this.measurements = Collections.unmodifiableMap(measurements);

        isPaused = newPacket.isPaused();
        isEnded = newPacket.isEnded();
    }

    @NonNull
    @Override
    public String toString() {
        // Prints no measurements; inspect the values through getMetric.
        return "GCMeasurementPacket []";
    }

    @Override
    public boolean isMetricSupported(@NonNull MetricsControl.MetricType metricType) {
        // Map values are never null, so a null from getMetric means the metric was never carried,
        // either by this packet or by the packets merged into it.
        return getMetric(metricType) != null;
    }

    @Nullable
    @Override
    public Object getMetric(@NonNull MetricsControl.MetricType metricType) {
        // The result is an Integer, a Double or a unit object, depending on the key. Callers must
        // cast to the type stored for that key in the parsing constructor.
        return measurements.get(metricType);
    }

    public boolean isPaused() {
        return isPaused;
    }

    public boolean isEnded() {
        return isEnded;
    }
}
