/*
 * Runs a spin-down calibration as a four-state machine driven by events from the public start and
 * stop calls, from incoming packets and from a poller. The start event moves Ready to waiting for
 * a top speed. A calibration progress packet with a target speed then moves it to spin up, and
 * polls compare the latest general data speed with that target and move to spin down once it is
 * reached. A spin-down calibration response stores the result, notifies listeners and returns the
 * machine to ready, and each active state falls back to ready after its own timeout. All mutable
 * data lives in one Snapshot whose monitor serializes event handling, and listener callbacks are
 * posted to the inherited handler.
 */
package c.i.c.h.a.fec;

import android.annotation.SuppressLint;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.PrefixLogger;
import app.env.Poller;
import app.units.Speed;
import app.device.api.Capability;
import app.device.api.Trainer;
import app.packet.Packet;
import ant.fec.packet.CalibrationInProgressPacket;
import ant.fec.packet.CalibrationResponsePacket;
import ant.fec.packet.GeneralDataPacket;
import ant.fec.packet.TrainerDataPacket;
import app.device.helper.MessageHelper;

import java.util.concurrent.CopyOnWriteArraySet;

public class SpinDownHelper extends MessageHelper implements Trainer
{
	/**
	 * Only poll carries an argument, the elapsed seconds in args[0].
	 */
	private enum SpinDownEvent { start, top_speed_received, response_received, abort, poll }
	/**
	 * Handlers compare elapsedSeconds * 1000 against these limits, which are 60, 360 and 180
	 * seconds. For example, 61 elapsed seconds gives 61000 > 60000, a timeout while waiting for
	 * the top speed.
	 */
	private static final long WAIT_TOP_SPEED_TIMEOUT_MS = 60 * 1000;
	private static final long SPIN_UP_TIMEOUT_MS        = 6 * 60 * 1000;
	private static final long SPIN_DOWN_TIMEOUT_MS      = 3 * 60 * 1000;

	@NonNull
	private static final PrefixLogger LOG = new PrefixLogger("FECSpinDownHelper");

	@NonNull
	private final CopyOnWriteArraySet<Trainer.TrainerSnapshotListener> listeners = new CopyOnWriteArraySet<Trainer.TrainerSnapshotListener>();
	@NonNull
	private final Snapshot state = new Snapshot();
	@NonNull
	private final Poller poller = new Poller(1000, "FECSpinDownHelper") {
		@Override
		protected void onPoll()
		{
			// Handlers cast args[0] to Long, so the elapsed value must box as a Long.
			SpinDownHelper.this.dispatchEvent(SpinDownEvent.poll, poller.getElapsedSeconds());
		}
	};

	/**
	 * Holds the current state, the last progress packet with the target speed, the last general
	 * data packet with the current speed, and the last result. Its monitor is the lock for all of
	 * them.
	 */
	private class Snapshot
	{
		@NonNull private SpinDownStateBase state     = new ReadyState();
		@Nullable CalibrationInProgressPacket topSpeed;
		@Nullable GeneralDataPacket trainerData;
		@Nullable Trainer.TrainerSnapshot result;
	}

	/**
	 * The fields back the snapshot getters of the same names. The only
	 * construction below passes null for version and serial.
	 */
	private static class SpinDownResult implements Trainer.TrainerSnapshot
	{
		final int offset;
		final float temperature;
		final float time;
		@Nullable final String version;
		@Nullable final String serial;

		@Override
		public float getTemperature()
		{
			return this.temperature;
		}

		@Override
		public int getOffset()
		{
			return this.offset;
		}

		@Override
		public float getSpindownTime()
		{
			return this.time;
		}

		@Override
		public String getSerialNumber()
		{
			return this.serial;
		}

		@Override
		public String getFirmwareVersion()
		{
			return this.version;
		}

		@Override
		@NonNull
		public String toString()
		{
			return "SpinDownResultImplem [offset=" + this.offset + " temp=" + this.temperature + " time=" + this.time + " version=" + this.version + " serial=" + this.serial + "]";
		}

		private SpinDownResult(int offset, float value, float ratio, @Nullable String message, @Nullable String title)
		{
			super();
			this.offset = offset;
			this.temperature = value;
			this.time = ratio;
			this.version = message;
			this.serial = title;
		}
	}

	// =============================================================================================

	public SpinDownHelper(@NonNull MessageSender channel)
	{
		super(channel);
	}

	// =============================================================================================

