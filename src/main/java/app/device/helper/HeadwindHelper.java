/*
 * Drives a fan-type control point. Requests and set commands are written through the superclass
 * together with the packet type expected back, and processPacket handles those replies plus
 * settings packets that no request here waits for. Each reply updates the cached fields in state32
 * only when its primary flag is set, then reports the cached values to listeners with a status
 * code, so a non-primary reply repeats the last known values. Listener callbacks are posted to the
 * handler rather than called inline. Connecting triggers a configuration read, and setProfile
 * sends nothing until that read has filled state32.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.device.api.Capability;
import app.device.api.ControlProtocol;
import app.hcp.HcprGetConfigPacket;
import app.hcp.HcprGetFanSpeedPacket;
import app.hcp.HcprGetModePacket;
import app.hcp.HcprResetConfigPacket;
import app.hcp.HcprSetConfigPacket;
import app.hcp.HcprSetFanSpeedPacket;
import app.hcp.HcprSetModePacket;
import app.hcp.HcpeSettingsPacket;
import app.log.Log2;
import app.packet.Packet;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Go by the method bodies rather than the ControlProtocol names: for example isReady sends a
 * get-mode request and getTargetTorque returns the cached mode.
 */
public class HeadwindHelper extends ControlPointCommandHelper implements ControlProtocol
{
	private static final String LOG_TAG = "Headwind_Helper";

	//=======================================================================
	//
	// Attributes and Their Types
	//
	//=======================================================================

	private final @NonNull CopyOnWriteArraySet<ControlProtocol.ControlListener> listeners = new CopyOnWriteArraySet<ControlProtocol.ControlListener>();
	/**
	 * Holds the last values the device reported; every read and write of its fields, in
	 * processPacket, setProfile and the getters, happens while holding this object's monitor, and
	 * each field stays null until a packet carrying it arrives.
	 */
	private final @NonNull HeadwindState state32 = new HeadwindState();

	//=======================================================================
	//
	// Construction
	//
	//=======================================================================

	public HeadwindHelper(final @NonNull ControlPointProvider provider)
	{
		super(provider,0xe038);
	}

	//=======================================================================
	//
	// Listeners, Requests and Packet Handling
	//
	//=======================================================================

	@Override
	public void addListener(final @NonNull ControlProtocol.ControlListener listener)
	{
		// Because the set is a CopyOnWriteArraySet, adding the same listener twice keeps one copy,
		// and adding or removing while a notify runnable iterates does not disturb that iteration.
		this.listeners.add(listener);
	}

	@Override
	protected void clearListeners()
	{
		// After this the notify methods return early and post nothing.
		this.listeners.clear();
	}

	@Override
	public void removeListener(final @NonNull ControlProtocol.ControlListener listener)
	{
		this.listeners.remove(listener);
	}

	@Override
	public boolean isReady()
	{
		// Writes only the get-mode opcode and returns whether that write succeeded; the mode
		// itself arrives later as a type 280 packet, which processPacket reports with code 3 or 4.
		Log2.debug(LOG_TAG,"sendGetMode");
		return this.writeByte(HcprGetModePacket.getOpCode(),280).isSuccess();
	}

	@Override
	public boolean isRunning()
	{
		Log2.debug(LOG_TAG,"sendGetConfiguration");
		// Requests the configuration; the type 277 reply fills configValue1 to configValue6, which
		// setProfile requires before it will send.
		return this.writeByte(HcprGetConfigPacket.getOpCode(),277).isSuccess();
	}

	@Override
	public boolean isPaused()
	{
		Log2.debug(LOG_TAG,"sendSetMode");
		// Writes the reset-configuration opcode; the type 279 reply is reported through
		// notifyResetConfiguration and leaves state32 unchanged.
		return this.writeByte(HcprResetConfigPacket.getOpCode(),279).isSuccess();
	}

	@Override
	public boolean isEnabled()
	{
		Log2.debug(LOG_TAG,"sendGetFanSpeedPercent");
		// Requests the fan speed; the type 275 reply updates fanSpeedPercent and is reported with
		// code 3 or 4.
		return this.writeByte(HcprGetFanSpeedPacket.getOpCode(),275).isSuccess();
	}

