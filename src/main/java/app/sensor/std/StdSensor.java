/*
 * Models one physical sensor, identified by an integer sensor id and a set of connection params,
 * and manages its connections, processors and broadcasts. Callers add and remove client keys with
 * request and release. The main-thread onPoll then opens or closes one SensorConnection per
 * preferred param, so the connections match the clients, the auto-start flag and the left-at-home
 * timeout. A shared listener folds the states of all connections into one aggregate state. It also
 * turns each capability a connection detects into processors, stored both in a list and in a map
 * keyed by class. Processors receive poll, connection, device-info, settings and session events in
 * registration order, and they answer data, firmware and battery queries. Mutable bookkeeping
 * lives in SensorState and is guarded by locking that instance, while changes are announced as
 * intents carrying the sensor id.
 */
package app.sensor.std;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ant.devices.AntSensorType;
import app.bolt.transfer.BoltFileTransferManager;
import app.bolt.transfer.BoltSensorManager;
import app.config2.ProfileSettingKey;
import app.config2.SettingKey;
import app.config2.StdCfgManager;
import app.crux.helpers.BikeSensorHelper;
import app.crux.helpers.CrankRevsHelper;
import app.crux.helpers.HeartrateHelper;
import app.crux.helpers.WheelRevsHelper;
import app.device.api.ActivityDownload;
import app.device.api.AsyncOperation;
import app.device.api.ButtonControl;
import app.device.api.CadenceSensor;
import app.device.api.GenericCadenceSensor;
import app.device.api.Capability;
import app.device.api.Capability.CapabilityType;
import app.device.api.CommandChannel;
import app.device.api.ConnectionStatus;
import app.device.api.ControlProtocol;
import app.device.api.CrankPowerSensor;
import app.device.api.DeviceConnection;
import app.device.api.DeviceInfoKey;
import app.device.api.DeviceInformation;
import app.device.api.DeviceInformation.InfoType;
import app.device.api.ErgTrainer;
import app.device.api.FeatureControl;
import app.device.api.GearControl;
import app.device.api.GradeSensor;
import app.device.api.LevSensor;
import app.device.api.LocationProvider;
import app.device.api.LocationSource;
import app.device.api.PowerMeter;
import app.device.api.PowerSensor;
import app.device.api.ProtocolMode;
import app.device.api.RadarSensor;
import app.device.api.RollerSensor;
import app.device.api.ActivityControl;
import app.device.api.SensorCounter;
import app.device.api.SensorInfo;
import app.device.api.SerialControl;
import app.device.api.Accelerometer;
import app.device.api.SpeedSensor;
import app.device.api.GenericSpeedSensor;
import app.device.api.SpindownTask;
import app.device.api.TemperatureSensor;
import app.device.api.TimedSensor;
import app.device.api.TorqueControl;
import app.device.api.TrackControl;
import app.device.api.TrackSensor;
import app.device.api.Trainer;
import app.device.api.TrainerControl;
import app.device.api.TrainerController;
import app.device.api.TrainerFeatures;
import app.device.api.ValueSource;
import app.device.api.WheelSensor;
import app.device.machine.EquipmentControl;
import app.device.machine.RangeValidator;
import app.device.machine.WorkoutControl;
import c.i.c.g.ant.AntSensor;
import app.device.api.sensor.SensorSource;
import app.fit.session.StdSessionManager;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutSensorSource;
import app.log.Log2;
import app.log.LogFormat;
import app.resources.SensorResources;
import sensor.connection.SensorConnection;
import sensor.connection.SensorConnectionImpl;
import app.sensor.model.AntConnectionParams;
import app.sensor.model.ConnectionParams;
import app.sensor.model.ConnectionParamsSet;
import app.sensor.model.DeviceType;
import app.sensor.processor.AccelProcessor;
import app.sensor.processor.BarometerElevationProcessor;
import app.sensor.processor.BaseProcessor;
import app.sensor.processor.BatteryProcessor;
import app.sensor.processor.BikeCadenceProcessor;
import app.sensor.processor.BikePowerProcessor;
import app.sensor.processor.BikeRadarProcessor;
import app.sensor.processor.BikeSpeedProcessor;
import app.sensor.processor.BoltFileProcessor;
import app.sensor.processor.CalibrationStatusProcessor;
import app.sensor.processor.SmoothedProcessor;
import app.sensor.processor.ConfirmConnectionProcessor;
import app.sensor.processor.CruxCapabilityProcessor;
import app.sensor.processor.DeviceInfoProcessor;
import app.sensor.processor.DeviceTapProcessor;
import app.sensor.processor.FirmwareUpgradeProcessor;
import app.sensor.processor.FirmwareVersionProcessor;
import app.sensor.processor.GenericCadenceProcessor;
import app.sensor.processor.GenericPowerProcessor;
import app.sensor.processor.GenericSpeedProcessor;
import app.sensor.processor.GpsElevationProcessor;
import app.sensor.processor.GpsSpeedProcessor;
import app.sensor.processor.GradeProcessor;
import app.sensor.processor.HeadwindProcessor;
import app.sensor.processor.HeartrateProcessor;
import app.sensor.processor.MelnomexAdvancedProcessor;
import app.sensor.processor.MelnomexBikeProcessor;
import app.sensor.processor.MelnomexCfgProcessor;
import app.sensor.processor.MelnomexProcessor;
import app.sensor.processor.MelnomexSerialCheckProcessor;
import app.sensor.processor.LevProcessor;
import app.sensor.processor.LocationProcessorGps;
import app.sensor.processor.ManualZeroProcessor;
import app.sensor.processor.MoxyProcessor;
import app.sensor.processor.PioneerPmProcessor;
import app.sensor.processor.PreferredProcessorManager;
import app.sensor.processor.RemoteSensor;
import app.sensor.processor.RemoteSensorProcessor;
import app.sensor.processor.RflktProcessor;
import app.sensor.processor.RunCadenceProcessor;
import app.sensor.processor.RunCalibrationProcessor;
import app.sensor.processor.RunSmoothnessProcessor;
import app.sensor.processor.RunSpeedProcessor;
import app.sensor.processor.WahooSensorDiagnosticProcessor;
import app.sensor.processor.ShiftingProcessor;
import app.sensor.processor.SpinDownAdvancedProcessor;
import app.sensor.processor.StdActivityControlProcessor;
import app.sensor.processor.StdActivityDownloadProcessor;
import app.sensor.processor.StdConnectionProcessor;
import app.sensor.processor.StdCrankLengthProcessor;
import app.sensor.processor.StdFEMeasurementProcessor;
import app.sensor.processor.StdFESensorInputProcessor;
import app.sensor.processor.StdFEStateProcessor;
import app.sensor.processor.StdFETypeProcessor;
import app.sensor.processor.StdDalvaTixProcessor;
import app.sensor.processor.StdSpinDownProcessor;
import app.sensor.processor.StdTemperatureProcessor;

import hardware.connector.DeviceConstants;
import hardware.connector.DeviceStatus;
import hardware.connector.DeviceStatus.ConnectionState;

import broadcast.BroadcastSender;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.crux.fit.CruxFitManufacturer;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxTrackCfg;
import com.ralrevio.support.managers.HardwareConnectorManager;
import com.ralrevio.support.managers.StdManager.BackgroundTask;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Serves data definitions through create and acts as a workout sensor source. Equality and hash
 * code depend only on the connection params set, so two instances with equal params compare equal
 * whatever their sensor ids.
 */
public class StdSensor implements app.fit.session.DataResults.StdValueFactory, WorkoutSensorSource {

	/**
	 * Services the sensor needs from its owner: a context for broadcasts and resources, the
	 * workout state, and a callback for aggregate connection changes.
	 */
	public interface SensorHost {

		void registerManager(@NonNull BackgroundTask<?> taskHandler);

		@NonNull
		Context getContext();

		@Nullable
		Boolean isWorkoutActive();

		/**
		 * Called from onConnectionStateChanged after every processor has seen the new state and
		 * before the broadcast goes out.
		 */
		void onConnectionChanged(@NonNull StdSensor sensor, @NonNull ConnectionState connectionState);

	}

	/**
	 * Sends the sensor broadcasts and dispatches received ones to the overridable callbacks
	 */
	public static class StdSensorReceiver extends BroadcastSender {

		/**
		 * Each action sent by the static helpers below is registered here. A new action needs an
		 * entry here and a case in onIntentReceived before it can reach a callback.
		 */
		@Override
		protected void configureFilter(@NonNull IntentFilter intentFilter) {
			intentFilter.addAction(ACTION_CONNECTION_STATE_CHANGED);
			intentFilter.addAction(ACTION_AVAILABILITY_CHANGED);
			intentFilter.addAction(ACTION_REQUESTED_CHANGED);
			intentFilter.addAction(ACTION_MERGED);
			intentFilter.addAction(ACTION_CAPABILITY_DETECTED);
			intentFilter.addAction(ACTION_FWU_STATUS_CHANGED);
		}

