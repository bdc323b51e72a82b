/*
 * Builds a FIT activity file from timestamped inputs by first collecting them in a queue of
 * one-second Sample objects and encoding only samples that have fallen more than MAX_WINDOW_MS
 * behind the flush time. Each public call finds or creates the sample for its whole second through
 * propagateIndex, which extends the queue second by second and carries accumulated values forward.
 * Most numeric values pass through SampleInterpolator, whose callback writes each result into its
 * sample and every later queued sample. flushUpTo lazily opens a FitEncoder, which writes the file
 * id and developer field definitions, and then passes each old-enough sample to it and, when
 * enabled, to a CSV log. FitEncoder keeps a NULL/ACTIVE/PAUSED/STOPPED state that decides which
 * records and events each queued workout event may write. startWorkout throws unless open was
 * called first, and close flushes every remaining sample before closing the files.
 */
package app.fit.session;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.averaging.ZoneSet;
import app.device.DeviceInfoMesg;
import app.device.EventBase;
import app.device.EventMesgAccessor;
import app.device.FileEncoder;
import app.device.Fit;
import app.device.FitEvent;
import app.device.FitException;
import app.device.HrZoneMesg;
import app.device.PowerZoneMesg;
import app.device.TimerTrigger;
import app.config2.FileManager;
import app.log.CsvWriter;
import app.log.Log2;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.util2.MathUtils;
import app.util2.SafeList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.crux.fit.ICruxFitMesg;
import com.ralrevio.crux.sensor.CruxWahooProductTypeApp;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderInstant;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.map.MapPath;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class StdFitBuilder {

    private static final String TAG = "StdFitBuilder";

    private static final PrefixLogger     LOG = new PrefixLogger(TAG);

    /**
     * Samples younger than this are kept in the queue before being flushed.
     */
    public static final int MAX_WINDOW_MS = 20_000;

    /**
     * Shared by every builder instance. setAppInfo and setAppProductName fill it in, encodeFileId
     * reads its manufacturer and product, and encodeAppDeviceInfo stamps it with a time and writes
     * it once at start and again for each sample that has a local battery value.
     */
    @NonNull
    private static final DeviceInfoMesg appInfoMesg = new DeviceInfoMesg();

    /**
     * Sets the app info used for the file id and device info messages.
     */
    public static void setAppInfo(int cruxWahooProductTypeApp, @NonNull String appName, @NonNull String version,
                                  long buildTimeMs, float productVersion) {
        LOG.info("setAppInfo", appName, version);
        // The app product type passed in is converted to a device product type before it is
        // stored.
        appInfoMesg.setProduct(CruxWahooProductTypeApp.getCruxWahooProductTypeDevice(cruxWahooProductTypeApp));
        appInfoMesg.setProductName(appName);
        // The build time in milliseconds is stored as the serial number.
        appInfoMesg.setSerialNumber(buildTimeMs);
        appInfoMesg.setSoftwareVersion(productVersion);
        appInfoMesg.setDescriptor(version);
        // Device index 0 is left for the app itself; SensorRegistry numbers sensors from 1.
        appInfoMesg.setDeviceIndex((short) 0);
        appInfoMesg.setManufacturer(32);
    }

    /**
     * Changes only the product name and leaves every other field set by setAppInfo as it was.
     */
    public static void setAppProductName(@NonNull String productName) {
        LOG.info("setAppProductName", productName);
        appInfoMesg.setProductName(productName);
    }

    /**
     * Writes one CSV row per flushed sample: a timeMs column followed by one column for each
     * CruxDataType.VALUES entry.
     */
    private static class CsvLogger {

        @NonNull private final CsvWriter csvWriter;

        CsvLogger(@NonNull CsvWriter csvWriter) {
            this.csvWriter = csvWriter;
        }

        /**
         * Returns null if building the writer throws IOException. checkOpen then leaves csvLogger
         * null and tries again on the next flush for as long as the flag is enabled.
         */
        @Nullable static CsvLogger open(@NonNull File file) {
            CsvWriter.Builder builder = new CsvWriter.Builder(file, true);

            builder.addValue("timeMs");

            for (CruxDataType dataType : CruxDataType.VALUES) {
                builder.addValue(dataType);
            }

            try {
                return new CsvLogger(builder.build());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        void close() {
            csvWriter.close();
        }

        /**
         * Sets only the data types present in the sample's map, then flushes after every row, so a
         * crash loses at most the current row.
         */
        void writeSample(@NonNull Sample sample) {
            csvWriter.setValue("timeMs", sample.timeMs);

            for (Map.Entry<CruxDataType, Value> entry : sample.values.entrySet()) {
                CruxDataType dataType = entry.getKey();
                Value value = entry.getValue();
                csvWriter.setValue(dataType, value.value);
            }

            csvWriter.flush();
        }

    }

    /**
     * NULL means no start has been encoded yet. encodeStart moves to ACTIVE, encodePause moves
     * ACTIVE to PAUSED, encodeResume moves PAUSED back to ACTIVE, and encodeStop moves ACTIVE or
     * PAUSED to STOPPED. No transition leaves STOPPED.
     */
    private enum EncoderState {
        NULL, ACTIVE, PAUSED, STOPPED
    }

    /**
     * Writes the queued samples to the FIT file.
     */
    private class FitEncoder extends FileEncoder {

        /**
         * Both trackers belong to one encoder, so the last gear and last assist level start over
         * whenever a new encoder is created.
         */
        @NonNull final GearTracker gearTracker = new GearTracker();

        @NonNull final TravelAssistTracker travelAssistTracker = new TravelAssistTracker();

        @NonNull EncoderState state = EncoderState.NULL;

        FitEncoder(@NonNull File fitFile) {
            super(fitFile, Fit.ProtocolVersion.V2_0);
        }

        /**
         * Called by encodeStart with no battery value and by encodeSample for each sample that
         * carries BATTERY_LOCAL.
         */
        private void encodeAppDeviceInfo(long timeMs, @Nullable Float batteryLocalPercent) {
            LOG.info("encodeAppDeviceInfoMesg batteryLocalPercent=" + batteryLocalPercent);

            appInfoMesg.setTimestamp(StdFitUtils.toFitDateTime(timeMs));

            if (batteryLocalPercent != null)
                appInfoMesg.addDeveloperField(CruxFitFields.BikeFields.BatteryChargeField.newValue(batteryLocalPercent));

            write(appInfoMesg);
        }

        private void encodeSport(int cruxWorkoutType) {
            LOG.verbose("encodeSportMesg", CruxWorkoutType.toString(cruxWorkoutType));
            write(StdFitUtils.encodeSport(cruxWorkoutType));
        }

        private void encodeAcmeId(@NonNull String appToken, int workoutId, int cruxWorkoutType) {
            LOG.verbose("encodeAcmeIdMesg", appToken, workoutId, CruxWorkoutType.toString(cruxWorkoutType));
            write(StdFitUtils.encodeFieldDescription(appToken, workoutId, cruxWorkoutType));
        }

        /**
         * checkOpen calls this once, right after encodeFileId. That places all twelve developer
         * field definitions, and then their descriptions in the same order, before any sample's
         * records that may use them.
         */
        void encodeStaticMesgs() {
            write(CruxFitFields.BikeFields.CalibrationField.fieldDef);
            write(CruxFitFields.BikeFields.BatteryChargeField.fieldDef);
            write(CruxFitFields.RecordFields.RunningSmoothnessField.fieldDef);
            write(CruxFitFields.AntFields.AntTimeMsField.fieldDef);
            write(CruxFitFields.AntFields.AntDeviceNumField.fieldDef);
            write(CruxFitFields.BikeFields.CrankLengthField.fieldDef);
            write(CruxFitFields.RecordFields.GlucoseField.fieldDef);
            write(CruxFitFields.TravelAssistFields.TravelAssistLevelField.fieldDef);
            write(CruxFitFields.LevFields.TravelAssistTimeInZoneField.fieldDef);
            write(CruxFitFields.RecordFields.AscentField.fieldDef);
            write(CruxFitFields.LevFields.AutoLapDurationField.fieldDef);
            write(CruxFitFields.LevFields.AutoLapDistanceField.fieldDef);

            write(CruxFitFields.BikeFields.CalibrationField.fieldDesc);
            write(CruxFitFields.BikeFields.BatteryChargeField.fieldDesc);
            write(CruxFitFields.RecordFields.RunningSmoothnessField.fieldDesc);
            write(CruxFitFields.AntFields.AntTimeMsField.fieldDesc);
            write(CruxFitFields.AntFields.AntDeviceNumField.fieldDesc);
            write(CruxFitFields.BikeFields.CrankLengthField.fieldDesc);
            write(CruxFitFields.RecordFields.GlucoseField.fieldDesc);
            write(CruxFitFields.TravelAssistFields.TravelAssistLevelField.fieldDesc);
            write(CruxFitFields.LevFields.TravelAssistTimeInZoneField.fieldDesc);
            write(CruxFitFields.RecordFields.AscentField.fieldDesc);
            write(CruxFitFields.LevFields.AutoLapDurationField.fieldDesc);
            write(CruxFitFields.LevFields.AutoLapDistanceField.fieldDesc);
        }

        /**
         * Writes the file id only while the state is still NULL. It reads manufacturer and product
         * from appInfoMesg, so setAppInfo has to run before the first flush for them to be set.
         */
        void encodeFileId() {
            if (state == EncoderState.NULL) {
                LOG.verbose("encodeFileId");
                write(StdFitUtils.encodeFileId(appInfoMesg.getManufacturer(), appInfoMesg.getProduct()));
            } else {
                LOG.error("encodeFileId unexpected state", state);
            }
        }

        /**
         * Encodes the workout start.
         */
        void encodeStart(long timeMs, @NonNull String appToken, int workoutId, int cruxWorkoutType, @NonNull String workoutName) {
            // A second START is logged and ignored. The first one writes, in order, a manual timer
            // start, the app device info, the field description, the sport and the trimmed workout
            // name, and only then switches to ACTIVE.
            if (state == EncoderState.NULL) {
                LOG.verbose("encodeStart", timeMs, CruxWorkoutType.toString(cruxWorkoutType));
                write(StdFitUtils.encodeTimerEvent(timeMs, app.device.EventType.START, TimerTrigger.MANUAL));
                encodeAppDeviceInfo(timeMs, null);
                write(StdFitUtils.encodeFieldDescription(appToken, workoutId, cruxWorkoutType));
                write(StdFitUtils.encodeSport(cruxWorkoutType));
                write(StdFitUtils.encodeTrimmedString(workoutName));
                state = EncoderState.ACTIVE;
            } else {
                LOG.error("encodeStart unexpected state", state);
            }
        }

        /**
         * Convert a 1s FitSample.
         */
        void encodeSample(@NonNull Sample sample) {
            // Order within one sample: queued events in insertion order, then the record unless a
            // STOP ran, then raw messages, then gear and assist-level events.
            final long timeMs = sample.timeMs;

            // A STOP event writes this sample's record itself, before the stop messages. This flag
            // stops a second record from being written after the session and activity.
            boolean didStop = false;

            if (sample.events != null) {
                for (Event event : sample.events) {
                    switch (event.type) {
                        case START:
                            // START arguments are positional, in the order startWorkout queues
                            // them: appToken, workoutId, workout type, name. The casts fail if
                            // that order changes.
                            String appToken = (String)     event.args[0];
                            int workoutId = (Integer)      event.args[1];
                            int cruxWorkoutType = (Integer)event.args[2];
                            String name = (String)         event.args[3];

                            encodeStart(timeMs, appToken, workoutId, cruxWorkoutType, name);
                            break;
                        case STOP:
                            didStop = true;
                            // The third argument to encodeInstantRecord is true while ACTIVE and
                            // false while PAUSED. In any other state no record is written.
                            if (state == EncoderState.ACTIVE) {
                                write(StdFitUtils.encodeInstantRecord(timeMs, sample, true));
                            } else if (state == EncoderState.PAUSED) {
                                write(StdFitUtils.encodeInstantRecord(timeMs, sample, false));
                            } else {
                                LOG.error("encodeSample unexpected state", state);
                            }
                            // STOP arguments come from stopWorkout in this order: wall current
                            // time, workout, session, lap. The event sits in the sample for the
                            // normalized wallStartTimeMs, but its timer messages use
                            // wallCurrentTimeMs.
                            Long eventMs = (Long)       event.args[0];
                            StdPeriod workout = (StdPeriod) event.args[1];
                            StdPeriod session = (StdPeriod) event.args[2];
                            StdPeriod lap = (StdPeriod)     event.args[3];
                            encodeStop(eventMs, workout, session, lap);
                            break;
                        case SESSION:
                            // SESSION carries the session and then the lap, as newSession queues
                            // them.
                            encodeSession((StdPeriod) event.args[0], (StdPeriod) event.args[1]);
                            break;
                        case LAP:
                            encodeLap((StdPeriod) event.args[0]);
                            break;
                        case PAUSE:
                            // Pause and resume events take the sample's own second as their timer
                            // time.
                            encodePause(timeMs, (Boolean) event.args[0]);
                            break;
                        case SPORT_MESG:
                            encodeSport((Integer) event.args[0]);
                            break;
                        case WAHOO_ID_MESG:
                            encodeAcmeId((String) event.args[0], (Integer) event.args[1], (Integer) event.args[2]);
                            break;
                        case RESUME:
                            encodeResume(timeMs, (Boolean) event.args[0]);
                            break;
                    }
                }
            }

            if (!didStop) {
                // In NULL or STOPPED state, samples are only logged. This covers seconds queued
                // before the START sample and after the STOP sample.
                if (state == EncoderState.ACTIVE) {
                    write(StdFitUtils.encodeInstantRecord(timeMs, sample, true));
                } else if (state == EncoderState.PAUSED) {
                    write(StdFitUtils.encodeInstantRecord(timeMs, sample, false));
                } else {
                    LOG.error("encodeSample unexpected state", state);
                }

                Value battValue = sample.values.get(CruxDataType.BATTERY_LOCAL);

                // Each sample that has a BATTERY_LOCAL value writes another device info message
                // carrying that charge.
                if (battValue != null) {
                    encodeAppDeviceInfo(timeMs, (float) battValue.value);
                }
            }

            // Messages queued with addMesg are written after the record. Only EventBase instances
            // are written; any other type is logged and dropped.
            if (sample.mesgs != null) {
                for (ICruxFitMesg mesg : sample.mesgs) {
                    if (mesg instanceof EventBase) {
                        write((EventBase) mesg);
                    } else {
                        Log2.error(TAG, "encodeSample unsupported type", mesg);
                    }
                }
            }

            // Side 0 is the front and side 1 the rear. Each call returns null unless that side's
            // gear changed in this sample.
            EventMesgAccessor frontGearEvent = gearTracker.createGearEvent(sample, 0);
            if (frontGearEvent != null) {
                LOG.verbose("encodeSample add frontGearEvent");
                write(frontGearEvent);
            }

            EventMesgAccessor rearGearEvent = gearTracker.createGearEvent(sample, 1);
            if (rearGearEvent != null) {
                LOG.verbose("encodeSample add rearGearEvent");
                write(rearGearEvent);
            }

            EventMesgAccessor travelAssistLevelEvent = travelAssistTracker.createTravelAssistEvent(sample);
            if (travelAssistLevelEvent != null) {
                LOG.verbose("encodeSample add levTravelAssistLevelEvent");
                write(travelAssistLevelEvent);
            }
        }

        /**
         * Encodes the current lap followed by the session.
         */
        void encodeSession(@NonNull StdPeriod session, @NonNull StdPeriod lap) {
            if (state == EncoderState.ACTIVE) {
                LOG.verbose("encodeSession", session, lap, CruxWorkoutType.toString(session.getCruxWorkoutType()));
                write(StdFitUtils.encodeLap(lap));
                write(StdFitUtils.encodeSession(session));
            } else {
                LOG.error("encodeSession unexpected state", state);
            }
        }

        /**
         * Lap events are written only while ACTIVE. One flushed while PAUSED is logged and lost.
         */
        void encodeLap(@NonNull StdPeriod lap) {
            if (state == EncoderState.ACTIVE) {
                LOG.verbose("encodeLap", lap);
                write(StdFitUtils.encodeLap(lap));
            } else {
                LOG.error("encodeLap unexpected state", state);
            }
        }

        void encodePause(long timeMs, boolean isManual) {
            if (state == EncoderState.ACTIVE) {
                LOG.verbose("encodePause", timeMs);
                // A manual pause or resume is tagged MANUAL and any other is tagged AUTO. A pause
                // writes a timer STOP event; a resume writes a timer START.
                TimerTrigger trigger = isManual ? TimerTrigger.MANUAL : TimerTrigger.AUTO;
                write(StdFitUtils.encodeTimerEvent(timeMs, app.device.EventType.STOP, trigger));
                state = EncoderState.PAUSED;
            } else {
                LOG.error("encodePause unexpected state", state);
            }
        }

        void encodeResume(long timeMs, boolean isManual) {
            if (state == EncoderState.PAUSED) {
                LOG.verbose("encodeResume", timeMs);
                TimerTrigger trigger = isManual ? TimerTrigger.MANUAL : TimerTrigger.AUTO;
                write(StdFitUtils.encodeTimerEvent(timeMs, app.device.EventType.START, trigger));
                state = EncoderState.ACTIVE;
            } else {
                LOG.error("encodeResume unexpected state", state);
            }
        }

        /**
         * Encodes the workout stop.
         */
        void encodeStop(long timeMs, @NonNull StdPeriod workout, @NonNull StdPeriod session, @NonNull StdPeriod lap) {
            // Accepted from ACTIVE or PAUSED. It writes, in this order: the final lap, a timer
            // stop-all, a session stop-disable-all event, the field description again from the
            // workout's id, the session and the activity. It then switches to STOPPED.
            if (state == EncoderState.ACTIVE || state == EncoderState.PAUSED) {
                LOG.verbose("encodeStop", timeMs, workout, session, lap);
                final WorkoutId workoutId = workout.getWorkoutId();

                write(StdFitUtils.encodeLap(lap));

                write(StdFitUtils.encodeTimerEvent(timeMs, app.device.EventType.STOP_ALL, TimerTrigger.MANUAL));

                write(StdFitUtils.encodeEvent(timeMs, FitEvent.SESSION, app.device.EventType.STOP_DISABLE_ALL));

                write(StdFitUtils.encodeFieldDescription(workoutId.getAppToken(), workoutId.getWorkoutNum(), workout.getCruxWorkoutType()));

                write(StdFitUtils.encodeSession(session));
                write(StdFitUtils.encodeActivity(workout));
                state = EncoderState.STOPPED;
            } else {
                LOG.error("encodeStop unexpected state", state);
            }
        }

    }

    /**
     * Holds the FIT file and its companion CSV file, whose path is the FIT path with ".csv"
     * appended.
     */
    private class OutputFiles {

        @NonNull final File fitFile;
        @NonNull final File csvFile;

        /**
         * Stays null until checkOpen succeeds, and close sets it back to null.
         */
        @Nullable FitEncoder encoder;

        @Nullable CsvLogger csvLogger;

        OutputFiles(@NonNull File fitFile) {
            this.fitFile = fitFile;
            this.csvFile = new File(fitFile.getAbsolutePath() + ".csv");
        }

        /**
         * If FitEncoder construction or the initial writes throw FitException, the exception is
         * logged. If the constructor threw, encoder stays null, flushUpTo logs and returns, and
         * the next flush tries again.
         */
        void checkOpen() {
            if (encoder == null) {
                LOG.info("checkOpen opening", fitFile);
                try {
                    encoder = new FitEncoder(fitFile);
                    encoder.encodeFileId();
                    encoder.encodeStaticMesgs();
                } catch (FitException e) {
                    LOG.error("checkOpen FitRuntimeException", fitFile, e);
                    e.printStackTrace();
                }
            }

            if (csvLogger == null) {
                // The CSV log is created only when the config flag is enabled. The flag is checked
                // again on each call while no logger exists.
                if (FileManager.isFlagEnabled("cfg_StdFitBuilder_LogToCsv")) {
                    csvLogger = CsvLogger.open(csvFile);
                }
            }
        }

        /**
         * Closes the encoder and then the CSV log, clearing each field so a later checkOpen would
         * reopen them.
         */
        void close(@Nullable Context context) {
            FileEncoder _encoder = this.encoder;
            if (_encoder != null) {
                _encoder.close();
                this.encoder = null;
            }

            CsvLogger _csvLogger = this.csvLogger;
            if (_csvLogger != null) {
                _csvLogger.close();
                this.csvLogger = null;
            }

            // With a context, both paths are handed to MediaScannerConnection so the media store
            // picks up the finished files. This includes the CSV path even when no CSV was
            // written.
            if (context != null) {
                LOG.info("close start MediaScanner to update SD Card files");
                MediaScannerConnection.scanFile(
                        context,
                        new String[] { fitFile.getAbsolutePath(), csvFile.getAbsolutePath() },
                        null,
                        null);
            }
        }

    }


    /**
     * Generate a GearChanged event when ever the gear/cog changes.
     */
    private class GearTracker {

        int frontGearIndex = -1;
        int frontToothCount = -1;

        int rearGearIndex = -1;
        int rearToothCount = -1;

        @Nullable
        EventMesgAccessor createGearEvent(@NonNull Sample sample, int side) {
            Value value;
            int prevIndex;

            switch (side) {
                case 0:
                    value = sample.values.get(CruxDataType.GEAR_INDEX_FRONT);
                    prevIndex = frontGearIndex;
                    break;
                case 1:
                    value = sample.values.get(CruxDataType.GEAR_INDEX_REAR);
                    prevIndex = rearGearIndex;
                    break;
                default:
                    // Any side other than 0 or 1 produces no event.
                    value = null;
                    prevIndex = -1;
                    break;
            }

            if (value == null)
                return null;

            // The stored double is truncated to an int cog index.
            int cogIndex = (int) value.value;

            if (cogIndex == prevIndex)
                return null;

            int sensorId = value.sensorIndex;
            // The value's sensorIndex is used as the lookup key for the stored gear configs.
            CruxElvaRexCfg cfg = sensorRegistry.getGearCfg(sensorId, side);

            if (cfg == null) {
                LOG.error("checkCreateGearEvent StdElvaRexCfg not found for sensorId", sensorId);
                return null;
            }

            if (cogIndex >= cfg.getCogCount()) {
                LOG.error("checkCreateGearEvent StdElvaRexCfg doesn't not have a cogIndex", cogIndex);
                return null;
            }

            final int toothCount = cfg.getCogToothCount(cogIndex);

            // State is updated only after the config checks pass. A rejected index is therefore
            // compared against again on the next sample.
            switch (side) {
                case 0:
                    frontGearIndex = cogIndex;
                    frontToothCount = toothCount;
                    break;
                case 1:
                    rearGearIndex = cogIndex;
                    rearToothCount = toothCount;
                    break;
            }
            // The event carries the last known gear for both sides, so a change on one side
            // repeats the other side's current gear.
            boolean hasAFrontGear = frontGearIndex != -1 && frontToothCount != -1;
            boolean hasARearGear  = rearGearIndex  != -1 && rearToothCount  != -1;

            if (hasAFrontGear ||  hasARearGear) {
                return StdFitUtils.encodeGearChange(sample.timeMs, side, frontGearIndex, frontToothCount, rearGearIndex, rearToothCount);
            }

            LOG.info("checkCreateGearEvent insufficient data to create EventMesg");
            return null;
        }

    }

    /**
     * Generate a LevTravelAssistLevelMarker when ever the level changes.
     */
    private static class TravelAssistTracker {

        int lastLevel = -1;

        @Nullable
        EventMesgAccessor createTravelAssistEvent(@NonNull Sample sample) {
            Value value = sample.values.get(CruxDataType.LEV_TRAVEL_ASSIST_LEVEL);

            if (value == null)
                return null;
            
            // Truncating to int means levels that differ only by a fraction count as unchanged.
            final int level = (int) value.value;

            if (level == lastLevel) 
                return null;
            
            lastLevel = level;
            
            return StdFitUtils.encodeUserMarker(sample.timeMs, level);
        }

    }

    /**
     * Builder-level event kinds queued on a sample. These are separate from app.device.EventType,
     * which the encoder uses for FIT timer events and always refers to by its full name.
     */
    private enum EventType {
        START, STOP, SESSION, LAP, PAUSE, SPORT_MESG, WAHOO_ID_MESG, RESUME
    }

    /**
     * args are positional and untyped. encodeSample casts them by index for each type, so a
     * producer and its matching case must agree on order.
     */
    private static class Event {

        @NonNull final EventType type;
        @NonNull final Object[]  args;

        Event(@NonNull EventType type, @NonNull  Object... args) {
            this.type = type;
            this.args = args;
        }

        @Override @NonNull
        public String toString() {
            return "BFitEvent [" + type + "]";
        }

    }

    private static class Value {

        /**
         * The index of the sensor that produced the value. addSample always uses 0, and gear
         * lookup uses it as the config key.
         */
        final int    sensorIndex;
        final double value;

        private Value(int sensorIndex, double value) {
            this.sensorIndex = sensorIndex;
            this.value = value;
        }

        @Override @NonNull
        public String toString() {
            return "BFitValue [" + sensorIndex + " " + value + "]";
        }

    }

    /**
     * One queued second of data. timeMs is a multiple of 1000 for every sample created through
     * propagateIndex.
     */
    private static final class Sample implements CruxDataTypeProviderInstant {

        final long timeMs;

        /**
         * An EnumMap, so iteration, and therefore CSV column filling and debug output, follows the
         * enum declaration order.
         */
        @NonNull final Map<CruxDataType, Value> values = new EnumMap<>(CruxDataType.class);

        /**
         * Used when the queue grows by one second. Only data types that support ACCUM averaging
         * are copied from the previous sample, so running totals persist through seconds with no
         * new reading while instantaneous values start empty.
         */
        Sample(long timeMs, @Nullable Sample prev) {
            this.timeMs = timeMs;

            // Propagate ACCUMULATED values from prev to this sample.
            if (prev != null) {
                for (Map.Entry<CruxDataType, Value> entry : prev.values.entrySet()) {
                    CruxDataType dataType = entry.getKey();

                    if (dataType.supportsAvgType(CruxAvgType.ACCUM))
                        values.put(dataType, entry.getValue());
                }
            }
        }

        /**
         * Used only for the first sample of an empty queue, which has nothing to inherit.
         */
        Sample(long timeMs) {
            this.timeMs = timeMs;
        }

        /**
         * Both lists are created on first add; null means the sample has nothing of that kind.
         */
        @Nullable SafeList<Event>     events = null;
        @Nullable SafeList<ICruxFitMesg> mesgs = null;

        /**
         * A later value for the same data type in the same second replaces the earlier one.
         */
        private void putValue(int sensorIndex, @NonNull CruxDataType dataType, double dataValue) {
            Value value = new Value(sensorIndex, dataValue);
            values.put(dataType, value);
        }

        private void dumpSample() {
            if (LOG.isVerbose()) {
                LOG.verbose("================= populateFit =================");
                LOG.verbose("timeMs", timeMs);

                if (events != null) {
                    StringBuilder sb = new StringBuilder();
                    for (Event event : events) {
                        sb.append(event.type);
                        sb.append(" ");
                    }
                    LOG.verbose("events", sb.toString());
                }
                if (mesgs != null) {
                    StringBuilder sb = new StringBuilder();
                    for (ICruxFitMesg mesg : mesgs) {
                        sb.append(mesg.getClass().getSimpleName());
                        sb.append(" ");
                    }
                    LOG.verbose("mesgs", sb.toString());
                }
                for (Map.Entry<CruxDataType, Value> entry : values.entrySet()) {
                    Value value = entry.getValue();
                    LOG.verbose("    ", entry.getKey(), value.value, "from", value.sensorIndex);
                }
                LOG.verbose("===============================================");
            }
        }

        void addEvent(@NonNull EventType eventType, Object... args) {
            LOG.debug("addEvent", timeMs, eventType);

            if (events == null) {
                events = new SafeList<Event>();
            }

            events.add(new Event(eventType, args));
        }

        void addMesg(@NonNull ICruxFitMesg mesg) {
            LOG.debug("addMesg", timeMs, mesg);

            if (mesgs == null) {
                mesgs = new SafeList<ICruxFitMesg>();
            }

            mesgs.add(mesg);
        }

        @Override
        @Nullable
        public Double getValue(@NonNull CruxDataType type) {
            // Absent types return null, which lets buildTrackMap skip samples without a position.
            Value value = values.get(type);
            return (value != null) ? value.value : null;
        }

        @Override
        public double getValue(@NonNull CruxDataType type, double defaultValue) {
            Value value = values.get(type);
            return (value != null) ? value.value : defaultValue;
        }

        /**
         * The FIT encoder runs first; the CSV row is written only when a logger exists.
         */
        void flushTo(@NonNull FitEncoder encoder,  @Nullable CsvLogger csvLogger) {
            encoder.encodeSample(this);
            if (csvLogger != null) {
                csvLogger.writeSample(this);
            }
        }

        @Override
        public String toString() {
            return "FitSample [" + timeMs + "]";
        }

    }

    /**
     * Writes each interpolated value into its sample and all later queued samples.
     */
    private class SampleInterpolator extends InterpolatedDataSet {

        SampleInterpolator(long windowMs) {
            super(windowMs);
        }

        @Override
        protected void onInterpolated(int sensorIndex, @NonNull CruxDataType dataType, long sampleTime, double value) {
            // Interpolated times are expected to be whole seconds. Any other time triggers an
            // assertion report and is moved to a whole second.
            final long timeMs = StdFitBuilder.normalizeTimeMs(sampleTime);

            synchronized (samples) {
                // May extend the queue to reach timeMs. Returns -1 only when timeMs is older than
                // the first queued sample, meaning that second has already been flushed.
                final int index = propagateIndex(timeMs);

                if (index < 0) {
                    LOG.warn("onInterpolatedValue too old", sensorIndex, dataType, timeMs, value);
                } else {
                    // Example: with samples 10000 through 13000 queued and a value at 11000, index
                    // is 1 and the value is written into 11000, 12000 and 13000. Later
                    // interpolated values then overwrite the later seconds.
                    int size = samples.samples.size();
                    int count = 0;

                    for (int i = index; i < size; i++) {
                        Sample sample = samples.samples.get(i);

                        // Only the first sample written is checked, since the queue holds
                        // consecutive seconds and propagateIndex returns the sample for exactly
                        // timeMs.
                        if (count == 0 && sample.timeMs != timeMs) {
                            Log2.reportAssertion("onInterpolatedValue first queue item MUST match the timestamp " + sample.timeMs + " " + timeMs);
                        }

                        sample.putValue(sensorIndex, dataType, value);

                        count++;
                    }
                }
            }
        }

    }

    /**
     * Holds samples in ascending, consecutive whole-second order. Samples are removed only from
     * the front and appended only at the back. The instance is also the lock for every queue
     * access.
     */
    private static class SampleQueue {

        @NonNull
        final LinkedList<Sample> samples = new LinkedList<>();

    }

    /**
     * Associates a sensorID with CruxElvaRexCfg.
     */
    private static class SensorRegistry {

        /**
         * Maps a sensor id to its 1-based index. The two config maps are keyed by the same id.
         */
        @NonNull final SparseIntArray                     sensorIds = new SparseIntArray();

        @NonNull final SparseArray<CruxElvaRexCfg> frontCfgs = new SparseArray<>();

        @NonNull final SparseArray<CruxElvaRexCfg> rearCfgs = new SparseArray<>();

        /**
         * Register a new sensor.
         *
         * A unique integer is assigned to each sensorID.
         *
         * Only unique sensorIDs are registered. Duplicate sensorID are ignored.
         *
         * The sensor's gear configuration is also stored in frontCfgs and rearCfgs.
         *
         * The sensorIndex is set in the WorkoutSensorSource object.
         *
         * @return The sensorIndex.
         */
        short registerSensor(@NonNull WorkoutSensorSource calibrationData) {
            // The sensor id used for deduplication is the value returned by getSportType.
            int sensorId = calibrationData.getSportType();

            int sensorIndex = sensorIds.get(sensorId, -1);

            if (sensorIndex == -1) {
                // Indexes are assigned in registration order: the first new id gets 1, the second
                // gets 2, because the map grows by one for each new id.
                sensorIndex = sensorIds.size() + 1;
                sensorIds.put(sensorId, sensorIndex);
                frontCfgs.put(sensorId, calibrationData.getGearConfig(0));
                rearCfgs.put(sensorId, calibrationData.getGearConfig(1));
                // The device index, and both gear configs, are set only on first registration. A
                // duplicate id returns the existing index without touching the object passed in.
                calibrationData.setFitDeviceIndex(sensorIndex);
            }

            return (short) sensorIndex;
        }

        /**
         * Get the front (side 0) or rear (side 1) CruxElvaRexCfg stored by registerSensor.
         */
        @Nullable
        CruxElvaRexCfg getGearCfg(int sensorIndex, int side) {
            // Any side other than 0 or 1 reports an assertion and returns null.
            switch (side) {
                case 0:
                    return frontCfgs.get(sensorIndex);
                case 1:
                    return rearCfgs.get(sensorIndex);
                default:
                    Log2.reportAssertion(side);
                    return null;
            }
        }

    }

    /**
     * A time that is already a multiple of 1000 is returned unchanged. Any other time reports an
     * assertion and is snapped with roundToSecondMs, so callers always get a whole second.
     */
    private static long normalizeTimeMs(long timeMs) {
        if ((timeMs % 1000) != 0) {
            // Should never happen
            Log2.reportAssertion("Invalid timeMs", timeMs);
            timeMs = roundToSecondMs(timeMs);
        }

        return timeMs;
    }

    /**
     * Delegates to MathUtils.floorToMultipleLong with a step of 1000 ms.
     */
    public static long roundToSecondMs(long timeMs) {
        return MathUtils.floorToMultipleLong(timeMs, 1000);
    }

    /**
     * <code>samples</code> is a queue of 1s samples.
     *
     * The timestamp for each sample is an exact multiple of 1 seconds.
     *
     * Samples are added to the queue until the timestamp of the last Sample matches the desired timeMs.
     *
     * @return The index of the Sample for the given timeMs, or -1 if it is older than the queue
     */
    private int propagateIndex(long timeMs) {
        // Runs under the queue lock. Because Java locks are reentrant, the interpolator and
        // propagateQueue can call this while already holding it.
        timeMs = StdFitBuilder.normalizeTimeMs(timeMs);

        synchronized (samples) {
            int size = samples.samples.size();

            // An empty queue accepts any time as its new first sample, with no values carried in,
            // and returns index 0.
            if (size == 0) {
                // Create a new Sample if required.
                Sample sample = new Sample(timeMs);
                samples.samples.add(sample);
                return 0;
            }

            int queueIndex = size - 1;
            Sample sample = samples.samples.get(queueIndex);

            if (timeMs == sample.timeMs) {
                return queueIndex;
            }

            // Since the queue holds consecutive seconds, a backward search fails only when timeMs
            // is earlier than the first queued sample.
            if (timeMs < sample.timeMs) {
                for (int i = samples.samples.size() - 1; i >= 0; i--) {
                    sample = samples.samples.get(i);

                    if (timeMs == sample.timeMs) {
                        return i;
                    }
                }

                long nowMs = TimeInstant.currentMillis();
                long earliestMs = samples.samples.getFirst().timeMs;
                LOG.error("propagateIndex failed to find queue item for", timeMs, nowMs - timeMs,"earliest is", earliestMs, nowMs - earliestMs);
                return -1;
            }

            // Otherwise propagate from sample to sample to the new sample
            long loopTimeMs = sample.timeMs + 1000;

            while (loopTimeMs <= timeMs) {
                Sample loopSample = new Sample(loopTimeMs, sample);
                samples.samples.add(loopSample);
                sample = loopSample;
                loopTimeMs += 1000;
            }

            return samples.samples.size() - 1;
        }
    }

    /**
     * @see #propagateIndex(long)
     *
     * @return The Sample for the given timeMs, or null if it is older than the queue
     */
    @Nullable
    private Sample propagateQueue(long timeMs) {
        // The returned sample is mutated by callers after the queue lock is released. Callers that
        // are synchronized methods are still serialized on the builder.
        synchronized (samples) {
            int index = propagateIndex(timeMs);

            if (index >= 0) {
                return samples.samples.get(index);
            }

            return null;
        }
    }

    /**
     * Queue shared by the public methods, SampleInterpolator callbacks, flushing and
     * buildTrackMap, always accessed under its own lock.
     */
    @NonNull
    private final StdFitBuilder.SampleQueue samples = new StdFitBuilder.SampleQueue();

    @NonNull
    private final SampleInterpolator interpolator = new SampleInterpolator(MAX_WINDOW_MS);

    @NonNull
    private final SensorRegistry sensorRegistry = new SensorRegistry();

    /**
     * Null before open and after close. flushUpTo does nothing while it is null.
     */
    @Nullable
    private OutputFiles output;

    /**
     * Only startWorkout calls this check. The other input methods queue data even when the builder
     * is not open.
     */
    private void checkOpened() {
        if (output == null) {
            throw new IllegalStateException("Forgot to call open()");
        }
    }

    /**
     * The encoder itself is created lazily on the first flush.
     */
    public synchronized void open(@NonNull File fitFile) {
        // A builder can be reopened only after close has set output back to null.
        if (output != null)
            throw new IllegalStateException("Already open " + fitFile);

        LOG.info("open", fitFile);
        output = new OutputFiles(fitFile);
    }

    public synchronized void open(@NonNull FitFile f) {
        open(f.getFile());
    }

    /**
     * @param timeMs May not be ms exact.
     */
    public synchronized void startWorkout(long timeMs, @NonNull String appToken, int workoutId, int cruxWorkoutType, @NonNull String workoutName) {
        // Throws IllegalStateException if open was not called. The START event is encoded only
        // when its sample is later flushed.
        checkOpened();
        timeMs = StdFitBuilder.normalizeTimeMs(timeMs);
        LOG.info("startWorkout", timeMs);
        Sample sample = propagateQueue(timeMs);
        if (sample != null) {
            sample.addEvent(EventType.START, appToken, workoutId, cruxWorkoutType, workoutName);
        } else {
            Log2.reportAssertion("propagateQueue returned unexpected null", timeMs, TimeInstant.currentMillis());
        }
    }

    /**
     * @param wallCurrentTimeMs May not be ms exact.
     */
    public synchronized void stopWorkout(long wallStartTimeMs, long wallCurrentTimeMs,
                                         @NonNull StdPeriod workout, @NonNull StdPeriod session, @NonNull StdPeriod lap) {
        // Both times must already be whole seconds; any other value reports an assertion before
        // being snapped.
        wallStartTimeMs = StdFitBuilder.normalizeTimeMs(wallStartTimeMs);
        wallCurrentTimeMs = StdFitBuilder.normalizeTimeMs(wallCurrentTimeMs);

        // Example: a lap starting at 60000 with 30000 ms total duration should end at 90000. A
        // wallCurrentTimeMs of 91000 logs a difference of 1000. The mismatch checks only log, and
        // the event is still queued.
        long lapCurrentTimeMs = lap.getStartTimeMs() + lap.getDurationTotalMs();

        if (wallCurrentTimeMs != lapCurrentTimeMs) {
            LOG.error("Lap end time mismatch", wallCurrentTimeMs, lapCurrentTimeMs, wallCurrentTimeMs - lapCurrentTimeMs);
        }

        long workoutCurrentTimeMs = workout.getStartTimeMs() + workout.getDurationTotalMs();

        if (wallCurrentTimeMs != workoutCurrentTimeMs) {
            LOG.error("Workout end time mismatch", wallCurrentTimeMs, workoutCurrentTimeMs, wallCurrentTimeMs - workoutCurrentTimeMs);
        }

        LOG.info("stopWorkout", wallStartTimeMs, wallCurrentTimeMs);
        // The STOP event is attached to the sample for the normalized wallStartTimeMs. If that
        // second is older than the queue, an assertion is reported and the stop is not queued.
        Sample sample = propagateQueue(wallStartTimeMs);
        if (sample != null) {
            sample.addEvent(EventType.STOP, wallCurrentTimeMs, workout, session, lap);
        } else {
            Log2.reportAssertion("propagateQueue returned unexpected null", wallStartTimeMs, TimeInstant.currentMillis());
        }
    }

    public void writeSportMesg(long timeMs, int cruxWorkoutType) {
        // Uses roundToSecondMs rather than normalizeTimeMs, so sub-second times are accepted
        // without an assertion. This method is not synchronized; only the queue lock guards it.
        timeMs = StdFitBuilder.roundToSecondMs(timeMs);
        LOG.verbose("writeSportMesg", timeMs, CruxWorkoutType.toString(cruxWorkoutType));
        Sample sample = propagateQueue(timeMs);
        if (sample != null) {
            sample.addEvent(EventType.SPORT_MESG, cruxWorkoutType);
        } else {
            Log2.reportAssertion("propagateQueue returned unexpected null", timeMs, TimeInstant.currentMillis());
        }
    }

    public void writeAcmeIdMesg(long timeMs, @NonNull String appToken, int workoutId, int cruxWorkoutType) {
        // Queues the id message event, which encodeSample turns into a field description message
        // when the sample is flushed.
        timeMs = StdFitBuilder.roundToSecondMs(timeMs);
        LOG.verbose("writeAcmeIdMesg", timeMs, appToken, workoutId, CruxWorkoutType.toString(cruxWorkoutType));
        Sample sample = propagateQueue(timeMs);
        if (sample != null) {
            sample.addEvent(EventType.WAHOO_ID_MESG, appToken, workoutId, cruxWorkoutType);
        } else {
            Log2.reportAssertion("propagateQueue returned unexpected null", timeMs, TimeInstant.currentMillis());
        }
    }


    /**
     * Glucose and travel assist level go straight into their sample, everything else goes through the interpolator.
     */
    public synchronized void addValue(int sensorIndex, @NonNull CruxDataType dataType, long sampleTime, double value) {
        final long timeMs = sampleTime;

        // Glucose and travel assist level go only into their own second and are not copied into
        // later samples. A time older than the queue drops them without logging.
        switch (dataType) {
            case GLUCOSE:
            case LEV_TRAVEL_ASSIST_LEVEL:
                Sample sample = propagateQueue(StdFitBuilder.roundToSecondMs(timeMs));
                if (sample != null) {
                    sample.putValue(sensorIndex, dataType, value);
                }
                break;
            default:
                // Other values are handed to the interpolator, which reports its results through
                // onInterpolated.
                this.interpolator.addSample(sensorIndex, dataType, timeMs, value);
                break;
        }

    }

    /**
     * NOTE: the timeMs is rounded to a whole SECOND!
     */
    public void addMesg(long timeMs, @NonNull ICruxFitMesg mesg) {
        LOG.verbose("add", timeMs, mesg);

        timeMs = StdFitBuilder.roundToSecondMs(timeMs);

        // A time older than the first queued sample is logged and the message is dropped.
        Sample sample = propagateQueue(timeMs);
        if (sample != null) {
            sample.addMesg(mesg);
        } else {
            LOG.error("add propagateQueue FAILED", timeMs);
        }
    }

    /**
     * The snapshot's timeMs is expected to be a whole second.
     */
    public void addSample(@NonNull DataSnapshot fitSample) {
        // propagateQueue normalizes this time, so a snapshot that is not on a whole second reports
        // an assertion.
        final long timeMs = fitSample.getTimeMs();
        Sample sample = propagateQueue(timeMs);

        if (sample != null) {
            for (CruxDataType dataType : fitSample.getDataTypes()) {
                Double v = fitSample.getValue(dataType);
                if (v != null) {
                    // All snapshot values are tagged with sensor index 0.
                    sample.putValue(0, dataType, v);
                } else {
                    // A data type listed by the snapshot but without a value reports an assertion
                    // and is skipped.
                    Log2.reportAssertion("Unexpected missing", dataType);
                }
            }
        } else {
            Log2.reportAssertion("propagateQueue returned unexpected null", timeMs, TimeInstant.currentMillis());
        }
    }

    public void addStdFitSensor(long timeMs, @NonNull WorkoutSensorSource calibrationData) {
        // Registration is idempotent per sensor id. A device info message is queued at timeMs on
        // every call, even for a sensor already registered.
        short sensorIndex = sensorRegistry.registerSensor(calibrationData);
        LOG.verbose("addStdFitSensor", timeMs, calibrationData, sensorIndex);
        addMesg(timeMs, StdFitUtils.encodeDeviceInfo(timeMs, sensorIndex, calibrationData));
    }

    public synchronized void addInterpolatedValue(int sensorIndex, @NonNull CruxDataType dataType, long sampleTime, double value) {
        // Uses the interpolator's addOrRecord and skips the direct glucose and travel assist path
        // that addValue takes.
        interpolator.addOrRecord(sensorIndex, dataType, sampleTime, value);
    }

    public synchronized void close(@Nullable Context context) {
        // A second close only logs.
        if (output == null)
            LOG.error("close already closed");
        else {
            LOG.info("close");
            // Flushes everything first, which also creates the encoder through checkOpen if no
            // flush had happened before.
            flushAll();
            output.close(context);
            output = null;
        }
    }

    public synchronized void flushUpTo(long timeMs) {
        if (output == null)
            return;

        // Lock order is this builder, then the queue. flushLatest follows the same order.
        output.checkOpen();

        if (output.encoder == null) {
            LOG.error("flush checkOpen() FAILED");
            return;
        }

        synchronized (samples) {
            // Ensure the queue reaches timeMs
            if (timeMs != Long.MAX_VALUE) {
                // Extends the queue up to timeMs's second, so seconds with no input still get a
                // sample and a record. Long.MAX_VALUE skips this, since it is used only to drain
                // the queue.
                long timeSecondMs = StdFitBuilder.roundToSecondMs(timeMs);
                propagateIndex(timeSecondMs);
            }

            final Iterator<Sample> iterator = samples.samples.iterator();

            // Flush every sample more than MAX_WINDOW_MS older than timeMs
            while (iterator.hasNext()) {
                Sample sample = iterator.next();
                // Example: with timeMs 100000, samples up to 79000 are flushed, because 100000 -
                // 79000 = 21000 exceeds 20000, while 80000 (delta exactly 20000) stays. With
                // Long.MAX_VALUE every sample is flushed.
                long delta = timeMs - sample.timeMs;
                if (delta > MAX_WINDOW_MS) {
                    sample.flushTo(output.encoder, output.csvLogger);
                    iterator.remove();
                } else {
                    // Ascending order means every later sample is younger, so the loop stops at
                    // the first sample kept.
                    break;
                }
            }
        }
    }

    /**
     * Not synchronized itself; flushUpTo takes the builder lock.
     */
    public void flushAll() {
        LOG.verbose("flushAll");
        flushUpTo(Long.MAX_VALUE);
    }

    /**
     * Keeps the most recent MAX_WINDOW_MS of samples. Example: if the last sample is 100000,
     * samples through 79000 are flushed and the 21 samples from 80000 to 100000 stay queued.
     */
    public synchronized void flushLatest() {
        synchronized (samples) {
            if (samples.samples.isEmpty())
                return;
            long latestMs = samples.samples.getLast().timeMs;
            flushUpTo(latestMs);
        }
    }

    @Nullable
    public MapPath buildTrackMap(@Nullable LatLng origin) {
        synchronized (samples) {
            MapPath.PathBuilder pb = new MapPath.PathBuilder();

            if (origin != null) {
                pb.addPoint(origin.getLatitude(), origin.getLongitude());
            }

            for (Sample sample : samples.samples) {
                Double latObj = sample.getValue(CruxDataType.LAT);
                Double lngObj = sample.getValue(CruxDataType.LON);

                if (latObj != null && lngObj != null) {
                    pb.addPoint(latObj, lngObj);
                }
            }

            return pb.build();
        }
    }


    /**
     * @param timeMs May not be ms exact.
     */
    public synchronized void newLap(long timeMs, @NonNull StdPeriod lapCopy) {
        timeMs = StdFitBuilder.normalizeTimeMs(timeMs);

        // Only logs when the lap's end time disagrees with timeMs. The event is queued either way.
        long lapCurrentTimeMs = lapCopy.getStartTimeMs() + lapCopy.getDurationTotalMs();

        if (timeMs != lapCurrentTimeMs) {
            LOG.error("Lap end time mismatch", timeMs, lapCurrentTimeMs, timeMs - lapCurrentTimeMs);
        }

        LOG.info("newLap", timeMs, lapCopy);
        // At flush time this lap is written only while the encoder is ACTIVE.
        Sample sample = propagateQueue(timeMs);
        if (sample != null) {
            sample.addEvent(EventType.LAP, lapCopy);
        } else {
            Log2.reportAssertion("propagateQueue returned unexpected null", timeMs, TimeInstant.currentMillis());
        }
    }

    public synchronized void newSession(long timeMs, @NonNull StdPeriod sessionCopy, @NonNull StdPeriod lapCopy) {
        timeMs = StdFitBuilder.normalizeTimeMs(timeMs);
        LOG.info("newSession", timeMs, sessionCopy, lapCopy);
        // At flush time, encodeSession writes the lap and then the session, only while ACTIVE.
        Sample sample = propagateQueue(timeMs);
        if (sample != null) {
            sample.addEvent(EventType.SESSION, sessionCopy, lapCopy);
        } else {
            Log2.reportAssertion("propagateQueue returned unexpected null", timeMs, TimeInstant.currentMillis());
        }
    }

    public synchronized void pauseWorkout(long timeMs, boolean isManual) {
        LOG.info("pauseWorkout", timeMs);

        // The time is normalized after the first log line, so that line shows the raw value and
        // the later one shows the whole second.
        timeMs = StdFitBuilder.normalizeTimeMs(timeMs);

        Sample sample = propagateQueue(timeMs);
        if (sample != null) {
            LOG.info("pauseWorkout", timeMs);
            sample.addEvent(EventType.PAUSE, isManual);
        } else {
            Log2.reportAssertion("propagateQueue returned unexpected null", timeMs, TimeInstant.currentMillis());
        }
    }

    public synchronized void resumeWorkout(long timeMs, boolean isManual) {
        // A resume is encoded only when the encoder is PAUSED by the time this sample is flushed.
        timeMs = StdFitBuilder.normalizeTimeMs(timeMs);
        LOG.info("resumeWorkout", timeMs);
        Sample sample = propagateQueue(timeMs);
        if (sample != null) {
            sample.addEvent(EventType.RESUME, isManual);
        } else {
            Log2.reportAssertion("propagateQueue returned unexpected null", timeMs, TimeInstant.currentMillis());
        }
    }

    /**
     * Queues one heart rate zone message per zone, with message index i. The upper bound is capped
     * at 254 and truncated to a short; for example, 180.7 becomes 180 and 300 becomes 254.
     */
    public void addUint8Values(long timeMs, @NonNull ZoneSet.ZoneDef[] zones) {
        for (int i = 0; i < zones.length; i++) {
            ZoneSet.ZoneDef zone = zones[i];

            HrZoneMesg mesg = new HrZoneMesg();

            double f = Math.min(zone.getUpper(), 254);

            mesg.setMessageIndex(i);
            mesg.setHighBpm((short) f);

            addMesg(timeMs, mesg);
        }
    }

    /**
     * Queues one power zone message per zone, with message index i. The upper bound is capped at
     * 65534 and truncated to an int; for example, 400.5 becomes 400.
     */
    public void addUint16Values(long timeMs, @NonNull ZoneSet.ZoneDef[] zones) {
        for (int i = 0; i < zones.length; i++) {
            ZoneSet.ZoneDef zone = zones[i];

            PowerZoneMesg mesg = new PowerZoneMesg();

            double f = Math.min(zone.getUpper(), 65534);

            mesg.setMessageIndex(i);
            mesg.setHighValue((int) f);

            addMesg(timeMs, mesg);
        }
    }

}