	@AnyThread
	private boolean dispatchEvent(@NonNull SpinDownEvent event, @NonNull Object... args)
	{
		// Handlers call setState and take synchronized (state) again while this lock is held; Java
		// monitors are re-entrant, so this does not block.
		synchronized (state)
		{
			return state.state.handleEvent(event, args);
		}
	}

	/**
	 * Always returns true so handlers can assign its result to isHandled. Entering an active state
	 * restarts the poller, and entering Ready stops it.
	 */
	@AnyThread
	private boolean setState(@NonNull SpinDownStateBase newState)
	{
		synchronized (state)
		{
			LOG.error("setState", state.state, "to", newState);
			state.state = newState;
			LOG.setPrefix(newState.toString());

			if (newState.isActive())
			{
				poller.restart();
			}
			else
			{
				poller.stop();
			}

			return true;
		}
	}

	@AnyThread
	private boolean sendStartRequest()
	{
		// Its result reports only whether the bytes were sent.
		byte[] bytes = CalibrationResponsePacket.encodeRequest(false, true);
		return sendBytes("sendStartSpinDownRequest", bytes);
	}

	// =============================================================================================

	abstract private class SpinDownStateBase
	{
		@AnyThread
		abstract boolean handleEvent(@NonNull SpinDownEvent event, @NonNull Object... args);

		abstract boolean isActive();

		/**
		 * ignoreEvent counts the event as handled (true) and unexpectedEvent as not handled
		 * (false); both only log and change no state.
		 */
		boolean ignoreEvent(@NonNull SpinDownEvent event)
		{
			LOG.error("handleEvent ignore", event);
			return true;
		}

		boolean unexpectedEvent(@NonNull SpinDownEvent event)
		{
			LOG.error("handleEvent unexpected", event);
			return false;
		}

		@NonNull
		@Override
		abstract public String toString();
	}

	private class ReadyState extends SpinDownStateBase
	{
		@Override
		boolean handleEvent(@NonNull SpinDownEvent event, @NonNull Object... args)
		{
			boolean isHandled = true;

			switch (event)
			{
				// Ready reacts only to start; abort and poll are harmless here.
				case start:
					isHandled = setState(new WaitTopSpeedState());
					break;
				case top_speed_received:
				case response_received:
					isHandled = unexpectedEvent(event);
					break;
				case abort:
				case poll:
					isHandled = ignoreEvent(event);
					break;
				default:
					isHandled = false;
					// Every current event constant has a case above, so this runs only if a
					// constant is added without a case.
					Log2.reportAssertion(event);
			}

			return isHandled;
		}

		@Override
		boolean isActive()
		{
			return false;
		}

		@Override
		@NonNull
		public String toString()
		{
			return "STATE 1: READY";
		}
	}

	private class WaitTopSpeedState extends SpinDownStateBase
	{
		@Override
		boolean handleEvent(@NonNull SpinDownEvent event, @NonNull Object... args)
		{
			boolean isHandled = true;

			switch (event)
			{
				case start:
					isHandled = unexpectedEvent(event);
					break;
				case abort:
					isHandled = setState(new ReadyState());
					break;
				case response_received:
					// processPacket has already notified complete or failed before it dispatches
					// response_received, so listeners in this state also get this connection
					// error.
					notifyFailed(TrainerError.CONNECTION_ERROR);
					isHandled = setState(new ReadyState());
					break;
				case poll: {
					Long elapsedSeconds = (Long) (args[0]);
					if (elapsedSeconds != null && elapsedSeconds * 1000 > WAIT_TOP_SPEED_TIMEOUT_MS)
					{
						notifyFailed(TrainerError.WAIT_TARGET_SPEED_TIMEOUT);
						isHandled = setState(new ReadyState());
					}
					else
					{
						isHandled = ignoreEvent(event);
					}

					break;
				}
				case top_speed_received:
					// processPacket stores the progress packet before dispatching
					// top_speed_received, so SpinUpState can read the target speed from
					// state.topSpeed.
					notifyStarted();

					isHandled = setState(new SpinUpState());
					break;
				default:
					isHandled = false;
					Log2.reportAssertion(event);
			}

			return isHandled;
		}

		@Override
		boolean isActive()
		{
			return true;
		}

		@Override
		@NonNull
		public String toString()
		{
			return "STATE 2: WAIT GET TOP SPEED";
		}
	}

