/*
 * Turns heart-rate data into zone events for a listener. Heart-rate samples are scaled by 60 and
 * given to two ZoneHelpers, one for the hr zone definitions and one for the bb zone definitions.
 * Their time-in-zone and current-zone callbacks are reported with the matching zone data types,
 * and a percent of maximum heart rate is sent with each sample. Heart-beat samples go to a
 * relative-effort processor, whose output is reported as RELATIVE_EFFORT.
 */
package app.fit.session;

import androidx.annotation.NonNull;

import com.ralrevio.crux.processors.CruxProcessorRelativeEffort;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;

import app.averaging.ZoneSet;

/**
 * Keeps the listener through ZoneListenerHolder and gives it zone samples and intervals.
 */
public class ZoneEffortProcessor extends ZoneListenerHolder {

    @NonNull private final ZoneHelper hrZones;
    @NonNull private final ZoneHelper bbZones;
    @NonNull private final CruxProcessorRelativeEffort effortProcessor;

    private final int maxHeartrate;

    public ZoneEffortProcessor(@NonNull Listener listener, @NonNull ZoneSet.ZoneDef[] hrZones, @NonNull ZoneSet.ZoneDef[] bbZones,
                               int maxHR, int workoutType) {
        super(listener);

        this.maxHeartrate = maxHR;

        this.hrZones = new ZoneHelper(hrZones) {
            @Override
            protected void onZoneTime(int sensorId, int zone, long timeMs, long deltaMs, long inZoneMs) {
                final CruxDataType overZones = CruxDataType.getHrZone(zone);
                // The same deltaMs is passed as both the delta and the interval. inZoneMs is
                // deltaMs when the sample falls in this zone and 0 when it does not.
                getListener().onZoneInterval(sensorId, overZones, timeMs, deltaMs, deltaMs, inZoneMs);
            }

            @Override
            protected void onZoneChanged(int index, long timeMs, int zone) {
                getListener().onZoneSample(index, CruxDataType.HEARTRATE_ZONE, timeMs, zone);
            }
        };

        this.bbZones = new ZoneHelper(bbZones) {
            @Override
            protected void onZoneTime(int sensorId, int zone, long timeMs, long deltaMs, long inZoneMs) {
                final CruxDataType overZones = CruxDataType.getBbZone(zone);
                getListener().onZoneInterval(sensorId, overZones, timeMs, deltaMs, deltaMs, inZoneMs);
            }

            @Override
            protected void onZoneChanged(int index, long timeMs, int zone) {
                getListener().onZoneSample(index, CruxDataType.BB_ZONE, timeMs, zone);
            }
        };

        // The effort processor gets the maximum heart rate and a flag saying whether the workout
        // type is a bike workout.
        this.effortProcessor = new CruxProcessorRelativeEffort(maxHR, CruxWorkoutType.isBike(workoutType)) {
            @Override
            protected void onRelativeEffort(int index, long timeMs, int zone) {
                getListener().onZoneSample(index, CruxDataType.RELATIVE_EFFORT, timeMs, zone);
            }
        };
    }

    private void updateZones(int sensorId, long timeMs, boolean active, double heartrate) {
        // While inactive, both zone helpers only drop their last-sample time. The next active
        // sample then starts a new interval instead of counting the paused gap. No percent is sent
        // while inactive.
        if (! active) {
            hrZones.reset();
            bbZones.reset();
            return;
        }

        hrZones.addValue(sensorId, timeMs, heartrate);
        bbZones.addValue(sensorId, timeMs, heartrate);

        // For example, a heart rate of 150 with a maximum of 190 gives 78.9.
        double percent = 100.0 * heartrate / maxHeartrate;

        getListener().onZoneSample(sensorId, CruxDataType.HEARTRATE_PERC, timeMs, percent);
    }

    public void addSample(int sensorId, @NonNull CruxDataType dataType, long timeMs, long time1Ms, long time2Ms, double value) {
        // Only HEART_BEATS samples are used here, with time2Ms passed as the second time. Every
        // other data type is ignored.
        switch (dataType) {
            case HEART_BEATS:
                effortProcessor.addHeartrateData(sensorId, timeMs, time2Ms, value);
                break;
        }
    }

    public void onHeartrateSample(int sensorId, @NonNull CruxDataType dataType, long timeMs, double value, boolean active) {
        switch (dataType) {
            case HEARTRATE:
                // The value is multiplied by 60 before zoning. For example, 2.5 becomes 150.
                updateZones(sensorId, timeMs, active, value * 60);
                break;
        }
    }

}
