/*
 * Tracks one pedal-monitor sensor by turning incoming packets into shared state and listener
 * events, and by encoding outgoing requests. processPacket routes each packet type to a handler.
 * Payload packets 0, 1 and 2 of one sequence are collected in order into a PedalData record, and
 * packet 0 also reports torque, cadence and power at once. Command methods send encoded bytes, and
 * some of them move the magnet calibration mode, which the matching response packets then advance.
 * All mutable state sits in one PayloadState that is guarded by locking on it, and listener
 * callbacks are posted to the inherited handler.
 */
package sensor.codec;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogFormat;
import app.units.AngularSpeed;
import app.units.Power;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.device.api.Capability;
import c.i.c.g.ant.AntSensor;
import app.packet.Packet;
import c.i.c.l.ppm.PpmAutoZeroModeCodec;
import c.i.c.l.ppm.PpmCrankLengthCodec;
import c.i.c.l.ppm.PpmForcePreviewCodec;
import c.i.c.l.ppm.PpmLevelOffsetCodec;
import c.i.c.l.ppm.PpmMagnetCalibModeCodec;
import c.i.c.l.ppm.PpmMagnetStatusCodec;
import c.i.c.l.ppm.PpmManualZeroCodec;
import c.i.c.l.ppm.PpmPedalMonitorCodec.PayloadPacket0;
import c.i.c.l.ppm.PpmPedalMonitorCodec.PayloadPacket1;
import c.i.c.l.ppm.PpmPedalMonitorCodec.PayloadPacket2;
import c.i.c.l.ppm.PpmSimpleRequestCodec;
import c.i.c.l.ppm.SensorModeCodec;
import ant.devices.AntSensorType;
import app.device.helper.MessageHelper;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

public final class PioneerPedalMonitorHelper extends MessageHelper implements AntSensor {

	/**
	 * Standard atmospheric pressure in pascals, the only value passed to the manual zero request.
	 */
	private static final double STANDARD_ATMOSPHERE_PA = 101325.0;

	@NonNull
	private final String logTag;
	private final int sensorType;

	/**
	 * A copy-on-write set, so posted runnables can iterate while other threads register or
	 * unregister, and registering the same listener twice has no extra effect.
	 */
	@NonNull
	private final CopyOnWriteArraySet<AntSensor.Listener> listeners = new CopyOnWriteArraySet<>();

	/**
	 * Single holder of all mutable sensor state; every read and write of its fields is meant to
	 * happen while holding its monitor.
	 */
	@NonNull
	private final PayloadState state26 = new PayloadState();

	/**
	 * The sensor type is fixed for the helper's life and is passed to every listener callback and
	 * to each PedalData it builds.
	 */
	public PioneerPedalMonitorHelper(
			int sensorType,
			@NonNull MessageSender sender) {
		super(sender);
		this.sensorType = sensorType;

		logTag = "PioneerPedalMonitorHelper:" + AntSensorType.getShortName(sensorType);
	}

