/*
 * Turns barometric pressure readings into elevation and publishes each sample. processPacket feeds
 * the pressure of type 144 packets to onPressureChanged, which rejects values outside 466–1128 hPa
 * and converts the rest to pascals. It computes a standard elevation and, once a reference
 * pressure has been set, a calibrated one, then stores a PressureData as the last fix and posts it
 * to listeners. isAltitudeValid, using the last fix, and setLocation, using a given pressure, set
 * that reference, and it affects only later samples. setSourceName opens or closes optional CSV
 * logging, and writeCsvRow writes to it row by row; all shared values sit in PressureState under
 * its lock.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.CsvWriter;
import app.log.Log2;
import app.units.Atmosphere;
import app.units.Distance;
import app.units.Pressure;
import app.units.TimeInstant;
import app.util2.Throttle;
import app.device.api.Capability;
import app.device.api.LocationSource;
import app.device.api.TimestampedValue;
import app.packet.Packet;
import pressure.packet.PressureTemperaturePacket;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Derives standard and calibrated elevation from barometric pressure packets.
 */
public class PressureHelper extends CharacteristicHelper implements LocationSource {

    @NonNull
    private static final String TAG = "BaromHelper";
    /**
     * A copy-on-write set, so a posted delivery can iterate it while listeners are added or
     * removed.
     */
    @NonNull
    final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    @NonNull
    private final PressureState state = new PressureState();
    /**
     * Limits only the verbose log in notifyPressureData; listener delivery is not throttled.
     */
    @NonNull
    private final Throttle logThrottle = new Throttle(1000L);

    /**
     * Treats the given altitude as the true elevation at the last fix's pressure and derives the
     * reference pressure from it, against which later samples get a calibrated elevation. Returns
     * false, changing nothing, when no sample has arrived yet.
     */
    @Override
    public boolean isAltitudeValid(double altitudeM) {
        Log2.info(TAG, "calibrateElevation elevationM=" + altitudeM);
        Fix s = getLastFix();
        if (s != null) {
            // The stored fix is always a PressureData built in onPressureChanged, so
            // getPressurePascals holds the pressure in pascals.
            double rawPressure = s.getPressurePascals();
            synchronized(state) {
                state.calibPressure = Atmosphere.pressureAtAltitude(rawPressure, altitudeM);
                Log2.infoValue(TAG, "calibrateElevation new calibPressure=", state.calibPressure);
                return true;
            }
        } else {
            Log2.warn(TAG, "calibrateElevation cannot calibrate at this time");
            return false;
        }
    }

    /**
     * Immutable snapshot of one sample: pressure in pascals, standard elevation in metres, and
     * calibrated elevation in metres, or null before any calibration.
     */
    static class PressureData extends TimestampedValue implements Fix {

        private final double pressure;

        private final double stdElevation;

        @Nullable
        private final Double calibElevation;

        /**
         * Holds the System.nanoTime value passed to onPressureChanged, separate from the
         * wall-clock millis given to the superclass; getTimestamp returns this one.
         */
        private final long timestamp;

        public PressureData(long timestampMillis, double pressure,  double stdElevation, @Nullable Double calibElevation, long timestamp) {
            super(timestampMillis);
            this.pressure = pressure;
            this.stdElevation = stdElevation;
            this.calibElevation = calibElevation;
            this.timestamp = timestamp;
        }

        @Override
        public double getPressurePascals() {
            return pressure;
        }

        @Override
        public double getStdElevationMeters() {
            return stdElevation;
        }

        @Override
        @NonNull
        @Deprecated
        public Pressure getPressure() {
            // Wraps the stored pascal value without further conversion.
            return Pressure.fromPascalsRaw(pressure);
        }

        @Nullable
        @Override
        public Double getCalibratedElevationMeters() {
            return calibElevation;
        }

        @Nullable
        @Override
        public Distance getCalibratedElevation() {
            if (calibElevation != null) {
                return Distance.fromMeters(calibElevation);
            } else {
                return null;
            }
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @NonNull
        @Override
        public Distance getStdElevation() {
            return Distance.fromMeters(stdElevation);
        }

        @NonNull
        @Override
        public String toString() {
            return "PressureCapabilityData [pressureNpM2=" + ((int)pressure) + " stdElevM=" + ((int)stdElevation) + " calibElevM=" + calibElevation + "]";
        }
    }

