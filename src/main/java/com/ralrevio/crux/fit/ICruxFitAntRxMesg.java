/*
 * Exposes a received ANT message's raw byte payload and any developer fields, both possibly null.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

public interface ICruxFitAntRxMesg extends ICruxFitMesg {

    @Nullable Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields();

    /** Unscaled 0-255. Units: none. */
    @Nullable Byte[] getData();
}
