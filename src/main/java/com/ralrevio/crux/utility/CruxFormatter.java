/*
 * Implements the session results' formatter callback by turning each value state of a track
 * definition into display text. Every public callback picks a CruxValueState and an optional
 * timestamp and value. The private format method then flattens the definition into integer codes,
 * reads the three metric-unit settings from StdCfgManager at call time, and hands everything to
 * CruxTexts.format through nativeFormat. No state is kept between calls.
 */
package com.ralrevio.crux.utility;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimeInstant;
import app.config2.StdCfgManager;
import app.fit.session.DataResults;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.datatypes.CruxValueState;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodDefn;

public class CruxFormatter implements DataResults.FormatterCallback {

    @NonNull
    private String format(@NonNull CruxDefn defn, @NonNull CruxValueState cruxValueState, @Nullable Long timestampMs, @Nullable Double value) {
        final long nowMs = TimeInstant.currentMillis();
        // A definition without an averaging type is sent as -1, and the period type and index
        // below use -1 the same way when no standard period is set.
        final int defnAvg = defn.getCruxAvgType() == null ? -1 : defn.getCruxAvgType().getCode();

        final CruxPeriodDefn stdPeriodDefn = defn.getStdPeriodDefn();
        final int defnPeriodType = stdPeriodDefn == null ? -1 : stdPeriodDefn.getStdPeriodType().getCode();
        final int defnPeriodIdx = stdPeriodDefn == null ? -1 : stdPeriodDefn.getIndexCode();

        // States other than fresh carry no value or time, so both go out as 0; for example,
        // getWaitingValueString formats with timestamp 0 and value 0.
        final double valueArg = value == null ? 0 : value;
        final long timestampMsArg = timestampMs == null ? 0 : timestampMs;

        final String formattedString = nativeFormat(
                defn.getCruxDataType().getCode(),
                defnAvg, defnPeriodType, defnPeriodIdx,
                nowMs,
                cruxValueState.getCode(),
                timestampMsArg, valueArg,
                isMetric_Elevation(), isMetric_SpeedDistance(), isMetric_Temperature()
        );

        return formattedString;
    }

    static {
        CruxObject.checkLoadCrux();
    }

    /**
     * The setting is read on every call, so a change to the unit settings shows up in the next
     * formatted string without building a new formatter.
     */
    private boolean isMetric_Elevation() {
        return StdCfgManager.getInstance().isMetricElevation();
    }

    private boolean isMetric_SpeedDistance() {
        return StdCfgManager.getInstance().isMetricSpeedDistance();
    }

    private boolean isMetric_Temperature() {
        return StdCfgManager.getInstance().isMetricTemperature();
    }

    @Override
    @NonNull
    public String getWaitingValueString(@NonNull CruxDefn defn) {
        return format(defn, CruxValueState.WAITING, null, null);
    }

    @Override
    @NonNull
    public String getNoWorkoutValueString(@NonNull CruxDefn defn) {
        return format(defn, CruxValueState.NO_WORKOUT, null, null);
    }

    @Override
    @NonNull
    public String getStaleValueString(@NonNull CruxDefn defn, double age_s) {
        return format(defn, CruxValueState.KNOWN, null, null);
    }

    @Override
    @NonNull
    public String getNotSourcedValueString(@NonNull CruxDefn defn) {
        return format(defn, CruxValueState.NOT_SOURCED, null, null);
    }

    @Override
    @NonNull
    public String getFreshValueString(@NonNull CruxDefn defn, double value) {
        // Stamps the value with the same clock that format reads for nowMs, so the value time and
        // the current time are taken moments apart.
        return format(defn, CruxValueState.KNOWN, TimeInstant.currentMillis(), value);
    }

    @NonNull
    private String nativeFormat(int defn_data_type,
                                       int defn_avg_type, int defn_period_type, int defn_period_index,
                                       long timestamp_ms, int value_state, long value_timestamp_ms, double value, boolean is_metric_elevation, boolean use_metric_distance, boolean use_metric_temperature) {
        return CruxTexts.format(defn_data_type, defn_avg_type, timestamp_ms, value_state, value_timestamp_ms, value,
                is_metric_elevation, use_metric_distance, use_metric_temperature);
    }

}
