package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Adds a nullable millisecond timestamp to the period-statistics and common message contracts.
 */
public interface ICruxFitLapMesg extends ICruxFitPeriodMesg, ICruxFitMesg {

    @Nullable Long getTimeMs();
}
