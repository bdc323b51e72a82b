// Stand-in for Google Fit Session: a named span of one activity.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private final String name;
    private final String identifier;
    private final String description;
    private final String activity;
    private final long startTimeMillis;
    private final long endTimeMillis;

    private Session(Builder b) {
        name = b.name;
        identifier = b.identifier;
        description = b.description;
        activity = b.activity;
        startTimeMillis = b.startTimeMillis;
        endTimeMillis = b.endTimeMillis;
    }

    public static final class Builder {
        private String name;
        private String identifier;
        private String description;
        private String activity;
        private long startTimeMillis;
        private long endTimeMillis;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            startTimeMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            endTimeMillis = unit.toMillis(time);
            return this;
        }

        /**
         * This build checks nothing; the Google Fit builder throws IllegalStateException when no
         * start time was set or the end time is not later than the start time.
         */
        public Session build() {
            return new Session(this);
        }
    }
}