	private class SpinUpState extends SpinDownStateBase
	{
		@Override
		boolean handleEvent(@NonNull SpinDownEvent event, @NonNull Object... args)
		{
			boolean isHandled = true;

			switch (event)
			{
				case start:
					isHandled = unexpectedEvent(event);
					break;
				case abort:
					// Clearing both packets means a later run does not start with the old target
					// and speed.
					synchronized (state)
					{
						state.topSpeed = null;
						state.trainerData = null;
					}
					isHandled = setState(new ReadyState());
					break;
				case response_received:
					notifyFailed(TrainerError.CONNECTION_ERROR);
					isHandled = setState(new ReadyState());
					break;
				case poll: {
					Long elapsedSeconds = (Long) (args[0]);
					if (elapsedSeconds != null && elapsedSeconds * 1000 > SPIN_UP_TIMEOUT_MS)
					{
						notifyFailed(TrainerError.SPIN_UP_TIMEOUT);
						isHandled = setState(new ReadyState());
					}
					else
					{
						synchronized (state)
						{
							// Without any general data yet the machine keeps waiting. With target
							// 8.0 and current 8.2 it notifies and enters SpinDownState; with
							// current 7.9 the poll is ignored.
							if (state.trainerData != null)
							{
								Double current = state.trainerData.getSpeed();
								Double target = state.topSpeed.getTargetSpeed();
								if (current != null && target != null && current >= target)
								{
									// top speed reached, the spin down starts
									notifyStateChanged();
									isHandled = setState(new SpinDownState());
								}
								else
								{
									isHandled = ignoreEvent(event);
								}
							}
							else
							{
								isHandled = ignoreEvent(event);
							}
						}
					}

					break;
				}
				case top_speed_received:
					isHandled = unexpectedEvent(event);
					break;
				default:
					isHandled = false;
					Log2.reportAssertion(event);
			}

			return isHandled;
		}

		@Override
		boolean isActive()
		{
			return true;
		}

		@Override
		@NonNull
		public String toString()
		{
			return "STATE 3: SPIN UP";
		}
	}

	private class SpinDownState extends SpinDownStateBase
	{
		@Override
		boolean handleEvent(@NonNull SpinDownEvent event, @NonNull Object... args)
		{
			boolean isHandled = true;

			switch (event)
			{
				case start:
					isHandled = unexpectedEvent(event);
					break;
				case abort:
					synchronized (state)
					{
						state.topSpeed = null;
						state.trainerData = null;
					}
					isHandled = setState(new ReadyState());
					break;
				case response_received:
					// Only the stored packets are cleared here; processPacket has already reported
					// the result before dispatching this event.
					synchronized (state)
					{
						state.topSpeed = null;
						state.trainerData = null;
					}

					isHandled = setState(new ReadyState());
					break;
				case poll: {
					Long elapsedSeconds = (Long) (args[0]);
					if (elapsedSeconds != null && elapsedSeconds * 1000 > SPIN_DOWN_TIMEOUT_MS)
					{
						notifyFailed(TrainerError.SPIN_DOWN_TIMEOUT);
						isHandled = setState(new ReadyState());
					}
					else
					{
						isHandled = ignoreEvent(event);
					}

					break;
				}
				case top_speed_received:
					isHandled = unexpectedEvent(event);
					break;
				default:
					isHandled = false;
					Log2.reportAssertion(event);
			}

			return isHandled;
		}

		@Override
		boolean isActive()
		{
			return true;
		}

		@Override
		@NonNull
		public String toString()
		{
			return "STATE 4: SPIN DOWN";
		}
	}

	// =============================================================================================

