/*
 * Turns measurement packets of type 173 into one cached reading and publishes it. A paused packet
 * replaces the cached measurement, and any other packet is merged onto it. Listeners are told only
 * when a packet marks the end, and at that point the FEMeasurement capability is registered. All
 * access to the cached packet locks on the MeasurementState.
 */
package app.fe.helper;

import androidx.annotation.NonNull;

import app.device.api.Capability;
import app.device.helper.CharacteristicHelper;
import app.device.machine.MetricsControl;
import app.log.Log2;
import app.packet.Packet;
import workout.packets.GcMeasurementPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class FeMeasurementHelper extends CharacteristicHelper implements MetricsControl {

	@NonNull
	private static final String TAG = "FEMeasurementHelper";

	@NonNull
	private final MeasurementState state;
	@NonNull
	private final CopyOnWriteArraySet<MetricsControl.MetricsListener> listeners;


	public FeMeasurementHelper(@NonNull CharacteristicHelper.Host provider) {
		super(provider);
		this.listeners = new CopyOnWriteArraySet<>();
		this.state = new FeMeasurementHelper.MeasurementState();
	}

	private void notifyMeasurement(@NonNull final MetricsControl.MetricReader data) {
        Log2.verbose(TAG, "notifyFEMeasurementData", data);
		if (this.listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Iterator iterator = FeMeasurementHelper.this.listeners.iterator(); iterator.hasNext();) {
					MetricsControl.MetricsListener listener = (MetricsControl.MetricsListener)iterator.next();
					listener.onReaderChanged(data);
				}
			}
		});
	}

	private void onMeasurementPacket(@NonNull GcMeasurementPacket packet) {
		synchronized (state) {
			// A paused packet starts over from itself; otherwise the new packet is combined with
			// the previous one through the two-argument constructor, which receives null as the
			// previous value on the first packet.
			if (packet.isPaused()) {
				state.measurement = packet;
			} else {
				state.measurement = new GcMeasurementPacket(state.measurement, packet);
			}

			// Only an ended packet triggers notification and capability registration, so a run of
			// non-ended packets accumulates without any callback until one ends.
			if (packet.isEnded()) {
				notifyMeasurement(state.measurement);
				registerCapability(Capability.CapabilityType.FEMeasurement);
			}
		}
	}

	@Override
	public void addListener(@NonNull MetricsListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(@NonNull MetricsListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	@Override
	public MetricsControl.MetricReader getMetricsReader() {
		synchronized (this.state) {
			// Null before the first type-173 packet; otherwise the latest merged or replacing
			// packet, even if it has not ended yet.
			return this.state.measurement;
		}
	}


	@Override
	public void processPacket(@NonNull Packet packet) {
		if (packet.isType(173)) {
			onMeasurementPacket((GcMeasurementPacket)packet);
		}

	}

	private static class MeasurementState
	{
		GcMeasurementPacket measurement;

		private MeasurementState() {
		}
	}
}
