/*
 * Drives a fitness machine's control point. The setter methods, requestControl and sendCommand
 * encode packets and queue writes, and their boolean result only tells whether the queue call
 * succeeded. processPacket receives the typed replies, caches the successful ones in a single
 * ControlState guarded by locking on that object, and readSetting, getConfigs and getFeatures read
 * from that cache. Each reply is also passed to the registered MachineListeners through the
 * inherited handler. On connection the helper registers the FEControl capability and then asks for
 * control features.
 */
package app.fe.helper;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.QueueResult;
import app.device.api.Capability;
import app.device.helper.ControlPointCommandHelper;
import app.device.machine.FitnessMachineControl;
import app.log.Log2;
import app.packet.Packet;
import ftms.packets.ControlFeaturesPacket;
import ftms.packets.IndoorBikeValueSettingsPacket;
import ftms.packets.ResponsePacket;
import ftms.packets.SetValuePacket;
import ftms.packets.WorkoutControlPacket;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class FeControlHelper extends ControlPointCommandHelper implements FitnessMachineControl {

	@NonNull
	private static final String TAG = "FEControlHelper";
	/**
	 * Holds every value cached from replies; every access to its fields in this class locks on
	 * this object.
	 */
	@NonNull
	private final ControlState state;
	/**
	 * Copy-on-write set: a duplicate registration collapses into one entry, and the notify loops
	 * iterate a snapshot, so a callback may add or remove listeners without a
	 * ConcurrentModificationException.
	 */
	@NonNull
	private final CopyOnWriteArraySet<FitnessMachineControl.MachineListener> listeners;


	public FeControlHelper(@NonNull ControlPointCommandHelper.ControlPointProvider provider) {
		super(provider, 57384);
		this.listeners = new CopyOnWriteArraySet<>();
		this.state = new ControlState();
	}

	private void notifyFeatures(@NonNull final FitnessMachineControl.MachineGetResult result, @Nullable final FitnessMachineControl.MachineFeatures fe) {
		// Skips posting a Runnable when nobody listens; the other notify methods use the same
		// early return.
		if (this.listeners.isEmpty()) {
			return;
		}

		// Delivery is deferred through the inherited handler, so callbacks do not run inside the
		// caller's synchronized block; result and fe are captured as final values when the
		// Runnable is posted.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Iterator iterator = FeControlHelper.this.listeners.iterator(); iterator.hasNext();) {
					FitnessMachineControl.MachineListener listener = (FitnessMachineControl.MachineListener)iterator.next();
					listener.onGetFeaturesResult(result, fe);
				}

			}
		});
	}

	private void notifySettings(@NonNull final FitnessMachineControl.MachineGetResult result, @Nullable final FitnessMachineControl.MachineConfigs configs) {
		if (this.listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Iterator iterator = FeControlHelper.this.listeners.iterator(); iterator.hasNext();) {
					FitnessMachineControl.MachineListener listener = (FitnessMachineControl.MachineListener)iterator.next();
					listener.onGetConfigResult(result, configs);
				}
			}
		});
	}

	private void notifyValueSettings(@NonNull final FitnessMachineControl.MachineGetResult result, @NonNull final FitnessMachineControl.MachineSetting setting, @Nullable final FitnessMachineControl.MachineReading value) {
		if (this.listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Iterator iterator = FeControlHelper.this.listeners.iterator(); iterator.hasNext();) {
					FitnessMachineControl.MachineListener listener = (FitnessMachineControl.MachineListener)iterator.next();
					listener.onGetSettingResult(result, setting, value);
				}
			}
		});
	}

	private void notifyControlResult(@NonNull final FitnessMachineControl.MachineSetting setting, @Nullable final FitnessMachineControl.MachineResultCode result) {
		if (this.listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Iterator iterator = FeControlHelper.this.listeners.iterator(); iterator.hasNext();) {
					FitnessMachineControl.MachineListener listener = (FitnessMachineControl.MachineListener)iterator.next();
					listener.onSettingResult(setting, result);
				}
			}
		});
	}

	private void notifyWorkoutResult(@NonNull final FitnessMachineControl.MachineCommand command, @Nullable final FitnessMachineControl.MachineResultCode result) {
		if (this.listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Iterator iterator = FeControlHelper.this.listeners.iterator(); iterator.hasNext();) {
					FitnessMachineControl.MachineListener listener = (FitnessMachineControl.MachineListener)iterator.next();
					listener.onControlResult(command, result);
				}
			}
		});
	}

	@Override
	public boolean setTargetIncline(double degrees) {
		Log2.debug(TAG, "sendSetIncline", degrees);
		// Encodes the angle with SetValuePacket and queues a write tagged 246, the same type
		// processPacket handles as a SetValuePacket reply. The machine's answer is reported
		// through onSettingResult when such a packet is processed.
		QueueResult operation = this.sendWriteCommandDefault(SetValuePacket.encodeInclination(degrees), 246);
		return operation.isSuccess();
	}

	@Override
	public boolean setTargetPower(int watts) {
		Log2.debug(TAG, "sendSetTargetPower", watts);
		// Same path as setTargetIncline, with the watts encoded by encodeTargetPower.
		QueueResult operation = this.sendWriteCommandDefault(SetValuePacket.encodeTargetPower(watts), 246);
		return operation.isSuccess();
	}

	@Override
	@Nullable
	public FitnessMachineControl.MachineReading readSetting(@NonNull FitnessMachineControl.MachineSetting setting)
	{
		synchronized (this.state)
		{
			// Returns the last reading stored by a successful 248–252 reply for this setting, or
			// null if none has succeeded yet; failed replies never overwrite it.
			return this.state.valueSettings.get(setting);
		}
	}

	@Override
	public boolean requestControl() {
		Log2.debug(TAG, "sendGetFEControlFeatures");
		// Writes only the ControlFeaturesPacket op code, tagged 244; case 244 in processPacket
		// caches the features and calls onGetFeaturesResult.
		QueueResult operation = this.writeByte(ControlFeaturesPacket.getOpCode(), 244);
		return operation.isSuccess();
	}

	@Override
	@Nullable
	public FitnessMachineControl.MachineConfigs getConfigs() {
		synchronized (this.state) {
			// Null until a successful type-253 reply builds a SettingsSet.
			return this.state.settings;
		}
	}

	@Override
	public boolean sendCommand(@NonNull FitnessMachineControl.MachineCommand command) {
		Log2.debug(TAG, "sendWorkoutControl", command);
		// The command is mapped to a one-byte op code and written tagged 247; case 247 stores it
		// as the current workout only when the reply yields no error code.
		byte opCode = WorkoutControlPacket.toOpCode(command);
		QueueResult operation = this.writeByte(opCode, 247);
		return operation.isSuccess();
	}

	@Override
	public void addListener(@NonNull FitnessMachineControl.MachineListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void removeListener(@NonNull FitnessMachineControl.MachineListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	public boolean isSettingSupported(@NonNull FitnessMachineControl.MachineSetting setting)
	{
		Log2.debug(TAG, "sendGetFEControlValueSettings", setting);
		return false;
	}

	@Override
	@Nullable
	public FitnessMachineControl.MachineFeatures getFeatures() {
		synchronized (this.state) {
			// Null until the first successful type-244 reply.
			return this.state.features;
		}
	}

	@Override
	protected void clearListeners() {
		this.listeners.clear();
	}

	@Override
	protected void onConnected() {
		// The superclass hook runs first, then the capability is registered, then the feature
		// request is queued, so the capability stays registered even if that request fails.
		super.onConnected();
		this.registerCapability(Capability.CapabilityType.FEControl);
		this.requestControl();
	}


	@Override
	public boolean setTargetResistance(int resistanceLevel) {
        Log2.debug(TAG, "sendSetResistance", resistanceLevel);
		QueueResult result = this.sendWriteCommandDefault(SetValuePacket.encodeResistance(resistanceLevel), 246);
		return result.isSuccess();
	}

	@Override
	public boolean setTargetSpeed(double speed) {
        Log2.debug(TAG, "sendSetSpeed", speed);
		QueueResult result = this.sendWriteCommandDefault(SetValuePacket.encodeSpeed(speed), 246);
		return result.isSuccess();
	}
	@Override
	public boolean setTargetHeartRate(int hearrate) {
        Log2.debug(TAG, "sendSetTargetHeartRate", hearrate);
		QueueResult result = this.sendWriteCommandDefault(SetValuePacket.encodeTargetHeartRate(hearrate), 246);
		return result.isSuccess();
	}
	@Override
	public boolean setIndoorBikeSimConstants(double windSpeed, double totalWeight, double crr, double cw) {
        Log2.debug(TAG, "sendSetTargetHeartRate windSpeed=" + windSpeed, "grade=" + totalWeight, "CRR=" + crr, "CWR=" + cw);
        // All four values go to encodeSimSettings in this argument order and are written tagged
        // 246, like the single-value setters.
        QueueResult result = this.sendWriteCommandDefault(SetValuePacket.encodeSimSettings(windSpeed, totalWeight, crr, cw), 246);
		return result.isSuccess();
	}
	@Override
	public boolean setIndoorBikeSimSettings(double wheelCircum, double totalWeight) {
        Log2.debug(TAG, "sendSetIndoorBikeSimulationConstants wheelCircum=" + wheelCircum, "totalWeight=" + totalWeight);
        QueueResult result = this.sendWriteCommandDefault(SetValuePacket.encodeSimConstants(wheelCircum, totalWeight), 246);
		return result.isSuccess();
	}

	@Override
	@SuppressLint("SwitchIntDef")
	public void processPacket(@NonNull Packet packet) {
		switch (packet.getType()) {
			case 244: {
                // Locks the state so that the features write and the value handed to
                // notifyFeatures stay consistent with concurrent getFeatures calls.
                synchronized (state) {
                    ControlFeaturesPacket p = (ControlFeaturesPacket) packet;
                    final boolean success = p.isSuccess();
                    if (success) {
                        state.features = p;
                    }
                    // On failure the previously cached features, or null if there are none, are
                    // passed with GET_FAILED; a failed reply after a good one reports GET_FAILED
                    // with the older features.
                    notifyFeatures(success ? FitnessMachineControl.MachineGetResult.GET_SUCCESS : FitnessMachineControl.MachineGetResult.GET_FAILED, state.features);
                }
                break;
            }

			case 246: {
                SetValuePacket p = (SetValuePacket) packet;
                // The reply's parameter is turned into a result code; this case changes no cached
                // state, so it takes no lock.
                final MachineResultCode error = ResponsePacket.ResponseCode.fromStatusCode(p.getParam());
                notifyControlResult(p.getControlType(), error);
				break;
			}

			case 247: {
				synchronized (state) {
					WorkoutControlPacket p = (WorkoutControlPacket) packet;
					MachineCommand command = p.getCommand();
					MachineResultCode error = ResponsePacket.ResponseCode.fromStatusCode(p.getParam());
					// A null code counts as success here: only then does the command become
					// state.workout.
					if (error == null) {
						state.workout = command;
					}

					notifyWorkoutResult(command, error);
				}
				break;
			}

			case 252:
			case 251:
			case 250:
			case 249:
			case 248: {
				synchronized (state) {
					ResponsePacket response = (ResponsePacket)packet;
					// Each of these reply types is cast both to ResponsePacket and to
					// MachineReading, so a packet of types 248–252 that does not implement both
					// throws ClassCastException.
					MachineReading reading = (MachineReading)response;
					boolean success = response.isSuccess();
					MachineSetting setting = reading.getSetting();
					if (success) {
						// The EnumMap is keyed by setting, so a later success for the same setting
						// replaces the earlier reading; the map rejects a null key.
						state.valueSettings.put(setting, reading);
					}

					// Reports the cached reading, not the packet: after a failure that is the last
					// successful reading for this setting, or null if there never was one.
					notifyValueSettings(success ? FitnessMachineControl.MachineGetResult.GET_SUCCESS : FitnessMachineControl.MachineGetResult.GET_FAILED, setting, state.valueSettings.get(setting));
				}
				break;
			}

			case 253: {
				synchronized (state) {
					IndoorBikeValueSettingsPacket p = (IndoorBikeValueSettingsPacket) packet;
					boolean success = p.isSuccess();
					if (success) {
						// A fresh SettingsSet snapshots the packet's values; a failed reply leaves
						// the previous set in place.
						state.settings = new SettingsSet(p);
					}

					notifySettings(success ? FitnessMachineControl.MachineGetResult.GET_SUCCESS : FitnessMachineControl.MachineGetResult.GET_FAILED, state.settings);
				}
				break;
			}
		}
	}

	/**
	 * Immutable view over one type-253 reply, grouping its values into four SettingsEntry objects
	 * that the MachineConfigs getters return.
	 */
	private class SettingsSet implements MachineConfigs
	{
		@NonNull private final SettingsEntry slotA;
		@NonNull private final SettingsEntry slotB;
		@NonNull private final SettingsEntry slotC;
		@NonNull private final SettingsEntry slotD;

		public SettingsSet(@NonNull IndoorBikeValueSettingsPacket c)
		{
            // Each entry takes a max and a min from the packet; only the grade and wind entries
            // carry an increment as extra, while the CRR and CW entries get null.
            slotA = new SettingsEntry(c.getMaxCrr(), c.getMinCrr(), null);
			slotB = new SettingsEntry(c.getMaxCw(), c.getMinCw(), null);
			slotC = new SettingsEntry(c.getMaxGrade(), c.getMinGrade(), c.getIncremGrade());
			slotD = new SettingsEntry(c.getMaxWind(), c.getMinWind(), c.getIncremWind());
        }

		@NonNull
		@Override
		public MachineReading getSupportedLimits() {
			return SettingsSet.this.slotB;
		}

		@NonNull
		@Override
		public MachineReading getMinLimits() {
			return SettingsSet.this.slotA;
		}

		@NonNull
		@Override
		public MachineReading getMaxLimits() {
			return SettingsSet.this.slotD;
		}

		@NonNull
		@Override
		public MachineReading getIncrements() {
			return SettingsSet.this.slotC;
		}
	}

	/**
	 * target and current hold the first and second constructor arguments, which SettingsSet fills
	 * with a max and a min; every instance reports INDOOR_BIKE_SIM_SETTINGS as its setting.
	 */
	private class SettingsEntry implements MachineReading
	{
		private final double targetValue;
		private final double currentValue;
		@Nullable private final Double extraValue;

		public SettingsEntry(double target, double current, @Nullable Double extra) {
            this.targetValue = target;
            this.currentValue = current;
            this.extraValue = extra;
        }

		@Override
		public double getCurrentValue() {
			return this.currentValue;
		}

		@Override
		public double getTargetValue() {
			return this.targetValue;
		}

		@NonNull
		@Override
		public MachineSetting getSetting() {
			return MachineSetting.INDOOR_BIKE_SIM_SETTINGS;
		}

		@Nullable
		@Override
		public Double getExtra() {
			return this.extraValue;
		}
	}

	/**
	 * All mutable data of the helper, created once in the constructor.
	 */
	private static class ControlState
	{
		@NonNull
		final EnumMap<MachineSetting, MachineReading> valueSettings;
		@Nullable
		FitnessMachineControl.MachineConfigs settings;
		@Nullable
		FitnessMachineControl.MachineCommand workout;
		@Nullable
		FitnessMachineControl.MachineFeatures features;

		private ControlState() {
			// EnumMap needs the key class up front; it iterates in MachineSetting declaration
			// order.
			this.valueSettings = new EnumMap<>(MachineSetting.class);
		}
	}
}
