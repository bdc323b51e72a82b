/*
 * Track data arrives from a source that turns Crux definitions into values through a
 * caller-supplied DefnResolver. It delivers three kinds of records to listeners on the main
 * thread: interpreted values, samples and instant data. Sensor configuration changes and workout
 * state changes are pushed in as raw ints.
 */
package app.device.api;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnValue;

public interface TrackControl extends BaseDevice {

    public interface TrackValue extends Timestamped {
        long getUptime();
        @NonNull CruxDataType getDataType();
        double getDoubleValue();
        long getDeltaMs();
    }

    public interface TrackSample extends Timestamped {
        long getUptime();
        @NonNull CruxDataType getValueDataType();
        double getValue();
    }

    /**
     * Joins the sample and value views so one object answers both. The getUptime declared by each
     * parent merges into a single method because the signatures match.
     */
    public interface TrackSampleValue extends TrackSample, TrackValue {}

    void addListener(@NonNull TrackControl.TrackListener listener);
    void removeListener(@NonNull TrackControl.TrackListener listener);

    void setResolver(@NonNull TrackControl.DefnResolver defnResolver);

    void onSensorCfgChanged(int sensorCfg);

    interface DefnResolver {
        @NonNull
        CruxDefnValue resolve(@NonNull CruxDefn cruxDefn);
    }

    interface TrackListener {

        @androidx.annotation.MainThread
        void onValue(@NonNull TrackControl.TrackValue interpretedRecord);

        @androidx.annotation.MainThread
        void onSample(@NonNull TrackControl.TrackSampleValue cruxInterpretedSample);

        @androidx.annotation.MainThread
        void onInstantData(@NonNull TrackControl.TrackSample instantSample);
    }

    void onWorkoutStateChanged(int oldState, int newState, int event);
}