		@Override
		protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
			// createIntent always puts this extra, so -1 only appears on a foreign or malformed
			// intent, which is dropped before any callback runs.
			int sensorId = intent.getIntExtra("sensorId", -1);
			if (sensorId == -1) {
				return;
			}

			switch (action) {
			case ACTION_CONNECTION_STATE_CHANGED: {
				// A missing or null state extra skips the callback rather than passing null to a
				// NonNull parameter.
				ConnectionState connectionState = (ConnectionState) intent.getSerializableExtra("state");
				if (connectionState != null) {
					onConnectionStateChanged(sensorId, connectionState);
				}
				break;
			}
			case ACTION_AVAILABILITY_CHANGED: {
				// A missing extra reads as false, which is the same as an explicit unavailable.
				boolean available = intent.getBooleanExtra("available", false);
				onAvailabilityChanged(sensorId, available);
				break;
			}
			case ACTION_REQUESTED_CHANGED: {
				boolean requested = intent.getBooleanExtra("requested", false);
				onRequestedChanged(sensorId, requested);
				break;
			}
			case ACTION_MERGED: {
				onMerged(sensorId);
				break;
			}
			case ACTION_CAPABILITY_DETECTED: {
				CapabilityType capabilityType = (CapabilityType) intent.getSerializableExtra("capabilityType");
				if (capabilityType != null) {
					onCapabilityDetected(sensorId, capabilityType);
				}
				break;
			}
			case ACTION_FWU_STATUS_CHANGED: {
				onFwuStatusChanged(sensorId);
				break;
			}
			}
		}

		/**
		 * The callbacks are empty, so a subclass overrides only the events it cares about.
		 */
		protected void onConnectionStateChanged(int sensorId, @NonNull ConnectionState connectionState) {
		}

		protected void onAvailabilityChanged(int sensorId, boolean available) {
		}

		protected void onCapabilityDetected(int sensorId, @NonNull CapabilityType capabilityType) {
		}

		/**
		 * Called when the sensor changes between requested and released.
		 */
		protected void onRequestedChanged(int sensorId, boolean requested) {
		}

		/**
		 * Called when new connection params were merged into the sensor.
		 */
		protected void onMerged(int sensorId) {
		}

		protected void onFwuStatusChanged(int sensorId) {
		}

		/** Broadcasted whenever the availability of a sensor changes */
		private static void sendAvailabilityChanged(@NonNull Context context, int sensorId, boolean available) {
			Intent intent = createIntent(ACTION_AVAILABILITY_CHANGED, sensorId);
			intent.putExtra("available", available);
			sendIntent(context, intent);
		}

		/** Broadcasted whenever a capability is detected */
		private static void sendCapabilityDetected(@NonNull Context context, int sensorId, @NonNull CapabilityType capabilityType) {
			Intent intent = createIntent(ACTION_CAPABILITY_DETECTED, sensorId);
			intent.putExtra("capabilityType", capabilityType);
			sendIntent(context, intent);
		}

		/** Broadcasted on changes to the connection state. */
		private static void sendConnectionStateChanged(@NonNull Context context, int sensorId, @NonNull ConnectionState connectionState) {
			Intent intent = createIntent(ACTION_CONNECTION_STATE_CHANGED, sensorId);
			intent.putExtra("state", connectionState);
			sendIntent(context, intent);
		}

		/**
		 * Carries no status, only the sensor id.
		 */
		private static void sendFwuStatusChanged(@NonNull Context context, int sensorId) {
			Intent intent = createIntent(ACTION_FWU_STATUS_CHANGED, sensorId);
			sendIntent(context, intent);
		}

		// Broadcasted when new connection params were merged into the sensor
		private static void sendMerged(@NonNull Context context, int sensorId) {
			Intent intent = createIntent(ACTION_MERGED, sensorId);
			sendIntent(context, intent);
		}

		/**
		 * Broadcast the change in state between being requested and released.
		 */
		private static void sendRequestedChanged(@NonNull Context context, int sensorId, boolean requested) {
			Intent intent = createIntent(ACTION_REQUESTED_CHANGED, sensorId);
			intent.putExtra("requested", requested);
			sendIntent(context, intent);
		}

		@NonNull
		private static Intent createIntent(@NonNull String action, int sensorId) {
			Intent intent = new Intent(action);
			intent.putExtra("sensorId", sensorId);
			return intent;
		}

		/**
		 * The prefix gives action strings such as StdSensor.MERGED.
		 */
		private static final String ACTION_PREFIX = "StdSensor.";

		private static final String ACTION_CONNECTION_STATE_CHANGED = ACTION_PREFIX + "CONNECTION_STATE_CHANGED";
		private static final String ACTION_AVAILABILITY_CHANGED = ACTION_PREFIX + "AVAILABILITY_CHANGED";
		private static final String ACTION_REQUESTED_CHANGED = ACTION_PREFIX + "REQUESTED_CHANGED";
		private static final String ACTION_MERGED = ACTION_PREFIX + "MERGED";
		private static final String ACTION_CAPABILITY_DETECTED = ACTION_PREFIX + "CAPABILITY_DETECTED";

