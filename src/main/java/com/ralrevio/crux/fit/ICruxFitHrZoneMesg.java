package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * A heart-rate zone is described only by its upper bound in bpm.
 */
public interface ICruxFitHrZoneMesg {

    /** High heart rate of the zone. Unscaled 0-255. Units: bpm. */
    @Nullable Short getHighBpm();
}
