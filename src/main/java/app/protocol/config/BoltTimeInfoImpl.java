/*
 * Immutable ClockSource that holds a time snapshot, a time zone and an offset in seconds, all
 * fixed at construction and returned unchanged by the getters.
 */
package app.protocol.config;

import androidx.annotation.NonNull;

import app.units.TimeInstant;
import app.bolt.transfer.BoltDeviceApi;

import java.util.TimeZone;

public class BoltTimeInfoImpl implements BoltDeviceApi.ClockSource {

    @NonNull
    private final TimeInstant time;

    @NonNull
    private final TimeZone timeZone;

    /**
     * Stored as given rather than computed from timeZone; getOffset returns this number.
     */
    private final int timeZoneOffsetSec;

    public BoltTimeInfoImpl(@NonNull TimeInstant time, @NonNull TimeZone timeZone, int timeZoneOffsetSec) {
        this.time = time;
        this.timeZone = timeZone;
        this.timeZoneOffsetSec = timeZoneOffsetSec;
    }

    @NonNull
    @Override
    public TimeInstant getSnapshot() {
        // Returns the instant given at construction, so repeated calls give the same time, not the
        // current one.
        return time;
    }

    /**
     * Seconds offset from UTC/GMT.
     */
    @Override
    public int getOffset() {
        return timeZoneOffsetSec;
    }

    @NonNull
    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }

    @NonNull
    @Override
    public String toString() {
        return "BBoltTimeInfoImplem [time=" + time +
               " timeZone=" + timeZone +
               " timeZoneOffsetSec=" + timeZoneOffsetSec + "]";
    }
}
