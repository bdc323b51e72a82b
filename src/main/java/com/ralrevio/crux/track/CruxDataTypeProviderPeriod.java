/*
 * Gives a value for a CruxDataType reduced by a CruxAvgType, either as a nullable Double or with a
 * caller-supplied default; both methods are marked callable from any thread.
 */
package com.ralrevio.crux.track;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("unused")
public interface CruxDataTypeProviderPeriod {

    @AnyThread
    @Nullable
    Double getValue(@NonNull CruxDataType dataType, @NonNull CruxAvgType avgType);

    @AnyThread
    double getValue(@NonNull CruxDataType dataType, @NonNull CruxAvgType avgType, double defaultValue);

}
