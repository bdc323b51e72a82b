/*
 * Gives the value of a CruxDataType, either as a nullable Double or with a caller-supplied
 * default.
 */
package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CruxDataTypeProviderInstant {

    @Nullable
    Double getValue(@NonNull CruxDataType dataType);

    double getValue(@NonNull CruxDataType dataType, double defaultValue);

}