	/**
	 * Like the other notify methods, it returns early with no listeners and otherwise posts one
	 * runnable that calls every listener registered when it runs, so callbacks run from the
	 * handler and not on the caller's thread.
	 */
	private void notifyCrankLengthChanged(double knownLength) {
		Log2.verbose(logTag, "notifyCrankLength", knownLength);

		// Check for no listeners before constructing.
		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AntSensor.Listener listener : listeners) {
					listener.onCrankLength(sensorType, knownLength);
				}
			}
		});
	}

	private void notifyMagnetCalibrationModeChanged(int advanced) {
		Log2.verbose(logTag, "notifyMagnetCalibrationMode", AntSensor.CalibrationState.getName(advanced));

		// Check for no listeners before constructing.
		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AntSensor.Listener listener : listeners) {
					listener.onMagnetCalibrationMode(sensorType, advanced);
				}
			}
		});
	}

	private void notifyMagnetStatusChanged(int result) {
		Log2.verbose(logTag, "notifyMagnetStatus", AntSensor.Presence.describe(result));

		// Check for no listeners before constructing.
		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AntSensor.Listener listener : listeners) {
					listener.onMagnetStatus(sensorType, result);
				}
			}
		});
	}

	private void notifyManualZeroResult(@NonNull AntSensor.Status result) {
		Log2.verbose(logTag, "notifyManualZeroCalibrationResult", result, result);

		// Check for no listeners before constructing.
		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AntSensor.Listener listener : listeners) {
					listener.onManualZeroResult(sensorType, result);
				}
			}
		});
	}

	private void notifyPedalData(@Nullable final AntSensor.Data data) {
		Log2.verbose(logTag, "notifyPioneerPedalMonitorData", data);

		// Check for no listeners before constructing.
		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AntSensor.Listener listener : listeners) {
					listener.onPedalData(sensorType, data);
				}
			}
		});
	}

	/**
	 * Reports one power sample. There is no log call here because it fires for every packet 0 and
	 * every coasting packet.
	 */
	private void notifyTorqueData(
			final long timeMs,
			final long timestamp,
			final double powerWatts,
			final double torqueNm,
			final double cadenceHz,
			final int percent) {
		// Check for no listeners before constructing.
		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AntSensor.Listener listener : listeners) {
					listener.onMeasurement(
							sensorType,
							timeMs,
							timestamp,
							powerWatts,
							torqueNm,
							cadenceHz,
							percent /* efficiency percent */
					);
				}
			}
		});
	}

	private void notifySensorModeChanged(int standard) {
		Log2.verbose(logTag, "notifySensorMode", AntSensor.SensorType.getName(standard));

		// Check for no listeners before constructing.
		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AntSensor.Listener listener : listeners) {
					listener.onSensorMode(sensorType, standard);
				}
			}
		});
	}

	/**
	 * A coasting packet reports zero power, torque, cadence and percent, stamped with the current
	 * time and uptime. It then drops the stored record, so getData returns null and listeners get
	 * null data.
	 */
	private void processCoastingPacket() {
		Log2.verbose(logTag, "processCoastingPacket");

		notifyTorqueData(TimeInstant.currentMillis(), TimePeriod.upTimeMs(), 0.0, 0.0, 0.0, 0);

		synchronized (state26) {
			state26.pedalData = null;
		}

		notifyPedalData(null);
	}

	/**
	 * Calibration progress and duplicate checks run under the lock, but the torque report is built
	 * outside it because it only reads the packet itself.
	 */
	private void processPayloadPacket0(@NonNull PayloadPacket0 payload0) {

		final long timeMs = payload0.getTimeMs();
		final long timestamp = payload0.getUptime();

		synchronized (state26) {
			if (state26.magnetCalibrationMode == 2 || state26.magnetCalibrationMode == 3) {
				// While calibrating, packet 0 only carries the calibration progress.
				state26.pendingCount = payload0.getValue4();

				// Example: in mode 2 a value4 of 5 moves the mode to 3 and notifies. In mode 3,
				// later packets still update pendingCount, but setMagnetCalibrationMode sees no
				// change and does not notify again.
				if (state26.pendingCount >= 5) {
					setMagnetCalibrationMode(3);
				}

				// In this mode, there is no normal data...
				return;
			}

			// Ignore a repeated first packet of the same sequence.
			final int sequenceId = payload0.getChannel();
			// Example: packet 0 on channel 7 sets sequence 7 and stage 0, and a second packet 0 on
			// channel 7 is dropped. Once packets 1 and 2 have moved the stage to 2, a packet 0 on
			// channel 7 starts a new sequence.
			if (state26.sequenceId == sequenceId && state26.payloadStage == 0) {
				Log2.verbose(logTag, "processPayloadPacket0 duplicate", payload0);
				return;
			}

			state26.sequenceId = sequenceId;
			state26.payloadStage = 0;
			state26.payload0 = payload0;
		}

		// Report torque, cadence and power straight away from packet 0.
		final double rawTorqueNm = payload0.getTorqueNm();
		final double rawCadenceHz = AngularSpeed.rpmToRevolutionsPerSecond(payload0.getCadenceRpm());
		// The computed power, the raw torque and cadence, and the packet's percent are reported
		// together with the packet's own time and uptime.
		final double powerWatts = Power.scaleByDuration(rawTorqueNm, rawCadenceHz);
		notifyTorqueData(timeMs, timestamp, powerWatts, rawTorqueNm, rawCadenceHz, payload0.getPercent());
	}

	/**
	 * Accepted only as the next step after packet 0 of the same channel. The initial stage of -1
	 * blocks packet 1 until some packet 0 has been accepted.
	 */
	private void processPayloadPacket1(@NonNull PayloadPacket1 payload1) {
		synchronized (state26) {
			final int sequenceId = payload1.getChannel();
			if (sequenceId != state26.sequenceId || state26.payloadStage != 0) {
				Log2.verbose(logTag, "processPayloadPacket1 duplicate", payload1);
				return;
			}

			state26.sequenceId = sequenceId;
			state26.payloadStage = 1;

			PayloadPacket0 payload0 = state26.payload0;
			if (payload0 == null) {
				Log2.verbose(logTag, "processPayloadPacket1 no p0");
				return;
			}

			// Packets 0 and 1 contain normal data; it is reported with packet 2.
			if (state26.normalBytes == null) {
				// Allocated once and reused for each later sequence. Each value is cast to short,
				// which keeps only its low 16 bits.
				state26.normalBytes = new short[6];
			}
			state26.normalBytes[0] = (short) payload0.getValue1();
			state26.normalBytes[1] = (short) payload0.getValue2();
			state26.normalBytes[2] = (short) payload0.getValue3();
			state26.normalBytes[3] = (short) payload1.getValue1();
			state26.normalBytes[4] = (short) payload1.getValue2();
			state26.normalBytes[5] = (short) payload1.getValue3();
			state26.payload1 = payload1;
		}
	}

	/**
	 * Accepted only at stage 1 of the same channel. It fills the 11 extra values from packet 1
	 * values 4 to 7 and packet 2 values 1 to 7, then builds and stores the record.
	 */
	private void processPayloadPacket2(@NonNull PayloadPacket2 payload2) {
		final AntSensor.Data data;
		synchronized (state26) {
			final int sequenceId = payload2.getChannel();
			if (sequenceId != state26.sequenceId || state26.payloadStage != 1) {
				Log2.verbose(logTag, "processPayloadPacket2 unexpected", payload2);
				return;
			}

			// This is the last packet to be received for this data.
			state26.sequenceId = sequenceId;
			state26.payloadStage = 2;
			PayloadPacket1 payload1 = state26.payload1;
			if (payload1 == null) {
				Log2.verbose(logTag, "processPayloadPacket bad p1");
				return;
			}

			if (state26.normalBytes == null) {
				Log2.verbose(logTag, "processPayloadPacket no normalBytes");
				return;
			}

			PayloadPacket0 payload0 = state26.payload0;
			if (payload0 == null) {
				Log2.verbose(logTag, "processPayloadPacket bad p0");
				return;
			}

			if (state26.extraBytes == null) {
				state26.extraBytes = new short[11];
			}
			state26.extraBytes[0] = (short) payload1.getValue4();
			state26.extraBytes[1] = (short) payload1.getValue5();
			state26.extraBytes[2] = (short) payload1.getValue6();
			state26.extraBytes[3] = (short) payload1.getValue7();
			state26.extraBytes[4] = (short) payload2.getValue1();
			state26.extraBytes[5] = (short) payload2.getValue2();
			state26.extraBytes[6] = (short) payload2.getValue3();
			state26.extraBytes[7] = (short) payload2.getValue4();
			state26.extraBytes[8] = (short) payload2.getValue5();
			state26.extraBytes[9] = (short) payload2.getValue6();
			state26.extraBytes[10] = (short) payload2.getValue7();

			final long timeMs = TimeInstant.currentMillis();

			// Make copies of the saved arrays and construct the record.
			short[] normals = state26.normalBytes.clone();
			// The record gets its own copies because normalBytes and extraBytes are overwritten in
			// place by the next sequence.
			short[] extras = state26.extraBytes.clone();
			// Torque, cadence and percent come from this sequence's packet 0. The record's time is
			// the moment packet 2 arrived, not packet 0's time.
			state26.pedalData = new PedalData(
					timeMs,
					sensorType,
					payload0.getTorqueNm(),
					(short) payload0.getCadenceRpm(),
					(short) payload0.getPercent(),
					sequenceId,
					normals, extras);
			data = state26.pedalData;
		}

		notifyPedalData(data);
	}

	/**
	 * Repeating the current mode returns without notifying. Java monitors are reentrant, so
	 * calling this while processPacket already holds state26 is allowed.
	 */
	private void setMagnetCalibrationMode(int calibrationMode) {
		synchronized (state26) {
			if (state26.magnetCalibrationMode == calibrationMode) {
				Log2.verbose(logTag, "setMagnetCalibrationMode no change", AntSensor.CalibrationState.getName(calibrationMode));
				return;
			}

			Log2.verbose(logTag, "setMagnetCalibrationMode", AntSensor.CalibrationState.getName(calibrationMode));
			// Every mode except 3 resets the progress count, so the count that reached the
			// threshold stays readable through getSensorState while the mode is 3.
			if (calibrationMode == 0
					|| calibrationMode == 1
					|| calibrationMode == 2
					|| calibrationMode == 4
					|| calibrationMode == 5
					|| calibrationMode == 255) {
				state26.pendingCount = 0;
			}
			state26.magnetCalibrationMode = calibrationMode;
		}

		notifyMagnetCalibrationModeChanged(calibrationMode);
	}

	/**
	 * Unlike the calibration mode, the status and the sensor mode below notify even when the value
	 * is unchanged.
	 */
	private void setMagnetStatus(int magnetStatus) {
		synchronized (state26) {
			state26.magnetStatus = magnetStatus;
		}

		notifyMagnetStatusChanged(magnetStatus);
	}

	private void setSensorMode(int value) {
		synchronized (state26) {
			state26.sensorMode = value;
		}

		notifySensorModeChanged(value);
	}

	private void notifyAutoZeroMode(final boolean autoZeroSupported, final boolean autoZeroMode) {
		Log2.verbose(logTag, "notifyAutoZeroMode", autoZeroSupported, autoZeroMode);

		// Check for no listeners before constructing.
		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AntSensor.Listener listener : listeners) {
					listener.onAutoZeroMode(autoZeroSupported, autoZeroMode);
				}
			}
		});
	}

	/**
	 * Listeners receive events only from this point on. Nothing already stored is replayed to
	 * them.
	 */
	@Override
	public void registerListener(@NonNull AntSensor.Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void unregisterListener(@NonNull AntSensor.Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * The mode moves only on the local send result: 4 or 5 waits for the type 290 response, which
	 * brings it back to 0. A failed send goes straight to 0 because no response is expected.
	 */
	@Override
	public boolean sendExitMagnetCalibMode(boolean save) {
		byte[] msg = PpmMagnetCalibModeCodec.encodeEnter(save);
		Log2.verbose(logTag, "sendExitMagnetCalibMode save=" + save, LogFormat.toHex(msg));
		boolean sent = sendBytes("sendExitMagnetCalibMode", msg);
		if (sent) {
			if (save) {
				setMagnetCalibrationMode(4);
			}
			else {
				setMagnetCalibrationMode(5);
			}
		}
		else {
			setMagnetCalibrationMode(0);
		}
		return sent;
	}

	/**
	 * Returns null until a type 287 response has been stored, and the same holds for
	 * isAutoZeroModeSupported.
	 */
	@Override
	@Nullable
	public Boolean isInAutoZeroMode() {
		synchronized (state26) {
			return state26.autoZeroStatus != null ? Boolean.valueOf(state26.autoZeroStatus.isAutoZero()) : null;
		}
	}

	@Override
	@Nullable
	public Boolean isAutoZeroModeSupported() {
		synchronized (state26) {
			return state26.autoZeroStatus != null ? Boolean.valueOf(state26.autoZeroStatus.isAutoZeroSupport()) : null;
		}
	}

	/**
	 * Null before the first complete sequence and after a coasting packet.
	 */
	@Override
	@Nullable
	public AntSensor.Data getData() {
		synchronized (state26) {
			return state26.pedalData;
		}
	}

	@Override
	public boolean sendSetAutoZeroMode(boolean start) {
		byte[] msg = PpmAutoZeroModeCodec.encodeSet(start);
		Log2.verbose(logTag, "sendSetAutoZeroMode", LogFormat.toHex(msg));
		return sendBytes("sendSetAutoZeroMode", msg);
	}

	/**
	 * Sends the encoded value without changing local state. Any reply arrives through
	 * processPacket.
	 */
	@Override
	public boolean setCrankLength(double knownLength) {
		byte[] msg = PpmLevelOffsetCodec.encodeOffset(knownLength);
		Log2.verbose(logTag, "sendSetAtmosphericPressure", LogFormat.toHex(msg));
		return sendBytes("sendSetAtmosphericPressure", msg);
	}

	@Override
	public boolean sendForcePreview(double cadenceUpdateRate) {
		byte[] msg = PpmForcePreviewCodec.encodeSet(cadenceUpdateRate);
		Log2.verbose(logTag, "sendForcePreview", cadenceUpdateRate, LogFormat.toHex(msg));
		return sendBytes("sendForcePreview", msg);
	}

	/**
	 * Type 1 and type 2 send fixed requests, and only type 3 uses value. Types 0 and 4, any other
	 * type, and a null encoding are reported as an assertion and return false without sending
	 * anything.
	 */
	@Override
	public boolean sendEnterConnectionMode(int type, int value) {
		byte[] msg;
		switch (type) {
			case 1:
				msg = SensorModeCodec.buildRequestType1();
				break;
			case 2:
				msg = SensorModeCodec.buildRequestType3();
				break;
			case 3:
				msg = SensorModeCodec.buildSetRequest(value);
				break;
			case 0:
			case 4:
			default:
				Log2.reportAssertion(type);
				return false;
		}
		if (msg == null) {
			Log2.reportAssertion(type);
			return false;
		}
		Log2.verbose(logTag, "sendEnterConnectionMode", AntSensor.PedalMode.describe(type), LogFormat.toHex(msg));
		return sendBytes("sendEnterConnectionMode", msg);
	}

	@Override
	public boolean sendGetSensorMode() {
		byte[] req0 = SensorModeCodec.buildRequestType0();
		Log2.verbose(logTag, "sendGetSensorMode", LogFormat.toHex(req0));
		return sendBytes("sendGetSensorMode", req0);
	}

	@Override
	public boolean sendGetCrankLength() {
		byte[] msg = PpmCrankLengthCodec.encodeGet();
		Log2.verbose(logTag, "sendGetCrankLength", LogFormat.toHex(msg));
		return sendBytes("sendGetCrankLength", msg);
	}

	@Override
	public boolean sendGetAutoZeroMode() {
		byte[] msg = PpmAutoZeroModeCodec.encodeGet();
		Log2.verbose(logTag, "sendGetAutoZeroMode", LogFormat.toHex(msg));
		return sendBytes("sendGetAutoZeroMode", msg);
	}

	/**
	 * The stored result is cleared before sending, so the next type 285 reply always counts as a
	 * change and is notified, even if it equals the previous result.
	 */
	@Override
	public boolean sendStartManualZeroCalibration() {
		synchronized (state26) {
			state26.manualZeroResult = null;
		}
		byte[] msg = PpmManualZeroCodec.encodeSet(STANDARD_ATMOSPHERE_PA);
		Log2.verbose(logTag, "sendStartManualZeroCalibration", LogFormat.toHex(msg));
		return sendBytes("sendStartManualZeroCalibration", msg);
	}

	@Override
	public boolean sendGetFirmwareVersion() {
		byte[] msg = PpmSimpleRequestCodec.encodeRequest();
		Log2.verbose(logTag, "sendGetFirmwareVersion", LogFormat.toHex(msg));
		return sendBytes("sendGetFirmwareVersion", msg);
	}

	@Override
	public boolean sendGetMagnetCalibMode() {
		byte[] msg = PpmMagnetCalibModeCodec.encodeExit();
		Log2.verbose(logTag, "sendGetMagnetCalibMode", LogFormat.toHex(msg));
		return sendBytes("sendGetMagnetCalibMode", msg);
	}

	/**
	 * Moves to mode 1 only when the send succeeds. A type 289 response then moves mode 1 to 2.
	 */
	@Override
	public boolean sendEnterMagnetCalibMode() {
		byte[] msg = PpmMagnetCalibModeCodec.encodeGet();
		Log2.verbose(logTag, "sendEnterMagnetCalibMode", LogFormat.toHex(msg));
		boolean sent = sendBytes("sendEnterMagnetCalibMode", msg);
		if (sent) {
			setMagnetCalibrationMode(1);
		}
		return sent;
	}

	@Override
	public boolean sendGetMagnetStatus() {
		byte[] msg = PpmMagnetStatusCodec.encodeGet();
		Log2.verbose(logTag, "sendGetMagnetStatus", LogFormat.toHex(msg));
		return sendBytes("sendGetMagnetStatus", msg);
	}

	/**
	 * Drops every listener. Runnables already posted still iterate whatever the set holds when
	 * they run.
	 */
	@Override
	protected void clearListeners() {
		this.listeners.clear();
	}

	/**
	 * The three queries below are answered through processPacket as types 292, 291 and 295.
	 * Listeners hear about the connection before any of those replies are handled.
	 */
	@Override
	protected void onConnected() {
		Log2.verbose(logTag, "onDeviceConnected");
		super.onConnected();

		registerCapability(Capability.CapabilityType.PioneerPedalMonitor);

		// Query the current sensor state.
		this.sendGetSensorMode();
		this.sendGetMagnetCalibMode();
		this.sendGetMagnetStatus();

		notifyConnectionStateChanged(true);
	}

	/**
	 * Puts sensor mode, calibration mode and magnet status back to the same defaults PayloadState
	 * starts with, and notifies each change before reporting the disconnect.
	 */
	@Override
	protected void onTransitionStart() {
		Log2.verbose(logTag, "onDeviceNotConnected");
		super.onTransitionStart();

		this.setSensorMode(255);
		setMagnetCalibrationMode(0);
		this.setMagnetStatus(2);

		notifyConnectionStateChanged(false);
	}

	private void notifyConnectionStateChanged(final boolean connected) {
		Log2.verbose(logTag, "notifyConnectionStateChanged connected=" + connected);

		// Check for no listeners before constructing.
		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AntSensor.Listener listener : listeners) {
					listener.onConnectionStateChanged(connected);
				}
			}
		});
	}

	/**
	 * Each case casts the packet to the class that matches its type, so a packet whose class does
	 * not match its type throws ClassCastException.
	 */
	@SuppressLint("SwitchIntDef")
	@Override
	public void processPacket(@NonNull Packet packet) {
		switch (packet.getType()) {
			case 296: {
				processPayloadPacket0((PayloadPacket0) packet);
				break;
			}
			case 297: {
				processPayloadPacket1((PayloadPacket1) packet);
				break;
			}
			case 298: {
				processPayloadPacket2((PayloadPacket2) packet);
				break;
			}
			case 299: {
				processCoastingPacket();
				break;
			}
			// A crank length reply is passed straight to listeners and is not stored.
			case 294: {
				Log2.verbose(logTag, "processPacket", packet);
				PpmCrankLengthCodec.CrankLengthGetRsp r = (PpmCrankLengthCodec.CrankLengthGetRsp) packet;
				notifyCrankLengthChanged(r.getLengthMm());
				break;
			}
			// Storing the reply is what lets isInAutoZeroMode and isAutoZeroModeSupported return
			// non-null values.
			case 287: {
				Log2.verbose(logTag, "processPacket", packet);
				PpmAutoZeroModeCodec.AutoZeroGetRsp r = (PpmAutoZeroModeCodec.AutoZeroGetRsp) packet;
				synchronized (state26) {
					state26.autoZeroStatus = r;
				}
				notifyAutoZeroMode(r.isAutoZeroSupport(), r.isAutoZero());
				break;
			}
			case 291: {
				Log2.verbose(logTag, "processPacket", packet);
				PpmMagnetCalibModeCodec.MagnetCalibGetRsp r = (PpmMagnetCalibModeCodec.MagnetCalibGetRsp) packet;
				// Only a reply that reports both support and active calibration changes the mode.
				// Any other reply leaves it as it is.
				if (r.isMagCalSupported() && r.isInMagCalMode()) {
					setMagnetCalibrationMode(2);
				}
				break;
			}
			// An enter reply is only expected in mode 1. In modes 0, 3, 4, 5 or 255 it triggers an
			// exit without save, as does a failed reply in any mode.
			case 289: {
				PpmMagnetCalibModeCodec.MagnetCalibEnterRsp r = (PpmMagnetCalibModeCodec.MagnetCalibEnterRsp) packet;
				if (r.isEntered()) {
					synchronized (state26) {
						// This switch runs while holding state26. The nested
						// setMagnetCalibrationMode and sendExitMagnetCalibMode calls take the same
						// lock again, and their notifications are posted while it is held.
						switch (state26.magnetCalibrationMode) {
							case 1: {
								Log2.verbose(logTag, "processPacket OK", packet, "in", AntSensor.CalibrationState.getName(state26.magnetCalibrationMode));
								setMagnetCalibrationMode(2);
								break;
							}
							case 2: {
								Log2.verbose(logTag, "processPacket OK", packet, "in", AntSensor.CalibrationState.getName(state26.magnetCalibrationMode), "ignore");
								break;
							}
							case 0:
							case 3:
							case 4:
							case 5:
							case 255: {
								Log2.warn(logTag, "processPacket OK unexpected", packet, "in", AntSensor.CalibrationState.getName(state26.magnetCalibrationMode));
								sendExitMagnetCalibMode(false);
								break;
							}
							default: {
								break;
							}
						}
					}
				}
				else {
					Log2.error(logTag, "processPacket FAILED", packet, "in", AntSensor.CalibrationState.getName(state26.magnetCalibrationMode));
					sendExitMagnetCalibMode(false);
				}
				break;
			}
			// Exit replies are matched against the current mode. In mode 0 there was no exit to
			// complete, so the reply is ignored.
			case 290: {
				synchronized (state26) {
					switch (state26.magnetCalibrationMode) {
						case 0: {
							Log2.verbose(logTag, "processPacket", packet, "in", AntSensor.CalibrationState.getName(state26.magnetCalibrationMode), "ignore");
							break;
						}
						// Only an exit requested through sendExitMagnetCalibMode completes here and
						// returns the mode to idle.
						case 4:
						case 5: {
							Log2.verbose(logTag, "processPacket", packet, "in", AntSensor.CalibrationState.getName(state26.magnetCalibrationMode));
							setMagnetCalibrationMode(0);
							break;
						}
						case 1:
						case 2:
						case 3:
						case 255: {
							Log2.warn(logTag, "processPacket OK unexpected", packet, "in", AntSensor.CalibrationState.getName(state26.magnetCalibrationMode));
							break;
						}
						default: {
							break;
						}
					}
				}
				break;
			}
			// The status value is stored and notified unchanged. Until a reply arrives,
			// getMagnetStatus returns the default of 2.
			case 295: {
				Log2.verbose(logTag, "processPacket", packet);
				PpmMagnetStatusCodec.MagnetStatusGetRsp jm = (PpmMagnetStatusCodec.MagnetStatusGetRsp) packet;
				setMagnetStatus(jm.getStatus());
				break;
			}
			// The mode value is stored and always notified, even if it matches the current one.
			case 292: {
				Log2.verbose(logTag, "processPacket", packet);
				SensorModeCodec.GetResponse gr = (SensorModeCodec.GetResponse) packet;
				setSensorMode(gr.getValue());
				break;
			}
			case 285: {
				Log2.verbose(logTag, "processPacket", packet);
				PpmManualZeroCodec.ManualZeroRsp mzr = (PpmManualZeroCodec.ManualZeroRsp) packet;
				final boolean change;
				synchronized (state26) {
					// Compares with Objects.equals, so a reply equal to the stored one is not
					// re-notified, and the first reply after a cleared null result always is.
					change = !Objects.equals(state26.manualZeroResult, mzr);
					state26.manualZeroResult = mzr;
				}
				if (change) {
					notifyManualZeroResult(mzr);
				}
				break;
			}
			// These reply types are logged only and change no state.
			case 286:
			case 288:
			case 293: {
				Log2.verbose(logTag, "processPacket", packet);
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	public int getMagnetCalibrationMode() {
		synchronized (state26) {
			return state26.magnetCalibrationMode;
		}
	}

	/**
	 * Returns the calibration progress count that packet 0 records while the mode is 2 or 3.
	 */
	@Override
	public int getSensorState() {
		synchronized (state26) {
			return state26.pendingCount;
		}
	}

	@Override
	public int getSensorCount() {
		return this.getHost().getMtu();
	}

	@Override
	public int getMagnetStatus() {
		synchronized (state26) {
			return state26.magnetStatus;
		}
	}

	@Override
	public int getAntSensorType() {
		return this.sensorType;
	}

	@Override
	public int getSensorMode() {
		synchronized (state26) {
			return state26.sensorMode;
		}
	}

	/**
	 * Returns the log tag, which holds the short name of the sensor type, so each helper prints
	 * with its type.
	 */
	@Override
	@NonNull
	public String toString() {
		return logTag;
	}

	/**
	 * Null after sendStartManualZeroCalibration until a type 285 reply arrives.
	 */
	@Override
	@Nullable
	public AntSensor.Status getStatus() {
		synchronized (state26) {
			return state26.manualZeroResult;
		}
	}

	/**
	 * Initial values match what onTransitionStart restores: magnet status 2, calibration mode 0,
	 * sensor mode 255.
	 */
	private static class PayloadState {
		@Nullable
		AntSensor.Status manualZeroResult;
		int magnetStatus = 2;
		// 0 idle, 1 entry requested, 2 calibrating, 3 enough samples,
		// 4 exit with save requested, 5 exit without save requested
		int magnetCalibrationMode = 0;
		int sensorMode = 255;
		PpmAutoZeroModeCodec.AutoZeroGetRsp autoZeroStatus;
		@Nullable
		AntSensor.Data pedalData;

		// This is a sequence ID used to ensure packet order.
		int sequenceId = -1;
		/**
		 * sequenceId and payloadStage together form the order check. Stage 0, 1 or 2 names the
		 * last payload packet accepted for sequenceId, and -1 means no packet 0 has been accepted
		 * yet.
		 */
		int payloadStage = -1;
		PayloadPacket0 payload0;
		PayloadPacket1 payload1;
		// Normal values collected from packets 0 and 1.
		short[] normalBytes;
		// Extra values collected from packets 1 and 2.
		short[] extraBytes;
		/**
		 * Set only from packet 0 while calibrating, and reset to 0 by every mode change except the
		 * change to 3.
		 */
		int pendingCount;
	}

	/**
	 * An immutable snapshot of one payload sequence, apart from two lazily filled float caches.
	 * The raw arrays are the copies made in processPayloadPacket2.
	 */
	private static class PedalData implements AntSensor.Data {

		/**
		 * Filled on first use from normalShorts and then reused, so the unpacking runs once for
		 * each record. extraFloats works the same way from extraShorts.
		 */
		@Nullable
		private float[] normalFloats = null;

		@Nullable
		private float[] extraFloats = null;

		/**
		 * Returns the record's own array, not a copy, so changing it changes this record's raw
		 * data.
		 */
		@NonNull
		@Override
		public short[] getRawPower() {
			return extraShorts;
		}

		@NonNull
		private final short[] normalShorts;
		@NonNull
		private final short[] extraShorts;

		private final long timeMs;

		private final int antSensorType;
		private final double torqueNm;
		private final short cadenceRpm;
		private final short efficiencyPercent;
		private final int sequence;

		private PedalData(long timeMs, int antSensorType, double torqueNm, short cadenceRpm, short efficiencyPercent, int sequence, @NonNull short[] normalShorts, @NonNull short[] extraShorts) {
			this.timeMs = timeMs;
			this.sequence = sequence;
			this.antSensorType = antSensorType;
			this.torqueNm = torqueNm;
			this.cadenceRpm = cadenceRpm;
			this.efficiencyPercent = efficiencyPercent;
			this.normalShorts = normalShorts;
			this.extraShorts = extraShorts;
		}

		/**
		 * The offset indexes the unpacked array directly, so an offset outside that array throws
		 * ArrayIndexOutOfBoundsException.
		 */
		@Override
		public float getCadenceAt(int offset) {
			if (normalFloats == null) {
				normalFloats = SensorDataUnpacker.unpackNibbles(this.normalShorts);
			}
			return normalFloats[offset];
		}

		@NonNull
		@Override
		public short[] getRawCadence() {
			return normalShorts;
		}

		@Override
		public float getTorqueAt(int offset) {
			if (extraFloats == null) {
				extraFloats = SensorDataUnpacker.unpackPacked(this.extraShorts);
			}
			return extraFloats[offset];
		}

		/**
		 * Combines the cadence and torque values at the same offset. Force and angle both depend
		 * on both arrays being unpacked.
		 */
		@Override
		public double getForceAt(int offset) {
			return SensorDataUnpacker.magnitude(getCadenceAt(offset), getTorqueAt(offset));
		}

		@Override
		public double getAngleAt(int offset) {
			return SensorDataUnpacker.angle(getCadenceAt(offset), getTorqueAt(offset));
		}

		@Override
		@NonNull
		public String toString() {
			return "PioneerPedalMonitor.Data [" + timeMs + "]";
		}

		@Override
		public boolean isPedalling() {
			return antSensorType == 11;
		}

		@Override
		public int getAntSensorType() {
			return this.antSensorType;
		}

		@Override
		public long getTimeMs() {
			return this.timeMs;
		}

		@Override
		public short getCadenceRpm() {
			return this.cadenceRpm;
		}

		@Override
		public short getEfficiencyPercent() {
			return this.efficiencyPercent;
		}

		@Override
		public double getTorqueNm() {
			return this.torqueNm;
		}

		@Override
		public int getSequence() {
			return sequence;
		}

		/** Index of the sample with the largest force vector (12 samples a record). */
		private int peakIndex() {
			int peak = 0;
			// Starting below zero means the first non-negative force always becomes the peak. The
			// strict comparison keeps the earlier index on ties and skips NaN values.
			double max = -1;
			for (int i = 0; i < 12; i++) {
				double m = getForceAt(i);
				if (m > max) {
					max = m;
					peak = i;
				}
			}
			return peak;
		}

		/**
		 * Uses the angle at the sample with the largest force.
		 */
		@Override
		public double getAngle() {
			double degrees = Math.toDegrees(getAngleAt(peakIndex()));
			// Folds negative results into the range 0 to 360. For example, -90 becomes 270, while
			// 45 stays 45.
			return degrees < 0 ? degrees + 360 : degrees;
		}

		/**
		 * Uses the same peak sample as getAngle, so the force and angle reported always describe
		 * one sample.
		 */
		@Override
		public double getForce() {
			return getForceAt(peakIndex());
		}
	}

}
