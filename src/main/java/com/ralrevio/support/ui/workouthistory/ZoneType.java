/*
 * Names the three kinds of time-in-zone card and maps each one to the history card type that shows
 * it and to the data type its zones measure.
 */
package com.ralrevio.support.ui.workouthistory;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxDataType;

import app.log.Log2;

public enum ZoneType {
    TIZ_HR,
    TIZ_PWR,
    TIZ_TAL;

    @NonNull
    public HistoryCardType getCardType() {
        switch (this) {
            case TIZ_HR:
                return HistoryCardType.METRIC_ZONE_HR;
            case TIZ_PWR:
                return HistoryCardType.METRIC_ZONE_PWR;
            case TIZ_TAL:
                return HistoryCardType.METRIC_ZONE_LEV_TRAVEL_ASSIST_MODE;
        }

        // Reached only by a constant with no case above. It reports an assertion with the
        // constant's name and falls back to heart rate, as getDataType also does.
        Log2.reportAssertion(name());
        return HistoryCardType.METRIC_ZONE_HR;
    }

    @NonNull
    public CruxDataType getDataType() {
        switch (this) {
            case TIZ_HR:
                return CruxDataType.HEARTRATE;
            case TIZ_PWR:
                return CruxDataType.POWER;
            case TIZ_TAL:
                return CruxDataType.LEV_TRAVEL_ASSIST_LEVEL;
        }

        Log2.reportAssertion(name());
        return CruxDataType.HEARTRATE;
    }
}
