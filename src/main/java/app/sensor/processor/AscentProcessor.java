/*
 * Turns raw elevation readings into smoothed elevation, grade and vertical speed values, with the
 * subclass choosing the data types. Each onElevation call smooths the reading, stores it and
 * reports it with the time since the previous reading. Each onUpdate tick then feeds the latest
 * elevation and the current speed into the ascent calculator, which yields the stored grade and
 * vertical speed. create serves the three stored values and returns a waiting result until a value
 * exists. Session START and STOP, and loss of connection, switch the calculator's CSV logging on
 * and off.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.derived_data.processors.CruxDerivedDataProcessorAscent;
import com.ralrevio.crux.derived_data.processors.CruxDerivedDataProcessorAscent.CruxDerivedDataProcessorAscentResult;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;

import java.io.File;

import app.averaging.ExpSmoother;
import app.config2.FileManager;
import app.fit.session.StdSessionManager.SessionEvent;
import app.fit.session.DataResults;
import app.fit.session.DataResults.TimedValue;
import app.fit.session.WorkoutId;
import app.units.TimeInstant;
import app.units.TimePeriod;
import hardware.connector.DeviceStatus.ConnectionState;

public abstract class AscentProcessor extends BaseProcessor {

    @NonNull
    private static final CruxDefn SPEED_DEFN = CruxDefn.current(CruxDataType.SPEED);

    /**
     * Holds one output: the instant definition for its data type plus the latest value, which
     * stays null until first computed so create can tell waiting from available.
     */
    private static class ValueSlot {

        @NonNull
        final CruxDefn defn;

        DataResults.TimedValue value;

        ValueSlot(@NonNull CruxDataType type) {
            defn = CruxDefn.instant(type);
        }

        @NonNull
        public CruxDataType getType() {
            return defn.getCruxDataType();
        }

    }

    @NonNull
    private final ExpSmoother smoother = ExpSmoother.createDefault();

    @NonNull
    private final ValueSlot elevation;

    @NonNull
    private final ValueSlot grade;

    @NonNull
    private final ValueSlot vertSpeed;

    @NonNull
    private final CruxDerivedDataProcessorAscent ascentProcessor = new CruxDerivedDataProcessorAscent();

    /**
     * Long.MIN_VALUE marks that no elevation has arrived yet, so the first sample's delta is
     * forced to zero instead of a huge difference.
     */
    private long lastTimestamp = Long.MIN_VALUE;

    /**
     * Compute all ascent/grade
     *
     * @return boolean true if grade was computed
     */
    private boolean computeAscent() {
        if (elevation.value == null) {
            return false;
        }

        // Speed comes from the app-wide resolved speed definition, not from this processor; with
        // no speed available nothing is computed this tick.
        TimedValue speed = StdApp.resolveDefn(SPEED_DEFN).asFresh(false);
        if (speed == null) {
            return false;
        }

        // Two clocks are used: the wall-clock time stamps the stored values and the callbacks,
        // while the uptime value goes to the calculator.
        long tsMs = TimeInstant.currentMillis();
        double speedMps = speed.getValue();

        long nowMs = TimePeriod.upTimeMs();
        double altM = elevation.value.getValue();

        CruxDerivedDataProcessorAscentResult res = ascentProcessor.calculate(nowMs, altM, speedMps);
        // A null result leaves the previous grade and vertical speed in place and fires no
        // callbacks.
        if (res == null) {
            return false;
        }

        grade.value = DataResults.createFresh(grade.defn, tsMs, res.getGradeDeg());
        vertSpeed.value = DataResults.createFresh(vertSpeed.defn, tsMs, res.getVertSpeedMps());

        // Callbacks fire only after both values are stored, so a subclass reading create from
        // within them sees the new grade.
        onGradeSample(tsMs, res.getGradeDeg());
        onAscentSample(tsMs, res.getDeltaMs(), res.getDeltaAscentM(), res.getDeltaDescentM());

        return true;
    }

    public AscentProcessor(@NonNull ProcessorHost host,
                           @NonNull CruxDataType altDt,
                           @NonNull CruxDataType gradeDt,
                           @NonNull CruxDataType vertSpeedDt) {
        super(host);
        elevation = new ValueSlot(altDt);
        grade = new ValueSlot(gradeDt);
        vertSpeed = new ValueSlot(vertSpeedDt);
    }

    //region BaseProcessor

    @Override
    public void onUpdate(long nowMs) {
        // The base update runs first, then ascent is recomputed on every tick whether or not a new
        // elevation arrived since the last one.
        super.onUpdate(nowMs);
        //noinspection ResultOfMethodCallIgnored
        computeAscent();
    }

    @Override
    public void onDataReceived(@NonNull WorkoutId workoutId, @NonNull SessionEvent sessionEvent) {
        switch (sessionEvent) {
            case START:
                // Logging starts only when the config flag is set and the log file can be
                // obtained; the file name carries the elevation data type, so subclasses with
                // different types write separate files.
                if (FileManager.isFlagEnabled("cfg_CruxProcessorElevation_LogToCsv")) {
                    File file = FileManager.getInstance().getLogFile("CruxProcessorElevation" + "_" + elevation.defn.getCruxDataType() + ".csv", true);
                    if (file != null) {
                        ascentProcessor.startCsvLogging(file);
                    }
                }
                break;
            case STOP:
                ascentProcessor.stopCsvLogging();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionStateChanged(@NonNull ConnectionState connectionState) {
        super.onConnectionStateChanged(connectionState);
        // Any non-connected state stops logging, so a dropped sensor does not leave the log open
        // until STOP.
        if (!connectionState.isConnected()) {
            ascentProcessor.stopCsvLogging();
        }
    }

    //endregion

    /**
     * Called whenever a new elevation sample has been received.
     *
     * @param nowMs         the time of the sample.
     * @param deltaElevMs   the delta time since the previous elevation sample.
     * @param elevationM    current smoothed elevation (m).
     */
    protected abstract void onElevationSample(long nowMs, long deltaElevMs, double elevationM);

    /**
     * Called whenever the ascent has been computed.
     *
     * @param nowMs         the time of the sample.
     * @param deltaAscentMs the delta time reported by the ascent calculation.
     * @param deltaAscentM  delta ascent (m).
     * @param deltaDescentM delta descent (m).
     */
    protected abstract void onAscentSample(long nowMs, long deltaAscentMs, double deltaAscentM, double deltaDescentM);

    /**
     * Called whenever the grade has been computed.
     *
     * @param nowMs    the time of the sample.
     * @param gradePct current grade.
     */
    protected abstract void onGradeSample(long nowMs, double gradePct);

    public final void onElevation(long tsMs, double altM) {
        altM = smoother.update(altM);
        elevation.value = DataResults.createFresh(elevation.defn, tsMs, altM);

        // Worked example: samples at 1000 and 2500 ms give deltas of 0 for the first sample and
        // 1500 ms for the second.
        if (lastTimestamp == Long.MIN_VALUE) {
            lastTimestamp = tsMs;
        }

        long deltaMs = tsMs - lastTimestamp;
        lastTimestamp = tsMs;

        onElevationSample(tsMs, deltaMs, altM);
    }


    @Override
    public @Nullable DataResults create(@NonNull CruxDefn defn) {
        CruxDataType dt = defn.getCruxDataType();

        // Each slot answers both its generic type and the subclass's configured type; any other
        // type returns null, meaning this processor does not supply it.
        if ((dt == CruxDataType.ELEVATION) || (dt == elevation.getType())) {
            return (elevation.value != null) ? elevation.value : DataResults.createWaiting(defn);
        }

        if ((dt == CruxDataType.GRADE) || (dt == grade.getType())) {
            return (grade.value != null) ? grade.value : DataResults.createWaiting(defn);
        }

        if ((dt == CruxDataType.VERT_SPEED) || (dt == vertSpeed.getType())) {
            return (vertSpeed.value != null) ? vertSpeed.value : DataResults.createWaiting(defn);
        }

        return null;
    }

}
