// Stand-in for Google Fit FitnessOptions: the data types and access asked for.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FitnessOptions {
    public static final int ACCESS_WRITE = 1;

    private final Map<DataType, Integer> access;

    private FitnessOptions(Map<DataType, Integer> access) {
        this.access = access;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<DataType, Integer> access = new LinkedHashMap<>();

        public Builder addDataType(DataType dataType, int accessType) {
            // A second call for one type replaces its access; Play services keeps both.
            access.put(dataType, accessType);
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(access);
        }
    }
}
