/*
 * Base for connection settings that carry a sample period. Unlike the other settings, the period
 * can be changed after construction, and it is saved and restored under the 'samplePeriod' key;
 * instances created in code use the INTERNAL transport.
 */
package app.sensor.model;

import androidx.annotation.NonNull;

import hardware.connector.DeviceConstants;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class SamplePeriodConnectionParams extends ConnectionParams {
	private int samplePeriod;

	protected SamplePeriodConnectionParams(@NonNull JSONObject json) throws JSONException {
		super(json);
		samplePeriod = json.getInt("samplePeriod");
	}

	@Override
	public String toString() {
		return super.toString() + " samplePeriod=" + samplePeriod;
	}

	@NonNull
	@Override
	protected JSONObject toJson() throws JSONException {
		JSONObject o = super.toJson();
		o.put("samplePeriod", samplePeriod);
		return o;
	}

	public int getSamplePeriod() {
		return samplePeriod;
	}

	/**
	 * toJson writes whatever value is current, so a change made here is saved at the next
	 * serialisation.
	 */
	public void setSamplePeriod(int samplePeriod) {
		this.samplePeriod = samplePeriod;
	}

	SamplePeriodConnectionParams(@NonNull DeviceConstants.DeviceType deviceType, @NonNull String connectionId, int samplePeriod) {
		super(DeviceConstants.Transport.INTERNAL, deviceType, connectionId);
		this.samplePeriod = samplePeriod;
	}

	@Override
	public int getDeviceNumber() {
		return -1;
	}
}
