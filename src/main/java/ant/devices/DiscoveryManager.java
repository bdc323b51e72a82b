/*
 * Runs ANT device discovery as a state machine that opens one network's discovery channel at a
 * time and rotates among the wanted networks. refreshDiscoveryState and shutdown set
 * activeNetworks and post networks_changed. dispatchEvent queues every event on the poller thread,
 * where the current State handles it and may call setState, which sends state_exit and state_entry
 * and restarts or stops the poll timer. Channel callbacks feed handleResult, which keeps the
 * device map in stateHolder, and onPoll drops stale devices; subclasses hear of discovered,
 * changed and lost devices through notifyDeviceEvent. Per-network sensitivity is tuned each time a
 * channel closes, by how many distinct devices it saw.
 */
package ant.devices;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ant.adapter.AntServiceBinder;

import app.discovery.DiscoveryResult;

import app.env.HandlerThreadPoster;
import app.env.NamedHandler;
import app.env.Poller;

import app.log.Log2;
import app.log.PrefixLogger;

import app.sensor.model.AntConnectionParams;
import app.sensor.model.ConnectionParams;

import hardware.connector.DeviceConstants;
import hardware.connector.DeviceStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

abstract class DiscoveryManager {
	// ----------------------------------------------------------------------------

	@NonNull
	private final StateHolder stateHolder = new StateHolder();
	/**
	 * dispatchEvent posts every state event here, and gotoNetworkNow hands this poller's handler
	 * to each discovery channel for its callbacks.
	 */
	@NonNull
	private final HandlerThreadPoster poller = new HandlerThreadPoster("ANTDiscoveryManager2", 10);
	@NonNull
	private final PrefixLogger log = new PrefixLogger("ANTDiscoveryManager2");
	/**
	 * Network ids currently wanted (0 ANT+, 1 Shimano, 2 Pioneer); a copy-on-write set, so
	 * isNetworkWanted and hasNetworks read it without a lock.
	 */
	@NonNull
	final CopyOnWriteArraySet<Integer> activeNetworks = new CopyOnWriteArraySet<Integer>();
	/**
	 * Subclass callbacks are posted here, so they run after the poster has left the stateHolder
	 * lock.
	 */
	@NonNull
	private final NamedHandler handler = new NamedHandler("ANTDiscoveryManager2");
	@NonNull
	private final Poller pollTimer;
	@NonNull
	private final Context context;
	@NonNull
	private final AntChannelDiscovery.DiscoveryListener channelListener;

