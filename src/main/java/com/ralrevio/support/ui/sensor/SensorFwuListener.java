/*
 * Listens for firmware-upgrade events from local sensors and from remote sensors reached through
 * them, and asks the user once per sensor to upgrade by posting a notification and then an upgrade
 * request against the Activity the subclass supplies. Both receivers share the static
 * checkedSensors set, keyed by prefixed strings, so a sensor is prompted at most once per process
 * across every instance. start attaches both receivers to a Context and stop detaches them.
 * Subclasses decide through shouldShowRequest whether the current context may prompt at all.
 */
package com.ralrevio.support.ui.sensor;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.processor.RemoteSensor;
import app.sensor.std.SensorFwuStatus;
import app.sensor.std.SensorFwuUserRequest;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.log.Log2;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;

import java.util.HashSet;
import java.util.Set;

/**
 * Detects when a sensor firmware upgrade is required and shows a notification and an upgrade
 * request to the user, once per sensor.
 * <p>
 * Does nothing if shouldShowRequest() returns false or Activity is null.
 */
public abstract class SensorFwuListener {

    @NonNull
    private static final String TAG = "StdSensorFwuListener";

    /**
     * Attaches the local and remote receivers so both kinds of firmware-upgrade event reach the
     * handlers below; pair each call with stop.
     */
    public void start(@NonNull Context context) {
        sensorListener.attach(context);
        remoteSensorListener.attach(context);
    }

    public void stop() {
        sensorListener.detach();
        remoteSensorListener.detach();
    }

    /**
     * A null return makes both handlers log an error and skip the event before the sensor is
     * marked as checked, so a later event can still prompt.
     */
    @Nullable
    protected abstract Activity getActivity();

    /**
     * Checked first by both handlers; false drops the event before anything else, again leaving
     * the sensor unmarked.
     */
    protected abstract boolean shouldShowRequest();

    /**
     * Static, so it is shared by every instance and survives stop and start; local keys are
     * "StdSensor-<id>" and remote keys "StdRemoteSensor-<id>-<hash>", so the two kinds never
     * collide, and no entry is removed here.
     */
    @NonNull
    private static final Set<String> checkedSensors = new HashSet<>();

    /**
     * The event carries only an id; the handler re-reads the sensor's current upgrade status from
     * the manager, so any status other than the one tested below ends it quietly.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private final StdSensor.StdSensorReceiver sensorListener = new StdSensor.StdSensorReceiver() {

        @Override
        protected void onFwuStatusChanged(int sensorId) {
            if (!shouldShowRequest()) {
                Log2.verbose(TAG, "onFirmwareUpgradeRequired don't show request in this context");
                return;
            }

            Activity activity = getActivity();
            if (activity == null) {
                Log2.error(TAG, "onFirmwareUpgradeRequired no activity");
                return;
            }

            // An id the manager no longer knows ends the handler without marking anything.
            StdSensor stdSensor = StdSensorManager.getInstance().getSensorById(sensorId);
            if (stdSensor == null) {
                Log2.errorArgs(TAG, "onFirmwareUpgradeRequired no stdSensor", sensorId);
                return;
            }

            SensorFwuStatus fwuStatus = stdSensor.getFwuStatus();
            // Only state 4 leads to a request
            if (fwuStatus.getState() != 4) {
                Log2.traceArgs(TAG, "onFwuStatusChanged", fwuStatus, "nothing to do");
                return;
            }

            Log2.verboseArgs(TAG, "onFwuStatusChanged", fwuStatus);

            // The key is added before prompting, so any later status event for the same sensor
            // returns at the contains check; e.g. sensor 7 gives key StdSensor-7.
            String fullSensorId = "StdSensor-" + sensorId;
            if (checkedSensors.contains(fullSensorId)) {
                Log2.verboseArgs(TAG, "onFirmwareUpgradeRequired already checked", stdSensor);
                return;
            }
            checkedSensors.add(fullSensorId);

            SensorFwuUserRequest.showLocalFwuNotification(activity, stdSensor);
            SensorFwuUserRequest.requestLocalFwu(activity, stdSensor);
        }
    };

    /**
     * Unlike the local handler, this one reads no status and prompts on the event alone.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private final RemoteSensor.RemoteSensorReceiver remoteSensorListener = new RemoteSensor.RemoteSensorReceiver() {

        @Override
        protected void onFirmwareUpgradeRequired(int sensorId, @NonNull CruxBoltSensorId remoteId) {
            Log2.traceArgs(TAG, "<< StdRemoteSensor onFirmwareUpgradeRequired", sensorId, remoteId);

            if (!shouldShowRequest()) {
                Log2.verbose(TAG, "onFirmwareUpgradeRequired don't show request in this context");
                return;
            }

            Activity activity = getActivity();
            if (activity == null) {
                Log2.error(TAG, "onFirmwareUpgradeRequired no activity");
                return;
            }

            // The key joins the local sensor id with the remote id's hashCode, e.g. sensor 7 and a
            // remote id hashing to 42 gives StdRemoteSensor-7-42.
            String fullSensorId = "StdRemoteSensor-" + sensorId + "-" + remoteId.hashCode();
            if (checkedSensors.contains(fullSensorId)) {
                Log2.verboseArgs(TAG, "onFirmwareUpgradeRequired already checked", fullSensorId);
                return;
            }

            SensorFwuUserRequest.showRemoteFwuNotification(activity, sensorId, remoteId);
            SensorFwuUserRequest.requestRemoteFwu(activity, sensorId, remoteId);
            // Here the key is added only after both prompts are issued, the reverse of the local
            // handler's order.
            checkedSensors.add(fullSensorId);
        }
    };
}
