package com.ralrevio.crux.track;

import androidx.annotation.d_2;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("unused")
public interface CruxDataTypeProviderPeriod {

    /**
     * Returns null when the type has no value for the given average type.
     */
    @d_2
    @Nullable
    Double getValue(@NonNull CruxDataType dataType, @NonNull CruxAvgType avgType);

    /**
     * Returns defaultValue in place of null.
     */
    @d_2
    double getValue(@NonNull CruxDataType dataType, @NonNull CruxAvgType avgType, double defaultValue);

}