	/**
	 * Builds the shared channel listener and the poll timer, then starts the poller thread; the
	 * machine stays in Ready until a networks_changed event finds a wanted network.
	 */
	DiscoveryManager(@NonNull Context context) {
		{
			// One listener serves every channel this manager opens; both callbacks go to
			// handleResult, onDeviceFound with no RSSI.
			channelListener = new AntChannelDiscovery.DiscoveryListener() {
				@Override
				public void onRssiChanged(int ds, int cpNumber, int type, int newRssi) {
					handleResult(ds, cpNumber, type, newRssi);
				}

				@Override
				public void onDeviceFound(int ds, int cpNumber, int type, boolean hasRssi) {
					handleResult(ds, cpNumber, type, null);
				}

				// Creates the entry on first sighting. RSSI_CHANGED is sent only when setRssi
				// reports a change. Every sighting dispatches discoveredCp with the device key, so
				// ChannelState counts distinct devices.
				void handleResult(int ds, int cpNumber, int type, @Nullable Integer newRssi) {
					// The key omits the transmission type, so devices that differ only in it share
					// one entry and one AntConnectionParams.
					String cp = makeDeviceKey(ds, cpNumber);

					synchronized (stateHolder) {
						AntConnectionParams arp = stateHolder.devices.get(cp);
						if (arp != null) {
							// existing device
							if (newRssi != null) {
								// The raw value is passed through adjustRssi before it is stored,
								// for existing and new devices alike.
								int rssi = AntServiceBinder.adjustRssi(newRssi);
								if (arp.setRssi(rssi)) {
									notifyDeviceEvent(DeviceEvent.RSSI_CHANGED, arp);
								}
							}
						} else {
							// new device
							arp = new AntConnectionParams(ds, cpNumber, type);
							if (newRssi != null) {
								arp.setRssi(AntServiceBinder.adjustRssi(newRssi));
							}

							log.info("handleResult new", arp);
							stateHolder.devices.put(cp, arp);
							notifyDeviceEvent(DeviceEvent.DISCOVERED, arp);
						}

						// count any sighting as a CP
						dispatchEvent(StateEvent.discoveredCp, cp);
					}
				}
			};
		}

		this.context = context;
		{
			// setState restarts this timer on entering any state whose needsChannel is true, so
			// getElapsedSeconds counts from the start of the current state.
			this.pollTimer = new Poller(1000, "ANTDiscoveryManager2") {
				@Override
				protected void onPoll() {
					synchronized (stateHolder) {
						// drop devices whose rssi is too old
						Iterator<Map.Entry<String, AntConnectionParams>> it = stateHolder.devices.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, AntConnectionParams> item = it.next();
							AntConnectionParams conParams = item.getValue();
							long age = conParams.getRssiAge();
							// A device is removed once getRssiAge reaches 25000; the iterator's
							// remove is used because the map is changed during the loop, and LOST
							// is sent after removal.
							if (age >= 25000L) {
								log.warn("onPoll lost", conParams);
								it.remove();
								notifyDeviceEvent(DeviceEvent.LOST, conParams);
							}
						}

						// Dumps the device list when the elapsed count is a multiple of 10, e.g.
						// at 0, 10 and 20.
						if (pollTimer.getElapsedSeconds() % 10L == 0L) {
							for (AntConnectionParams arp : stateHolder.devices.values()) {
								log.debug("onPoll DISC", arp);
							}
						}
					}

					// Posted after the lock is released; the state handles the poll on the poller
					// thread.
					dispatchEvent(StateEvent.poll, pollTimer.getElapsedSeconds());
				}
			};
		}

