/*
 * Keeps rolling averages of bike power, torque and left/right balance, and answers value queries
 * for their windowed and percent-of-FTP data types. Power windows are fed work deltas through
 * addWork, while torque and balance windows take raw samples through recordSample, which also
 * stamps each series with its latest time. getValue routes each data type to its reader, and every
 * read or write of the averagers happens under one lock on the shared Averages holder, so
 * timestamps and windows change together. reset empties the windows but keeps the timestamps.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.MultiWindowAverager;
import app.config2.StdCfgManager;
import app.fit.session.PowerMetricsTracker;
import app.fit.session.DataResults;
import app.log.Log2;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

public class PowerMetricsProcessor {

    @NonNull
    public static final CruxDataType[] POWER_PERIODS = {
            CruxDataType.POWER_03S,
            CruxDataType.POWER_05S,
            CruxDataType.POWER_20S,
            CruxDataType.POWER_30S,
            CruxDataType.POWER_60S,
            CruxDataType.POWER_05M,
            CruxDataType.POWER_20M,
            CruxDataType.POWER_30M,
            CruxDataType.POWER_60M
    };

    @NonNull
    private static final CruxDefn powerBikeDefn = CruxDefn.instant(CruxDataType.POWER_BIKE);

    @NonNull
    private static final CruxDefn power03sDefn = CruxDefn.instant(CruxDataType.POWER_03S);

    @NonNull
    private static final CruxDefn power05sDefn = CruxDefn.instant(CruxDataType.POWER_05S);

    @NonNull
    private static final CruxDefn power20sDefn = CruxDefn.instant(CruxDataType.POWER_20S);

    @NonNull
    private static final CruxDefn power30sDefn = CruxDefn.instant(CruxDataType.POWER_30S);

    /**
     * Holds the three averagers and the time of the latest sample for each series; -1 means no
     * sample yet and makes the matching reader return null.
     */
    private static class Averages {

        @NonNull
        final MultiWindowAverager powerAverages = DataTypeUtil.createSampler(POWER_PERIODS);

        @NonNull
        final MultiWindowAverager lrBalanceAverages = DataTypeUtil.createSampler(PowerMetricsTracker.lrBalanceTypes);

        /**
         * Torque windows are 3, 5, 20 and 30 seconds long.
         */
        @NonNull
        final MultiWindowAverager torqueAverages = MultiWindowAverager.ofSeconds(3, 5, 20, 30);

        long torqueTime = -1;

        /**
         * Set only by POWER samples, not by addWork, so power averages stay hidden until at least
         * one POWER sample has been recorded.
         */
        long powerTime = -1;

        long lrBalanceTime = -1;

    }

    private final Averages averages = new Averages();

    @Nullable
    private DataResults getPercentFtp(@NonNull CruxDefn defn) {
        CruxDataType dataType = defn.getCruxDataType();
        DataResults value;

        switch (dataType) {
            case POWER_BIKE_PERCENT_FTP:
                // Each percent type reads its source value back through getValue.
                value = getValue(powerBikeDefn);
                break;
            case POWER_BIKE_03S_PERCENT_FTP:
                value = getValue(power03sDefn);
                break;
            case POWER_BIKE_05S_PERCENT_FTP:
                value = getValue(power05sDefn);
                break;
            case POWER_BIKE_20S_PERCENT_FTP:
                value = getValue(power20sDefn);
                break;
            case POWER_BIKE_30S_PERCENT_FTP:
                value = getValue(power30sDefn);
                break;
            default:
                Log2.reportAssertion(dataType); // unexpected programming error
                return null;
        }

        // A null source gives null, while a source result without a value becomes a waiting result
        // for this defn.
        if (value == null)
            return null;
        if (!value.hasValue())
            return DataResults.createWaiting(defn);
        Double power = value.getValue();
        long timeMs = value.getTimeMs();

        double ftp = StdCfgManager.getInstance().getPowerFtp();
        // The percentage keeps the source's timestamp, e.g. 250 W against an FTP of 200 gives
        // 125.0.
        double pct = (power / ftp) * 100.0;

        return DataResults.createFresh(defn, timeMs, pct);
    }

    @Nullable
    private DataResults getLrBalance(@NonNull CruxDefn defn) {
        synchronized (averages) {
            if (averages.lrBalanceTime < 0)
                return null;

            CruxDataType dataType = defn.getCruxDataType();
            int maPeriodMs = dataType.getMaPeriodMs();

            // -1 is the fallback, and any negative result, including that one, counts as no value.
            double value = averages.lrBalanceAverages.get(CruxAvgType.AVG, maPeriodMs, -1);
            if (value < 0)
                return null;

            return DataResults.createFresh(defn, averages.lrBalanceTime, value);
        }
    }

    @Nullable
    private DataResults getPowerAverage(@NonNull CruxDefn defn) {
        synchronized (averages) {
            if (averages.powerTime < 0)
                return null;

            CruxDataType dataType = defn.getCruxDataType();
            int maPeriodMs = dataType.getMaPeriodMs();

            // ACCUM_OVER_TIME is read here, matching how addWork feeds this averager with deltas
            // instead of samples.
            double value = averages.powerAverages.get(CruxAvgType.ACCUM_OVER_TIME, maPeriodMs, -1);
            if (value < 0)
                return null;

            // The result carries the time of the latest POWER sample, not the time of the last
            // work delta.
            return DataResults.createFresh(defn, averages.powerTime, value);
        }
    }

    @Nullable
    private DataResults getTorqueAverage(@NonNull CruxDefn defn) {
        synchronized (averages) {
            if (averages.torqueTime < 0)
                return null;

            CruxDataType dataType = defn.getCruxDataType();
            int maPeriodMs = dataType.getMaPeriodMs();

            double value = averages.torqueAverages.get(CruxAvgType.AVG, maPeriodMs, -1);
            if (value < 0)
                return null;

            return DataResults.createFresh(defn, averages.torqueTime, value);
        }
    }

    @Nullable
    public DataResults getValue(@NonNull CruxDefn defn) {
        CruxDataType dataType = defn.getCruxDataType();
        switch (dataType) {
            case POWER_03S:
            case POWER_05S:
            case POWER_20S:
            case POWER_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:
                return getPowerAverage(defn);
            case TORQUE_BIKE_03S:
            case TORQUE_BIKE_05S:
            case TORQUE_BIKE_20S:
            case TORQUE_BIKE_30S:
                return getTorqueAverage(defn);
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
                return getLrBalance(defn);
            case POWER_BIKE_PERCENT_FTP:
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:
                return getPercentFtp(defn);
            default:
                return null;
        }
    }

    /**
     * Only WORK is used; any other type is ignored.
     */
    public void addWork(@NonNull CruxDataType dataType, long timeMs, double value) {
        switch (dataType) {
            case WORK:
                synchronized (averages) {
                    averages.powerAverages.addDeltas(timeMs, value);
                }
                break;
            default:
                break;
        }
    }

    public void recordSample(long timeMs, @NonNull CruxDataType dataType, double value) {
        switch (dataType) {
            case POWER:
                synchronized (averages) {
                    // POWER only stamps the time; power values reach the averages as work through
                    // addWork.
                    averages.powerTime = timeMs;
                }
                break;
            case TORQUE_BIKE:
                synchronized (averages) {
                    averages.torqueTime = timeMs;
                    // Torque and balance store raw samples, which their readers average with AVG.
                    averages.torqueAverages.addSample(timeMs, value);
                }
                break;
            case POWER_BIKE_LR_BALANCE:
                synchronized (averages) {
                    averages.lrBalanceTime = timeMs;
                    averages.lrBalanceAverages.addSample(timeMs, value);
                }
                break;
            default:
                break;
        }

    }

    public void reset() {
        // Timestamps are not cleared here, so readers still pass their time check after a reset.
        synchronized (averages) {
            averages.powerAverages.clear();
            averages.lrBalanceAverages.clear();
            averages.torqueAverages.clear();
        }
    }

}
