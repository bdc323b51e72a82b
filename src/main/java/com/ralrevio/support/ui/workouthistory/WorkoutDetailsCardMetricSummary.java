/*
 * Fills a workout-history summary card from one session period. bindView gets the period and the
 * card type, finds a header and six two-line rows in the given view, and picks a unit formatter by
 * the period's workout type. For SUMMARY_POWER it shows and fills all six rows. For BURN_BURST it
 * shows two duration rows and hides the other four. When the period or the card type is missing,
 * it logs and returns without touching the view.
 */
package com.ralrevio.support.ui.workouthistory;

import android.view.View;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;
import com.ralrevio.support.ui.common.UIItemSimpleLine2;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import app.fit.session.StdFormatter;
import app.fit.session.StdPeriod;

/**
 * Holds no state of its own: on every bind, all values come from getSession() and from the card
 * type resolved through getCardTypeId().
 */
public class WorkoutDetailsCardMetricSummary extends WorkoutDetailsCard {

    @NonNull
    private static final String TAG = "UIWorkoutDetailsCardMetricSummary";

    public WorkoutDetailsCardMetricSummary(@NonNull CardHost cardHost, @NonNull HistoryCardType historyCardType) {
        super(cardHost, historyCardType);
    }

    /**
     * Each call rewrites the header, row visibility and row texts from the current period, so a
     * reused view reflects the latest period for the two handled card types.
     */
    @Override
    public void bindView(@NonNull View view, boolean contentChanged) {
        StdPeriod stdPeriod = getSession();
        if (stdPeriod == null) {
            Log2.e(TAG, "populateView no stdPeriod");
            return;
        }

        // The type is resolved from the stored id through fromCode, which can return null for an
        // id it does not know; binding then stops after logging.
        HistoryCardType cardType = HistoryCardType.fromCode(getCardTypeId());
        if (cardType == null) {
            Log2.e(TAG, "populateView no cardtype");
            return;
        }

        // The casts assume the layout uses these ids with these widget classes. A mismatch throws
        // ClassCastException here, and a missing id leaves a null that fails at its first use
        // below.
        UIItemHeaderIcon wd_mz_title = (UIItemHeaderIcon) view.findViewById(R.id.ui_wdcms_title);

        UIItemSimpleLine2 wdcms_placeholder_1 = (UIItemSimpleLine2) view.findViewById(R.id.ui_wdcms_placeholder_1);
        UIItemSimpleLine2 wdcms_placeholder_2 = (UIItemSimpleLine2) view.findViewById(R.id.ui_wdcms_placeholder_2);
        UIItemSimpleLine2 wdcms_placeholder_3 = (UIItemSimpleLine2) view.findViewById(R.id.ui_wdcms_placeholder_3);
        UIItemSimpleLine2 wdcms_placeholder_4 = (UIItemSimpleLine2) view.findViewById(R.id.ui_wdcms_placeholder_4);
        UIItemSimpleLine2 wdcms_placeholder_5 = (UIItemSimpleLine2) view.findViewById(R.id.ui_wdcms_placeholder_5);
        UIItemSimpleLine2 wdcms_placeholder_6 = (UIItemSimpleLine2) view.findViewById(R.id.ui_wdcms_placeholder_6);

        // One formatter serves every row, so units and precision follow the workout type of the
        // period, not the card type.
        StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(stdPeriod.getCruxWorkoutType());

        // Card types other than the two cases below match no branch, leaving the header and rows
        // exactly as they were.
        switch (cardType) {
            case SUMMARY_POWER :
                // All six rows are made visible here because the BURN_BURST branch hides rows 3 to
                // 6 in the same layout.
                wdcms_placeholder_1.setVisibility(View.VISIBLE);
                wdcms_placeholder_2.setVisibility(View.VISIBLE);
                wdcms_placeholder_3.setVisibility(View.VISIBLE);
                wdcms_placeholder_4.setVisibility(View.VISIBLE);
                wdcms_placeholder_5.setVisibility(View.VISIBLE);
                wdcms_placeholder_6.setVisibility(View.VISIBLE);

                wd_mz_title.setTitleText(cardType.getTitleRes(), false);
                wd_mz_title.setIconResource(cardType.getIconRes(false));

                {
                    // Each metric is read with a 0.0 default, so an absent value is formatted and
                    // shown as zero rather than hiding the row. POWER_BIKE_TSS, POWER_BIKE_IF,
                    // POWER_BIKE_NP and POWER_BIKE_VI are read as LAST, while WORK_BIKE and
                    // CALORIES use ACCUM.
                    double value = stdPeriod.getValue(CruxDataType.POWER_BIKE_TSS,  CruxAvgType.LAST, 0.0);
                    String valueStr = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE_TSS, value, "[v]");
                    wdcms_placeholder_1.setTitleText(R.string.pwr_tss, false);
                    wdcms_placeholder_1.setValueTextAnimated(valueStr, false);
                    // Only the NP row gets a separate unit label (the watts string). The other
                    // five rows set it to empty, so they show no separate unit label.
                    wdcms_placeholder_1.setValueUnitText("", false);
                }

                {
                    double value = stdPeriod.getValue(CruxDataType.POWER_BIKE_IF,  CruxAvgType.LAST, 0.0);
                    String valueStr = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE_IF, value, "[v]");
                    wdcms_placeholder_2.setTitleText(R.string.pwr_if, false);
                    wdcms_placeholder_2.setValueTextAnimated(valueStr, false);
                    wdcms_placeholder_2.setValueUnitText("", false);
                }


