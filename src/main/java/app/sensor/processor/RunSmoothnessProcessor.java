/*
 * Publishes running-smoothness metrics from a PowerSensor and feeds that sensor the current speed.
 * On each onUpdate, the newest sensor sample is reported if its time is later than the last one.
 * It goes out as six values: overall smoothness, jerk on three axes, ground contact time in
 * milliseconds and vertical oscillation in centimetres. create answers the same six types from the
 * stored sample and returns waiting until one arrives. The speed provider is attached in the
 * constructor and again on each connect, while the other connection states call calibratePower.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.HeartRateSensor;
import app.device.api.PowerSensor;
import app.device.api.SpeedProvider;
import app.fit.session.DataResults;
import app.units.Distance;
import app.units.Speed;
import app.units.TimePeriod;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;

import hardware.connector.DeviceStatus;

public class RunSmoothnessProcessor extends BaseProcessor {

	@NonNull
	private static final String TAG = "StdRunSmoothnessProcessor";

	@NonNull
	private static final CruxDefn SPEED_DEFN = CruxDefn.instant(CruxDataType.SPEED);

	public RunSmoothnessProcessor(@NonNull ProcessorHost host, @NonNull PowerSensor runSmoothnessSource) {
		super(host);
		this.sensor = runSmoothnessSource;
		runSmoothnessSource.setPowerSource(cadenceListener);
	}

	@NonNull
	private final PowerSensor sensor;

	private PowerSensor.PowerData lastSample;

	@NonNull
	final SpeedProvider cadenceListener = new SpeedProvider() { // Feeds the current speed to the sensor

		@Nullable
		@Override
		public SpeedProviderData getState() {
			DataResults.TimedValue sv = StdApp.resolveDefn(SPEED_DEFN).asFresh(true);
			if (sv != null) {
				return new SpeedProviderData(sv.getTimeMs(), Speed.fromMps(sv.getValue()));
			} else {
				return null;
			}
		}

		@Override
		public void addListener(@NonNull SpeedProviderListener listener) {
		}

		@Override
		public void removeListener(@NonNull SpeedProviderListener listener) {
		}

	};

	private void updateSmoothness() {
		PowerSensor.PowerData newSample = sensor.getPowerData();
		if (newSample == null) return;

		// Drops samples with the same or an older timestamp, so each sensor sample is reported
		// once.
		if (lastSample != null && newSample.getTimeMs() <= lastSample.getTimeMs()) return;

		long startTimeMs = newSample.getTimeMs();
		double power = newSample.getSmoothness();
		HeartRateSensor.HrData hrData = newSample.getRunMotion();
		TimePeriod hrRange = hrData.getGroundContactTime();
		Distance hrZone = hrData.getVerticalOscillation();

		reportValue(CruxDataType.MA_SMOOTHNESS, startTimeMs, power);
		reportValue(CruxDataType.MA_SMOOTHNESS_X, startTimeMs, hrData.getJerkX());
		reportValue(CruxDataType.MA_SMOOTHNESS_Y, startTimeMs, hrData.getJerkY());
		reportValue(CruxDataType.MA_SMOOTHNESS_Z, startTimeMs, hrData.getJerkZ());
		reportValue(CruxDataType.MA_GCT_MS, startTimeMs, hrRange.getMillis());
		reportValue(CruxDataType.MA_VERT_OCS_CM, startTimeMs, hrZone.centimeters());

		// Stored only after all six reports are sent; create reads every value from this field.
		lastSample = newSample;
	}

	@Override
	public void onUpdate(long curTimeMs) {
		super.onUpdate(curTimeMs);
		updateSmoothness();
	}

	@Override
	@Nullable
	public DataResults create(@NonNull CruxDefn defn) {
		CruxDataType type = defn.getCruxDataType();
		// Each case returns waiting until the first sample is accepted, then the stored sample's
		// time and field. Any type outside these six gets null.
		switch (type) {
		case MA_SMOOTHNESS:
			return lastSample == null ? DataResults.createWaiting(defn)
					: DataResults.createFresh(defn, lastSample.getTimeMs(), lastSample.getSmoothness());
		case MA_SMOOTHNESS_X: {
			return lastSample == null ? DataResults.createWaiting(defn)
					: DataResults.createFresh(defn, lastSample.getTimeMs(), lastSample.getRunMotion().getJerkX());
		}
		case MA_SMOOTHNESS_Y: {
			return lastSample == null ? DataResults.createWaiting(defn)
					: DataResults.createFresh(defn, lastSample.getTimeMs(), lastSample.getRunMotion().getJerkY());
		}
		case MA_SMOOTHNESS_Z: {
			return lastSample == null ? DataResults.createWaiting(defn)
					: DataResults.createFresh(defn, lastSample.getTimeMs(), lastSample.getRunMotion().getJerkZ());
		}
		case MA_GCT_MS: {
			return lastSample == null ? DataResults.createWaiting(defn) : DataResults.createFresh(defn,
					lastSample.getTimeMs(), lastSample.getRunMotion().getGroundContactTime().getMillis());
		}
		case MA_VERT_OCS_CM: {
			return lastSample == null ? DataResults.createWaiting(defn) : DataResults.createFresh(defn,
					lastSample.getTimeMs(), lastSample.getRunMotion().getVerticalOscillation().centimeters());
		}
		}

		return null;
	}

	@Override
	public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
		super.onConnectionStateChanged(connectionState);
		// The three non-connected states call calibratePower on the sensor. CONNECTED attaches the
		// speed provider again, as the constructor does.
		switch (connectionState) {
		case DISCONNECTED:
		case CONNECTING:
		case DISCONNECTING:
			sensor.calibratePower();
			break;
		case CONNECTED:
			sensor.setPowerSource(cadenceListener);
			break;
		}
	}

	@NonNull
	@Override
	protected String getName2() {
		return TAG;
	}

}
