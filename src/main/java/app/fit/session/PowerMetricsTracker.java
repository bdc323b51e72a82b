/*
 * Derives power metrics from work deltas, instantaneous power and left/right balance samples, and
 * reports them to the inherited listener. Work deltas feed a multi-window accumulator that yields
 * average power for each period in PowerMetricsProcessor.POWER_PERIODS. Each ready value is
 * reported, and the 3, 5, 20 and 30 s values also produce a percent-of-FTP figure. Only the 3 s
 * value drives the zone helper, which reports zone changes and per-zone intervals. Instantaneous
 * power gives percent of FTP and power to weight, while balance samples are averaged separately
 * over the four lrBalanceTypes windows.
 */
package app.fit.session;

import app.averaging.MultiWindowAverager;
import app.averaging.ZoneSet;
import app.sensor.processor.DataTypeUtil;
import app.sensor.processor.PowerMetricsProcessor;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

public class PowerMetricsTracker extends ZoneListenerHolder {
    /**
     * Output types for averaged left/right balance. Each type's moving-average period sets the
     * window read from balanceAverages.
     */
    @androidx.annotation.NonNull
    public final static CruxDataType[] lrBalanceTypes = new CruxDataType[]{
            CruxDataType.POWER_BIKE_LR_BALANCE_03S,
            CruxDataType.POWER_BIKE_LR_BALANCE_05S,
            CruxDataType.POWER_BIKE_LR_BALANCE_20S,
            CruxDataType.POWER_BIKE_LR_BALANCE_30S
    };

    @androidx.annotation.NonNull
    public final static CruxDataType[] torqueTypes = new CruxDataType[]{
            CruxDataType.TORQUE_BIKE_03S,
            CruxDataType.TORQUE_BIKE_05S,
            CruxDataType.TORQUE_BIKE_20S,
            CruxDataType.TORQUE_BIKE_30S
    };

    @androidx.annotation.NonNull
    private final ZoneHelper zoneTracker;

    @androidx.annotation.NonNull
    private final MultiWindowAverager powerAverages = DataTypeUtil.createSampler(PowerMetricsProcessor.POWER_PERIODS);

    @androidx.annotation.NonNull
    private final MultiWindowAverager balanceAverages = DataTypeUtil.createSampler(lrBalanceTypes);

    /**
     * The divisor for every percent-of-FTP figure: 250 W with an ftp of 200 gives 125.
     */
    private final double ftp;

    /**
     * The divisor for power to weight: 300 W at a weight of 75 gives 4.0.
     */
    private final double weight;

    public PowerMetricsTracker(@androidx.annotation.NonNull Listener listener,
                               @androidx.annotation.NonNull ZoneSet.ZoneDef[] powerZones, double ftp, double weight) {
        super(listener);
        // Forwards the zone helper's callbacks to the listener under power-zone data types.
        this.zoneTracker = new ZoneHelper(powerZones) {
            @Override
            protected void onZoneTime(int sessionNum, int zoneNum, long sensorTimeMs,
                                      long startMs, long endMs) {
                // The zone number is mapped to that zone's own data type, so each zone's time is
                // reported separately.
                CruxDataType outputType = CruxDataType.getPwrZone(zoneNum);
                PowerMetricsTracker.this.getListener().onZoneInterval(sessionNum, outputType, sensorTimeMs, startMs,
                        startMs, endMs);
            }

            @Override
            protected void onZoneChanged(int sessionNum, long sensorTimeMs, int zoneNum) {
                // The new zone number itself is sent as the sample value.
                PowerMetricsTracker.this.getListener().onZoneSample(sessionNum, CruxDataType.PWR_ZONE, sensorTimeMs, zoneNum);
            }
        };
        this.ftp = ftp;
        this.weight = weight;
    }

    public void updateWorkMetrics(int sessionNum, @androidx.annotation.NonNull CruxDataType type, long sensorTimeMs,
                                  long intervalMs, long intervalEndSensorTimeMs, double delta) {
        // Only WORK deltas are handled; any other type is ignored.
        switch (type) {
            case WORK:
                powerAverages.addDeltas(intervalEndSensorTimeMs, delta);
                Listener listener = getListener();

                for (CruxDataType powerPeriod : PowerMetricsProcessor.POWER_PERIODS) {
                    // getIfReady returns the default of -1.0 while a window is not yet ready, and
                    // the !(x < 0) test passes only ready, non-negative values.
                    double newPower = powerAverages.getIfReady(CruxAvgType.ACCUM_OVER_TIME, powerPeriod.getMaPeriodMs(), -1.0);
                    if (!(newPower < 0)) {

                        listener.onZoneSample(sessionNum, powerPeriod, sensorTimeMs, newPower);

                        switch (powerPeriod) {
                            case POWER_03S:
                                // Only 3 s power is fed to the zones, so zone changes follow that
                                // average rather than raw power.
                                zoneTracker.addValue(sessionNum, sensorTimeMs, newPower);

                                listener.onZoneSample(sessionNum, CruxDataType.POWER_BIKE_03S_PERCENT_FTP, sensorTimeMs, newPower / ftp * 100);
                                break;

                            case POWER_05S:
                                listener.onZoneSample(sessionNum, CruxDataType.POWER_BIKE_05S_PERCENT_FTP, sensorTimeMs, newPower / ftp * 100);
                                break;

                            case POWER_20S:
                                listener.onZoneSample(sessionNum, CruxDataType.POWER_BIKE_20S_PERCENT_FTP, sensorTimeMs, newPower / ftp * 100);
                                break;

                            case POWER_30S:
                                listener.onZoneSample(sessionNum, CruxDataType.POWER_BIKE_30S_PERCENT_FTP, sensorTimeMs, newPower / ftp * 100);
                                break;

                            default:
                                break;
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    public void updatePowerMetrics(int sessionNum, @androidx.annotation.NonNull CruxDataType type, long sensorTimeMs,
                                   double power, boolean isValid) {
        switch (type) {
            case POWER_BIKE:
                // An invalid sample resets the zone helper and reports nothing for this time.
                if (!isValid) {
                    zoneTracker.reset();
                    return;
                }

                Listener listener = getListener();
                listener.onZoneSample(sessionNum, CruxDataType.POWER_BIKE_PERCENT_FTP, sensorTimeMs, power / ftp * 100.0);
                listener.onZoneSample(sessionNum, CruxDataType.POWER_TO_WEIGHT, sensorTimeMs, power / weight);

                break;
            case POWER_BIKE_LR_BALANCE:

                // Balance samples must be valid and strictly positive; a 0 is dropped before
                // averaging.
                if (!isValid || !(power > 0))
                    return;

                balanceAverages.addSample(sensorTimeMs, power);

                for (CruxDataType avg : lrBalanceTypes) {
                    // Each window is a plain average over that type's period, and it is reported
                    // only once ready.
                    double newAvg = balanceAverages.getIfReady(CruxAvgType.AVG, avg.getMaPeriodMs(), -1.0);
                    if (!(newAvg < 0))
                        getListener().onZoneSample(sessionNum, avg, sensorTimeMs, newAvg);
                }

                break;
            default:
                break;
        }

    }
}
