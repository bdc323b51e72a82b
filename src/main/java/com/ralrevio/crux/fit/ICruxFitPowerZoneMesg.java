package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * A power zone is described only by its upper bound in watts.
 */
public interface ICruxFitPowerZoneMesg {

    /** High power of the zone. Unit: Watts.  */
    @Nullable Integer getHighValue();
}
