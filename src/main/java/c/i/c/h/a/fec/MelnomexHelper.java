/*
 * Sends trainer control commands as encoded packets through the inherited sendBytes and remembers
 * each value the trainer accepted. Every setter encodes its argument, sends it and logs the
 * outcome. Only when sending succeeds does it record the new mode and value in one MelnomexState,
 * which is guarded by its own monitor, and the getters read back those recorded values. Sim-mode
 * setters pair their argument with the last accepted companion value, such as wind speed with wind
 * resistance, so each packet carries both. Incoming packets are used only to register the Melnomex
 * capability.
 */
package c.i.c.h.a.fec;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogFormat;
import app.units.Speed;
import app.device.api.Capability;
import app.device.api.TrainerControl;
import app.packet.Packet;
import ant.fec.packet.GeneralDataPacket;
import ant.fec.packet.PacketEncoder;
import ant.fec.packet.UserConfigurationPacket;
import app.device.helper.MessageHelper;

import java.util.concurrent.CopyOnWriteArraySet;

public class MelnomexHelper extends MessageHelper implements TrainerControl
{
	@NonNull
	private static final String TAG = "FECMelnomexHelper";

	/**
	 * A copy-on-write set, so add, remove and clear need no extra locking.
	 */
	@NonNull
	private final CopyOnWriteArraySet<TrainerListener> listeners = new CopyOnWriteArraySet<TrainerListener>();
	/**
	 * The single lock for every recorded value; each read and write of its fields happens inside
	 * synchronized (state).
	 */
	@NonNull
	private final MelnomexState state = new MelnomexState();

	/**
	 * Integer.MIN_VALUE, cast to float for the float fields, marks a value that was never
	 * accepted. Code compares against that exact sentinel to choose between falling back and
	 * passing null, and the getters return it unchanged until the first successful set. The mode
	 * stays null until then.
	 */
	private static class MelnomexState
	{
		@Nullable
		TrainerMode mode;
		int standardLevel      = Integer.MIN_VALUE;		// one unit equals 0.5% grade
		int targetPower        = Integer.MIN_VALUE;
		float resistance   = (float) Integer.MIN_VALUE;
		float grade        = (float) Integer.MIN_VALUE;
		float rollingResistance = (float) Integer.MIN_VALUE;
		float weight            = (float) Integer.MIN_VALUE;
		float windResistance    = (float) Integer.MIN_VALUE;
		float windSpeed         = (float) Integer.MIN_VALUE;
		float wheelDiameter     = (float) Integer.MIN_VALUE;
	}

	// =============================================================================================

	public MelnomexHelper(@NonNull MessageSender channel)
	{
		super(channel);
	}

	// =============================================================================================

	private boolean sendUserConfiguration(@Nullable Double userWeight, @Nullable Double bikeWheelDiameter)
	{
		// The whole method holds the lock, so the fallback read, the send and the stored update
		// see one consistent state.
		synchronized (state)
		{
			// missing values fall back to the last ones sent
			if (userWeight == null && state.weight != (float) Integer.MIN_VALUE)
			{
				userWeight = (double) state.weight;
			}

			if (bikeWheelDiameter == null && state.wheelDiameter != (float) Integer.MIN_VALUE)
			{
				bikeWheelDiameter = (double) state.wheelDiameter;
			}

			// Only weight and wheel diameter are filled; the other three fields are always null
			// here. If neither value was ever given or accepted, both reach the encoder as null.
			byte[] bytes = UserConfigurationPacket.encodeUserConfiguration(userWeight, null, null, bikeWheelDiameter, null);

			boolean success = sendBytes("sendSetWheelCircumference", bytes);

			Log2.verboseOrErrorValues(TAG, success, "sendFECUserConfigurationPacket", "weight (kg)= " + userWeight, "bike wheel diam (mm)=" + bikeWheelDiameter, LogFormat.okOrFailed(success));

			// Only non-null values are stored, so a weight-only call keeps the stored diameter and
			// a diameter-only call keeps the stored weight.
			if (success)
			{
				if (bikeWheelDiameter != null)
				{
					state.wheelDiameter = bikeWheelDiameter.floatValue();
				}

				if (userWeight != null)
				{
					state.weight = userWeight.floatValue();
				}
			}

			return success;
		}
	}

	// =============================================================================================

	@Override
	protected void clearListeners()
	{
		listeners.clear();
	}

