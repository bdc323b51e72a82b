/*
 * Extends the standard profile manager with Bolt-device rules. Unpairing a Bolt device also marks
 * as deleted any of its stored workouts whose transfer has not completed. Pairing one reports an
 * assertion but still goes through. Both overrides return the superclass result unchanged.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import app.sensor.std.BoltSensor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorProfileManager;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutTransferStateManager;
import app.log.Log2;

public class BgWatchSensorProfileManager extends StdSensorProfileManager {

	@NonNull
	private static final String TAG = "BCSensorProfileManager";

	public BgWatchSensorProfileManager(@NonNull Context context) {
		super(context);
	}

	@Override
    public boolean unpairFromProfile(@NonNull StdSensor sensor, int profileId, @Nullable String finderId) {
		boolean changed = false;

		Log2.info("unpair", sensor, profileId, finderId);

		// The base unpair runs first, and its result alone decides the return value; the workout
		// cleanup below does not change it.
		changed = super.unpairFromProfile(sensor, profileId, finderId);

        if (sensor instanceof BoltDevice) {
			BoltSensor boltSensor = (BoltDevice) sensor;
			WorkoutTransferStateManager workoutTransferStateManager = WorkoutTransferStateManager.getInstance();
           	// Workouts are looked up by the device's short name, the same key the transfer records
           	// use.
           	List<StdPeriodDao> errorWorkouts = StdPeriodDao.queryWorkouts(boltSensor.getShortName(), false);
            for (StdPeriodDao stdPeriodDao : errorWorkouts) {
            	// Delete any workouts waiting to be transferred
				WorkoutTransferStateManager.TransferState state = workoutTransferStateManager.getElemntTransferState(stdPeriodDao.getWorkoutId());

				// Workouts with no transfer state, or with a completed transfer, are kept. Only
				// those still waiting to transfer are marked deleted.
				if (state != null && !state.isComplete()) {
					Log2.info(TAG, "unpair deleting", state, stdPeriodDao);
					stdPeriodDao.markDeleted(true, getLogTag());
				}
			}
        }

		return changed;
	}

	@Override
	public boolean pairSensor(@NonNull StdSensor sensor, int profileId, @Nullable String finderId) {
		boolean changed = false;

		Log2.info(TAG, "pair", sensor, profileId, finderId);

		// The assertion is only reported. The pairing still proceeds below, so the caller sees the
		// normal result.
		if (sensor instanceof BoltDevice) {
			Log2.reportAssertion("ELEMNTs should never be paired");
		}

		changed = super.pairSensor(sensor, profileId, finderId);

		return changed;
	}
}
