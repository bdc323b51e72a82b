// Stand-in for Google Fit DataPoint: a timed set of field values from one data source.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource dataSource;
    private final Value[] values;
    private long startTimeNanos;
    private long endTimeNanos;

    DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        values = new Value[dataSource.getDataType().getFields().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new Value(dataSource.getDataType().getFields().get(i).getFormat());
        }
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /** The value of the field; IllegalArgumentException when the data type has no such field. */
    public Value getValue(Field field) {
        return values[dataSource.getDataType().indexOf(field)];
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit unit) {
        startTimeNanos = unit.toNanos(startTime);
        endTimeNanos = unit.toNanos(endTime);
        return this;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        endTimeNanos = unit.toNanos(timestamp);
        return this;
    }

    @Override
    public String toString() {
        return "DataPoint{" + java.util.Arrays.toString(values) + "@[" + startTimeNanos + ", " + endTimeNanos + "]}";
    }

    public static final class Builder {
        private final DataPoint dataPoint;

        private Builder(DataSource dataSource) {
            dataPoint = new DataPoint(dataSource);
        }

        public Builder setField(Field field, float value) {
            // No format check: a float into a non-float field is stored, where Google Fit throws.
            dataPoint.getValue(field).setFloat(value);
            return this;
        }

        public Builder setField(Field field, int value) {
            dataPoint.getValue(field).setInt(value);
            return this;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            dataPoint.setTimeInterval(startTime, endTime, unit);
            return this;
        }

        /**
         * Returns the same point on each call with no check, where Google Fit throws on a second
         * build.
         */
        public DataPoint build() {
            return dataPoint;
        }
    }
}
