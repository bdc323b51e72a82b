/*
 * Reads one named developer field as a float, int or long, or one long element by index.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

public interface ICruxFitDeveloperField {

    @Nullable String getName();

    @Nullable Float getFloatValue();

    @Nullable Integer getIntegerValue();

    @Nullable Long getLongValue();

    @Nullable Long getLongValue(int index);
}
