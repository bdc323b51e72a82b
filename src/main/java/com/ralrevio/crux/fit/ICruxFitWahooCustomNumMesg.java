package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Type and sub type are nullable, while the time in milliseconds is always present.
 */
public interface ICruxFitWahooCustomNumMesg {

    /** Some sub identifier. */
    @Nullable Integer getSubType();

    long getTimeMs();

    /** Some identifier describing the type. */
    @Nullable Integer getType();

    @Nullable Double getValue();
}
