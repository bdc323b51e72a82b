/*
 * Fills a time-in-zone card: a header plus up to eight zone rows, each with a name, a share of
 * total time, an m:ss time, an optional range and a coloured bar. The constructor keeps the zone
 * boundary arrays and two ints from the card host's summary and graph data. bindView then reads
 * accumulated per-zone times from the session period and branches on the card type of zoneType.
 * Heart rate shows five zones, power shows six to eight depending on which of zones 7 and 8 report
 * a time, and travel assist hides each of its eight zones whose time comes back as -1. Each
 * percentage is a zone's time over the sum of the counted zones, and the power branch sets
 * zoneCount before getZoneRange reads it.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderPeriod;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;
import com.ralrevio.support.ui.common.UIItemMetricZone;

import app.averaging.ZoneSet;
import app.log.Log2;
import app.util2.LocaleUtils;
import app.metrics.StdWorkoutDetailsResult;
import app.metrics.WorkoutDetailsLineGraph;
import app.resources.ApiResources;
import app.resources.HeartRateZone;
import app.resources.PowerZone;
import com.ralrevio.boltcompanion.R;

public class WorkoutDetailsCardMetricZone extends WorkoutDetailsCard {

    @NonNull
    private static final String TAG = "UIWorkoutDetailsCardMetricZone";

    /**
     * Fixed per card. Its card type chooses both the header and the branch taken in bindView.
     */
    @NonNull
    private final ZoneType zoneType;

    /**
     * Boundaries per heart-rate zone, taken from the summary's primary splits. They stay null when
     * the host had no summary, and getZoneRange then returns null ranges.
     */
    @Nullable
    private ZoneSet.ZoneDef[] hrZones = null;

    /**
     * Boundaries per power zone, taken from the summary's secondary splits. They are null under
     * the same condition as hrZones.
     */
    @Nullable
    private ZoneSet.ZoneDef[] pwrZones = null;

    /**
     * maxHr and ftp are set from the graph data's getUnitMode() and getPrecision() and stay 0
     * without graph data. In the shown code they are read only as arguments to the travel-assist
     * zone labels.
     */
    private int maxHr;
    private int ftp;
    /**
     * The number of power zones on screen. It is written only by the power branch of bindView (6,
     * 7 or 8) and read by getZoneRange to find the open-ended zone, so it is 0 until a power bind
     * runs.
     */
    private int zoneCount;

    /**
     * Reads the host's summary and graph data once, at construction. bindView uses the references
     * kept here, not fresh host data.
     */
    public WorkoutDetailsCardMetricZone(@NonNull CardHost cardHost, @NonNull ZoneType zoneType) {
        super(cardHost, zoneType.getCardType());
        this.zoneType = zoneType;

        StdWorkoutDetailsResult stdWorkoutDetailsResult = cardHost.getWorkoutSummary();
        if (stdWorkoutDetailsResult != null) {
            hrZones = stdWorkoutDetailsResult.getPrimarySplits();
            pwrZones = stdWorkoutDetailsResult.getSecondarySplits();
        }

        WorkoutDetailsLineGraph workoutDetailsLineGraph = cardHost.getGraphData();
        if (workoutDetailsLineGraph != null) {
            maxHr = workoutDetailsLineGraph.getUnitMode();
            ftp = workoutDetailsLineGraph.getPrecision();
        }
    }

    @NonNull
    private String formatPercent(@NonNull String formatInput, float perc) {
        return String.format(LocaleUtils.FALLBACK_LOCALE, formatInput, perc);
    }

    @Nullable
    private String getZoneRange(@NonNull ZoneType zoneType, int idx) {
        switch (zoneType) {
            case TIZ_HR :
                if ((hrZones != null) && (idx < hrZones.length)) {
                    // For heart rate, the open-ended zone is the last array entry.
                    if (idx < hrZones.length - 1) {
                        return (int) hrZones[idx].getLower() + " - " +
                                ((int) hrZones[idx].getUpper() - 1);
                    } else {
                        return (int) hrZones[idx].getLower() + "+";
                    }
                }
                break;

            case TIZ_PWR :
                if ((pwrZones != null) && (idx < pwrZones.length)) {
                    // For power, any idx from zoneCount - 1 up gets "lower+", whatever the array
                    // length. With zoneCount 6 and eight entries, indices 5, 6 and 7 all do.
                    if (idx < zoneCount - 1) {
                        return (int) pwrZones[idx].getLower() + " - " +
                                ((int) pwrZones[idx].getUpper() - 1);
                    } else {
                        return (int) pwrZones[idx].getLower() + "+";
                    }
                }
                break;
        }

        return null;
    }

    @NonNull
    private String formatTime(float valueMs) {
        // The input is divided by 1000 and truncated to whole seconds, then split into m:ss with
        // unbounded minutes. For example, 125500 gives "2:05" and 3725000 gives "62:05". An input
        // of -1 gives "0:00", because the cast truncates toward zero.
        int seconds = (int) (valueMs / 1000);
        int minutes = seconds / 60;
        return String.format(LocaleUtils.FALLBACK_LOCALE, "%d:%02d", minutes, seconds - (minutes * 60));
    }

    // A time of -1 marks a zone without data, which is hidden
    private void bindZone(@NonNull UIItemMetricZone zoneView, float time, float perc, int color) {
        // Only exactly -1 hides the row; any other value, including negatives, is shown.
        if (time == -1) {
            zoneView.setVisibility(View.GONE);
        } else {
            zoneView.setVisibility(View.VISIBLE);
            zoneView.setPercent(formatPercent("%.0f%%", perc));
            zoneView.setTime(formatTime(time));
            // The range line is hidden because getZoneRange has no bounds for travel-assist zones,
            // the only caller of bindZone.
            zoneView.hideRange();
            zoneView.setProgressColorAndValue(color, (int) perc);
        }
    }

    @Override
    public void bindView(@NonNull View view, boolean contentChanged) {
        Context context = getContext();
        if (context == null) {
            Log2.e(TAG, "populateView no context");
            return;
        }

        CruxDataTypeProviderPeriod stdPeriod = getSession();
        if (stdPeriod == null) {
            Log2.e(TAG, "populateView no stdPeriod");
            return;
        }

        HistoryCardType cardType = zoneType.getCardType();

        UIItemHeaderIcon wd_mz_title = view.findViewById(R.id.wd_mz_title);

        UIItemMetricZone wd_mz_zone1 = view.findViewById(R.id.wd_mz_zone1);
        UIItemMetricZone wd_mz_zone2 = view.findViewById(R.id.wd_mz_zone2);
        UIItemMetricZone wd_mz_zone3 = view.findViewById(R.id.wd_mz_zone3);
        UIItemMetricZone wd_mz_zone4 = view.findViewById(R.id.wd_mz_zone4);
        UIItemMetricZone wd_mz_zone5 = view.findViewById(R.id.wd_mz_zone5);
        UIItemMetricZone wd_mz_zone6 = view.findViewById(R.id.wd_mz_zone6);
        UIItemMetricZone wd_mz_zone7 = view.findViewById(R.id.wd_mz_zone7);
        UIItemMetricZone wd_mz_zone8 = view.findViewById(R.id.wd_mz_zone8);

        wd_mz_title.setTitleText(cardType.getTitleRes(), false);
        wd_mz_title.setIconResource(cardType.getIconRes(false));

        switch (cardType) {
            case METRIC_ZONE_HR: {
                // Heart rate uses exactly five rows. Rows 6 to 8 are hidden and left unbound.
                wd_mz_zone1.setVisibility(View.VISIBLE);
                wd_mz_zone2.setVisibility(View.VISIBLE);
                wd_mz_zone3.setVisibility(View.VISIBLE);
                wd_mz_zone4.setVisibility(View.VISIBLE);
                wd_mz_zone5.setVisibility(View.VISIBLE);
                wd_mz_zone6.setVisibility(View.GONE);
                wd_mz_zone7.setVisibility(View.GONE);
                wd_mz_zone8.setVisibility(View.GONE);

                final int[] nameIds = HeartRateZone.zoneNameIds;

                wd_mz_zone1.setTitleText(nameIds[0], false);
                wd_mz_zone2.setTitleText(nameIds[1], false);
                wd_mz_zone3.setTitleText(nameIds[2], false);
                wd_mz_zone4.setTitleText(nameIds[3], false);
                wd_mz_zone5.setTitleText(nameIds[4], false);

                // Missing zone times default to 0.0 and still count toward the sum. For example,
                // 60000, 120000, 0, 0 and 120000 sum to 300000, giving 20%, 40%, 0%, 0% and 40%.
                final float hrz1Time = (float) stdPeriod.getValue(CruxDataType.TIZ_HR1,  CruxAvgType.ACCUM, 0.0);
                final float hrz2Time = (float) stdPeriod.getValue(CruxDataType.TIZ_HR2,  CruxAvgType.ACCUM, 0.0);
                final float hrz3Time = (float) stdPeriod.getValue(CruxDataType.TIZ_HR3,  CruxAvgType.ACCUM, 0.0);
                final float hrz4Time = (float) stdPeriod.getValue(CruxDataType.TIZ_HR4,  CruxAvgType.ACCUM, 0.0);
                final float hrz5Time = (float) stdPeriod.getValue(CruxDataType.TIZ_HR5,  CruxAvgType.ACCUM, 0.0);

                final float sumZoneTime = hrz1Time + hrz2Time + hrz3Time + hrz4Time + hrz5Time;

                final float hrz1TimePerc = 100 * hrz1Time / sumZoneTime;
                final float hrz2TimePerc = 100 * hrz2Time / sumZoneTime;
                final float hrz3TimePerc = 100 * hrz3Time / sumZoneTime;
                final float hrz4TimePerc = 100 * hrz4Time / sumZoneTime;
                final float hrz5TimePerc = 100 * hrz5Time / sumZoneTime;

                wd_mz_zone1.setPercent(formatPercent("%.0f%%", hrz1TimePerc));
                wd_mz_zone2.setPercent(formatPercent("%.0f%%", hrz2TimePerc));
                wd_mz_zone3.setPercent(formatPercent("%.0f%%", hrz3TimePerc));
                wd_mz_zone4.setPercent(formatPercent("%.0f%%", hrz4TimePerc));
                wd_mz_zone5.setPercent(formatPercent("%.0f%%", hrz5TimePerc));

                wd_mz_zone1.setTime(formatTime(hrz1Time));
                wd_mz_zone2.setTime(formatTime(hrz2Time));
                wd_mz_zone3.setTime(formatTime(hrz3Time));
                wd_mz_zone4.setTime(formatTime(hrz4Time));
                wd_mz_zone5.setTime(formatTime(hrz5Time));

                // Ranges come from hrZones; zoneCount plays no part for heart rate.
                wd_mz_zone1.setRange(getZoneRange(ZoneType.TIZ_HR, 0));
                wd_mz_zone2.setRange(getZoneRange(ZoneType.TIZ_HR, 1));
                wd_mz_zone3.setRange(getZoneRange(ZoneType.TIZ_HR, 2));
                wd_mz_zone4.setRange(getZoneRange(ZoneType.TIZ_HR, 3));
                wd_mz_zone5.setRange(getZoneRange(ZoneType.TIZ_HR, 4));

                // Each zone has a fixed colour resource, resolved through the context on every
                // bind.
                wd_mz_zone1.setProgressColorAndValue(ContextCompat.getColor(context, R.color.wahoo_blue), (int) hrz1TimePerc);
                wd_mz_zone2.setProgressColorAndValue(ContextCompat.getColor(context, R.color.zone_green), (int) hrz2TimePerc);
                wd_mz_zone3.setProgressColorAndValue(ContextCompat.getColor(context, R.color.zone_yellow), (int) hrz3TimePerc);
                wd_mz_zone4.setProgressColorAndValue(ContextCompat.getColor(context, R.color.zone_orange), (int) hrz4TimePerc);
                wd_mz_zone5.setProgressColorAndValue(ContextCompat.getColor(context, R.color.zone_red), (int) hrz5TimePerc);
                break;
            }

            case METRIC_ZONE_PWR: {
                // Rows 1 to 6 always show. Rows 7 and 8 start hidden and are shown below only for
                // zones that report a time.
                wd_mz_zone1.setVisibility(View.VISIBLE);
                wd_mz_zone2.setVisibility(View.VISIBLE);
                wd_mz_zone3.setVisibility(View.VISIBLE);
                wd_mz_zone4.setVisibility(View.VISIBLE);
                wd_mz_zone5.setVisibility(View.VISIBLE);
                wd_mz_zone6.setVisibility(View.VISIBLE);
                wd_mz_zone7.setVisibility(View.GONE);
                wd_mz_zone8.setVisibility(View.GONE);

                // Set before getZoneRange is called below, so the open-ended zone matches the rows
                // shown. It is raised to 7 or 8 when those zones are present.
                zoneCount = 6;

                float zone1TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR1, CruxAvgType.ACCUM, 0.0);
                float zone2TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR2, CruxAvgType.ACCUM, 0.0);
                float zone3TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR3, CruxAvgType.ACCUM, 0.0);
                float zone4TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR4, CruxAvgType.ACCUM, 0.0);
                float zone5TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR5, CruxAvgType.ACCUM, 0.0);

                // Zones 7 and 8 default to -1 when they are not reported
                float zone6TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR6, CruxAvgType.ACCUM, 0.0);
                float zone7TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR7, CruxAvgType.ACCUM, -1);
                float zone8TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_PWR8, CruxAvgType.ACCUM, -1);

                float sumZoneTimeSecs =  zone1TimeSecs + zone2TimeSecs + zone3TimeSecs +
                        zone4TimeSecs + zone5TimeSecs + zone6TimeSecs;

                final int[] nameIds;
                // A zone counts as present when its time is 0 or more, so a reported 0 still shows
                // its row. Zone 8 is checked only when zone 7 is present: eight zones take
                // ridingNameIds, seven take runningNameIds and six take cyclingNameIds.
                if (zone7TimeSecs >= 0) {
                    sumZoneTimeSecs += zone7TimeSecs;

                    zoneCount = 7;
                    wd_mz_zone7.setVisibility(View.VISIBLE);

                    if (zone8TimeSecs >= 0) {
                        sumZoneTimeSecs += zone8TimeSecs;

                        zoneCount = 8;
                        nameIds = PowerZone.ridingNameIds;
                        wd_mz_zone8.setVisibility(View.VISIBLE);

                        wd_mz_zone7.setTitleText(nameIds[6], false);
                        wd_mz_zone8.setTitleText(nameIds[7], false);
                    } else {
                        nameIds = PowerZone.runningNameIds;
                        wd_mz_zone7.setTitleText(nameIds[6], false);
                    }
                } else {
                    nameIds = PowerZone.cyclingNameIds;
                }

                wd_mz_zone1.setTitleText(nameIds[0], false);
                wd_mz_zone2.setTitleText(nameIds[1], false);
                wd_mz_zone3.setTitleText(nameIds[2], false);
                wd_mz_zone4.setTitleText(nameIds[3], false);
                wd_mz_zone5.setTitleText(nameIds[4], false);
                wd_mz_zone6.setTitleText(nameIds[5], false);

                // Absent zones 7 and 8 were left out of the sum, so the shown rows share 100%.
                // Values derived from -1 for those zones land only on rows that stay hidden.
                final float zone1TimePerc = 100 * zone1TimeSecs / sumZoneTimeSecs;
                final float zone2TimePerc = 100 * zone2TimeSecs / sumZoneTimeSecs;
                final float zone3TimePerc = 100 * zone3TimeSecs / sumZoneTimeSecs;
                final float zone4TimePerc = 100 * zone4TimeSecs / sumZoneTimeSecs;
                final float zone5TimePerc = 100 * zone5TimeSecs / sumZoneTimeSecs;
                final float zone6TimePerc = 100 * zone6TimeSecs / sumZoneTimeSecs;
                final float zone7TimePerc = 100 * zone7TimeSecs / sumZoneTimeSecs;
                final float zone8TimePerc = 100 * zone8TimeSecs / sumZoneTimeSecs;

                wd_mz_zone1.setPercent(formatPercent("%.0f%%", zone1TimePerc));
                wd_mz_zone2.setPercent(formatPercent("%.0f%%", zone2TimePerc));
                wd_mz_zone3.setPercent(formatPercent("%.0f%%", zone3TimePerc));
                wd_mz_zone4.setPercent(formatPercent("%.0f%%", zone4TimePerc));
                wd_mz_zone5.setPercent(formatPercent("%.0f%%", zone5TimePerc));
                wd_mz_zone6.setPercent(formatPercent("%.0f%%", zone6TimePerc));
                wd_mz_zone7.setPercent(formatPercent("%.0f%%", zone7TimePerc));
                wd_mz_zone8.setPercent(formatPercent("%.0f%%", zone8TimePerc));

                // formatTime divides by 1000, so these values are treated as milliseconds here, as
                // in the other branches.
                wd_mz_zone1.setTime(formatTime(zone1TimeSecs));
                wd_mz_zone2.setTime(formatTime(zone2TimeSecs));
                wd_mz_zone3.setTime(formatTime(zone3TimeSecs));
                wd_mz_zone4.setTime(formatTime(zone4TimeSecs));
                wd_mz_zone5.setTime(formatTime(zone5TimeSecs));
                wd_mz_zone6.setTime(formatTime(zone6TimeSecs));
                wd_mz_zone7.setTime(formatTime(zone7TimeSecs));
                wd_mz_zone8.setTime(formatTime(zone8TimeSecs));

                wd_mz_zone1.setRange(getZoneRange(ZoneType.TIZ_PWR, 0));
                wd_mz_zone2.setRange(getZoneRange(ZoneType.TIZ_PWR, 1));
                wd_mz_zone3.setRange(getZoneRange(ZoneType.TIZ_PWR, 2));
                wd_mz_zone4.setRange(getZoneRange(ZoneType.TIZ_PWR, 3));
                wd_mz_zone5.setRange(getZoneRange(ZoneType.TIZ_PWR, 4));
                wd_mz_zone6.setRange(getZoneRange(ZoneType.TIZ_PWR, 5));
                wd_mz_zone7.setRange(getZoneRange(ZoneType.TIZ_PWR, 6));
                wd_mz_zone8.setRange(getZoneRange(ZoneType.TIZ_PWR, 7));

                wd_mz_zone1.setProgressColorAndValue(ContextCompat.getColor(context, R.color.grey_4), (int) zone1TimePerc);
                wd_mz_zone2.setProgressColorAndValue(ContextCompat.getColor(context, R.color.darker_blue), (int) zone2TimePerc);
                wd_mz_zone3.setProgressColorAndValue(ContextCompat.getColor(context, R.color.wahoo_blue), (int) zone3TimePerc);
                wd_mz_zone4.setProgressColorAndValue(ContextCompat.getColor(context, R.color.zone_green), (int) zone4TimePerc);
                wd_mz_zone5.setProgressColorAndValue(ContextCompat.getColor(context, R.color.zone_yellow), (int) zone5TimePerc);
                wd_mz_zone6.setProgressColorAndValue(ContextCompat.getColor(context, R.color.zone_orange), (int) zone6TimePerc);
                wd_mz_zone7.setProgressColorAndValue(ContextCompat.getColor(context, R.color.zone_red), (int) zone7TimePerc);
                wd_mz_zone8.setProgressColorAndValue(ContextCompat.getColor(context, R.color.zone_pink), (int) zone8TimePerc);
                break;
            }

            case METRIC_ZONE_LEV_TRAVEL_ASSIST_MODE: {
                // Eight zones, each defaulting to -1 when absent. No visibility is set beforehand,
                // because bindZone shows or hides every row.
                float zone1TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_TAL_1, CruxAvgType.ACCUM, -1);
                float zone2TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_TAL_2, CruxAvgType.ACCUM, -1);
                float zone3TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_TAL_3, CruxAvgType.ACCUM, -1);
                float zone4TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_TAL_4, CruxAvgType.ACCUM, -1);
                float zone5TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_TAL_5, CruxAvgType.ACCUM, -1);
                float zone6TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_TAL_6, CruxAvgType.ACCUM, -1);
                float zone7TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_TAL_7, CruxAvgType.ACCUM, -1);
                float zone8TimeSecs = (float) stdPeriod.getValue(CruxDataType.TIZ_TAL_8, CruxAvgType.ACCUM, -1);

                // Only values of 0 or more enter the sum, so absent zones add nothing. For
                // example, times 30000, -1 and 90000 sum to 120000, making 25% and 75% for the two
                // present zones.
                float sumZoneTimeSecs = 0;
                sumZoneTimeSecs += zone1TimeSecs >= 0 ? zone1TimeSecs : 0;
                sumZoneTimeSecs += zone2TimeSecs >= 0 ? zone2TimeSecs : 0;
                sumZoneTimeSecs += zone3TimeSecs >= 0 ? zone3TimeSecs : 0;
                sumZoneTimeSecs += zone4TimeSecs >= 0 ? zone4TimeSecs : 0;
                sumZoneTimeSecs += zone5TimeSecs >= 0 ? zone5TimeSecs : 0;
                sumZoneTimeSecs += zone6TimeSecs >= 0 ? zone6TimeSecs : 0;
                sumZoneTimeSecs += zone7TimeSecs >= 0 ? zone7TimeSecs : 0;
                sumZoneTimeSecs += zone8TimeSecs >= 0 ? zone8TimeSecs : 0;

                // Labels come from ApiResources with the zone index and the two ints captured in
                // the constructor. They are set even on rows that bindZone will hide.
                wd_mz_zone1.setTitleText(ApiResources.getCapitalizedLabel(context, maxHr, 0, ftp), false);
                wd_mz_zone2.setTitleText(ApiResources.getCapitalizedLabel(context, maxHr, 1, ftp), false);
                wd_mz_zone3.setTitleText(ApiResources.getCapitalizedLabel(context, maxHr, 2, ftp), false);
                wd_mz_zone4.setTitleText(ApiResources.getCapitalizedLabel(context, maxHr, 3, ftp), false);
                wd_mz_zone5.setTitleText(ApiResources.getCapitalizedLabel(context, maxHr, 4, ftp), false);
                wd_mz_zone6.setTitleText(ApiResources.getCapitalizedLabel(context, maxHr, 5, ftp), false);
                wd_mz_zone7.setTitleText(ApiResources.getCapitalizedLabel(context, maxHr, 6, ftp), false);
                wd_mz_zone8.setTitleText(ApiResources.getCapitalizedLabel(context, maxHr, 7, ftp), false);

                // The percent is computed here for every zone before bindZone decides visibility.
                // A hidden zone's percent is never displayed.
                bindZone(wd_mz_zone1, zone1TimeSecs, 100 * zone1TimeSecs / sumZoneTimeSecs, ContextCompat.getColor(context, R.color.grey_4));
                bindZone(wd_mz_zone2, zone2TimeSecs, 100 * zone2TimeSecs / sumZoneTimeSecs, ContextCompat.getColor(context, R.color.darker_blue));
                bindZone(wd_mz_zone3, zone3TimeSecs, 100 * zone3TimeSecs / sumZoneTimeSecs, ContextCompat.getColor(context, R.color.wahoo_blue));
                bindZone(wd_mz_zone4, zone4TimeSecs, 100 * zone4TimeSecs / sumZoneTimeSecs, ContextCompat.getColor(context, R.color.zone_green));
                bindZone(wd_mz_zone5, zone5TimeSecs, 100 * zone5TimeSecs / sumZoneTimeSecs, ContextCompat.getColor(context, R.color.zone_yellow));
                bindZone(wd_mz_zone6, zone6TimeSecs, 100 * zone6TimeSecs / sumZoneTimeSecs, ContextCompat.getColor(context, R.color.zone_orange));
                bindZone(wd_mz_zone7, zone7TimeSecs, 100 * zone7TimeSecs / sumZoneTimeSecs, ContextCompat.getColor(context, R.color.zone_red));
                bindZone(wd_mz_zone8, zone8TimeSecs, 100 * zone8TimeSecs / sumZoneTimeSecs, ContextCompat.getColor(context, R.color.zone_pink));
                break;
            }
        }
    }
}
