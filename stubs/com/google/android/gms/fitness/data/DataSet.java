// Stand-in for Google Fit DataSet: the data points of one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {
    private final DataSource dataSource;
    private final List<DataPoint> dataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet(dataSource);
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataPoint createDataPoint() {
        return new DataPoint(dataSource);
    }

    /** Adds a point of this set's data source; IllegalArgumentException for another source. */
    public void add(DataPoint dataPoint) {
        if (dataPoint.getDataSource() != dataSource) {
            throw new IllegalArgumentException("DataPoint from " + dataPoint.getDataSource() + " not from " + dataSource);
        }
        dataPoints.add(dataPoint);
    }

    public boolean isEmpty() {
        return dataPoints.isEmpty();
    }

    @Override
    public String toString() {
        return "DataSet{" + dataSource + ", " + dataPoints.size() + " points}";
    }

    public static final class Builder {
        private final DataSet dataSet;

        private Builder(DataSource dataSource) {
            dataSet = new DataSet(dataSource);
        }

        public Builder add(DataPoint dataPoint) {
            dataSet.add(dataPoint);
            return this;
        }

        /**
         * A second call to build returns the same set here; the Google Fit builder throws
         * IllegalStateException when build is called more than once.
         */
        public DataSet build() {
            return dataSet;
        }
    }
}
