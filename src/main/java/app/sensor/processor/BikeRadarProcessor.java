/*
 * Turns callbacks from a RadarSensor into app-wide broadcast intents, and keeps the radar awake
 * while a workout runs. The constructor registers one listener on the sensor. Each of that
 * listener's three callbacks logs the event and sends a matching broadcast through
 * BikeRadarReceiver, carrying this processor's sensor id. A component that subclasses
 * BikeRadarReceiver and overrides its hooks gets those events back, then reads getTargets or
 * getErrorState, which query the sensor directly. Session events take and release a wake lock on
 * the sensor, and create reports no standard data items.
 */
package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;

import broadcast.BroadcastSender;
import app.device.api.RadarSensor;
import app.fit.session.StdSessionManager;
import app.fit.session.DataResults;
import app.fit.session.WorkoutId;
import app.log.Log2;
import app.util2.SafeList;

import com.ralrevio.crux.data_types.CruxBikeRadarTarget;
import com.ralrevio.crux.track.CruxDefn;

public class BikeRadarProcessor extends BaseProcessor {

	@NonNull
	private static final String TAG = "StdBikeRadarProcessor";

	@NonNull
	private static final String NAME = "StdBikeRadarProcessor";

	/**
	 * Both sends and receives. The static send methods build intents whose actions share PREFIX,
	 * and onIntentReceived routes those actions back to the three overridable hooks. A sensor id
	 * of -1 is the default for a missing extra, so the intent is dropped; a real sensor id of -1
	 * would never reach a hook.
	 */
	public static class BikeRadarReceiver extends BroadcastSender {

		private static final String PREFIX = "StdBikeRadarProcessor.";

		private static final String DEVICE_STATE_CHANGED = PREFIX + "DEVICE_STATE_CHANGED";

		private static final String ERROR_STATE_CHANGED = PREFIX + "ERROR_STATE_CHANGED";

		private static final String TARGET_STATE_CHANGED = PREFIX + "TARTGET_STATE_CHANGED";

		@AnyThread
		private static void sendDeviceState(@NonNull Context context, int sensorId) {
			Intent intent = new Intent(DEVICE_STATE_CHANGED);
			intent.putExtra("sensorId", sensorId);
			sendIntent(context, intent);
		}

		@AnyThread
		private static void sendErrorState(@NonNull Context context, int sensorId, int errorCode, int errorLevel) {
			Intent intent = new Intent(ERROR_STATE_CHANGED);
			intent.putExtra("sensorId", sensorId);
			intent.putExtra("errorCode", errorCode);
			intent.putExtra("errorLevel", errorLevel);
			sendIntent(context, intent);
		}

		@AnyThread
		private static void sendTargetState(@NonNull Context context, int sensorId) {
			Intent intent = new Intent(TARGET_STATE_CHANGED);
			intent.putExtra("sensorId", sensorId);
			sendIntent(context, intent);
		}

		@Override
		protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
			int sensorId;

			// The actions handled here are the ones configureFilter registers, and any other
			// action falls through the switch unhandled. A missing errorCode or errorLevel extra
			// arrives as 0.
			switch (action) {
			case DEVICE_STATE_CHANGED:
				sensorId = intent.getIntExtra("sensorId", -1);
				if (sensorId == -1) return;
				onDeviceStateChanged(sensorId);
				break;

			case ERROR_STATE_CHANGED:
				sensorId = intent.getIntExtra("sensorId", -1);
				if (sensorId == -1) return;
				onErrorStateChanged(sensorId, intent.getIntExtra("errorCode", 0),
						intent.getIntExtra("errorLevel", 0));
				break;

			case TARGET_STATE_CHANGED:
				sensorId = intent.getIntExtra("sensorId", -1);
				if (sensorId == -1) return;
				onTargetStateChanged(sensorId);
				break;
			}

		}

		@Override
		protected final void configureFilter(@NonNull IntentFilter filter) {
			filter.addAction(DEVICE_STATE_CHANGED);
			filter.addAction(ERROR_STATE_CHANGED);
			filter.addAction(TARGET_STATE_CHANGED);
		}

		/**
		 * The three hooks are empty by default, so a subclass overrides only the events it cares
		 * about.
		 */
		@MainThread
		protected void onDeviceStateChanged(int sensorId) {
		}

		@MainThread
		protected void onErrorStateChanged(int sensorId, int errorCode, int errorLevel) {
		}

		@MainThread
		protected void onTargetStateChanged(int sensorId) {
		}

	}

	@NonNull
	private final RadarSensor bikeRadar;

	/**
	 * Field initialisers run after super(host) and before the rest of this body, so listener is
	 * already set when it is passed to addListener.
	 */
	public BikeRadarProcessor(@NonNull ProcessorHost host, @NonNull RadarSensor bikeRadar) {
		super(host);
		this.bikeRadar = bikeRadar;
		this.bikeRadar.addListener(listener);
	}

	@NonNull
	private final RadarSensor.RadarListener listener = new RadarSensor.RadarListener() {

		@Override
		public void onErrorStateChanged() {
			// The sensor's mode and threshold travel as the errorCode and errorLevel extras, and
			// reach onErrorStateChanged in the receiver in that order.
			int errorStateCode = bikeRadar.getMode();
			int errorLevel = bikeRadar.getThreshold();
			Log2.debug(TAG, "<< BikeRadar onErrorStateChanged", errorStateCode);
			BikeRadarReceiver.sendErrorState(getContext(), getSensorId(), errorStateCode, errorLevel);
		}

		@Override
		public void onDeviceStateChanged() {
			Log2.verbose(TAG, "<< BikeRadar onDeviceStateChanged");
			BikeRadarReceiver.sendDeviceState(getContext(), getSensorId());
		}

		@Override
		public void onTargetStateChanged() {
			Log2.verbose(TAG, "<< BikeRadar onTargetStateChanged");
			BikeRadarReceiver.sendTargetState(getContext(), getSensorId());
		}

	};

	@Override
	@NonNull
	protected String getName2() {
		return NAME;
	}

	@Override
	@Nullable
	public DataResults create(@NonNull CruxDefn defn) {
		return null; // We have no regular Std data items
	}

	@Override
	public void onDataReceived(@NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent event) {
		// The base class sees the event first. START and START_RECOVERY both register a radar wake lock
		// under TAG. CANCEL_RECOVERY and STOP both pass TAG to deregisterWakeLock. Other events are
		// ignored.
		super.onDataReceived(workoutId, event);

		switch (event) {
		case START:
		case START_RECOVERY:
			bikeRadar.registerWakeLock(TAG);
			break;
		case CANCEL_RECOVERY:
		case STOP:
			bikeRadar.deregisterWakeLock(TAG);
			break;
		}
	}

	/**
	 * Each call asks the sensor for its current target list; this class caches nothing.
	 */
	@AnyThread
	@NonNull
	public SafeList<CruxBikeRadarTarget> getTargets() {
		return bikeRadar.getTargets();
	}

	/**
	 * This is the same mode value that onErrorStateChanged broadcasts as errorCode.
	 */
	public int getErrorState() {
		return bikeRadar.getMode();
	}

}