	// Status codes passed to listeners: 0 settings pushed by the device,
	// 1/2 set succeeded/failed, 3/4 get succeeded/failed
	@Override
	public void processPacket(final @NonNull Packet packetAbstract)
	{
		// Each case casts to the packet class matching the type that the request methods passed
		// with their writes; types not listed reach default and are dropped.
		switch (packetAbstract.getType())
		{
			// No request method here waits for type 302: it carries fan speed and mode together
			// and overwrites both cached values whatever their previous state, then notifies each
			// with code 0.
			case 302 :
			{
				synchronized (this.state32)
				{
					final HcpeSettingsPacket packet = (HcpeSettingsPacket) packetAbstract;
					this.state32.fanSpeedPercent = packet.getSettingOne();
					this.state32.mode = packet.getSettingTwo();
					this.notifyFanSpeedPercent(0,this.state32.fanSpeedPercent);
					this.notifyMode(0,this.state32.mode);
				}

				break;
			}

			case 277 :
			{
				synchronized (this.state32)
				{
					final HcprGetConfigPacket packet = (HcprGetConfigPacket) packetAbstract;
					final boolean primary = packet.isPrimary();

					// On a non-primary reply the cache is kept and listeners get its current
					// contents with code 4; before any successful read that means six nulls.
					if (primary)
					{
						this.state32.configValue1 = packet.getHrZone1();
						this.state32.configValue2 = packet.getHrZone2();
						this.state32.configValue3 = packet.getHrZone3();
						this.state32.configValue4 = packet.getHrZone4();
						this.state32.configValue5 = packet.getMinValue();
						this.state32.configValue6 = packet.getMaxValue();
					}

					this.notifyConfiguration(
						primary
							? 3
							: 4,
						this.state32.configValue1,
						this.state32.configValue2,
						this.state32.configValue3,
						this.state32.configValue4,
						this.state32.configValue5,
						this.state32.configValue6);
				}

				break;
			}

			case 275 :
			{
				synchronized (this.state32)
				{
					final HcprGetFanSpeedPacket packet = (HcprGetFanSpeedPacket) packetAbstract;
					final boolean primary = packet.isPrimary();

					if (primary)
					{
						this.state32.fanSpeedPercent = packet.getFanSpeed();
					}

					this.notifyFanSpeedPercent(
						primary
							? 3
							: 4,
						this.state32.fanSpeedPercent);
				}

				break;
			}

			case 280 :
			{
				synchronized (this.state32)
				{
					final HcprGetModePacket packet = (HcprGetModePacket) packetAbstract;
					final boolean primary = packet.isPrimary();

					if (primary)
					{
						this.state32.mode = packet.getMode();
					}

					this.notifyMode(
						primary
							? 3
							: 4,
						this.state32.mode);
				}

				break;
			}

			case 279 :
			{
				// The reset reply carries no values, so this case neither takes the lock nor
				// touches the cache, and listeners learn only the primary flag.
				final HcprResetConfigPacket packet = (HcprResetConfigPacket) packetAbstract;
				this.notifyResetConfiguration(packet.isPrimary());
				break;
			}

			case 278 :
			{
				synchronized (this.state32)
				{
					final HcprSetConfigPacket packet = (HcprSetConfigPacket) packetAbstract;
					final boolean primary = packet.isPrimary();

					// A primary set reply carries the values that replace the cache; a non-primary
					// one reports the unchanged cache with code 2.
					if (primary)
					{
						this.state32.configValue1 = packet.getHrZone1();
						this.state32.configValue2 = packet.getHrZone2();
						this.state32.configValue3 = packet.getHrZone3();
						this.state32.configValue4 = packet.getHrZone4();
						this.state32.configValue5 = packet.getMinValue();
						this.state32.configValue6 = packet.getMaxValue();
					}

					this.notifyConfiguration(
						primary
							? 1
							: 2,
						this.state32.configValue1,
						this.state32.configValue2,
						this.state32.configValue3,
						this.state32.configValue4,
						this.state32.configValue5,
						this.state32.configValue6);
				}

				break;
			}

			case 276 :
			{
				synchronized (this.state32)
				{
					final HcprSetFanSpeedPacket packet = (HcprSetFanSpeedPacket) packetAbstract;
					final boolean primary = packet.isPrimary();

					if (primary)
					{
						this.state32.fanSpeedPercent = packet.getFanSpeed();
					}

					this.notifyFanSpeedPercent(
						primary
							? 1
							: 2,
						this.state32.fanSpeedPercent);
				}

				break;
			}

			case 281 :
			{
				synchronized (this.state32)
				{
					final HcprSetModePacket packet = (HcprSetModePacket) packetAbstract;
					final boolean primary = packet.isPrimary();

					if (primary)
					{
						this.state32.mode = packet.getMode();
					}

					this.notifyMode(
						primary
							? 1
							: 2,
						this.state32.mode);
				}

				break;
			}

			default :
			{
				break;
			}
		}
	}

