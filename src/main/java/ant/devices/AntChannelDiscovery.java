/*
 * Listens on one ANT channel and turns incoming data messages into device sightings for a
 * DiscoveryListener. A factory builds the channel from a scan, slave or master ChannelConfig with
 * the given sensitivity, and the base manager then delivers channel events and data messages here.
 * A data message is used only if it has extended data, a channel id, an RSSI and a supported
 * device type. It is then handed to the Handler, where the first sighting of a channel id reports
 * onDeviceFound and each dBm reading reports onRssiChanged. The set of reported ids is shared
 * between those posts and onAccessReleased, so both lock it.
 */
package ant.devices;

import android.os.Handler;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;

import ant.adapter.ChannelConfig;

import com.dsi.ant.message.Rssi;

import java.util.HashSet;
import java.util.Set;

public class AntChannelDiscovery extends AntChannelManager {

	/**
	 * Callbacks arrive through the Handler given to the factory; ds carries the sensor type from
	 * AntSensorType, cpNumber the device number and type the transmission type.
	 */
	interface DiscoveryListener {
		void onRssiChanged(int ds, int cpNumber, int type, int newRssi);
		void onDeviceFound(int ds, int cpNumber, int type, boolean hasRssi);
	}
	@NonNull
	private final DiscoveryListener listener;
	@NonNull
	private final PrefixLogger log;

	/**
	 * Private, so instances come only from the three factories; the log tag includes the network
	 * name from the config, and toString returns that tag.
	 */
	private AntChannelDiscovery(@NonNull ChannelConfig channelConfig, @NonNull DiscoveryListener listener, @NonNull Handler handler) {
		super(channelConfig, handler);
		this.listener = listener;
		this.log = new PrefixLogger("ANTChannelManagerDiscovery-" + AntNetworkTypes.getNetworkName(channelConfig.getNetwork()));
	}

	/**
	 * The three factories differ only in the ChannelConfig they build; sensitivity is passed to it
	 * unchanged.
	 */
	public static AntChannelDiscovery createPioneerChannel(
			@NonNull DiscoveryListener listener, int sensitivity, @NonNull Handler handler) {
		ChannelConfig cc = ChannelConfig.forScanChannel(sensitivity);
		return new AntChannelDiscovery(cc, listener, handler);
	}

	@NonNull
	public static AntChannelDiscovery createAntPlusChannel(@NonNull DiscoveryListener listener,
	                                                       int sensitivity, @NonNull Handler handler) {
		ChannelConfig cc = ChannelConfig.forSlaveChannel(sensitivity);
		return new AntChannelDiscovery(cc, listener, handler);
	}

	@NonNull
	public static AntChannelDiscovery createShimanoChannel(
			@NonNull DiscoveryListener listener, int sensitivity, @NonNull Handler handler) {
		ChannelConfig cc = ChannelConfig.forMasterChannel(sensitivity);
		return new AntChannelDiscovery(cc, listener, handler);
	}

	// ----------------------------------------------------------------------------

	// channel ids already reported to the listener
	private static class SeenDevices {
		@NonNull
		final Set<com.dsi.ant.message.ChannelId> devices = new HashSet<com.dsi.ant.message.ChannelId>();
	}
	/**
	 * Every read or write of the set synchronizes on this holder.
	 */
	@NonNull
	private final SeenDevices seenDevices = new SeenDevices();

	// ----------------------------------------------------------------------------

	@NonNull
	@Override
	protected PrefixLogger getLogger() {
		return this.log;
	}

	@Override
	protected void onAccessGranted() {
	}

	/**
	 * Clearing lets devices seen before be reported through onDeviceFound again the next time they
	 * appear.
	 */
	@Override
	protected void onAccessReleased() {
		synchronized (this.seenDevices) {
			this.seenDevices.devices.clear();
		}
	}

	@Override
	@NonNull
	public String toString() {
		return this.log.getTag();
	}

	@Override
	protected void onChannelEvent(@NonNull final com.dsi.ant.message.EventCode event) {
		final String message = "onAntReceiveChannelEventMessage " + event;
		// Only CHANNEL_CLOSED is acted on; every other event code is ignored.
		switch (event) {
			case CHANNEL_CLOSED:
				this.log.info(">> Thread releaseAccess in onAntReceiveChannelEvent");
				// releaseAccess is posted to the handler rather than called inside this callback;
				// the message string records which event caused it.
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						log.info("<< Thread releaseAccess in onAntReceiveChannelEvent");
						releaseAccess(message);
					}
				});
				break;
		}
	}

	@Override
	protected void onDataMessage(@NonNull final com.dsi.ant.message.fromant.DataMessage dataMsg) {
		final String op = "onAntReceiveDataMessage " + dataMsg.getMessageType();
		// Without extended data there is no channel id to identify the sender, so the message is
		// dropped; the next checks drop messages missing the id or the RSSI in the same way.
		if (!dataMsg.hasExtendedData()) {
			this.log.verbose(op, "no extended");
			return;
		}

		com.dsi.ant.message.ExtendedData extended = dataMsg.getExtendedData();
		if (extended == null) {
			this.log.verbose(op, "missing extended");
			return;
		}

		final com.dsi.ant.message.ChannelId channelId = extended.getChannelId();
		if (channelId == null) {
			this.log.warn(op, "no channelId");
			return;
		}

		final Rssi rssiMessage = getRssi(dataMsg);
		if (rssiMessage == null) {
			this.log.warn(op, "no rssi");
			return;
		}

		final int deviceType = channelId.getDeviceType();
		// The sensor type depends on the network as well as the device type; a result of 65535 is
		// logged as an unsupported device type and the message is dropped.
		final int sensorType = AntSensorType.fromAntDeviceType(getNetwork(), deviceType);
		if (sensorType == 65535) {
			this.log.warn(op, "unsupported deviceType", deviceType, channelId, rssiMessage);
			return;
		}

		// seenDevices is checked and the listener called on the handler thread
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				int id = channelId.getDeviceNumber();
				int type = channelId.getTransmissionType();
				String desc = sensorType + ":" + id + ":" + type;

				synchronized (seenDevices) {
					// add returns true only for a channel id not yet in the set, so onDeviceFound
					// fires once per id until the set is cleared, always with hasRssi false.
					if (seenDevices.devices.add(channelId)) {
						log.debug(op, "device found", desc);
						listener.onDeviceFound(sensorType, id, type, false);
					}

					Rssi.MeasurementType msgType = rssiMessage.getMeasurementType();
					// RSSI is forwarded on every message, including the first sighting, but only
					// when measured in dBm; other measurement types are skipped.
					if (Rssi.MeasurementType.DBM == msgType) {
						int rssi = rssiMessage.getRssiValue();
						log.verbose(op, "rssi found", desc, rssi);
						listener.onRssiChanged(sensorType, id, type, rssi);
					}
				}
			}
		});
	}
}
