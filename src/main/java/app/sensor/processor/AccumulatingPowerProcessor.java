/*
 * Turns smoothed power and energy into reported power and calorie values, and answers queries for
 * windowed power averages, power-to-weight and power zone. SmoothedProcessor hands each smoothed
 * sample to onSmoothed, which adds the energy delta to a multi-window averager and reports power
 * plus kilocalorie rates. A session START event empties the averager, and create routes each
 * requested data type to the matching getter or to the base class.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.MultiWindowAverager;
import app.averaging.ZoneSet;
import app.config2.StdCfgManager;
import app.fit.session.StdSessionManager;
import app.fit.session.DataResults;
import app.fit.session.WorkoutId;
import app.units.EnergyConverter;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

public abstract class AccumulatingPowerProcessor extends SmoothedProcessor {

    @NonNull
    private final MultiWindowAverager powerAverages = DataTypeUtil.createSampler(PowerMetricsProcessor.POWER_PERIODS);

    public AccumulatingPowerProcessor(@NonNull ConnectableProcessorHost host) {
        super(host);
    }

    @Override
    public void onDataReceived(@NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent event) {
        // Only START is handled: clearing here keeps averages from one workout out of the next,
        // and other events leave the windows as they are.
        switch (event) {
            case START:
                powerAverages.clear();
                break;
        }
    }

    @Override
    protected void onSmoothed(long timeMs, long upTimeMs, long elapsedTimeMs, float smoothedPower, float smoothedEnergy) {
        double energy = smoothedEnergy;
        // Energy is added as a delta keyed by elapsed time, which is what getAverage later reads
        // back with ACCUM_OVER_TIME.
        powerAverages.addDeltas(elapsedTimeMs, energy);

        double power = smoothedPower;
        reportAccum(CruxDataType.POWER, timeMs, upTimeMs, elapsedTimeMs, power, energy);

        // incremental calculations
        double powerKCal = EnergyConverter.caloriesToKilocalories(power);
        double energyKCal = EnergyConverter.caloriesToKilocalories(energy);
        reportAccum(CruxDataType.CALORIE_RATE, timeMs, elapsedTimeMs, elapsedTimeMs, powerKCal, energyKCal);
        reportAccum(CruxDataType.CALORIE_RATE_PWR, timeMs, elapsedTimeMs, elapsedTimeMs, powerKCal, energyKCal);
    }

    @Nullable
    public Double getAverage(@NonNull CruxDataType type) {
        // The third argument, -1, is the value handed back when there is no average for this
        // period, and it is turned into null below.
        double value = powerAverages.get(CruxAvgType.ACCUM_OVER_TIME, type.getMaPeriodMs(), -1);
        return value == -1 ? null : value;
    }

    @Nullable
    public Double getPowerToWeight() {
        Double power = getPower();
        if (power == null)
            return null;

        // The result is power per kilogram, e.g. 240 W at 80 kg gives 3.0.
        double weightKg = StdCfgManager.getInstance().getWeightKg();
        double value = power / weightKg;
        return value;
    }

    @Nullable
    public Double getPower(){
        // Current power is the latest per-second value kept by SmoothedProcessor.
        return getLastPerSecond();
    }

    @Nullable
    public Double getPowerZone() {
        Double power = getPower();
        if (power == null)
            return null;

        ZoneSet.ZoneDef[] zones = StdCfgManager.getInstance().getPwrZones();

        // Zones are tested in order and the first match wins, so the result is a zero-based index,
        // e.g. 1.0 if the second zone is the first to contain the power; power in no zone yields
        // -1.
        double zone = -1;
        for (int i = 0; i < zones.length; i++) {
            if (zones[i].contains(power)) {
                zone = i;
                break;
            }
        }
        return zone;
    }

    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        CruxDataType dataType = defn.getCruxDataType();
        switch (dataType) {
            case PWR_ZONE:
                return createData(defn, getPowerZone());
            case POWER_TO_WEIGHT:
                return createData(defn, getPowerToWeight());
            case POWER_03S:
            case POWER_05S:
            case POWER_20S:
            case POWER_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:
                return createData(defn, getAverage(dataType));
            case CALORIE_RATE:
            case CALORIE_RATE_PWR:
                // The kilocalorie rate comes from the latest per-second value, not from the
                // averager, and stays null until such a value exists.
                Double energy = getLastPerSecond();
                Double value = energy != null ? EnergyConverter.caloriesToKilocalories(energy) : null;
                return createData(defn, value);
            default:
                return super.create(defn);
        }
    }
}