		this.poller.start2();
	}


	// ----------------------------------------------------------------------------

	protected abstract void onDeviceLost(@NonNull ConnectionParams arp);

	protected abstract void onDeviceDiscovered(@NonNull ConnectionParams arp);

	protected abstract void onRssiChanged(@NonNull ConnectionParams arp, int rssi);

	// ----------------------------------------------------------------------------

	private static final int SENSITIVITY_MIN_LIVE = 1;
	/**
	 * Live sensitivities run from 1 to 10, with 0 kept apart; a channel that saw fewer than 10
	 * distinct devices counts as too few, and each step moves by 3.
	 */
	private static final int SENSITIVITY_MAX = 10;
	private static final int SENSITIVITY_INVALID_THRESHOLD_COUNT = 10;
	private static final int SENSITIVITY_CHANGE_DELTA = 3;
	private static final int SENSITIVITY_ZERO = 0;

	/**
	 * One lock for the device map, the sensitivities and the current state; every access to them
	 * in this class synchronizes on this holder.
	 */
	private class StateHolder {
		@NonNull
		final Map<String, AntConnectionParams> devices = new HashMap<String, AntConnectionParams>();

		@NonNull
		final Map<Integer, Integer> sensitivities = new HashMap<Integer, Integer>();
		@NonNull
		State state = new ReadyState();

		/**
		 * Networks 0, 1 and 2 start at 0, which decreaseSensitivity turns into 10 and
		 * increaseSensitivity leaves at 0.
		 */
		StateHolder() {
			sensitivities.put(0, SENSITIVITY_ZERO);
			sensitivities.put(1, SENSITIVITY_ZERO);
			sensitivities.put(2, SENSITIVITY_ZERO);
		}

	}

	// ----------------------------------------------------------------------------

	private enum DeviceEvent {
		DISCOVERED,
		RSSI_CHANGED,
		LOST
	}

	/**
	 * Waits until the poll timer reaches threshold, then reopens networkType, or the first wanted
	 * network in the order 0, 1, 2 when networkType is 255. needsChannel returns true, which keeps
	 * the poll timer running so the wait can end. A failed requestAccess builds it with 10, so the
	 * retry comes at the first poll with 10 or more elapsed seconds; a rotation builds it with 2.
	 */
	private class RecoveringState extends State {
		final int threshold;

		final int networkType;

		@Override
		boolean handleEvent(@NonNull StateEvent event, @NonNull Object... args) {
			switch (event) {
				case state_entry:
					log.info("handleEvent", event, "cleaning up");
					return true;

				case state_exit:
					return ignoreEvent(event);

				case networks_changed:
					if (activeNetworks.isEmpty()) {
						log.info("handleEvent", event, "no networks goto ready");
						return gotoReady();
					} else {
						return ignoreEvent(event);
					}

				// No channel is open in this state, so a sighting here is logged as unexpected.
				case discoveredCp:
					return unexpectedEvent(event);

				case poll:
					if (pollTimer.getElapsedSeconds() >= threshold) {
						if (networkType != 255) {
							// network type was specified
							log.info("handleEvent", event, "networkType specified", networkType);
							return gotoNetworkNow(networkType);
						}

						if (isNetworkWanted(0)) {
							log.info("handleEvent", event, "networkType not specified - ant+ wanted");
							return gotoNetworkNow(0);
						}

						if (isNetworkWanted(1)) {
							log.info("handleEvent", event, "networkType not specified - shim wanted");
							return gotoNetworkNow(1);
						}

						if (isNetworkWanted(2)) {
							log.info("handleEvent", event, "networkType not specified - ant public wanted");
							return gotoNetworkNow(2);
						}

						// Nothing is wanted, so it returns to Ready, which stops the poll timer.
						log.info("handleEvent", event, "networkType not specified - nothing wanted");
						return setState(new ReadyState());
					} else {
						// still recovering
						return true;
					}

				default:
					Log2.reportAssertion("Unhandled event " + event + "in state", this);
					return false;
			}
		}

		@Override
		boolean needsChannel() {
			return true;
		}

		private RecoveringState(int threshold, int networkType) {
			this.threshold = threshold;
			this.networkType = networkType;
		}

		@NonNull
		@Override
		public String toString() {
			return "Recovering";
		}
	}

	/**
	 * Owns one open channel. On exit it disconnects the channel. If fewer than 10 distinct
	 * devices were seen, it raises that network's sensitivity; otherwise it lowers it.
	 */
	private abstract class ChannelState extends State {
		@NonNull
		final Set<String> discoveredCps = new HashSet<String>();

		@NonNull
		final AntChannelDiscovery channel;

		ChannelState(@NonNull AntChannelDiscovery channel) {
			this.channel = channel;
		}

		@Override
		boolean handleEvent(@NonNull StateEvent event, @NonNull Object... args) {
			switch (event) {
				case state_entry:
					// started by gotoNetwork, so nothing
					break;

				case state_exit:
					log.info("handleEvent", event, "stopping channel");
					// The channel is disconnected before sensitivity changes; the next channel
					// reads the sensitivity only when a later gotoNetworkNow runs, so it gets the
					// new value.
					channel.disconnect();

					int cpCount = discoveredCps.size();
					// E.g. 3 devices on ANT+ at sensitivity 4 raise it to 7, while 12 devices
					// lower it to 1.
					if (cpCount < SENSITIVITY_INVALID_THRESHOLD_COUNT) {
						log.info("handleEvent", event, "cpCount", cpCount, "increaseSensitivity");
						increaseSensitivity(getNetworkType());
					} else {
						log.info("handleEvent", event, "cpCount", cpCount, "decreaseSensitivity");
						decreaseSensitivity(getNetworkType());
					}
					break;

				case discoveredCp:
					// args[0] is the device key sent by handleResult. Duplicates collapse in the
					// set.
					discoveredCps.add((String) args[0]);
					break;

				case poll:
				case networks_changed:
					// The threshold is 10 elapsed seconds for ANT+ and 4 for Shimano and Pioneer.
					// The branches below reduce to this: once elapsed, rotate to the next wanted
					// network, else reopen the current one, else go Ready. Before that, leave at
					// once only if the current network is no longer wanted. E.g. on ANT+ with 0
					// and 1 wanted, at 10 seconds pickNetwork(0) gives 1, so the channel closes
					// and Shimano opens after a 2-second recovery.
					boolean elapsed = pollTimer.getElapsedSeconds() >= getPollThreshold();
					int currNtwk = getNetworkType();
					boolean currNtwkIsWanted = isNetworkWanted(currNtwk);

					int nextNtwk = pickNetwork(currNtwk);
					boolean nextNtwkIsAvail = nextNtwk != 255;

					if (elapsed && nextNtwkIsAvail && currNtwkIsWanted) {
						gotoRecovering(nextNtwk);
					} else if (elapsed && nextNtwkIsAvail && !currNtwkIsWanted) {
						gotoRecovering(nextNtwk);
					} else if (elapsed && !nextNtwkIsAvail && currNtwkIsWanted) {
						// Reopening the same network still closes the channel and waits in
						// Recovering, so its sensitivity is adjusted between runs.
						gotoRecovering(currNtwk);
					} else if (elapsed && !nextNtwkIsAvail && !currNtwkIsWanted) {
						gotoReady();
					} else if (!elapsed && nextNtwkIsAvail && currNtwkIsWanted) {
						// ignore any network availability change until threshold is reached
					} else if (!elapsed && nextNtwkIsAvail && !currNtwkIsWanted) {
						gotoRecovering(nextNtwk);
					} else if (!elapsed && !nextNtwkIsAvail && currNtwkIsWanted) {
						// ignore any network availability change until threshold is reached
					} else if (!elapsed && !nextNtwkIsAvail && !currNtwkIsWanted) {
						gotoReady();
					} else {
						Log2.reportAssertion("Unexpected state combination", elapsed, currNtwkIsWanted, nextNtwkIsAvail);
					}

					break;

				default:
					Log2.reportAssertion("Unhandled event " + event + "in state", this);
					return false;
			}
			return true;
		}

		@Override
		boolean needsChannel() {
			return true;
		}

		protected abstract int getNetworkType();

		protected abstract long getPollThreshold();
	}

	private class AntPlusState extends ChannelState {
		AntPlusState(@NonNull AntChannelDiscovery channel) {
			super(channel);
		}

		@Override
		protected int getNetworkType() {
			return 0;
		}

		@Override
		protected long getPollThreshold() {
			return 10;
		}

		@NonNull
		@Override
		public String toString() {
			return "AntPlus";
		}
	}

	private class ShimanoState extends ChannelState {
		ShimanoState(@NonNull AntChannelDiscovery channel) {
			super(channel);
		}

		@Override
		protected int getNetworkType() {
			return 1;
		}

		@Override
		protected long getPollThreshold() {
			return 4;
		}

		@NonNull
		@Override
		public String toString() {
			return "Shimano";
		}
	}

	private class AntPioneerState extends ChannelState {
		AntPioneerState(@NonNull AntChannelDiscovery channel) {
			super(channel);
		}

		@Override
		protected int getNetworkType() {
			return 2;
		}

		@Override
		protected long getPollThreshold() {
			return 4;
		}

		@NonNull
		@Override
		public String toString() {
			return "AntPioneer";
		}
	}

	// used when poller isn't running
	private class ReadyState extends State {
		@Override
		boolean handleEvent(@NonNull StateEvent event, @NonNull Object... args) {
			switch (event) {
				case state_entry:
					log.info("handleEvent", event, "cleaning up");
					// Entering Ready empties the device map without sending LOST for the devices
					// removed.
					synchronized (stateHolder) {
						stateHolder.devices.clear();
					}
					return true;

				case state_exit:
					return ignoreEvent(event);

				case networks_changed:
					// The first wanted network in the order 0, 1, 2 is opened.
					if (isNetworkWanted(0)) {
						log.info("handleEvent", event, "ant+ wanted");
						return gotoNetworkNow(0);
					} else if (isNetworkWanted(1)) {
						log.info("handleEvent", event, "shim wanted");
						return gotoNetworkNow(1);
					} else if (isNetworkWanted(2)) {
						log.info("handleEvent", event, "pioneer wanted");
						return gotoNetworkNow(2);
					} else {
						return ignoreEvent(event);
					}

				case poll:
					// The poll timer is stopped in Ready, so a poll arriving here is logged as
					// unexpected.
					return unexpectedEvent(event);

				case discoveredCp:
					return unexpectedEvent(event);

				default:
					Log2.reportAssertion("Unhandled event " + event + "in state", this);
					return false;
			}
		}

		@Override
		boolean needsChannel() {
			return false;
		}

		@NonNull
		@Override
		public String toString() {
			return "Ready";
		}
	}

	private abstract class State {
		abstract boolean handleEvent(@NonNull StateEvent event, @NonNull Object... args);

		abstract boolean needsChannel();

		/**
		 * Uses the poller thread's handler, which becomes the handler for the channel's callbacks,
		 * and returns false if there is none. On success the matching channel state takes over; a
		 * refused requestAccess leads to Recovering for 10 seconds on the same network. Returns
		 * true even for an unknown id, after reporting an assertion.
		 */
		boolean gotoNetworkNow(int networkId) {
			Handler handler = poller.getHandler();
			if(null == handler) {
				Log2.reportAssertion("gotoNetworkNow no thread handler");
				return false;
			}

			log.info("gotoNetworkNow", networkId);
			switch (networkId) {
				case 0: // ANT+
					int antSens = getSensitivity(0);
					AntChannelDiscovery antPlus = AntChannelDiscovery.createAntPlusChannel(
							channelListener, antSens, handler);
					if (antPlus.requestAccess(context)) {
						setState(new AntPlusState(antPlus));
					} else {
						log.info("gotoNetworkNow", networkId, "requestAccess FAILED");
						setState(new RecoveringState(10, 0));
					}
					break;

				case 1: // Shimano
					int shimSens = getSensitivity(1);
					AntChannelDiscovery shimano = AntChannelDiscovery.createShimanoChannel(
							channelListener, shimSens, handler);
					if (shimano.requestAccess(context)) {
						setState(new ShimanoState(shimano));
					} else {
						log.info("gotoNetworkNow", networkId, "requestAccess FAILED");
						setState(new RecoveringState(10, 1));
					}
					break;

				case 2: // Pioneer
					int ptsSens = getSensitivity(2);
					AntChannelDiscovery pioneer = AntChannelDiscovery.createPioneerChannel(
							channelListener, ptsSens, handler);
					if (pioneer.requestAccess(context)) {
						setState(new AntPioneerState(pioneer));
					} else {
						log.info("gotoNetworkNow", networkId, "requestAccess FAILED");
						setState(new RecoveringState(10, 2));
					}
					break;

				default:
					Log2.reportAssertion("Unexpected network type", networkId);
					break;
			}
			return true;
		}

		void gotoRecovering(int networkType) {
			// Every rotation and reopen passes through a Recovering wait of 2 elapsed seconds.
			setState(new RecoveringState(2, networkType));
		}

		boolean gotoReady() {
			return setState(new ReadyState());
		}

		boolean ignoreEvent(@NonNull StateEvent event) {
			log.verbose("handleEvent ignore", event);
			return true;
		}

		/**
		 * Differs from ignoreEvent only in log level and in returning false; dispatchEvent and
		 * setState do not use handleEvent's result.
		 */
		boolean unexpectedEvent(@NonNull StateEvent event) {
			log.info("handleEvent unexpected", event);
			return false;
		}

		@NonNull
		@Override
		public abstract String toString();
	}

	private enum StateEvent {networks_changed, poll, state_entry, discoveredCp, state_exit}

	// ----------------------------------------------------------------------------

	private boolean setState(@NonNull State newState) {
		// Exit, swap, timer change and entry all happen under the stateHolder lock, which
		// dispatchEvent also takes to read the state. Exit runs on the old state first, so a
		// ChannelState disconnects its channel and adjusts sensitivity before the new state
		// enters.
		synchronized (stateHolder) {
			stateHolder.state.handleEvent(StateEvent.state_exit);
			log.info("setState", stateHolder.state, "to", newState);
			stateHolder.state = newState;
			this.log.setPrefix(newState.toString());

			if (newState.needsChannel()) {
				pollTimer.restart();
			} else {
				pollTimer.stop();
			}

			stateHolder.state.handleEvent(StateEvent.state_entry);
			return true;
		}
	}

	void refreshDiscoveryState(@NonNull DeviceStatus.HardwareState state,
	                           @NonNull Set<DeviceConstants.Transport> supported, @NonNull Map<DeviceConstants.Transport, DiscoveryResult.DiscoveryStatus> summary) {
		// Rebuilds the set from scratch: a network is added only when the hardware is ready. Each
		// transport gets a summary entry for the three known hardware states, while transports
		// with no network id (255) are skipped and get none.
		this.activeNetworks.clear();
		for (DeviceConstants.Transport t : supported) {
			int networkType = AntNetworkTypes.fromTransport(t);
			if (networkType == 255) {
				continue;
			}

			switch (state) {
				case HARDWARE_READY:
					this.activeNetworks.add(networkType);
					summary.put(t, DiscoveryResult.DiscoveryStatus.SUCCESS);
					break;

				case HARDWARE_NOT_SUPPORTED:
					summary.put(t, DiscoveryResult.DiscoveryStatus.HARDWARE_NOT_SUPPORTED);
					break;

				case HARDWARE_NOT_ENABLED:
					summary.put(t, DiscoveryResult.DiscoveryStatus.HARDWARE_NOT_ENABLED);
					break;
				default:
					break;
			}
		}

		String networkNames = describeNetworks(this.activeNetworks);
		this.log.info("refreshDiscoveryState", state, networkNames);

		dispatchEvent(StateEvent.networks_changed);
	}

	void shutdown() {
		this.log.info("shutdown");
		// Emptying activeNetworks and posting networks_changed sends a channel or recovering state
		// to Ready, which disconnects the channel on exit; the poller is stopped 3 seconds later,
		// after that queued event has run.
		this.activeNetworks.clear();
		dispatchEvent(StateEvent.networks_changed);

		this.poller.postDelayed(new Runnable() {
			@Override
			public void run() {
				poller.stop();
			}
		}, 3000);
	}

	void collectDevices(@NonNull Set<ConnectionParams> params) {
		synchronized (this.stateHolder) {
			// Adds the same AntConnectionParams instances held in the map, so their RSSI can still
			// change after this returns.
			params.addAll(this.stateHolder.devices.values());
		}
	}

	boolean hasNetworks() {
		return !this.activeNetworks.isEmpty();
	}

	boolean isNetworkWanted(int networkId) {
		return this.activeNetworks.contains(networkId);
	}

	@NonNull
	private static String describeNetworks(@NonNull CopyOnWriteArraySet<Integer> networks) {
		String buffer = "[";
		for (int networkId : networks) {
			String name = AntNetworkTypes.getNetworkName(networkId);
			buffer += name + " ";
		}
		// E.g. names A and B give "[A B]"; trim drops the trailing space, and an empty set gives
		// "[]".
		buffer = buffer.trim();
		buffer += "]";

		return buffer;
	}

	// ----------------------------------------------------------------------------

	@NonNull
	private static String makeDeviceKey(int sensorType, int cpNumber) {
		return AntSensorType.getConstantName(sensorType) + ":" + cpNumber;
	}

	private void decreaseSensitivity(int networkType) {
		synchronized (stateHolder) {
			Integer currSens = stateHolder.sensitivities.get(networkType);
			int nextSens;
			// Steps down by 3, not below 1: 10 goes to 7, 4 to 1, and 1 stays 1; 0 or a missing
			// value jumps to 10.
			if(currSens == null || currSens == SENSITIVITY_ZERO) {
				nextSens = SENSITIVITY_MAX;
			} else if(currSens == SENSITIVITY_MIN_LIVE) {
				nextSens = SENSITIVITY_MIN_LIVE;
			} else {
				nextSens = Math.max(currSens - SENSITIVITY_CHANGE_DELTA, SENSITIVITY_MIN_LIVE);
			}

			stateHolder.sensitivities.put(networkType, nextSens);
			log.info("decreaseSensitivity", currSens, "to", nextSens);
		}
	}

	// another wanted network than the current one, or 255 if there is none
	private int pickNetwork(int currentNetwork) {
		// Each network tries the others in a fixed cycle of 0, 1, 2, 0, so with all three wanted
		// the channels rotate ANT+, Shimano, Pioneer.
		switch (currentNetwork) {
			case 0: // ANT+
				if (isNetworkWanted(1)) {
					return 1;
				} else if (isNetworkWanted(2)) {
					return 2;
				} else {
					return 255;
				}

			case 2: // Pioneer
				if (isNetworkWanted(0)) {
					return 0;
				} else if (isNetworkWanted(1)) {
					return 1;
				} else {
					return 255;
				}

			case 1: // Shimano
				if (isNetworkWanted(2)) {
					return 2;
				} else if (isNetworkWanted(0)) {
					return 0;
				} else {
					return 255;
				}

			default:
				return 255;
		}
	}

	private int getSensitivity(int ntwkType) {
		synchronized (stateHolder) {
			Integer value = stateHolder.sensitivities.get(ntwkType);
			// Missing entries read as 0; the StateHolder constructor fills ids 0, 1 and 2.
			return value != null ? value : 0;
		}
	}

	private void dispatchEvent(@NonNull final StateEvent event, @NonNull final Object... args) {
		// Events are queued on the poller thread; the state is read under the lock, but
		// handleEvent runs outside it, with args passed on as given.
		this.poller.post(new Runnable() {
			@Override
			public void run() {
				State state;
				synchronized (stateHolder) {
					state = stateHolder.state;
				}
				state.handleEvent(event, args);
			}
		});
	}

	private void increaseSensitivity(int ntwkType) {
		synchronized (stateHolder) {
			Integer currSens = stateHolder.sensitivities.get(ntwkType);
			int nextSens;
			// Steps up by 3, capped at 10: 4 goes to 7 and 8 to 10; at 10 it wraps to 0, and 0 or
			// a missing value stays 0.
			if(currSens == null || currSens == SENSITIVITY_ZERO) {
				nextSens = SENSITIVITY_ZERO;
			} else if(currSens == SENSITIVITY_MAX) {
				nextSens = SENSITIVITY_ZERO;
			} else {
				nextSens = Math.min(currSens + SENSITIVITY_CHANGE_DELTA, SENSITIVITY_MAX);
			}

			stateHolder.sensitivities.put(ntwkType, nextSens);
			log.info("increaseSensitivity", currSens, "to", nextSens);
		}
	}

	private void notifyDeviceEvent(@NonNull final DeviceEvent event, @NonNull final AntConnectionParams device) {
		// Callers hold the stateHolder lock, so the subclass callbacks are posted to run later;
		// RSSI_CHANGED reads the device's RSSI when the runnable runs, not when it was posted.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				switch (event) {
					case DISCOVERED:
						onDeviceDiscovered(device);
						break;

					case RSSI_CHANGED:
						onRssiChanged(device, device.getRssi());
						break;

					case LOST:
						onDeviceLost(device);
						break;
				}
			}
		});
	}
}