	@Override
	public void addListener(@NonNull TrainerListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeListener(@NonNull TrainerListener listener)
	{
		listeners.remove(listener);
	}

	// =============================================================================================

	@Override
	public int getErgPower()
	{
		// Returns Integer.MIN_VALUE until setErgMode has succeeded once.
		synchronized (state)
		{
			return state.targetPower;
		}
	}

	@Override
	public TrainerMode getMode()
	{
		synchronized (state)
		{
			return state.mode;
		}
	}

	// =============================================================================================

	@Override
	public float getResistance()
	{
		synchronized (state)
		{
			return state.resistance;
		}
	}

	@Override
	public float getGrade()
	{
		synchronized (state)
		{
			return state.grade;
		}
	}

	@Override
	public float getWindSpeed()
	{
		synchronized (state)
		{
			return state.windSpeed;
		}
	}

	@Override
	public float getWindResistance()
	{
		synchronized (state)
		{
			return state.windResistance;
		}
	}

	@Override
	public float getRollingResistance()
	{
		synchronized (state)
		{
			return state.rollingResistance;
		}
	}

	/**
	 * Returns the value stored as wheel diameter, which is what setWheelCircumference sends and
	 * records.
	 */
	@Override
	public float getWheelCircumference()
	{
		synchronized (state)
		{
			return state.wheelDiameter;
		}
	}

	@Override
	public float getWeight()
	{
		synchronized (state)
		{
			return state.weight;
		}
	}

	// =============================================================================================

	@Override
	public int getStandardLevel()
	{
		synchronized (state)
		{
			return state.standardLevel;
		}
	}

	// =============================================================================================

	@Override
	public boolean setResistanceMode(float targetPower)
	{
		// Scales by 100 before encoding, so 0.25 is encoded as 25.0, while the unscaled 0.25 is
		// what gets stored and returned by getResistance.
		byte[] bytes = PacketEncoder.encodeBasicResistance(100 * targetPower);

		boolean success = sendBytes("sendSetResistanceMode", bytes);

		Log2.verboseOrError(TAG, success, "sendSetResistanceMode", targetPower, LogFormat.okOrFailed(success));

		if (success)
		{
			// Only the state update is locked; the send itself runs outside the lock.
			synchronized (state)
			{
				state.mode = TrainerMode.RESISTANCE;
				state.resistance = targetPower;
			}
		}

		return success;
	}

	@Override
	public boolean setWheelCircumference(float resistance)
	{
		// Forwards the value as the wheel diameter of a user configuration packet; the weight
		// falls back to the last one sent.
		return sendUserConfiguration(null, (double) resistance);
	}

	@Override
	public boolean setWindSpeed(float windSpeed)
	{
		// The lock is held across the send, so no other sim setter can change the companion value
		// between reading it and recording the result.
		synchronized (state)
		{
			// If no wind resistance has been accepted yet, null is passed in its place.
			Double windResistance = (state.windResistance != (float) Integer.MIN_VALUE) ? (double) state.windResistance : null;
			byte[] bytes = PacketEncoder.encodeWindResistance(windResistance, (double) windSpeed, null);

			boolean success = sendBytes("sendSetSimModeWindSpeed", bytes);

			Log2.verboseOrError(TAG, success, "sendSetSimModeWindSpeed", windSpeed, LogFormat.okOrFailed(success));

			if (success)
			{
				state.mode = TrainerMode.SIM;
				state.windSpeed = windSpeed;
			}

			return success;
		}
	}

	@Override
	public boolean setWindResistance(float slope)
	{
		synchronized (state)
		{
			// Mirrors setWindSpeed: the last accepted wind speed, or null, travels with the new
			// value.
			Double windSpeed = (state.windSpeed != (float) Integer.MIN_VALUE) ? (double) state.windSpeed : null;
			byte[] bytes = PacketEncoder.encodeWindResistance((double) slope, windSpeed, null);

			boolean success = sendBytes("sendSetSimModeWindResistance", bytes);

			Log2.verboseOrError(TAG, success, "sendSetSimModeWindResistance", slope, LogFormat.okOrFailed(success));

			if (success)
			{
				state.mode = TrainerMode.SIM;
				state.windResistance = slope;
			}

			return success;
		}
	}

	@Override
	public boolean setStandardMode(int level)
	{
		// Level 6 encodes 3.0 with rolling resistance 0.0. Neither the stored grade nor the stored
		// rolling resistance changes, so later sim setters still pair with their own stored
		// companions.
		byte[] bytes = PacketEncoder.encodeTrackResistance(0.5 * level, 0.0);

		boolean success = sendBytes("sendSetStandardMode", bytes);

		Log2.verboseOrError(TAG, success, "sendSetStandardMode", level, LogFormat.okOrFailed(success));

		if (success)
		{
			synchronized (state)
			{
				state.mode = TrainerMode.STANDARD;
				state.standardLevel = level;
			}
		}

		return success;
	}

	@Override
	public boolean setWeight(float weight)
	{
		// Forwards as the weight field; the diameter falls back to the last one sent.
		return sendUserConfiguration((double) weight, null);
	}

	@Override
	public boolean setErgMode(int targetPower)
	{
		byte[] bytes = PacketEncoder.encodeTargetPower(targetPower);

		boolean success = sendBytes("sendSetErgMode", bytes);

		Log2.verboseOrError(TAG, success, "sendSetErgMode", targetPower, LogFormat.okOrFailed(success));

		if (success)
		{
			synchronized (state)
			{
				state.mode = TrainerMode.ERG;
				state.targetPower = targetPower;
			}
		}

		return success;
	}

	@Override
	public boolean setGrade(float grade)
	{
		Log2.info(TAG, "sendSetSimModeGrade", grade);

		// The grade is a fraction, so 0.05 is encoded as 5.0. Values outside -1 to 1 are logged
		// and return false before anything is sent or stored.
		if (grade < -1 || grade > 1)
		{
			Log2.error(TAG, "sendSetSimModeGrade grade must be between -1 & 1");
			return false;
		}

		synchronized (state)
		{
			// The last accepted rolling resistance goes out with the grade, or null if none has
			// been accepted.
			Double rollingResistance = (state.rollingResistance != (float) Integer.MIN_VALUE) ? (double) state.rollingResistance : null;
			byte[] bytes = PacketEncoder.encodeTrackResistance(100.0 * grade, rollingResistance);

			boolean success = sendBytes("sendSetSimModeGrade", bytes);

			Log2.verboseOrErrorValues(TAG, success, "sendSetSimModeGrade", grade, rollingResistance, LogFormat.okOrFailed(success));

			if (success)
			{
				state.mode = TrainerMode.SIM;
				state.grade = grade;
			}

			return success;
		}
	}

	@Override
	public boolean setRollingResistance(float rollingResistance)
	{
		synchronized (state)
		{
			// the stored grade is a fraction, the packet takes percent
			Double grade = (state.grade != (float) Integer.MIN_VALUE) ? state.grade * 100.0 : null;
			byte[] bytes = PacketEncoder.encodeTrackResistance(grade, (double) rollingResistance);

			boolean success = sendBytes("sendSetSimModeRollingResistance", bytes);

			Log2.verboseOrErrorValues(TAG, success, "sendSetSimModeRollingResistance", grade, rollingResistance, LogFormat.okOrFailed(success));

			if (success)
			{
				state.mode = TrainerMode.SIM;
				state.rollingResistance = rollingResistance;
			}

			return success;
		}
	}

	@Override
	public boolean setRiderParams(float grade, float rollingResistance, float windResistance)
	{
		synchronized (state)
		{
			// the stored grade is a fraction, the packet takes percent
			Double grade2 = (state.grade != (float) Integer.MIN_VALUE) ? state.grade * 100.0 : null;
			// The packet is built from the stored grade, converted to percent, and the rolling
			// resistance argument. On success only the mode and rolling resistance are recorded.
			byte[] bytes = PacketEncoder.encodeTrackResistance(grade2, (double) rollingResistance);

			boolean success = sendBytes("sendSetSimMode", bytes);

			Log2.verboseOrErrorValues(TAG, success, "sendSetSimMode", grade2, rollingResistance, LogFormat.okOrFailed(success));

			if (success)
			{
				state.mode = TrainerMode.SIM;
				state.rollingResistance = rollingResistance;
			}

			return success;
		}
	}

	// =============================================================================================

	@Override
	public boolean requestMode()
	{
		// Always returns false without sending anything.
		Log2.warn(TAG, "sendGetBikeTrainerMode not supported yet");

		return false;
	}

	// =============================================================================================

	@SuppressLint("SwitchIntDef")
	@Override
	public void processPacket(@NonNull Packet packet)
	{
		int type = packet.getType();

		switch (type)
		{
			// Only general data packets are handled. The Melnomex capability is registered whenever
			// the equipment type reports it, even if it was registered before.
			case 235:
			{
				GeneralDataPacket generalData = (GeneralDataPacket) packet;
				if (generalData.getEquipmentType().isTrainer())
				{
					registerCapability(Capability.CapabilityType.Melnomex);
				}
				break;
			}
		}
	}

}