	//=======================================================================
	//
	// Control Methods
	//
	//=======================================================================

	@Override
	public boolean setPower(final double fanSpeedPercent)
	{
		// The percentage is encoded by HcprSetFanSpeedPacket.encode; the cached speed changes only
		// when the type 276 reply is primary.
		Log2.debug(LOG_TAG,"sendSetFanSpeedPercent",fanSpeedPercent);
		final byte[] setFanSpeedPacket = HcprSetFanSpeedPacket.encode(fanSpeedPercent);
		return this.sendWriteCommandDefault(setFanSpeedPacket,276).isSuccess();
	}

	@Override
	public boolean setProfile(
		@Nullable Integer configValue1,
		@Nullable Integer configValue2,
		@Nullable Integer configValue3,
		@Nullable Integer configValue4,
		@Nullable Integer configValue5,
		@Nullable Integer configValue6)
	{
		Log2.debug(LOG_TAG,"sendSetConfiguration",
			"["
				+ configValue1 + ", "
				+ configValue2 + ", "
				+ configValue3 + ", "
				+ configValue4 + ", "
				+ configValue5 + ", "
				+ configValue6 + "]");


		// The lock covers both the check and the merge, so the cached values cannot change between
		// them.
		synchronized (this.state32)
		{
			// Only configValue1 is checked as the sign that a configuration has been read; without
			// it there is nothing to merge with, so a read is started and false returned, and the
			// caller has to retry after a type 277 reply has arrived.
			if (this.state32.configValue1 == null)
			{
				this.isRunning();
				return false;
			}

			// Each null argument is replaced by its cached value, so callers pass only what they
			// change; e.g. setProfile(null, 150, null, null, null, null) sends cached value 1,
			// then 150, then cached values 3 to 6.
			final byte[] setConfigPacket = HcprSetConfigPacket.encode((
				configValue1 == null
					? this.state32.configValue1
					: configValue1),
				(configValue2 == null
					? this.state32.configValue2
					: configValue2),
				(configValue3 == null
					? this.state32.configValue3
					: configValue3),
				(configValue4 == null
					? this.state32.configValue4
					: configValue4),
				(configValue5 == null
					? this.state32.configValue5
					: configValue5),
				(configValue6 == null
					? this.state32.configValue6
					: configValue6));

			return this.sendWriteCommandDefault(setConfigPacket,278).isSuccess();
		}
	}

	@Override
	public boolean setMode(final int mode)
	{
		Log2.debug(LOG_TAG,"sendSetMode",mode);
		final byte[] setModePacket = HcprSetModePacket.encode(mode);
		// As with setPower, the cached mode changes only when the type 281 reply is primary.
		return this.sendWriteCommandDefault(setModePacket,281).isSuccess();
	}

	//=======================================================================
	//
	// Notification Methods
	//
	//=======================================================================

