/*
 * Exposes a segment lap's name, uuid, millisecond start time and total timer time, each possibly
 * null.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

public interface ICruxFitSegmentLapMesg extends ICruxFitMesg {

    @Nullable Float getTotalTimerTime();

    @Nullable String getUuid();

    @Nullable String getName();

    @Nullable Long getStartTimeMs();
}