	@AnyThread
	private void notifyComplete(@NonNull final TrainerSnapshot result)
	{
		// Each notifier returns early when there are no listeners. Otherwise it posts one runnable
		// that iterates the copy-on-write set on the handler's thread, outside the state lock.
		LOG.error("notifySpindownComplete", result);

		if (listeners.isEmpty())
		{
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run()
			{
				for (TrainerSnapshotListener listener : listeners)
				{
					listener.onSnapshot(result);
				}
			}
		});
	}

	@AnyThread
	private void notifyFailed(@NonNull final TrainerError type)
	{
		LOG.error("notifySpindownFailed", type);

		if (listeners.isEmpty())
		{
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run()
			{
				for (TrainerSnapshotListener listener : listeners)
				{
					listener.onError(type);
				}
			}
		});
	}

	@AnyThread
	private void notifyStateChanged()
	{
		LOG.error("notifySpindownStateChanged");

		if (listeners.isEmpty())
		{
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run()
			{
				for (TrainerSnapshotListener listener : listeners)
				{
					listener.onSpindownStateChanged();
				}
			}
		});
	}

	@AnyThread
	private void notifyStarted()
	{
		LOG.error("notifySpindownStarted");

		if (listeners.isEmpty())
		{
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run()
			{
				for (TrainerSnapshotListener listener : listeners)
				{
					listener.onStarted();
				}
			}
		});
	}

	// =============================================================================================

	@Nullable
	@Override
	public TrainerSnapshot getSnapshot()
	{
		// Null until the first spin-down response arrives; the result stays available after the
		// machine returns to ready.
		synchronized (state)
		{
			return state.result;
		}
	}

	// =============================================================================================

	@Override
	public void addListener(@NonNull TrainerSnapshotListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeListener(@NonNull TrainerSnapshotListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	protected void clearListeners()
	{
		listeners.clear();
	}

	// =============================================================================================

	@Override
	public boolean isSpinDownInProgress()
	{
		synchronized (state)
		{
			return state.state.isActive();
		}
	}

	@Override
	public boolean sendStopSpinDown()
	{
		// The result is true in every state: Ready ignores abort, which returns true, and the
		// other states call setState, which returns true.
		return dispatchEvent(SpinDownEvent.abort);
	}

	@Override
	public boolean sendStartSpinDown()
	{
		// The dispatch result is not checked, so the request is sent in any state; the return
		// value reflects only the send.
		dispatchEvent(SpinDownEvent.start);
		return sendStartRequest();
	}

	// =============================================================================================

	@SuppressLint("SwitchIntDef")
	@Override
	public void processPacket(@NonNull Packet packet)
	{
		int type = packet.getType();

		switch (type)
		{
			// Stored as the latest speed source for the spin-up check and getCurrentSpeed.
			case 235:
			{
				final GeneralDataPacket generalData = (GeneralDataPacket) packet;

				synchronized (state)
				{
					state.trainerData = generalData;
				}

				break;
			}
			case 238:
			{
				TrainerDataPacket trainerData = (TrainerDataPacket) packet;
				// The SpinDown capability is registered whenever a trainer data packet reports
				// calibrated resistance.
				if (trainerData.isResistanceCalibrated())
				{
					registerCapability(Capability.CapabilityType.SpinDown);
				}
				break;
			}
			case 237:
			{
				CalibrationInProgressPacket progress = (CalibrationInProgressPacket) packet;
				synchronized (state)
				{
					// Stored before dispatching so the spin-up state can read the target. The
					// event fires only when the packet carries a target speed.
					state.topSpeed = progress;
					if (progress.getTargetSpeed() != null && state.topSpeed != null)
					{
						dispatchEvent(SpinDownEvent.top_speed_received, progress.getTargetSpeed());
					}
				}
				break;
			}
			case 236:
				CalibrationResponsePacket response = (CalibrationResponsePacket) packet;

				// Only spin-down responses count. A missing offset, temperature or time becomes 0,
				// and the time is divided by 1000, so 4500 becomes 4.5.
				if (response.isSpinDownCalib())
				{
					// gets the spin down results

					int offset = (response.getZeroOffset() != null) ? response.getZeroOffset().intValue() : 0;
					float temperature = (response.getTemperature() != null) ? response.getTemperature().floatValue() : 0;
					float time = (response.getSpinDownTime() != null) ? response.getSpinDownTime().floatValue() / 1000.0f : 0;

					synchronized (state)
					{
						state.result = new SpinDownResult(offset, temperature, time, null, null);
						LOG.error("processPacket", state.result);
					}

					// Both values being 0, including when the response carried neither, is
					// reported as failure rather than completion.
					if (time == 0 && temperature == 0)
					{
						notifyFailed(TrainerError.CONTINUED_SPEEDUP_DURING_SPINDOWN);
					}
					else
					{
						notifyComplete(state.result);
					}

					// Dispatched after notifying, so the state machine returns to ready only after
					// listeners have been queued.
					dispatchEvent(SpinDownEvent.response_received);
				}

				break;
		}
	}

	@Nullable
	@Override
	public Speed getTargetSpeed()
	{
		synchronized (state)
		{
			// Returns null until a progress packet with a target speed has been stored, and again
			// after an abort clears it during spin up or spin down.
			return (state.topSpeed != null && state.topSpeed.getTargetSpeed() != null) ? Speed.fromMetersPerSecond(state.topSpeed.getTargetSpeed().doubleValue()) : null;
		}
	}

	@Nullable
	@Override
	public Speed getCurrentSpeed()
	{
		synchronized (state)
		{
			if (state.trainerData != null && state.trainerData.getSpeed() != null)
			{
				return Speed.fromMetersPerSecond(state.trainerData.getSpeed());
			}
			return null;
		}
	}

}