	public void notifyConfiguration(
		final int opCode,
		final @Nullable Integer configValue1,
		final @Nullable Integer configValue2,
		final @Nullable Integer configValue3,
		final @Nullable Integer configValue4,
		final @Nullable Integer configValue5,
		final @Nullable Integer configValue6)
	{
		Log2.verbose(LOG_TAG,"notifyConfiguration",
			opCode,"["+configValue1+", "+configValue2+", "+configValue3+", "+configValue4+", "+configValue5+", "+configValue6+"]");

		// With no listener registered nothing is queued; the log line above is written either way.
		if (this.listeners.isEmpty()) return;

		// The runnable captures the final parameters, so listeners see the values as they were at
		// call time, even though they run later when the handler executes it and outside the
		// state32 lock that processPacket holds while calling this.
		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (final ControlProtocol.ControlListener listener : listeners)
				{
					listener.onProfile(opCode,configValue1,configValue2,configValue3,configValue4,configValue5,configValue6);
				}
			}
		});
	}

	/**
	 * Same pattern as notifyConfiguration, delivering the speed through onDouble with the status
	 * code chosen in processPacket; a null speed is passed on unchanged.
	 */
	public void notifyFanSpeedPercent(
		final int opCode,
		final @Nullable Double fanSpeedPercent)
	{
		Log2.verbose(LOG_TAG,"notifyFanSpeedPercent",
			opCode,fanSpeedPercent);

		if (this.listeners.isEmpty()) return;

		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (final ControlProtocol.ControlListener listener : listeners)
				{
					listener.onDouble(opCode,fanSpeedPercent);
				}
			}
		});
	}

	/**
	 * Delivers the mode through onInteger; it reads nothing from state32 and only forwards the
	 * values it is given.
	 */
	public void notifyMode(
		final int opCode,
		final @Nullable Integer mode)
	{
		Log2.verbose(LOG_TAG,"notifyMode",
			opCode,mode);

		if (this.listeners.isEmpty()) return;

		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (final ControlProtocol.ControlListener listener : listeners)
				{
					listener.onInteger(opCode,mode);
				}
			}
		});
	}

	/**
	 * Unlike the other notify methods it passes no status code, only whether the reset reply was
	 * primary.
	 */
	public void notifyResetConfiguration(
		final boolean success)
	{
		Log2.verbose(LOG_TAG,"notifyResetConfiguration");

		if (this.listeners.isEmpty()) return;

		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (final ControlProtocol.ControlListener listener : listeners)
				{
					listener.onBoolean(success);
				}
			}
		});
	}

	//=======================================================================
	//
	// Connection Callbacks
	//
	//=======================================================================

	@Override
	protected void onConnected()
	{
		// Super runs first, then the Headwind capability is registered, then a configuration read
		// is started so that state32 is filled before setProfile is needed.
		super.onConnected();
		this.registerCapability(Capability.CapabilityType.Headwind);
		this.isRunning();
	}

	//=======================================================================
	//
	// Target Value Methods
	//
	//=======================================================================

	@Override
	public @Nullable Double getTargetResistance()
	{
		// Returns the cached fan speed percent, null until a fan speed or type 302 settings packet
		// has arrived.
		synchronized (this.state32)
		{
			return this.state32.fanSpeedPercent;
		}
	}

	/**
	 * Each target getter returns one cached field under the lock: distance gives configValue1,
	 * power 2, speed 3, cadence 4, heart rate 5 and grade 6.
	 */
	@Override
	public @Nullable Integer getTargetDistance()
	{
		synchronized (this.state32)
		{
			return this.state32.configValue1;
		}
	}

	@Override
	public @Nullable Integer getTargetHeartRate()
	{
		synchronized (this.state32)
		{
			return this.state32.configValue5;
		}
	}

	@Override
	public @Nullable Integer getTargetTorque()
	{
		synchronized (this.state32)
		{
			return this.state32.mode;
		}
	}

	@Override
	public @Nullable Integer getTargetSpeed()
	{
		synchronized (this.state32)
		{
			return this.state32.configValue3;
		}
	}

	@Override
	public @Nullable Integer getTargetPower()
	{
		synchronized (this.state32)
		{
			return this.state32.configValue2;
		}
	}

	@Override
	public @Nullable Integer getTargetCadence()
	{
		synchronized (this.state32)
		{
			return this.state32.configValue4;
		}
	}

	@Override
	public @Nullable Integer getTargetGrade()
	{
		synchronized (this.state32)
		{
			return this.state32.configValue6;
		}
	}

	//=======================================================================
	//
	// Inner Classes
	//
	//=======================================================================

	private class HeadwindState
	{
		/**
		 * The fields are boxed so that null can mean the device has not reported that value yet.
		 */
		@Nullable Double fanSpeedPercent;

		@Nullable Integer mode;
		/**
		 * configValue1 to configValue6 are filled from the packet getters hrZone1 to hrZone4, then
		 * the min value, then the max value.
		 */
		@Nullable Integer configValue1;
		@Nullable Integer configValue2;
		@Nullable Integer configValue3;
		@Nullable Integer configValue4;
		@Nullable Integer configValue5;
		@Nullable Integer configValue6;
	}
}
