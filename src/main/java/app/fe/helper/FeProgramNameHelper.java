/*
 * Reads a program name through the control point. isSessionActive queues a read using
 * PROGRAM_NAME_CODE, and each type-177 packet passed to processPacket becomes a ProgramNameData.
 * That value replaces the cached SessionInfo, is posted to listeners through the inherited
 * handler, and causes the FEProgramName capability to be registered. getSessionInfo returns the
 * cached value, which is null until the first such packet.
 */
package app.fe.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.QueueResult;
import app.device.api.Capability;
import app.device.api.TimestampedValue;
import app.device.helper.ControlPointCommandHelper;
import app.device.machine.SessionControl;
import app.log.Log2;
import app.packet.Packet;
import workout.packets.GcProgramNamePacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class FeProgramNameHelper extends ControlPointCommandHelper implements SessionControl
{

	@NonNull private static final String TAG = "FEProgramNameHelper";

	/**
	 * Passed both to the superclass constructor and to sendReadCommand.
	 */
	private static final int PROGRAM_NAME_CODE = 57371;

	@NonNull private final ProgramNameState state;
	@NonNull private final CopyOnWriteArraySet<SessionListener> listeners;

	public FeProgramNameHelper(@NonNull ControlPointProvider provider)
	{
		super(provider, PROGRAM_NAME_CODE);
		listeners = new CopyOnWriteArraySet<>();
		state = new ProgramNameState();
	}

	private void notifyProgramName(@NonNull final SessionInfo data)
	{
		Log2.verbose(TAG, "notifyFEProgramNameData", data);
		if (listeners.isEmpty())
		{
			return;
		}

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Iterates a copy-on-write snapshot, so a listener may unregister during its
				// callback.
				for (Iterator iterator = listeners.iterator(); iterator.hasNext(); )
				{
					SessionListener listener = (SessionListener) iterator.next();
					listener.onSessionChanged(data);
				}
			}
		});
	}

	// Packet handling
	private void handleProgramName(@NonNull GcProgramNamePacket packet)
	{
		// Replaced, posted and registered under one lock, so concurrent packets update the cached
		// name one at a time; every packet registers the capability again.
		synchronized (state)
		{
			state.name = new ProgramNameData(packet.getTimeMs(), packet.getProgramName());
			notifyProgramName(state.name);
			registerCapability(Capability.CapabilityType.FEProgramName);
		}
	}

	@Override
	public boolean isSessionActive()
	{
		Log2.info(TAG, "sendReadFEProgramName");
		// Returns only whether the read was queued successfully, not whether a session is active;
		// any name is delivered through processPacket.
		QueueResult result = sendReadCommand(PROGRAM_NAME_CODE);
		return result.isSuccess();

	}

	@Override
	public SessionInfo getSessionInfo()
	{
		synchronized (state)
		{
			return state.name;
		}
	}


	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	@Override
	public void addListener(@NonNull SessionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(@NonNull SessionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		if (packet.isType(177)) {
			handleProgramName((GcProgramNamePacket)packet);
		}

	}

	private static class ProgramNameState
	{
		SessionInfo name;
	}

	private static class ProgramNameData extends TimestampedValue implements SessionInfo
	{
		@NonNull private final String name;

		public ProgramNameData(long time, @Nullable String name)
		{
			super(time);
			// A null name becomes an empty string, which keeps getSessionName non-null.
			this.name = name == null ? "" : name;
		}

		@NonNull
		@Override
		public String toString()
		{
			return "FEProgramNameData [" + name + "]";
		}

		@NonNull
		@Override
		public String getSessionName()
		{
			return name;
		}

	}

	

}
