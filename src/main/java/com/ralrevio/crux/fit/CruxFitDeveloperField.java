/*
 * Implements ICruxFitDeveloperField with no data behind it: every getter, including the indexed
 * long getter for any index, returns null, so callers see each developer field value as absent.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

public class CruxFitDeveloperField implements ICruxFitDeveloperField {

    @Override
    @Nullable
    public String getName() {
        return null;
    }

    @Override
    @Nullable
    public Float getFloatValue() {
        return null;
    }

    @Override
    @Nullable
    public Integer getIntegerValue() {
        return null;
    }

    @Override
    @Nullable
    public Long getLongValue() {
        return null;
    }

    @Override
    @Nullable
    public Long getLongValue(int index) {
        return null;
    }
}
