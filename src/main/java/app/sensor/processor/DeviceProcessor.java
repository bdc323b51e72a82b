/*
 * Gives processors a BoltWorkoutControl to work through: workout data requests and commands go
 * straight to the device, and the host from HostedProcessor stays available. getActiveWorkoutNum
 * is final and reads status only through the overridable getWorkoutStatus.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutDataReq;

import app.bolt.transfer.BoltWorkoutControl;
import app.bolt.transfer.BoltWorkoutControl.WorkoutStatus;

public abstract class DeviceProcessor extends HostedProcessor {

    @NonNull
    protected final BoltWorkoutControl device;

    public DeviceProcessor(@NonNull BoltWorkoutControl device, @NonNull HostedProcessor.Host host) {
        super(host);
        this.device = device;
    }

    @NonNull
    public BoltWorkoutControl getDevice() {
        return device;
    }

    @Nullable
    public Integer getWorkoutValue(@NonNull CruxBoltWorkoutDataReq req) {
        return getDevice().requestWorkoutData(req);
    }

    public boolean writeCommand(int command, @NonNull byte[] data) {
        return getDevice().sendData(command, data);
    }

    /**
     * Returns the workout number only while the workout state is active. Returns -1 when there
     * is no status or the workout is inactive.
     */
    public final int getActiveWorkoutNum() {

        WorkoutStatus workoutStatus = getWorkoutStatus();

        if (workoutStatus == null || !workoutStatus.getState().isActive()) {
            return -1;
        }

        return workoutStatus.getWorkoutNum();
    }

    /**
     * Override point for the status source; getActiveWorkoutNum picks up any override, and a null
     * here makes it return -1.
     */
    @Nullable
    protected WorkoutStatus getWorkoutStatus() {
        return getDevice().getWorkout();
    }

}
