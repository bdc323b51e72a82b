package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * A speed zone is described by its upper bound in m/s, an optional name and an index.
 */
public interface ICruxFitSpeedZoneMesg extends ICruxFitMesg {

    /** High speed of the zone. Units m/s.  */
    @Nullable Float getHighValue();

    /** Zone number used if strictly sequential. Units: n/a. */
    @Nullable Integer getMessageIndex();

    @Nullable String getName();
}