		private static final String ACTION_FWU_STATUS_CHANGED = ACTION_PREFIX + "FWU_STATUS_CHANGED";
	}

	/**
	 * Maps each processor class, and each of its superclasses below BaseProcessor, to the first
	 * processor registered under that key. getProcessor looks processors up here, and
	 * releaseAllSensorConnections clears this map together with the list.
	 */
	@NonNull
	private final ConcurrentHashMap<Class<? extends BaseProcessor>, BaseProcessor> processorsByClass = new ConcurrentHashMap<>();

	/**
	 * Holds each registered processor once, in registration order. Events are delivered in this
	 * order, and create returns the first fresh result in this order. Copy-on-write lets event
	 * loops run while capabilities register new processors.
	 */
	@NonNull
	private final CopyOnWriteArrayList<BaseProcessor> processors = new CopyOnWriteArrayList<>();

	/** connections to the sensor hardware, empty when this sensor is not connected */
	@NonNull
	private final CopyOnWriteArrayList<SensorConnection> connections = new CopyOnWriteArrayList<>();

	/**
	 * Holds the mutable per-sensor bookkeeping. Every read and write in this class happens while
	 * holding the lock on the single instance in the state field.
	 */
	private static class SensorState {
		// true while an automatic firmware upgrade is pending
		boolean autoFwu;

		@Nullable
		Object liveDisplayName;

		/**
		 * Grows by one per onPoll while connecting with counting enabled, and computeTargetState
		 * compares it against leftAtHomeDuration.
		 */
		long leftAtHomeSeconds = 0L; // how long sensor has been left at home
		long connectedPolls = 0L; // if connected, counts # polls has been connected
		long disconnectedPolls = 0L; // if disconnected, counts # polls has been disconnected

		/**
		 * Written only by connectionListener, holding the aggregate of all current connections.
		 */
		@NonNull
		ConnectionState connectionState = ConnectionState.DISCONNECTED;

		/**
		 * -1 marks no index assigned. onProcessorEvent resets it to -1 on sensor event 5.
		 */
		int fitDeviceIndex = -1;
	}

	/**
	 * Built once from the model name with spaces removed, so a model name "Foo Bar" gives
	 * StdSensor-FooBar.
	 */
	@NonNull
	protected final String tag;
	/**
	 * Keys this sensor in broadcasts, in config lookups for display name, crank length and gear
	 * config, and in connection requests.
	 */
	private final int sensorId;
	@NonNull
	private final ConnectionParamsSet device;

	@NonNull
	private final SensorHost host;

	/**
	 * The sensor is available while at least one reason is held. Being a set, adding a reason
	 * twice and removing it once leaves the sensor unavailable.
	 */
	@NonNull
	private final CopyOnWriteArraySet<String> availabilityReasons = new CopyOnWriteArraySet<>();

	/**
	 * Keys of the current requesters. A key requested twice is stored once, so a single release
	 * removes it.
	 */
	@NonNull
	private final CopyOnWriteArraySet<Object> clients = new CopyOnWriteArraySet<>();

	/**
	 * One adapter implements every processor host interface by delegating to the outer sensor. A
	 * single instance is shared by all processors, so they see the same sensor state.
	 */
	private class ProcessorCallbacks implements BaseProcessor.ProcessorHost, MelnomexProcessor.MelnomexConfig, BikeSpeedProcessor.SpeedProcessorConfig, BikePowerProcessor.BikeSensorHost,
	SmoothedProcessor.ConnectableProcessorHost, BarometerElevationProcessor.BarometerSettings, MelnomexSerialCheckProcessor.MelnomexSerialCheckListener, RflktProcessor.Config,
	StdActivityDownloadProcessor.ProcessorHost, BikeCadenceProcessor.BikeCadenceConfig, MelnomexAdvancedProcessor.Host, RemoteSensorProcessor.RemoteSensorHost,
	DeviceInfoProcessor.DeviceInfoHost, FirmwareVersionProcessor.Host, FirmwareUpgradeProcessor.Callbacks, CruxCapabilityProcessor.CruxCapabilityHost,
	PioneerPmProcessor.PioneerHost, WahooSensorDiagnosticProcessor.WahooDiagnosticHost, ManualZeroProcessor.ManualZeroHost, StdConnectionProcessor.ConnectionHost {

		@NonNull
		@Override
		public Context getHostContext() {
			return host.getContext();
		}

		@NonNull
		@Override
		public DeviceType getDeviceType() {
			return device.getDeviceType();
		}

		@NonNull
		@Override
		public DeviceType getUpgradeSource() {
			return getDeviceType();
		}

		@Override
		public int getHostSensorId() {
			return StdSensor.this.getSensorId();
		}

		@NonNull
		@Override
		public String getName2() {
			return StdSensor.this.getModelName();
		}

		/**
		 * Delegates to release, so it returns true only when this key was the last client.
		 */
		@Override
		public boolean hideProgress(@NonNull Object key) {
			return StdSensor.this.release(key);
		}

		/**
		 * Goes through onFwuStatusChanged, which can start an upgrade or restart connections while
		 * autoFwu is set.
		 */
		@Override
		public void refresh() {
			onFwuStatusChanged();
		}

		/**
		 * Delegates to request, so it returns true only when this key is the first client.
		 */
		@Override
		public boolean isSensorReady(@NonNull Object key) {
			return StdSensor.this.request(key);
		}

		@NonNull
		@Override
		public Collection<SensorConnection> getSources() {
			return getConnections();
		}

		@Override
		public boolean isPaired() {
			return PartnerAuth.getInstance().isRegistered(StdSensor.this);
		}

		@Nullable
		@Override
		public String getDeviceName() {
			return StdSensor.this.getSubtitle();
		}

		@Override
		public boolean isConnected() {
			return isConnectedState();
		}

		/**
		 * A null workout state (no workout) counts as false.
		 */
		@Override
		public boolean isAutoStart() {
			Boolean workoutActive = getHost().isWorkoutActive();
			return workoutActive != null && workoutActive;
		}

		@Override
		public boolean isMoving() {
			// Reports the same active-workout flag as isAutoStart.
			return isAutoStart();
		}

		@Nullable
		@Override
		public Boolean getTiltEnabled() {
			// Without the advanced processor the answer is FALSE. For Melnomex types it follows
			// the connection state of the CLIMB remote entry, or null when that entry is not
			// present. Otherwise it follows this sensor's own aggregate state.
			if (getProcessor(MelnomexAdvancedProcessor.class) == null) {
				return Boolean.FALSE;
			}

			if (getSensorType().isMelnomex(false)) {
				RemoteSensor llama = StdSensor.this.getSensorEntries(false).stream()
						.filter(entry -> entry.getProductType() == DeviceType.WAHOO_MELNOMEX_CLIMB)
						.findFirst().orElse(null);
				if (llama != null) {
					return llama.getConnectionState().isConnected();
				}
				return null;
			}

			return getConnectionState().isConnected();
		}

		@Override
		public boolean isSpinningDown() {
			// False when no spin-down processor has been registered.
			StdSpinDownProcessor proc0 = StdSensor.this.getProcessor(StdSpinDownProcessor.class);
			return proc0 != null && proc0.getState().isActive();
		}

		@NonNull
		@Override
		public DeviceConstants.DeviceType getConnectorDeviceType() {
			// Returns the params set's sensor type. The outer getDeviceType returns the same
			// value, while this class's getDeviceType returns the params' device type.
			return device.getSensorType();
		}

		@Override
		public int getFitDeviceIndex() {
			return StdSensor.this.getFitDeviceIndex();
		}

		@NonNull
		@Override
		public SensorFwuStatus getFwuStatus() {
			return StdSensor.this.getFwuStatus();
		}

		@Override
		public void onRemoteSensorAdded(int eventNo) {
			// Forwards to the onHostEvent hook, which is empty here.
			StdSensor.this.onHostEvent(eventNo);
		}

		@Override
		public void onInfoUpdate(@NonNull InfoType infoType, @NonNull String value) {
			StdSensor.this.onDeviceInfoUpdated(infoType, value);
		}

		@Nullable
		@Override
		public String getInfo(@NonNull InfoType infoType) {
			// Null until a DeviceInfo capability has produced a DeviceInfoProcessor, and again
			// after the connections are released.
			DeviceInfoProcessor proc0 = StdSensor.this.getProcessor(DeviceInfoProcessor.class);
			return proc0 == null ? null : proc0.getDeviceInfo(infoType);
		}

		@Nullable
		@Override
		public String getSerialNumber(@NonNull InfoType infoType) {
			// Same lookup as getInfo.
			return getInfo(infoType);
		}

		@Nullable
		@Override
		public Capability getCapability(@NonNull CapabilityType capabilityType) {
			return StdSensor.this.findCapability(capabilityType);
		}

		@Nullable
		@Override
		public Capability getComponent(@NonNull CapabilityType capabilityType) {
			// Same lookup as getCapability, which searches every connection.
			return getCapability(capabilityType);
		}

		/**
		 * Any non-null workout state counts, including FALSE.
		 */
		@Override
		public boolean isCalibrateInWorkout() {
			return StdSensor.this.getHost().isWorkoutActive() != null;
		}

		@Nullable
		@Override
		public String getFwuVersion() {
			return StdSensor.this.getFwuVersion();
		}
	}

	@NonNull
	private final ProcessorCallbacks processorCallbacks = new ProcessorCallbacks();

	public static class PriorityLevels {

		@Retention(RetentionPolicy.SOURCE)
		public @interface PriorityLevel {}

		public static final int PRIORITY_0 = 0;

		public static final int PRIORITY_1 = 1;

		public static final int PRIORITY_2 = 2;

		public static final int PRIORITY_3 = 3;

		public static final int PRIORITY_4 = 4;

	}

	@NonNull
	private final SensorState state = new SensorState();

	@NonNull
	private final SensorConnection.ConnectionOptions connectionListener = new SensorConnection.ConnectionOptions() {
		@Override
		public void onConnectionStateChanged(@NonNull SensorConnection sensorConnection, @NonNull ConnectionState state) {
			Log2.debug(tag, "<< SensorConnection onSensorConnectionStateChanged", sensorConnection, state);
			ConnectionState newState = aggregateConnectionState(connections);

			ConnectionState oldState;
			// Reading and replacing under one lock means two racing callbacks cannot both see the
			// same old state.
			synchronized (StdSensor.this.state) {
				oldState = StdSensor.this.state.connectionState;
				StdSensor.this.state.connectionState = newState;
			}
			// The notification runs outside the lock and only when the aggregate really changed,
			// so processors and the host get one call per transition.
			if (oldState != newState) {
				StdSensor.this.onConnectionStateChanged(oldState, newState);
			}
		}

		@Override
		public void onDeviceError(@NonNull SensorConnection sensorConnection, @NonNull DeviceStatus.BtleError btleError) {
			// Only logged. Connection state changes arrive through onConnectionStateChanged.
			Log2.error(tag, "<< SensorConnection onSensorConnectionError", sensorConnection, btleError);
		}

		@Override
		public void onCapabilityDetected(@NonNull SensorConnection connection, @NonNull CapabilityType capabilityType) {
			onNewCapabilityDetected(connection, capabilityType);
		}
	};

	@NonNull
	private final int[] rssiThresholds = new int[] { -90, -70, -50, Integer.MAX_VALUE };

	/**
	 * Precondition: no connections are open, so callers release first. Opens one connection per
	 * preferred param, each with the shared listener, the current track config and this sensor id.
	 */
	private void requestAllSensorConnections() {
		Log2.assertTrue(connections.isEmpty(), "sensors must be empty");

		CruxTrackCfg trackCfg = StdCfgManager.getInstance().getTrackCfg();
		for (ConnectionParams connectionParams : getAllPreferredParams()) {
			Log2.verbose(tag, "requestAllSensorConnections", connectionParams);
			SensorConnection sensorConnection = HardwareConnectorManager.getInstance().requestSensorConnectionWithConfig(connectionParams, trackCfg, sensorId);
			sensorConnection.addListener(connectionListener);
			connections.add(sensorConnection);
		}

		Log2.verbose(tag, "requestAllSensorConnections", connections.size());
	}

	/**
	 * Returns true and broadcasts only on the change from no clients to one. No connection is
	 * opened here; the next onPoll does that through updateConnection.
	 */
	public boolean request(@NonNull Object key) {
		Log2.info(tag, "request", key);
		boolean isAnyClient0 = hasClients();

		clients.add(key);
		Log2.info(tag, "request clients=", LogFormat.toDisplayString(clients));

		if (!isAnyClient0) {
			StdSensorReceiver.sendRequestedChanged(getContext(), getSensorId(), true);
			return true; // we just became a client
		}

		return false;
	}

	/**
	 * Connections close and the broadcast goes out only when the last client leaves. Releasing an
	 * unknown key changes nothing and returns false.
	 */
	public boolean release(@NonNull Object key) {
		Log2.info(tag, "release", key);

		boolean isAnyClient1 = hasClients();
		clients.remove(key);
		Log2.info(tag, "release clients=", LogFormat.toDisplayString(clients));
		boolean isAnyClient2 = hasClients();

		if (isAnyClient1 && !isAnyClient2) {
			releaseAllSensorConnections();
			StdSensorReceiver.sendRequestedChanged(getContext(), getSensorId(), false);
			return true; // we just became released
		}

		return false;
	}

	/**
	 * Drops all clients and connections without sending the requested-changed broadcast that
	 * release sends.
	 */
	public void releaseAll() {
		Log2.info(tag, "releaseAll");
		clients.clear();
		releaseAllSensorConnections();
	}

	@NonNull
	private static DeviceStatus.ConnectionState aggregateConnectionState(@NonNull CopyOnWriteArrayList<SensorConnection> connections) {
		if (connections.isEmpty()) {
			return DeviceStatus.ConnectionState.DISCONNECTED;
		}

		int sum = 0;
		for (SensorConnection connection : connections) {
			switch (connection.getState()) {
			case DISCONNECTED:
				sum = Math.max(sum, 0);
				break;
			case DISCONNECTING:
				sum = Math.max(sum, 1);
				break;
			case CONNECTING:
				sum = Math.max(sum, 2);
				break;
			case CONNECTED:
				sum = Math.max(sum, 3);
				break;
			}
		}

		switch (sum) { // the most advanced state among the connections wins
		case 0:
			return DeviceStatus.ConnectionState.DISCONNECTED;
		case 1:
			return DeviceStatus.ConnectionState.DISCONNECTING;
		case 2:
			return DeviceStatus.ConnectionState.CONNECTING;
		case 3:
			return DeviceStatus.ConnectionState.CONNECTED;
		default:
			Log2.reportAssertion(sum);
			return DeviceStatus.ConnectionState.DISCONNECTED;
		}
	}

	@NonNull
	public static String buildDisplayName(@NonNull Context context, int sensorId, @NonNull DeviceType sensorType, @Nullable Integer rssi) {
		String set = StdCfgManager.getInstance().getDisplayName(null, sensorId);
		String configDisplayName = TextUtils.isEmpty(set) ? SensorResources.getProductName(context, sensorType) : set;
		return rssi == null || rssi < 0 ? configDisplayName : configDisplayName + " " + rssi;
	}

	@SuppressLint("SwitchIntDef")
	public void onProcessorEvent(int counter, int counterEvent, int sensorEvent) {
		switch (sensorEvent) {
		case 5:
			setFitDeviceIndex(-1);
			break;
		}
		for (BaseProcessor processor : processors) {
			processor.onSensorData(counter, counterEvent, sensorEvent);
		}
	}

	/**
	 * Requests or releases the sensor connections so that they match the target state.
	 */
	private void updateConnection(boolean defaultAutoStart, boolean connecting, int leftAtHomeDuration) {
		boolean connected = !connections.isEmpty();
		boolean shouldBeConnected = computeTargetState(defaultAutoStart, connecting, leftAtHomeDuration);
		if (connected != shouldBeConnected) {
			if (shouldBeConnected) {
				ConnectionParamsSet device = getDeviceParams();

				// The protocol params are merged only when the set already holds ANT id 11 or 12.
				if (device.hasAntId(11) || device.hasAntId(12)) {
					int deviceNumber = getDeviceNumber();
					requestProtocolConnections(deviceNumber);
				}

				requestAllSensorConnections();
			}
			else {
				releaseAllSensorConnections();
			}
		}
	}

	/**
	 * The target state for the connections to the sensor: false without clients, or when neither connected nor allowed to
	 * auto-start, or when the left-at-home timeout is reached.
	 */
	private boolean computeTargetState(boolean defaultAutoStart, boolean connecting, int leftAtHomeDuration) {
		if (!hasClients()) {
			return false;
		}
		else if (!connecting) {
			if (!defaultAutoStart) {
				Log2.verbose(tag, "getTargetState connecting not allowed");
				return false;
			}
			else {
				synchronized (state) {
					if (leftAtHomeDuration > 0 && state.leftAtHomeSeconds > leftAtHomeDuration) {
						Log2.verbose(tag, "getTargetState left-at-home timeout reached");
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Merges the protocol connection params for the given device number into this sensor. Returns true if any of them was
	 * newly merged or any param of the sensor is claimed.
	 */
	private boolean requestProtocolConnections(int deviceNumber) {
		boolean someoneRequestedAntSensor = false;
		someoneRequestedAntSensor |= requestConnectionParams(new AntConnectionParams(11, deviceNumber, 0)).isNewlyMerged();
		someoneRequestedAntSensor |= requestConnectionParams(new AntConnectionParams(12, deviceNumber, 0)).isNewlyMerged();
		someoneRequestedAntSensor |= requestConnectionParams(new AntConnectionParams(1, deviceNumber, 0)).isNewlyMerged();

		for (ConnectionParams connectionParams : device.getParams()) {
			someoneRequestedAntSensor |= connectionParams.isClaimed();
		}

		return someoneRequestedAntSensor;
	}

	/** Release all the connections and processors that we have at the moment */
	private void releaseAllSensorConnections() {
		for (SensorConnection cnx : connections) {
			Log2.info(tag, "releaseAllSensorConnections disconnect", cnx);
			cnx.disconnect();
		}
		connections.clear();

		// processors
		for (BaseProcessor processor : processors) {
			PreferredProcessorManager.getInstance().unregister(processor);
			processor.onReset();
		}
		processors.clear();
		processorsByClass.clear();
	}

	@Nullable
	private Capability findCapability(@NonNull CapabilityType capabilityType) {
		for (SensorConnection connection : connections) {
			Capability capability = connection.findCapability(capabilityType);
			if (capability != null) {
				return capability;
			}
		}
		return null;
	}

	/**
	 * No connection is opened here. The sensor connects only after a client requests it and onPoll
	 * runs.
	 */
	public StdSensor(int sensorId, @NonNull ConnectionParamsSet device, @NonNull SensorHost host) {
		this.sensorId = sensorId;
		this.device = device;
		this.host = host;

		tag = "StdSensor-" + device.getDisplayName().replaceAll(" ", "");
		Log2.verbose(tag, "StdSensor", this.sensorId, device);
	}

	@NonNull
	public String getKey() {
		return device.getId();
	}

	@NonNull
	public ConnectionParamsSet getDeviceParams() {
		return device;
	}

	@NonNull
	public SensorHost getHost() {
		return host;
	}

	@NonNull
	public DeviceType getSensorType() {
		return device.getDeviceType();
	}

	@NonNull
	public DeviceConstants.DeviceType getDeviceType() {
		return device.getSensorType();
	}

	@Nullable
	public SensorConnection getFirstConnection() {
		return connections.isEmpty() ? null : connections.get(0);
	}

	@NonNull
	public Collection<SensorConnection> getConnections() {
		// Returns the live list, not a copy. Iterating it walks a snapshot, so connections added
		// during the loop are not seen.
		return connections;
	}

	@NonNull
	public DeviceStatus.ConnectionState getConnectionState() {
		synchronized (state) {
			return state.connectionState;
		}
	}

	/**
	 * Reads the aggregate state under the state lock.
	 */
	public boolean isConnectedState() {
		return getConnectionState().isConnected();
	}

	public boolean isTransitioning() {
		return getConnectionState().isConnecting();
	}

	public long getConnectedPolls() {
		synchronized (state) {
			return state.connectedPolls;
		}
	}

	/**
	 * Restarts the left-at-home count, so computeTargetState allows auto-connecting again.
	 */
	void resetLeftAtHomeDuration() {
		Log2.info(tag, "resetLeftAtHomeDuration");
		synchronized (state) {
			state.leftAtHomeSeconds = 0L;
		}
	}

	/**
	 * While any availability reason is held, the stored maximum from the params set is used.
	 * Otherwise the best live reading wins, with 0 skipped: connections at -70, 0 and -55 give
	 * -55. No readings give 0.
	 */
	public int getMaxRssi() {
		if (!availabilityReasons.isEmpty()) {
			return device.getMaxRssi();
		}

		int rssi = Integer.MIN_VALUE;
		for (SensorConnection connection : connections) {
			int current = connection.getRssi();
			rssi = current == 0 ? rssi : Math.max(rssi, current);
		}

		return rssi == Integer.MIN_VALUE ? 0 : rssi;
	}

	public boolean hasClients() {
		return clients.size() > 0;
	}

	public boolean supportsParams(@NonNull ConnectionParams params) {
		return device.containsParams(params);
	}

	@NonNull
	public ConnectionParamsSet.MergeResult requestConnectionParams(@NonNull ConnectionParams params) {
		ConnectionParamsSet.MergeResult result = device.merge(params);
		if (result.isNewlyMerged()) {
			PartnerAuth.getInstance().addDevice(getDeviceParams());
			StdSensorReceiver.sendMerged(getContext(), getSensorId());
		}
		return result;
	}

	/**
	 * Returns 0 when there is no reading, otherwise the index of the first threshold above rssi,
	 * plus one. -45 gives 4, capped at 3 while connected. Only rssi equal to MAX_VALUE passes
	 * every threshold and reaches the assertion.
	 */
	public int getRssiLevel() {
		int rssi = getMaxRssi();

		if (rssi == 0) {
			return 0;
		}

		for (int x = 0; x < rssiThresholds.length; x++) {
			if (rssi < rssiThresholds[x]) {
				int levelX = x + 1;
				return isConnectedState() ? Math.min(levelX, 3) : levelX;
			}
		}

		Log2.reportAssertion("strange rssi " + rssi);

		return 0;
	}

	@Nullable
	public String getSubtitle() {
		return null;
	}

	@NonNull
	public String getDisplayName() {
		return getFullName(false);
	}

	@NonNull
	public String getFullName(boolean avoidNonSensorDevices) {
		String set = StdCfgManager.getInstance().getDisplayName(null, getSensorId());
		String configDisplayName = TextUtils.isEmpty(set) ? SensorResources.getProductName(host.getContext(), getSensorType()) : set;

		configDisplayName = configDisplayName.trim();

		if (avoidNonSensorDevices) {
			int deviceNumber = getDeviceNumber();
			return deviceNumber >= 0 ? configDisplayName + " " + deviceNumber : configDisplayName;
		}
		else {
			return configDisplayName;
		}
	}

	public void setLiveDisplayName(@Nullable Object live) {
		Log2.verbose(tag, "setLiveDisplayName", live);
		synchronized (state) {
			state.liveDisplayName = live;
		}
	}

	@NonNull
	@Override
	public String getName() {
		// Always the product name; any configured display name is ignored.
		return SensorResources.getProductName(getContext(), getSensorType());
	}

	/**
	 * Broadcasts only when the first reason arrives. Adding a reason that is already held, or
	 * adding while other reasons exist, sends nothing.
	 */
	public void addAvailability(@NonNull String reason) {
		Log2.verbose(tag, "setAvailable", reason);
		boolean before = isAvailable();
		availabilityReasons.add(reason);
		if (!before) {
			StdSensorReceiver.sendAvailabilityChanged(processorCallbacks.getHostContext(), sensorId, true);
		}
	}

	/**
	 * A null reason clears every reason. The broadcast goes out only when availability actually
	 * flips, carrying the new value.
	 */
	public void removeAvailability(@Nullable String reason) {
		Log2.info(tag, "setUnavailable", reason);
		boolean before = isAvailable();
		if (reason != null) {
			availabilityReasons.remove(reason);
		}
		else {
			availabilityReasons.clear();
		}
		boolean after = isAvailable();
		if (before != after) {
			StdSensorReceiver.sendAvailabilityChanged(host.getContext(), sensorId, after);
		}
	}

	public boolean isAvailable() {
		return !availabilityReasons.isEmpty();
	}

	public boolean isBuiltInOnly() {
		return getDeviceParams().isBuiltInOnly();
	}

	@NonNull
	protected Context getContext() {
		return getHost().getContext();
	}

	public int getFitDeviceIndex() {
		synchronized (state) {
			return state.fitDeviceIndex;
		}
	}

	@Override
	public void setFitDeviceIndex(int fitDeviceIndex) {
		synchronized (state) {
			state.fitDeviceIndex = fitDeviceIndex;
		}
	}

	public int getSensorId() {
		return sensorId;
	}

	@Override
	public int getSportType() {
		return getSensorId();
	}

	/**
	 * Called if the connection state has changed. Informs the processors and the host, and broadcasts the new state.
	 *
	 * @param oldState
	 *                     The previous state of the connection.
	 * @param newState
	 *                     The current state of the connection.
	 */
	@CallSuper
	protected void onConnectionStateChanged(@NonNull ConnectionState oldState, @NonNull ConnectionState newState) {
		Log2.info(tag, "onConnectionStateChanged", oldState, ">>", newState);

		// Runs from connectionListener outside the state lock, in the order processors, host, then
		// broadcast.
		for (BaseProcessor processor : processors) {
			processor.onConnectionStateChanged(newState);
		}

		getHost().onConnectionChanged(this, newState);

		// notify listeners
		StdSensorReceiver.sendConnectionStateChanged(getContext(), getSensorId(), newState);
	}

	protected void onAttached() {
	}

	protected void onHostEvent(int eventNo) {
	}

	/**
	 * Processors see every info value first. A manufacturer name matching key 48 merges the
	 * protocol params, and when any was new or claimed, all connections and processors are rebuilt
	 * so the new params take part.
	 */
	@CallSuper
	protected void onDeviceInfoUpdated(@NonNull InfoType infoType, @NonNull String value) {
		for (BaseProcessor processor : processors) {
			processor.onMessage(infoType, value);
		}

		switch (infoType) {
		case MANUFACTURER_NAME:
			// manufacturer 48 is handled as a Pioneer pedal monitor
			if (value.equals(CruxFitManufacturer.getKey(48))) {
				int deviceNumber = getDeviceNumber();
				boolean originallyConnectedByOtherWindow = requestProtocolConnections(deviceNumber);
				if (originallyConnectedByOtherWindow) {
					Log2.verbose(tag, "onDeviceInfo PioneerPedalMonitor re-request sensor connections");
					releaseAllSensorConnections();
					requestAllSensorConnections();
				}
			}
			break;
		}
	}

	/**
	 * Looks up the capability on the connection that reported it and casts it to the type each
	 * processor expects. The capability-detected broadcast at the end is skipped only by the
	 * branches that return early.
	 */
	protected void onNewCapabilityDetected(
			@NonNull SensorConnection sensorConnection,
			@NonNull CapabilityType capabilityType) {

		Log2.info(tag, "onNewCapabilityDetected", sensorConnection, capabilityType);

		ProcessorCallbacks processorHost = processorCallbacks;

		Capability capability = sensorConnection.findCapability(capabilityType);

		switch (capabilityType) {

		case Accelerometer:
			registerProcessor(new AccelProcessor(processorHost, (Accelerometer) capability));
			break;
		case Battery:
			// One battery processor serves the whole sensor, and later battery sources attach to
			// it instead of registering a second one.
			BatteryProcessor batteryProcessor = getProcessor(BatteryProcessor.class);
			if (batteryProcessor == null) {
				registerProcessor(new BatteryProcessor(processorHost, (SpeedSensor) capability));
			}
			else {
				batteryProcessor.attachBattery((SpeedSensor) capability);
			}
			break;
		case BatteryPercent:

			batteryProcessor = getProcessor(BatteryProcessor.class);
			if (batteryProcessor == null) {
				registerProcessor(new BatteryProcessor(processorHost, (CadenceSensor) capability));
			}
			else {
				batteryProcessor.attachBatteryPercent((CadenceSensor) capability);
			}
			break;
		case BikePower:
			// Helper instances are skipped with a return, so no processor is made and no broadcast
			// is sent.
			if (capability instanceof BikeSensorHelper) {
				Log2.verbose(tag, "onNewCapabilityDetected", capability, "ignored to avoid conflict with CruxCapability");
				return;
			}
			registerProcessor(new BikePowerProcessor(processorHost, (CrankPowerSensor) capability));
			break;
		case BoltFile:
			registerProcessor(new BoltFileProcessor(processorHost, (BoltFileTransferManager) capability));
			break;
		case BoltSensor:
			BoltSensorManager controlledSensor = (BoltSensorManager) capability;
			registerProcessor(new RemoteSensorProcessor(processorHost, controlledSensor));
			batteryProcessor = getProcessor(BatteryProcessor.class);
			if (batteryProcessor == null) {
				registerProcessor(new BatteryProcessor(processorHost, controlledSensor));
			}
			else {
				batteryProcessor.attachBolt(controlledSensor);
			}
			break;
		case BikeRadar:
			registerProcessor(new BikeRadarProcessor(processorHost, (RadarSensor) capability));
			break;
		case CalibrationStatus:
			registerProcessor(new CalibrationStatusProcessor(processorHost, (app.device.api.CalibrationControl) capability));
			break;
		case ConfirmConnection:
			registerProcessor(new ConfirmConnectionProcessor(processorHost, (DeviceConnection) capability));
			break;
		case Connection:
			registerProcessor(new StdConnectionProcessor(processorHost, (ConnectionStatus) capability));
			break;
		case CrankLength:
			registerProcessor(new StdCrankLengthProcessor(processorHost, (FeatureControl) capability));
			break;
		case RunCalibration:
			registerProcessor(new RunCalibrationProcessor(processorHost, (AsyncOperation) capability));
			break;
		case CrankRevs:
			if (capability instanceof CrankRevsHelper) {
				Log2.verbose(tag, "onNewCapabilityDetected", capability, "ignored to avoid conflict with CruxCapability");
				return;
			}
			registerProcessor(new BikeCadenceProcessor(processorHost, (TorqueControl) capability));
			break;
		case CruxCapability:
			registerProcessor(new CruxCapabilityProcessor(processorHost, (TrackControl) capability));
			break;
		case DeviceInfo:
			// The replay also reaches the DeviceInfoProcessor just registered, because it is
			// already in the list.
			DeviceInformation deviceInformation = (DeviceInformation) capability;
			registerProcessor(new DeviceInfoProcessor(processorHost, deviceInformation));
			// The processors registered before it (e.g. on the file capability) learn what was read
			// before it, as they learn later reads.
			for (InfoType infoType : InfoType.values()) {
				String info = deviceInformation.getInfo(infoType);
				if (info == null) continue;
				for (BaseProcessor processor : processors) {
					processor.onMessage(infoType, info);
				}
			}
			break;
		case DeviceTap:
			registerProcessor(new DeviceTapProcessor(processorHost, (ProtocolMode) capability));
			break;
		case FirmwareUpgrade:
			registerProcessor(new FirmwareUpgradeProcessor(processorHost, (SensorCounter) capability));
			break;
		case FirmwareVersion:
			registerProcessor(new FirmwareVersionProcessor(processorHost, (SensorInfo) capability));
			break;
		case GenericPower:
			registerProcessor(new GenericPowerProcessor(processorHost, (PowerMeter) capability));
			break;
		case FEMeasurement:
			registerProcessor(new StdFEMeasurementProcessor (processorHost, (app.device.machine.MetricsControl) capability));
			break;
		case FEState:
			registerProcessor(new StdFEStateProcessor(processorHost, (WorkoutControl) capability));
			break;
		case FEType:
			registerProcessor(new StdFETypeProcessor(processorHost, (EquipmentControl) capability));
			break;
		case FESensorInput:
			registerProcessor(new StdFESensorInputProcessor(processorHost, (RangeValidator) capability));
			break;
		case GenericSpeed:
			registerProcessor(new GenericSpeedProcessor(processorHost, (GenericSpeedSensor) capability));
			break;
		case GenericCadence:
			registerProcessor(new GenericCadenceProcessor(processorHost, (GenericCadenceSensor) capability));
			break;
		case GenericGrade:
			registerProcessor(new GradeProcessor(processorHost, (GradeSensor) capability));
			break;
		case Gps:
			// All three processors read the same provider.
			LocationProvider locationProvider = (LocationProvider) capability;
			registerProcessor(new GpsSpeedProcessor(processorHost, locationProvider));
			registerProcessor(new LocationProcessorGps(processorHost, locationProvider));
			registerProcessor(new GpsElevationProcessor(processorHost, locationProvider));
			break;
		// Unlike the helper cases this breaks rather than returns, so no processor is made but the
		// broadcast is still sent.
		case GearSelection:
			Log2.verbose(tag, "onNewCapabilityDetected", capability, "ignored to avoid conflict with CruxCapability");
			break;
		case Heartrate:
			if (capability instanceof HeartrateHelper) {
				Log2.verbose(tag, "onNewCapabilityDetected", capability, "ignored to avoid conflict with CruxCapability");
				return;
			}
			registerProcessor(new HeartrateProcessor(processorHost, (RollerSensor) capability));
			break;
		case Melnomex:
			registerProcessor(new MelnomexProcessor(processorHost, (TrainerControl) capability));
			break;
		case MelnomexAdvanced:
			registerProcessor(new MelnomexAdvancedProcessor(processorHost, (app.device.api.DataResults) capability));
			break;
		case MelnomexBike:
			registerProcessor(new MelnomexBikeProcessor(processorHost, (GearControl) capability));
			break;
		case MelnomexCfg:
			registerProcessor(new MelnomexCfgProcessor(processorHost, (TrainerFeatures) capability));
			break;
		case MelnomexSerialCheck:
			registerProcessor(new MelnomexSerialCheckProcessor(processorHost, (SpindownTask) capability));
			break;
		case Lev:
			registerProcessor(new LevProcessor(processorHost, (LevSensor) capability));
			break;
		case Moxy:
			registerProcessor(new MoxyProcessor(processorHost, (SerialControl) capability));
			break;
		case PioneerPedalMonitor:
			// A single Pioneer processor is kept, and any further capability is handed to it.
			int deviceNumber = getDeviceNumber();
			PioneerPmProcessor pioneerPmProcessor = getProcessor(PioneerPmProcessor.class);
			if (pioneerPmProcessor == null) {
				registerProcessor(new PioneerPmProcessor(processorHost, (AntSensor) capability, deviceNumber));
			}
			else {
				pioneerPmProcessor.registerCap((AntSensor) capability);
			}
			break;
		case PressureCapability:
			registerProcessor(new BarometerElevationProcessor(processorHost, (LocationSource) capability));
			break;
		case Rflkt:
			registerProcessor(new RflktProcessor(processorHost, (TrainerController) capability));
			break;
		case DalvaTix:
			registerProcessor(new StdDalvaTixProcessor(processorHost, (SensorSource) capability));
			break;
		case Headwind:
			registerProcessor(new HeadwindProcessor(processorHost, (ControlProtocol) capability));
			break;
		case ActivityControl:
			registerProcessor(new StdActivityControlProcessor(processorHost, (ActivityControl) capability));
			break;
		case ActivityDownload:
			registerProcessor(new StdActivityDownloadProcessor(processorHost, (ActivityDownload) capability));
			break;
		case RunSpeed:
			registerProcessor(new RunSpeedProcessor(processorHost, (TimedSensor) capability));
			break;
		case RunSmoothness:
			registerProcessor(new RunSmoothnessProcessor(processorHost, (PowerSensor) capability));
			break;
		case RunStepRate:
			registerProcessor(new RunCadenceProcessor(processorHost, (TrackSensor) capability));
			break;
		case ManualZeroCalibration:
			registerProcessor(new ManualZeroProcessor(processorHost, (ValueSource) capability));
			break;
		case ButtonInput:
			// Other sensor types get no processor, but the broadcast is still sent.
			if (getSensorType() == DeviceType.SHIMANO_DI2) {
				registerProcessor(new ShiftingProcessor(processorHost, (ButtonControl) capability));
			}
			break;
		case SpinDown:
			registerProcessor(new StdSpinDownProcessor(processorHost, (Trainer) capability));
			break;
		case SpinDownAdvanced:
			registerProcessor(new SpinDownAdvancedProcessor(processorHost, (ErgTrainer) capability));
			break;
		case TemperatureCapability:
			registerProcessor(new StdTemperatureProcessor(processorHost, (TemperatureSensor) capability));
			break;
		case WahooSensorDiagnostic:
			registerProcessor(new WahooSensorDiagnosticProcessor(processorHost, (CommandChannel) capability));
			break;
		case WheelRevs:
			if (capability instanceof WheelRevsHelper) {
				Log2.verbose(tag, "onNewCapabilityDetected", capability, "ignored to avoid conflict with CruxCapability");
				return;
			}
			registerProcessor(new BikeSpeedProcessor(processorHost, (app.device.api.WorkoutControl) capability));
			break;
		// Unknown types are logged and still broadcast.
		default:
			Log2.warn(tag, "connectProcessor unhandled CapabilityType", capabilityType);
			break;
		}

		Log2.info(tag, "connectProcessor", processorsByClass.size(), "processors");

		StdSensorReceiver.sendCapabilityDetected(getContext(), sensorId, capabilityType);
	}

	/**
	 * Registers the processor under its class and each superclass up to {@link BaseProcessor}, unless already taken.
	 */
	protected synchronized void registerProcessor(@NonNull BaseProcessor processor) {
		// Example: for C extends B extends BaseProcessor, the processor is keyed under C and B. If
		// B is already taken, only C points to it. If both are taken, it is not added to the list,
		// although it was already registered with the PreferredProcessorManager.
		Class processorClass = processor.getClass();
		PreferredProcessorManager.getInstance().register(processor);
		boolean added = false;
		// The walk stops at BaseProcessor, which every argument extends, so the loop never reaches
		// Object.
		for (; !processorClass.equals(BaseProcessor.class); processorClass = processorClass.getSuperclass()) {
			if (!processorsByClass.containsKey(processorClass)) {
				if (!added) {
					processors.add(processor);
					added = true;
				}
				processorsByClass.put(processorClass, processor);
			}
			else {
				Log2.warn(tag, "registerProcessor already registered", processorClass);
			}
		}
	}

	@Nullable
	@Override
	public app.fit.session.DataResults create(@NonNull CruxDefn defn) {
		app.fit.session.DataResults match = null;

		for (BaseProcessor processor : processors) {
			app.fit.session.DataResults provided = processor.create(defn);
			if (provided != null) {
				if (provided.isFresh()) {
					return provided;
				}
				else if (provided.hasValue() && match == null) {
					match = provided;
				}
			}
		}

		return match;
	}

	/**
	 * Falls back to the given value only when getMaxRssi reports 0, meaning no reading.
	 */
	public int getRssiOr(int rssi) {
		int currentRssi = getMaxRssi();
		return currentRssi != 0 ? currentRssi : rssi;
	}

	@Override
	public int getDeviceNumber() {
		return device.getDeviceNumber();
	}

	public boolean hasParam(@NonNull String uniqueSensorName) {
		return device.hasDeviceName(uniqueSensorName);
	}

	@Override
	public int getAntSensorType() {
		return AntSensorType.fromDeviceType(getDeviceType());
	}

	@Nullable
	public RemoteSensor getBoltEntry(@NonNull CruxBoltSensorId cumulativeId) {
		RemoteSensorProcessor remoteSensorProcessor = getProcessor(RemoteSensorProcessor.class);
		return remoteSensorProcessor == null ? null : remoteSensorProcessor.findBySensorId(cumulativeId);
	}

	@Nullable
	@Override
	public Float getCrankLengthMm() {
		// A configured 0.0 counts as unset and gives null; 172.5 gives 172.5f.
		double crankLength = StdCfgManager.getInstance().getCrankLength(null, getSensorId()).getValue();
		return crankLength != 0.0d ? (float) crankLength : null;
	}

	@Nullable
	@Override
	public CruxElvaRexCfg getGearConfig(int gearNo) {
		// A gear config is read only when the params' capabilities include GearSelection.
		Context context = host.getContext();
		Collection<CapabilityType> connectionCapabilities = getDeviceParams().getCapabilities(context);
		if (connectionCapabilities.contains(CapabilityType.GearSelection)) {
			return StdCfgManager.getInstance().getElvaRexCfg(null, getSensorId(), gearNo);
		}
		return null;
	}

	/**
	 * Passes the profile setting to each processor's onCfgChanged.
	 */
	void notifyProcessorsMetrics(@NonNull ProfileSettingKey setting) {
		for (BaseProcessor processor : processors) {
			processor.onCfgChanged(setting);
		}
	}

	@Nullable
	@Override
	public ValueSource.ValueSnapshot getSensorInfo() {
		// Null until a ManualZeroCalibration capability has produced its processor.
		ManualZeroProcessor proc0 = getProcessor(ManualZeroProcessor.class);
		if (proc0 == null) {
			Log2.verbose(tag, "getManualZeroCalibrationResult no processor");
			return null;
		}
		return proc0.getCalibrationResult();
	}

	@Nullable
	@Override
	public String getStringFor(@NonNull InfoType infoType) {
		return getDeviceInfo(infoType);
	}

	@Nullable
	public String getDeviceInfo(@NonNull InfoType infoType) {
		DeviceInfoProcessor proc0 = getProcessor(DeviceInfoProcessor.class);
		return proc0 != null ? proc0.getDeviceInfo(infoType) : null;
	}

	@NonNull
	@Override
	public SensorProfile getDeviceProfile() {
		// The battery processor serves as the profile, with DEFAULT as a fallback, so callers such
		// as getHealthState never receive null.
		SensorProfile batteryCount = getProcessor(BatteryProcessor.class);
		if (batteryCount == null) {
			Log2.verbose(tag, "getBatteryCount no StdBatteryProcessor");
			batteryCount = SensorProfile.DEFAULT;
		}
		return batteryCount;
	}

	@Nullable
	public <T extends BaseProcessor> T getProcessor(@NonNull Class<T> processorClass) {
		BaseProcessor processor = processorsByClass.get(processorClass);
		return processor != null ? processorClass.cast(processor) : null;
	}

	@NonNull
	public Map<DeviceInfoKey, String> getDeviceInfoMap() {
		// Returns a fresh empty map, not null, when no firmware version processor exists.
		FirmwareVersionProcessor proc = getProcessor(FirmwareVersionProcessor.class);
		return proc != null ? proc.getComponentVersions() : new HashMap<>();
	}

	public boolean startFwu() {
		return startFwuWith(null);
	}

	/**
	 * An error code of 0 counts as success. Without an upgrade processor, meaning no
	 * FirmwareUpgrade capability is detected on the current connections, it returns false at once.
	 */
	public boolean startFwuWith(@Nullable String filePath) {
		Log2.verbose(tag, "startFwu " + (filePath != null ? filePath : ""));

		FirmwareUpgradeProcessor proc = getProcessor(FirmwareUpgradeProcessor.class);
		if (proc == null) {
			Log2.warn(tag, "startFwu no processor, might be ANT+");
			return false;
		}

		int errorCode = filePath != null ? proc.startUpgradeFromFile(filePath) : proc.startUpgrade();
		boolean result = (errorCode == 0);

		Log2.logResult(tag, result, "startFwu", errorCode);
		return result;
	}

	/**
	 * Runs at most once until onFwuStatusChanged clears the flag. Connections are rebuilt with the
	 * flag set so getAllPreferredParams leaves ANT out. Java locks are reentrant, so the nested
	 * lock on state inside getAllPreferredParams does not deadlock.
	 */
	public void beginAutoFwu() {
		synchronized (state) {
			if (state.autoFwu) {
				return;
			}
			state.autoFwu = true;
			Log2.verbose(tag, "setAutoFwu re-request sensor connections");
			releaseAllSensorConnections();
			requestAllSensorConnections();
			onFwuStatusChanged();
		}
	}

	/**
	 * Adds the available capabilities of every connection into the caller's set, so the set ends
	 * up as the union.
	 */
	public void collectCapabilities(@NonNull Set<Capability.CapabilityType> outputCapabilities) {
		for (SensorConnection connection : connections) {
			if (connection != null) {
				outputCapabilities.addAll(connection.getAvailableCapabilities());
			}
		}
	}

	/**
	 * Only connections exposing a Connection capability are refreshed; the others are skipped.
	 */
	public void resetConnections() {
		for (SensorConnection cnx : connections) {
			ConnectionStatus connectionStatus = (ConnectionStatus) cnx.findCapability(Capability.CapabilityType.Connection);
			if (connectionStatus != null) {
				connectionStatus.refreshConnection();
			}
		}
	}

	/**
	 * Adds each connection's capability types into the caller's set, as a union across
	 * connections.
	 */
	public void collectCapabilityTypes(@NonNull Set<CapabilityType> outputCapabilities) {
		for (SensorConnection connection : connections) {
			if (connection != null) {
				outputCapabilities.addAll(connection.getCapabilities());
			}
		}
	}

	@CallSuper
	protected void onFwuStatusChanged() {
		SensorFwuStatus status = getFwuStatus();
		Log2.verbose(tag, "onFwuStatusChanged", status);
		switch (status.getState()) {
		case 4: // available
			synchronized (state) {
				if (state.autoFwu) {
					Log2.verbose(tag, "onFwuStatusChanged AVAILABLE startFwu");
					state.autoFwu = false;
					startFwu();
				}
			}
			break;
		case 2: // up to date
			synchronized (state) {
				if (state.autoFwu) {
					Log2.verbose(tag, "onFwuStatusChanged UP_TO_DATE clear autoFwu, re-request sensor connections");
					state.autoFwu = false;
					releaseAllSensorConnections();
					requestAllSensorConnections();
				}
			}
			break;
		}
		StdSensorReceiver.sendFwuStatusChanged(getContext(), getSensorId());
	}

	@NonNull
	public SensorFwuStatus getFwuStatus() {
		FirmwareVersionProcessor fvp = getProcessor(FirmwareVersionProcessor.class);
		FirmwareUpgradeProcessor fup = getProcessor(FirmwareUpgradeProcessor.class);
		final boolean autoFwu;
		synchronized (state) {
			autoFwu = state.autoFwu;
		}
		return SensorFwuStatus.create(fvp,  fup, autoFwu);
	}

	@Nullable
	public String getFwuVersion() {
		FirmwareVersionProcessor proc = getProcessor(FirmwareVersionProcessor.class);
		return proc == null ? null : proc.getUpdateVersion();
	}

	public int getHealthCheckState() {
		return getHealthState(false);
	}

	/**
	 * While not connected, 9 disconnected polls give 0 and 10 give 1. While connected, most types
	 * give 2. The Melnomex bike asks its processor, and the left pedal with the auto-FWU check
	 * gives 3 when the right pedal entry is disconnected.
	 */
	public int getHealthState(boolean autoFwuCheck) {
		final ConnectionState connectionState;
		final long disconnectedPolls;
		synchronized (state) {
			connectionState = state.connectionState;
			disconnectedPolls = state.disconnectedPolls;
		}

		switch (connectionState) {
		case CONNECTED: {
			int batteryLevel;
			DeviceType sensorType = getSensorType();
			switch (sensorType) {
			case WAHOO_MELNOMEX_BIKE: {
				MelnomexBikeProcessor proc = getProcessor(MelnomexBikeProcessor.class);
				if (proc != null) {
					return proc.getHealthCheckState();
				}
				else {
					Log2.warn(tag, "getHealthCheckState no StdMelnomexBikeProcessor");
				}
				return 2;
			}
			case WAHOO_POWER_PEDALS_LEFT: {
				if (autoFwuCheck) {
					RemoteSensor right = null;
					for (RemoteSensor remoteSensor : new ArrayList<>(getSensorEntries(false))) {
						if (remoteSensor.getProductType() == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
							right = remoteSensor;
							break;
						}
					}

					boolean rightDisconnected =
							right != null &&
							right.getConnectionState() == ConnectionState.DISCONNECTED;
					if (rightDisconnected) {
						return 3;
					}
					else {
						batteryLevel = getDeviceProfile().getBatteryPercent();
						int rightBattery = right != null ? right.getBatteryPercent() : -1;
						boolean anyFault =
								(batteryLevel != -1 && batteryLevel < 20) ||
								(rightBattery != -1 && rightBattery < 20); // -1 when unknown or no right pedal
						return anyFault ? 4 : 2;
					}
				}
				else {
					break;
				}
			}
			case WAHOO_TICKR_FIT:
				break;
			default:
				return 2;
			}

			// Reached only for the left pedal without autoFwuCheck and for WAHOO_TICKR_FIT. For
			// example, a battery percent of 15 gives 4, while 20 or -1 gives 2.
			batteryLevel = getDeviceProfile().getBatteryPercent();
			return batteryLevel != -1 && batteryLevel < 20 ? 4 : 2;
		}
		case CONNECTING:
		case DISCONNECTING:
		case DISCONNECTED:
			return disconnectedPolls < 10 ? 0 : 1;
		default:
			Log2.reportAssertion(connectionState);
			return 3;
		}
	}

	@MainThread
	public void onPoll(long pollCount, @Nullable Boolean countLeftAtHome, boolean defaultAutoStart, int leftAtHomeDuration) {
		ConnectionState connectionState = getConnectionState();
		boolean connected = connectionState.isConnected();
		boolean connecting = connectionState.isConnecting();
		// The connected flag is passed as the connecting argument, so a sensor that is up stays
		// requested even when auto-start is off or the left-at-home timeout has passed.
		updateConnection(defaultAutoStart, connected, leftAtHomeDuration);
		for (BaseProcessor processor : processors) {
			processor.onUpdate(pollCount);
		}
		synchronized (state) {
			if (connected) {
				state.connectedPolls += 1L;
				state.disconnectedPolls = 0L;
			}
			else {
				state.connectedPolls = 0L;
				state.disconnectedPolls += 1L;
			}
			if (leftAtHomeDuration > 0) {
				// The count grows only while connecting with an explicit TRUE. It resets once
				// connected, and it resets on every poll while the timeout is disabled.
				if (connecting) {
					if (countLeftAtHome != null && countLeftAtHome) {
						state.leftAtHomeSeconds += 1L;
					}
				}
				else if (connected) {
					state.leftAtHomeSeconds = 0L;
				}
				// Logs on every 30th poll, for example at pollCount 60.
				if (pollCount % 30L == 0L) {
					Log2.verbose(tag, "onPoll leftAtHomeDurationSec=" + state.leftAtHomeSeconds);
				}
			}
			else {
				state.leftAtHomeSeconds = 0L;
			}
		}
	}

	@NonNull
	@Override
	public String toString() {
		return "StdSensor [" + sensorId + " " + device + "]";
	}

	@Override
	public int hashCode() {
		// Uses only the params set, which keeps it consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((device == null) ? 0 : device.hashCode());
		return result;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same runtime class, so a subclass instance never equals a plain
		// StdSensor with the same params.
		if (!getClass().equals(obj.getClass())) {
			return false;
		}

		StdSensor other = (StdSensor) obj;
		if (device == null) {
			if (other.device != null) {
				return false;
			}
		}
		else if (!device.equals(other.device)) {
			return false;
		}
		return true;
	}

	/**
	 * Return our list of bolt sensors
	 */
	@NonNull
	public Collection<RemoteSensor> getBoltEntries(boolean removedWhenDisconnected) {
		// Returns an empty list rather than null when no remote sensor processor exists.
		RemoteSensorProcessor remoteSensorProcessor = getProcessor(RemoteSensorProcessor.class);
		return remoteSensorProcessor == null ? new ArrayList<>() : remoteSensorProcessor.getSensors(removedWhenDisconnected);
	}

	@Nullable
	public RemoteSensor getSensorEntry(int uniqueSensorId) {
		RemoteSensorProcessor remoteSensorProcessor = getProcessor(RemoteSensorProcessor.class);
		return remoteSensorProcessor == null ? null : remoteSensorProcessor.findRemoteOnlySensor(uniqueSensorId);
	}

	@NonNull
	public Collection<RemoteSensor> getSensorEntries(boolean removedWhenDisconnected) {
		RemoteSensorProcessor remoteSensorProcessor = getProcessor(RemoteSensorProcessor.class);
		return remoteSensorProcessor == null ? new ArrayList<>() : remoteSensorProcessor.getSensorList(removedWhenDisconnected);
	}

	@NonNull
	public Collection<ConnectionParams> getAllPreferredParams() {
		// ANT is allowed only when discovery has it enabled and no automatic firmware upgrade is
		// pending.
		boolean allowAntmode = StdDiscoveryManager.getInstance().isAntEnabled();
		if (allowAntmode) {
			synchronized (state) {
				if (state.autoFwu) { // during an automatic firmware upgrade prefer Bluetooth connection
					Log2.verbose(tag, "getAllPreferredConnectionParams autoFwu mode, prefer BTLE");
					allowAntmode = false;
				}
			}
		}

		return device.getPreferredParams(allowAntmode);
	}

	/**
	 * Passes each session event to every processor's onDataReceived.
	 */
	public void onSessionEvent(@NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent sessionEvent) {
		Log2.verbose(tag, "onSessionEvent", workoutId, sessionEvent);
		for (BaseProcessor processor : processors) {
			processor.onDataReceived(workoutId, sessionEvent);
		}
	}

	/**
	 * Passes the reason to each connection's interrupt. Clients and the connection list are left
	 * unchanged.
	 */
	public void interruptConnections(@NonNull String reason) {
		Log2.verbose(tag, "interrupt");
		for (SensorConnection cnx : getConnections()) {
			((SensorConnectionImpl) cnx).interrupt(reason);
		}
	}

	@NonNull
	public String getModelName() {
		return device.getDisplayName();
	}

	@Nullable
	public Integer getMaxRssiLimit() {
		// The four Melnomex types return 61, and every other type returns null.
		DeviceType sensorType = getSensorType();
		switch (sensorType) {
		case WAHOO_MELNOMEX_BIKE:
		case WAHOO_MELNOMEX:
		case WAHOO_MELNOMEX_CORE:
		case WAHOO_MELNOMEX_SNAP:
			return 61;
		default:
			break;
		}
		return null;
	}

	/**
	 * Passes the setting key to each processor's onSessionChanged.
	 */
	void notifySettingsChanged(@NonNull SettingKey settingKey) {
		for (BaseProcessor processor : processors) {
			processor.onSessionChanged(settingKey);
		}
	}

	@NonNull
	@Override
	public DeviceConstants.Transport getUnitSystem() {
		Collection<ConnectionParams> allPreferredParams = getAllPreferredParams();
		return allPreferredParams.iterator().next().getNetworkType();
	}

	@NonNull
	public ConnectionParams getFirstParams() {
		// Same precondition as getUnitSystem: at least one preferred param must exist.
		Collection<ConnectionParams> allPreferredParams = getAllPreferredParams();
		return allPreferredParams.iterator().next();
	}
}