    /**
     * Delegates to isAltitudeValid with the distance's raw value, so before the first sample it
     * returns false just as that method does.
     */
    @Override
    public boolean addSample(@NonNull Distance altitude) {
        return isAltitudeValid(altitude.getValue());
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Null until the first in-range pressure has been processed.
     */
    @Nullable
    @Override
    public Fix getLastFix() {
        synchronized(state) {
            return state.pressureData;
        }
    }

    @Override
    @Deprecated
    public boolean setPosition(@NonNull Distance elevation, @NonNull Pressure pressure) {
        // Converts the Pressure to pascals, the unit setLocation takes its pressure in.
        double pascals = pressure.getPascals();
        return setLocation(elevation.getValue(), pascals);
    }

    /**
     * Unlike isAltitudeValid, this needs no prior sample and always returns true; the reference
     * comes from the given pressure and elevation.
     */
    @Override
    public boolean setLocation(double elevation, double pressure) {
        Log2.infoValue(TAG, "calibrateElevation elevation=" + elevation, "pressure=" + pressure);
        synchronized(state) {
            state.calibPressure = Atmosphere.pressureAtAltitude(pressure, elevation);
            Log2.infoValue(TAG, "calibrateElevation new calibPressure=", state.calibPressure);
            return true;
        }
    }

    /**
     * Closes and drops the current CSV writer first. A name then opens a writer with columns timeMs
     * and hPa, which are the keys writeCsvRow fills. If building the writer fails, none is open.
     */
    @Override
    public void setSourceName(@Nullable String filename) {
        Log2.verbose(TAG, "enableCsvLogging", filename);
        synchronized(state) {
            if (state.csvLogger != null) {
                Log2.verbose(TAG, "enableCsvLogging closing", state.csvLogger);
                state.csvLogger.close();
                state.csvLogger = null;
            }
            if (filename != null) {
                Log2.verbose(TAG, "enableCsvLogging opening", filename);
                CsvWriter.Builder builder = new CsvWriter.Builder(new File(filename), true);
                builder.addValue("timeMs");
                builder.addValue("hPa");
                try {
                    state.csvLogger = builder.build();
                } catch (IOException e) {
                    Log2.errorValue(TAG, "enableCsvLogging IOException", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * calibPressure is null until calibration, so earlier samples carry no calibrated elevation;
     * pressureData is null before the first valid sample; csvLogger is null while CSV logging is
     * off.
     */
    private static class PressureState {
        @Nullable
        Double calibPressure;
        @Nullable
        Fix pressureData;
        @Nullable
        CsvWriter csvLogger;
    }

    public PressureHelper(@NonNull Host authCallback) {
        super(authCallback);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Handles only type 144; a packet without a pressure value is skipped. The sample's timestamp
     * comes from System.nanoTime at arrival, not from the packet.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.getType() == 144) {
            PressureTemperaturePacket p = (PressureTemperaturePacket) packet;
            Double pressureHpa = p.getPressure();
            if (pressureHpa != null) {
                onPressureChanged(pressureHpa, System.nanoTime());
            }
        }
    }

    /**
     * Does nothing while no writer is open; each row is flushed as soon as it is set.
     */
    public void writeCsvRow(long timeMs, float pressureHpa) {
        synchronized(state) {
            if (state.csvLogger != null) {
                state.csvLogger.setValue("timeMs", timeMs);
                state.csvLogger.setValue("hPa", pressureHpa);
                state.csvLogger.flush();
            }
        }
    }

    /**
     * Example: 1013.25 hPa passes the range check and becomes 101325 Pa, while 1200 or 400 hPa is
     * logged and dropped, leaving the last fix unchanged.
     */
    public void onPressureChanged(double pressureHpa, final long nanos) {
        if ((pressureHpa > 1128) || (pressureHpa < 466)) {
            Log2.errorValue(TAG, "onPressureChanged invalid pressureMillibar", pressureHpa);
        } else {
            final double pressureNpM2 = Pressure.hectopascalsToPascals(pressureHpa);
            synchronized (state) {
                // Standard elevation is computed for every accepted sample; calibrated elevation
                // only when a reference pressure exists.
                final double stdElevationM = Atmosphere.altitudeFromPressure(pressureNpM2);
                Double calibElevationM = null;
                if (state.calibPressure != null) {
                    calibElevationM = Atmosphere.altitudeFromPressureAndReference(pressureNpM2, state.calibPressure.doubleValue());
                }
                state.pressureData = new PressureData(TimeInstant.currentMillis(), pressureNpM2, stdElevationM, calibElevationM, nanos);
                registerCapability(Capability.CapabilityType.PressureCapability);
                notifyPressureData(state.pressureData);
            }
        }
    }

    /**
     * Posts through logger.post only when listeners exist, iterating the set as it is when the
     * posted task runs.
     */
    private void notifyPressureData(@NonNull final Fix data) {
        if (logThrottle.isAllowed()) {
            Log2.verbose(TAG, "notifyPressureData", data);
        }
        if (listeners.isEmpty()) {
            return;
        }
        logger.post(new Runnable() {
            @Override
            public void run() {
                for(Listener mListener : listeners) {
                    mListener.onFix(data);
                }
            }
        });
    }

}
