/*
 * Holds the thresholds for a built-in GPS connection. An instance is made either through create,
 * which returns null when GpsStack reports the hardware unsupported, or restored from the JSON
 * that toJson writes. The highPrecision flag chooses one of two fixed presets for the
 * horizontal-accuracy and motion-speed thresholds. Both constructors fold all seven values into
 * connectionId.
 */
package app.sensor.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;
import app.json.JsonHelper;
import app.sensor.stub.GpsStack;
import hardware.connector.DeviceConstants;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection settings for the built-in GPS. Every setting is folded into connectionId, and
 * getId reports that id, so two instances that differ in any value get different ids.
 */
public class GpsConnectionParams extends ConnectionParams {
	@NonNull
	private final String connectionId;

	private final long minTimeMs;
	private final float minDistanceMeters;
	private final float minAccuracyMeters;
	private final int minSatellites;
	private final double horAccGood;
	private final double motionSpeedBad; // m/s
	private double motionSpeedGood;

	@NonNull
	private static final Collection<Capability.CapabilityType> sources = Arrays.asList(Capability.CapabilityType.Gps);

	private GpsConnectionParams(long minTimeMs, float minDistanceMeters, float minAccuracyMeters, int minSatellites, boolean highPrecision) {
		super(DeviceConstants.Transport.GPS, DeviceConstants.DeviceType.GPS, "GPS");
		this.minTimeMs = minTimeMs;
		this.minDistanceMeters = minDistanceMeters;
		this.minAccuracyMeters = minAccuracyMeters;
		this.minSatellites = minSatellites;
		// High precision sets horAccGood to 8.0 instead of 4.0 and halves both motion speeds, to
		// 0.28 and 1.0 m/s instead of 0.56 and 2.0.
		if (highPrecision) {
			horAccGood = 8.0;
			motionSpeedGood = 0.28;
			motionSpeedBad = 1.0;
		} else {
			horAccGood = 4.0;
			motionSpeedGood = 0.56;
			motionSpeedBad = 2.0;
		}
		// For example, minTimeMs 1000, minDistance 0f, minAccuracy 50f, 4 satellites and the
		// standard preset give 'GPS:1000:0.0:50.0:4:4.0:2.0:0.56'.
		connectionId = "GPS" + ":" + this.minTimeMs + ":" + this.minDistanceMeters + ":" + this.minAccuracyMeters + ":" + this.minSatellites + ":" + this.horAccGood + ":" + this.motionSpeedBad + ":" + this.motionSpeedGood;
	}

	@Nullable
	public static GpsConnectionParams create(@NonNull Context context, long minTimeMs, float minDistanceMeters, float minAccuracyMeters, int minSatellites, boolean highPrecision) {
		// Callers must handle null, which is returned when the hardware state reports GPS as
		// unsupported; the JSON constructor makes no such check.
		if (!GpsStack.queryHardwareState(context).isSupported()) {
			return null;
		}

		return new GpsConnectionParams(minTimeMs, minDistanceMeters, minAccuracyMeters, minSatellites, highPrecision);
	}

	public GpsConnectionParams(@NonNull JSONObject json) throws JSONException {
		super(json);
		this.minTimeMs = json.getLong("minTimeMs");
		// toJson writes the float as a double, and casting it back gives the same float, so the
		// rebuilt connectionId matches the one of the saved instance.
		this.minDistanceMeters = (float) json.getDouble("minDistanceMeters");
		this.minAccuracyMeters = (float) json.getDouble("minAccuracyMeters");
		this.minSatellites = json.getInt("minNumberOfSatellites");

		// The defaults passed here equal the standard (non-high-precision) preset values set by
		// the private constructor.
		this.horAccGood = JsonHelper.getDoubleOr(json, "horAccM_Good", 4.0);
		this.motionSpeedBad = JsonHelper.getDoubleOr(json, "motionSpeedMps_Bad", 2.0);
		this.motionSpeedGood = JsonHelper.getDoubleOr(json, "motionSpeedMps_Good", 0.56);
		// Built in the same field order as in the private constructor, so equal settings give
		// equal ids however the instance was made.
		this.connectionId = "GPS" + ":"
				+ this.minTimeMs
				+ ":" + this.minDistanceMeters
				+ ":" + this.minAccuracyMeters
				+ ":" + this.minSatellites
				+ ":" + this.horAccGood
				+ ":" + this.motionSpeedBad
				+ ":" + this.motionSpeedGood;
	}

	public float getMinAccuracyMeters() {
		return minAccuracyMeters;
	}

	public float getMinDistanceMeters() {
		return minDistanceMeters;
	}

	public int getMinSatellites() {
		return minSatellites;
	}

	public long getMinTimeMs() {
		return minTimeMs;
	}

	public double getHorAccGood() {
		return horAccGood;
	}

	public double getMotionSpeedBad() {
		return motionSpeedBad;
	}

	public double getMotionSpeedGood() {
		return motionSpeedGood;
	}

	@NonNull
	@Override
	protected Collection<Capability.CapabilityType> getSupportedCapabilities() {
		return sources;
	}

	@Override
	public int getDeviceNumber() {
		return -1;
	}

	@NonNull
	@Override
	public String getId() {
		return connectionId;
	}

	@NonNull
	@Override
	public DeviceType getDeviceKind() {
		return DeviceType.INTERNAL_GPS;
	}

	@NonNull
	@Override
	public String toString() {
		// The accuracy and motion-speed thresholds appear here only inside id.
		return "GPSConnectionParams [" + super.toString() + " id=" + connectionId + " minAccM=" + minAccuracyMeters + " minDistM=" + minDistanceMeters + " minSats=" + minSatellites + " minTimeMs=" + minTimeMs + "]";
	}

	@NonNull
	@Override
	protected JSONObject toJson() throws JSONException {
		// Key names must match those read by the JSON constructor; the satellite count is stored
		// as 'minNumberOfSatellites'.
		JSONObject o = super.toJson();
		o.put("minTimeMs", minTimeMs);
		o.put("minDistanceMeters", minDistanceMeters);
		o.put("minAccuracyMeters", minAccuracyMeters);
		o.put("minNumberOfSatellites", minSatellites);
		o.put("horAccM_Good",horAccGood);
		o.put("motionSpeedMps_Bad",motionSpeedBad);
		o.put("motionSpeedMps_Good",motionSpeedGood);
		return o;
	}
}
