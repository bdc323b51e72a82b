/*
 * Follows the machine's workout state through the control point. isStarted, which is also called
 * on connection, queues a read of code 57374. Type-175 packets passed to processPacket become
 * StateCodeData, which is cached and posted to WorkoutListeners through the inherited handler. The
 * holder remembers the last activity, so each update can record which command, if any, a
 * transition corresponds to, and every state packet registers the FEState capability again.
 */
package app.fe.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.QueueResult;
import app.device.api.Capability;
import app.device.api.TimestampedValue;
import app.device.helper.ControlPointCommandHelper;
import app.device.machine.WorkoutControl;
import app.log.Log2;
import app.packet.Packet;
import workout.packets.GcStatePacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class FeStateHelper extends ControlPointCommandHelper implements WorkoutControl {

	@NonNull
	private static final String TAG = "FEStateHelper";

	private static final int STATE_CODE = 57374;

	@NonNull
	private final FeStateHelper.FeStateHolder state;
	@NonNull
	private final CopyOnWriteArraySet<WorkoutControl.WorkoutListener> listeners;


	public FeStateHelper(@NonNull ControlPointCommandHelper.ControlPointProvider provider) {
		super(provider, 57374);
		this.listeners = new CopyOnWriteArraySet<>();
		this.state = new FeStateHelper.FeStateHolder();
	}

	private void notifyState(@NonNull final WorkoutControl.WorkoutInfo data) {
        Log2.verbose(TAG, "notifyFEStateData", data);
		if (this.listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Iterator iterator = FeStateHelper.this.listeners.iterator(); iterator.hasNext();) {
					WorkoutControl.WorkoutListener listener = (WorkoutControl.WorkoutListener)iterator.next();
					listener.onWorkoutInfoChanged(data);
				}
			}
		});
	}

	private void handleStateData(@NonNull GcStatePacket packet) {
		synchronized (state) {
			long timeMs = packet.getTimeMs();
			WorkoutControl.WorkoutRunState runAct = packet.getState();
			WorkoutActivity activity = runAct.getActivity();
			WorkoutControl.WorkoutCommand change = null;
			// A command is derived only when the activity changes: starting from UNKNOWN, the
			// packets ACTIVE, ACTIVE, PAUSED yield START, null, PAUSE.
			if (state.lastState != activity) {
				switch (activity) {
					case PAUSED:
						change = WorkoutControl.WorkoutCommand.PAUSE;
						break;
					case ACTIVE:
						change = WorkoutControl.WorkoutCommand.START;
						break;
					case STOPPED:
						change = WorkoutControl.WorkoutCommand.STOP;
						break;
					// Any other activity, including a change to UNKNOWN, gives no command but
					// still becomes lastState below.
					default:
						break;
				}
				state.lastState = activity;
			}

			// The cached data is replaced on every packet, including those without a transition,
			// so getWorkoutInfo reflects the newest packet's run state.
			state.data = new StateCodeData(timeMs, runAct, change);
			notifyState(state.data);
			registerCapability(Capability.CapabilityType.FEState);
		}
	}

	@Override
	public boolean isStarted() {
		Log2.info(TAG, "sendReadFEState");
		// True only means the read was queued; the state itself arrives when a type-175 packet is
		// processed.
		QueueResult result = this.sendReadCommand(57374);
		return result.isSuccess();
	}

	@Override
	public WorkoutControl.WorkoutInfo getWorkoutInfo() {
		synchronized (this.state) {
			return this.state.data;
		}
	}

	@Override
	public void addListener(@NonNull WorkoutControl.WorkoutListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void removeListener(@NonNull WorkoutControl.WorkoutListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	protected void clearListeners() {
		this.listeners.clear();
	}

	@Override
	protected void onConnected() {
		// Queues an initial state read when the connection comes up, and ignores the queue result.
		this.isStarted();
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		if (packet.isType(175)) {
			this.handleStateData((GcStatePacket)packet);
		}
	}

	private static class FeStateHolder
	{
		FeStateHelper.StateCodeData data;
		/**
		 * Starts at UNKNOWN, so the first ACTIVE, PAUSED or STOPPED packet counts as a transition.
		 */
		WorkoutActivity lastState;

		private FeStateHolder() {
			this.lastState = WorkoutActivity.UNKNOWN;
		}
	}

	private static class StateCodeData extends TimestampedValue implements WorkoutControl.WorkoutInfo
	{
		@NonNull
		private final WorkoutControl.WorkoutRunState state;
		@Nullable
		private final WorkoutControl.WorkoutCommand change;

		public StateCodeData(long time, @Nullable WorkoutControl.WorkoutRunState state, @Nullable WorkoutControl.WorkoutCommand change) {
			super(time);
			this.change = change;
			// A null run state is stored as UNKNOWN so getRunState stays non-null; change stays
			// null when no transition was seen.
			this.state = state == null ? WorkoutControl.WorkoutRunState.UNKNOWN : state;
		}

		@Nullable
		@Override
		public WorkoutControl.WorkoutCommand getCommand() {
			return this.change;
		}

		@NonNull
		@Override
		public WorkoutControl.WorkoutRunState getRunState() {
			return this.state;
		}

		@NonNull
		@Override
		public String toString() {
			return "FEStateCodeData [" + this.state + " " + this.change + "]";
		}
	}

}