                {
                    double value = stdPeriod.getValue(CruxDataType.POWER_BIKE_NP,  CruxAvgType.LAST, 0.0);
                    String valueStr = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE_NP, value, "[v]");
                    wdcms_placeholder_3.setTitleText(R.string.pwr_np, false);
                    wdcms_placeholder_3.setValueTextAnimated(valueStr, false);
                    wdcms_placeholder_3.setValueUnitText(R.string.watts, false);
                }

                {
                    double value = stdPeriod.getValue(CruxDataType.WORK_BIKE,  CruxAvgType.ACCUM, 0.0);
                    String valueStr = formatter.formatValueWithUnitsString(CruxDataType.WORK_BIKE, value, "[v]");
                    wdcms_placeholder_4.setTitleText(R.string.pwr_kj, false);
                    wdcms_placeholder_4.setValueTextAnimated(valueStr, false);
                    wdcms_placeholder_4.setValueUnitText("", false);
                }

                {
                    double value = stdPeriod.getValue(CruxDataType.POWER_BIKE_VI,  CruxAvgType.LAST, 0.0);
                    String valueStr = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE_VI, value, "[v]");
                    wdcms_placeholder_5.setTitleText(R.string.pwr_vi, false);
                    wdcms_placeholder_5.setValueTextAnimated(valueStr, false);
                    wdcms_placeholder_5.setValueUnitText("", false);
                }

                {
                    double value = stdPeriod.getValue(CruxDataType.CALORIES,  CruxAvgType.ACCUM, 0.0);
                    String valueStr = formatter.formatValueWithUnitsString(CruxDataType.CALORIES, value, "[v]");
                    wdcms_placeholder_6.setTitleText(R.string.history_lap_calories, false);
                    wdcms_placeholder_6.setValueTextAnimated(valueStr, false);
                    wdcms_placeholder_6.setValueUnitText("", false);
                }

                break;

            case BURN_BURST:
                // Visibility is set first, so rows 3 to 6 are gone before rows 1 and 2 are filled.
                // Rows 3 to 6 keep their earlier texts but stay hidden until a SUMMARY_POWER bind
                // shows them again.
                wdcms_placeholder_1.setVisibility(View.VISIBLE);
                wdcms_placeholder_2.setVisibility(View.VISIBLE);
                wdcms_placeholder_3.setVisibility(View.GONE);
                wdcms_placeholder_4.setVisibility(View.GONE);
                wdcms_placeholder_5.setVisibility(View.GONE);
                wdcms_placeholder_6.setVisibility(View.GONE);

                wd_mz_title.setTitleText(cardType.getTitleRes(), false);
                wd_mz_title.setIconResource(cardType.getIconRes(false));

                {
                    // Both times are passed to the formatter as DURATION_TOTAL rather than as
                    // TIZ_HR_BURN or TIZ_HR_BURST, so they display as durations. Absent values
                    // default to 0.0.
                    double valueMs = stdPeriod.getValue(CruxDataType.TIZ_HR_BURN,  CruxAvgType.ACCUM, 0.0);
                    String valueStr = formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, valueMs, "[v]");
                    wdcms_placeholder_1.setTitleText(R.string.bb_Burn, false);
                    wdcms_placeholder_1.setValueTextAnimated(valueStr, false);
                }

                {
                    double valueMs = stdPeriod.getValue(CruxDataType.TIZ_HR_BURST,  CruxAvgType.ACCUM, 0.0);
                    String valueStr = formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, valueMs, "[v]");
                    wdcms_placeholder_2.setTitleText(R.string.bb_Burst, false);
                    wdcms_placeholder_2.setValueTextAnimated(valueStr, false);
                }

                break;
        }
    }
}
