/*
 * Manages firmware information and upgrades for one connected device over a control-point channel.
 * On connection a poller repeatedly requests device info, or DFU and product info in recovery
 * mode. processPacket stores the replies in a shared DeviceState guarded by its own lock, chooses
 * a single firmware worker from them, and then asks FirmwareChecker whether newer firmware exists.
 * The SensorCounter and SensorInfo methods mostly forward upgrade start, progress, status and
 * cancel to that worker, or return fallback codes while none has been chosen. Listener
 * notifications are posted to the handler rather than run on the calling thread.
 */
package app.device.helper;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.DeviceFeatures;
import app.ble.deviceinfo.FirmwareRevisionPacket;
import app.ble.dfu4.RequestDfuInfoPacket;
import app.ble.dfu4.RequestProductInfoPacket;
import app.ble.queue.BtleDevice;
import app.device.api.Capability;
import app.device.api.Capability.CapabilityType;
import app.device.api.DeviceInfoKey;
import app.device.api.SensorCounter;
import app.device.api.SensorInfo;
import app.env.RunnablePoller;
import app.firmware.FirmwareChecker;
import app.firmware.FirmwareVersion;
import app.fcp.response.BootloadVersionPacket;
import app.fcp.response.ReadDeviceInfoResponsePacket;
import app.fcp.response.ReadIdInfoPacket;
import app.fcp.response.ResponsePacket;
import app.log.PrefixLogger;
import app.packet.Packet;
import app.sensor.model.DeviceType;
import app.util2.TypeConverter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class FcpHelperManager extends ControlPointCommandHelper implements SensorCounter, SensorInfo {
	@NonNull
	private static final PrefixLogger LOG = new PrefixLogger("FCP_HelperManager");

	public interface HelperCallbacks extends ControlPointProvider {
		void onFirmwareUpgradeRequired(@NonNull String model, @NonNull String version);
	}

	/**
	 * Holds every stored reply and the chosen worker; all reads and writes go through synchronized
	 * (state), so the poller, packet processing and public getters see a consistent snapshot.
	 */
	private static class DeviceState {
		@Nullable
		FirmwareRevisionPacket firmwareRevisionPacket;
		@Nullable
		ReadDeviceInfoResponsePacket deviceInfoPacket;
		@Nullable
		FirmwareControlPointHelper worker;
		@Nullable
		RequestDfuInfoPacket dfuInfoPacket;
		@Nullable
		RequestProductInfoPacket productInfoPacket;
		@NonNull
		final Map<DeviceInfoKey, String> firmwareVersions = new HashMap<>();
		/**
		 * Set from each firmware revision packet by isCpmmLegacyDevice and stays false until one
		 * arrives.
		 */
		boolean legacyCpmmDevice = false;
	}

	@NonNull
	private final Context context;
	@NonNull
	private final HelperCallbacks helper;
	/**
	 * Copy-on-write sets let the handler iterate while other threads add or remove listeners, and
	 * adding the same listener twice keeps one entry.
	 */
	@NonNull
	private final CopyOnWriteArraySet<CounterListener> connectionListeners = new CopyOnWriteArraySet<>();
	@NonNull
	private final CopyOnWriteArraySet<InfoChangeListener> firmwareListeners = new CopyOnWriteArraySet<>();
	@NonNull
	private final FirmwareChecker firmwareCache;
	@NonNull
	private final DeviceState state = new DeviceState();
	private final boolean recoveryMode;
	/**
	 * Adapter through which the worker reaches the host's connection, capabilities and command
	 * channel; it also hands the worker the same counter listener set this class manages, so the
	 * worker sees listeners added through addCounterListener.
	 */
	@NonNull
	private final FirmwareControlPointHelper.FirmwareControlHost workerHost = new FirmwareControlPointHelper.FirmwareControlHost() {
		@Override
		@NonNull
		public DeviceType getConnection() {
			return helper.getConnection();
		}

		@Override
		public Capability findHelper(@NonNull CapabilityType capabilityType) {
			return helper.findHelper(capabilityType);
		}

		@Override
		public int getMaxPacketSize() {
			return helper.getMaxPacketSize();
		}

		@Override
		@NonNull
		public Collection<CounterListener> getListeners() {
			return connectionListeners;
		}

		@Override
		public boolean isConnected() {
			return helper.isConnected();
		}

		@Override
		@NonNull
		public BtleDevice getCommandChannel() {
			return helper.getCommandChannel();
		}

		@Override
		public void sendInterrupt(@NonNull String msg) {
			getCommandChannel().setDeviceName(msg);
		}

		@Override
		public void onCapabilityRegistered(@NonNull CapabilityType capabilityType) {
			helper.onCapabilityRegistered(capabilityType);
		}

	};
	/**
	 * Ticks every 5000 ms once onConnected starts it and stops itself when its replies are in. In
	 * normal mode, while device info is missing and the link is up, each tick sends both the
	 * device info and the id info request; the first tick that finds device info stored, or the
	 * link down, stops the poller. In recovery mode it keeps ticking while disconnected and stops
	 * only after both DFU info and product info are stored.
	 */
	@NonNull
	private final RunnablePoller deviceInfoPoller = RunnablePoller.create(5000, "FCP_HelperManager.DeviceInfo", new Runnable() {
		@Override
		public void run() {
			boolean findDfuInfo;
			boolean findProductInfo;
			boolean findDeviceInfo;
			// The flags are read under the lock and the requests are sent outside it, so writes to
			// the device never hold the state lock.
			synchronized (state) {
				findDfuInfo = state.dfuInfoPacket == null;
				findProductInfo = state.productInfoPacket == null;
				findDeviceInfo = state.deviceInfoPacket == null;
			}
			boolean isConnected = getHost().isConnected();
			if (recoveryMode) {
				if (findDfuInfo && isConnected) {
					sendDfuInfoRequest();
				}
				if (findProductInfo && isConnected) {
					sendProductInfoRequest();
				}
				if (!findDfuInfo && !findProductInfo) {
					deviceInfoPoller.stop();
				}
			} else {
				if (findDeviceInfo && isConnected) {
					sendDeviceInfoRequest();
					sendIdInfoRequest();
				} else {
					deviceInfoPoller.stop();
				}
			}
		}
	});

	/**
	 * Recovery mode passes the same control-point value that sendDfuInfoRequest and
	 * sendProductInfoRequest later write to; normal mode passes a different one.
	 */
	public FcpHelperManager(@NonNull Context context, boolean recoveryMode, @NonNull HelperCallbacks helper) {
		super(helper, recoveryMode ? 57392 : 57346);
		this.context = context;
		this.helper = helper;
		this.recoveryMode = recoveryMode;
		// When the checker reports an upgrade, both the host callback and the info listeners are
		// invoked through the handler.
		this.firmwareCache = new FirmwareChecker(context, this.helper.getConnection()) {
			@Override
			protected void onUpgradeAvailable(String model, String version) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						helper.onFirmwareUpgradeRequired(model, version);
					}
				});
				notifyFirmwareUpgradeRequired(model, version);
			}
		};
	}

	/**
	 * Runs after each product info, device info or revision packet. It returns early when the
	 * device type has checks disabled or an upgrade is in progress, so a check never runs during
	 * an upgrade.
	 */
	private void checkFirmware() {
		DeviceType deviceType = getHost().getConnection();
		if (!DeviceFeatures.isFirmwareCheckEnabled(deviceType)) {
			LOG.verbose("checkFirmware check not enabled", deviceType);
			return;
		}
		if (isCounting()) {
			LOG.warn("checkFirmware firmware in progress, cannot check");
			return;
		}
		FirmwareRevisionPacket frPacket;
		ReadDeviceInfoResponsePacket diPacket;
		RequestProductInfoPacket piPacket;
		synchronized (state) {
			frPacket = state.firmwareRevisionPacket;
			diPacket = state.deviceInfoPacket;
			piPacket = state.productInfoPacket;
		}
		// Recovery mode needs only product info. Normal mode needs both the revision and the
		// device info packets; a successful device info reply is checked together with the
		// revision string, while a failed one falls back to checking by the revision string alone.
		if (recoveryMode) {
			if (piPacket != null) {
				LOG.info("checkFirmware dfu recovery mode - packets received - using device info");
				firmwareCache.checkFromProductInfo(piPacket);
			} else {
				LOG.info("checkFirmware still waiting ProductInfoPacket");
			}
		} else {
			if (frPacket != null && diPacket != null) {
				String revision = frPacket.getName();
				if (diPacket.isSuccess()) {
					LOG.info("checkFirmware required packets received - using device info");
					firmwareCache.checkFromDeviceInfo(diPacket, revision);
				} else {
					LOG.info("checkFirmware required packets received - using device name");
					firmwareCache.checkFromProductType(revision);
				}
			} else {
				LOG.info("checkFirmware still waiting firmwareRevisionPacket", frPacket != null ? "rcvd" : "wait",
						"deviceInfoPacket", diPacket != null ? "rcvd" : "wait");
			}
		}
	}

	private void clearFirmwareRevisionPacket() {
		synchronized (state) {
			state.firmwareRevisionPacket = null;
		}
	}

	@Nullable
	private FirmwareControlPointHelper getWorker() {
		synchronized (state) {
			return state.worker;
		}
	}

	// Revisions parsed below the given number use the legacy CPMM
	private static boolean isCpmmLegacyDevice(@NonNull DeviceType device, @NonNull String revision) {
		// The two version-based cases compare the parsed revision with a fixed threshold, and an
		// unparseable revision is logged and treated as not legacy. One device type is legacy
		// whatever its revision, and every other type is not.
		switch (device) {
			case WAHOO_MELNOMEX: {
				Integer intVer = TypeConverter.parseVersion(revision);
				if (intVer != null) {
					return intVer < 1003026;
				} else {
					LOG.error("isCpmmLegacyDevice failed to determine CPMM legacy for", device, "from", revision);
					return false;
				}
			}
			case STAGES_POWER: {
				Integer intVer = TypeConverter.parseVersion(revision);
				if (intVer != null) {
					return intVer < 2000022;
				} else {
					LOG.error("isCpmmLegacyDevice failed to determine CPMM legacy for", device, "from", revision);
					return false;
				}
			}
			case KINETIC_IN_RIDE: {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns before posting when there are no listeners; otherwise the loop runs on the handler
	 * thread.
	 */
	private void notifyFirmwareUpgradeRequired(@NonNull final String model, @NonNull final String version) {
		LOG.verbose("notifyFirmwareUpgradeRequired", model, version);
		if (firmwareListeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (InfoChangeListener listener : firmwareListeners) {
					listener.onInfoAdded(model, version);
				}
			}
		});
	}

	/**
	 * Each listener receives the new revision string through onInfoRemoved, posted to the handler
	 * in the same way as the upgrade notification.
	 */
	private void notifyFirmwareVersion(@NonNull final String version) {
		LOG.verbose("notifyFirmwareVersion", version);
		if (firmwareListeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (InfoChangeListener listener : firmwareListeners) {
					listener.onInfoRemoved(version);
				}
			}
		});
	}

	/**
	 * Sent only by the recovery-mode poller; the last argument matches the packet type that
	 * processPacket stores as DFU info.
	 */
	private boolean sendDfuInfoRequest() {
		LOG.info("sendDFUInfoRequest");
		return writeBytesTo(57392,
				RequestDfuInfoPacket.getRequestBytes(),
				14).isOk();
	}

	/**
	 * The 34 passed here is the packet type that processPacket stores as device info, and that
	 * reply drives worker selection.
	 */
	private boolean sendDeviceInfoRequest() {
		LOG.info("sendDeviceInfoRequest");
		return sendWriteCommandDefault(ReadDeviceInfoResponsePacket.getHeaderBytes(),
				34).isOk();
	}

	/**
	 * Its reply, packet type 26, is only logged by processPacket and changes no state.
	 */
	private boolean sendGetBootloaderVersion() {
		LOG.info("sendGetBootloaderVersion");
		return writeByte(BootloadVersionPacket.getOpCode(),
				26).isOk();
	}

	/**
	 * Sent together with the device info request on each normal-mode poller tick.
	 */
	private boolean sendIdInfoRequest() {
		LOG.info("sendIdInfoRequest");
		return writeByte(ReadIdInfoPacket.getOpCode(),
				308).isOk();
	}

	/**
	 * Its reply, packet type 15, sets the product info that recovery-mode firmware checks rely on.
	 */
	private boolean sendProductInfoRequest() {
		LOG.info("sendProductInfoRequest");
		return writeBytesTo(57392,
				RequestProductInfoPacket.getRequestBytes(),
				15).isOk();
	}

	@Override
	public void addCounterListener(CounterListener listener) {
		connectionListeners.add(listener);
	}

	/**
	 * Returns the comment of the cached firmware version with that name, or null when the cache
	 * has no such version.
	 */
	@Override
	public String getNameOf(@NonNull String name) {
		FirmwareVersion fwVers = firmwareCache.findVersion(name);
		return fwVers != null ? fwVers.getComment() : null;
	}

	/**
	 * On success (0) the stored revision is dropped so the next revision packet is read fresh.
	 * Until it arrives, getFirmwareVersion returns null, or "0.0.0" in recovery mode. Returns 14 while no
	 * worker has been chosen.
	 */
	@Override
	public int getCounterFor(@NonNull FirmwareVersion newVersion) {
		LOG.info("upgradeFirmware", newVersion);
		FirmwareControlPointHelper worker = getWorker();
		if (worker != null) {
			int error = worker.writeControlPoint(newVersion);
			if (error == 0) {
				clearFirmwareRevisionPacket();
			}
			return error;
		} else {
			LOG.error("upgradeFirmware not ready. Gen2/Gen3 unknown");
			return 14;
		}
	}

	/**
	 * Upgrades to the checker's current version. It returns 10 when none is known, otherwise
	 * whatever getCounterFor returns.
	 */
	@Override
	public int getCounter() {
		LOG.info("upgradeFirmware recommended");
		FirmwareVersion fwVers = firmwareCache.findCurrentVersion();
		if (fwVers != null) {
			return getCounterFor(fwVers);
		}
		LOG.error("upgradeFirmware recommended firmware version not found");
		return 10;
	}

	/**
	 * A copy is returned so callers cannot change the shared map or see it change while they
	 * iterate.
	 */
	@Override
	@NonNull
	public Map<DeviceInfoKey, String> getAllInfo() {
		synchronized (state) {
			return new HashMap<>(state.firmwareVersions);
		}
	}

	@Override
	public void addInfoListener(@NonNull InfoChangeListener listener) {
		firmwareListeners.add(listener);
	}

	/**
	 * Reports upgrade progress from the worker, or -1 while no worker has been chosen.
	 */
	@Override
	public int getMaxCounter() {
		FirmwareControlPointHelper worker = getWorker();
		return worker != null ? worker.getUpgradeProgress() : -1;
	}

	@NonNull
	public FirmwareChecker getFirmwareCache() {
		return firmwareCache;
	}

	@Override
	public void removeCounterListener(CounterListener listener) {
		connectionListeners.remove(listener);
	}

	public boolean isLegacyCpmmDevice() {
		synchronized (state) {
			return state.legacyCpmmDevice;
		}
	}

	/**
	 * Does nothing when no worker exists.
	 */
	@Override
	public void resetCounter() {
		LOG.info("cancelFirmwareUpgrade");
		FirmwareControlPointHelper worker = getWorker();
		if (worker != null) {
			worker.resetControlPoint();
		}
	}

	/**
	 * Reports the worker's control-point status, or -1 with no worker.
	 */
	@Override
	public int getCounterValue() {
		FirmwareControlPointHelper worker = getWorker();
		return worker != null ? worker.getControlPointStatus() : -1;
	}

	/**
	 * True only while a worker exists and reports isFirmwareReady; checkFirmware skips its check
	 * for that whole time.
	 */
	@Override
	public boolean isCounting() {
		FirmwareControlPointHelper worker = getWorker();
		return worker != null && worker.isFirmwareReady();
	}

	/**
	 * Empties both listener sets when the base class clears listeners.
	 */
	@Override
	protected void clearListeners() {
		connectionListeners.clear();
		firmwareListeners.clear();
	}

	/**
	 * Reads the revision under the lock; with no revision stored, normal mode returns null.
	 */
	@Override
	public String getFirmwareVersion() {
		synchronized (state) {
			if (state.firmwareRevisionPacket != null) {
				return state.firmwareRevisionPacket.getName();
			} else if (recoveryMode) {
				return "0.0.0";
			}
		}
		return null;
	}

	@Override
	public String getInfoFor(@NonNull DeviceInfoKey infoKey) {
		synchronized (state) {
			return state.firmwareVersions.get(infoKey);
		}
	}

	/**
	 * Only a FirmwareUpgrader worker accepts this notification; a missing or different worker is
	 * logged and ignored.
	 */
	public void setDfuCharacteristicsRcvdGen3() {
		FirmwareControlPointHelper worker = getWorker();
		if (worker == null) {
			LOG.error("setDfuCharacteristicsRcvdGen3 no worker");
			return;
		}
		if (!(worker instanceof FirmwareUpgrader)) {
			LOG.error("setDfuCharacteristicsRcvdGen3 unexpected worker", worker);
			return;
		}
		LOG.info("setDfuCharacteristicsRcvdGen3");
		((FirmwareUpgrader) worker).onDfuCharacteristicsReceived();
	}

	/**
	 * Acts only when the chosen worker is a Gen4FirmwareUpgrader. Any other worker is logged and
	 * ignored.
	 */
	public void setDfuCharacteristicsRcvdGen4() {
		FirmwareControlPointHelper worker = getWorker();
		if (worker == null) {
			LOG.error("setDfuCharacteristicsRcvdGen4 no worker");
			return;
		}
		if (!(worker instanceof Gen4FirmwareUpgrader)) {
			LOG.error("setDfuCharacteristicsRcvdGen4 unexpected worker", worker);
			return;
		}
		LOG.info("setDfuCharacteristicsRcvdGen4");
		((Gen4FirmwareUpgrader) worker).onDfuCharacteristicsReceived();
	}

	/**
	 * Looks the version up by name and starts the upgrade; an unknown name returns 10 without
	 * touching the worker.
	 */
	@Override
	public int getCounterByName(@NonNull String name) {
		LOG.info("upgradeFirmware", name);
		FirmwareVersion fwVers = firmwareCache.findVersion(name);
		if (fwVers != null) {
			return getCounterFor(fwVers);
		}
		LOG.error("upgradeFirmware FirmwareVersion not found", name);
		return 10;
	}

	/**
	 * True when the current revision string names an entry in the firmware cache. It is false
	 * while no revision is known in normal mode, whereas recovery mode looks up "0.0.0" instead.
	 */
	@Override
	public boolean isUpdateAvailable() {
		String version = getFirmwareVersion();
		return version != null && firmwareCache.findVersion(version) != null;
	}

	/**
	 * On every connect it starts the info poller, lets an existing worker resume, and registers
	 * the firmware version capability.
	 */
	@Override
	protected void onConnected() {
		LOG.info("onDeviceConnected");
		super.onConnected();
		deviceInfoPoller.start();
		FirmwareControlPointHelper worker = getWorker();
		if (worker != null) {
			worker.onConnected();
		}
		registerCapability(CapabilityType.FirmwareVersion);
	}

	@Override
	public String getUpdateVersion() {
		return firmwareCache.getCurrentVersionName();
	}

	@Override
	public void removeInfoListener(@NonNull InfoChangeListener listener) {
		firmwareListeners.remove(listener);
	}

	/**
	 * Drops the stored revision, so getFirmwareVersion stops reporting it until the device sends a
	 * new one. Device info, product info and the worker are kept, so after a reconnect the
	 * normal-mode poller finds device info stored and stops on its first tick.
	 */
	@Override
	protected void onTransitionStart() {
		LOG.info("onDeviceNotConnected");
		clearFirmwareRevisionPacket();
		FirmwareControlPointHelper worker = getWorker();
		if (worker != null) {
			worker.onTransitionStart();
		}
	}

	/**
	 * Records each known reply under the lock and chooses a worker if it can. It then forwards
	 * every packet, recognised or not, to the worker outside the lock, and finally runs
	 * checkFirmware when product info, device info or a revision arrived.
	 */
	@Override
	public void processPacket(@NonNull Packet packet) {
		boolean allowCheck = false;
		synchronized (state) {
			DeviceType deviceType = getHost().getConnection();
			switch (packet.getType()) {
				case 14: {
					RequestDfuInfoPacket dfuPacket = (RequestDfuInfoPacket) packet;
					LOG.info("processPacket", dfuPacket);
					state.dfuInfoPacket = dfuPacket;
					break;
				}
				case 26: {
					ResponsePacket bootloadPacket = (BootloadVersionPacket) packet;
					if (bootloadPacket.isSuccess()) {
						LOG.info("processPacket", bootloadPacket);
					} else {
						LOG.error("processPacket", bootloadPacket);
					}
					break;
				}
				case 15: {
					RequestProductInfoPacket piPacket = (RequestProductInfoPacket) packet;
					LOG.info("processPacket", piPacket);
					state.productInfoPacket = piPacket;
					allowCheck = true;
					break;
				}
				case 34:
					allowCheck = true;
					state.deviceInfoPacket = (ReadDeviceInfoResponsePacket) packet;
					break;
				case 37:
					allowCheck = true;
					state.firmwareRevisionPacket = (FirmwareRevisionPacket) packet;

					// The revision string updates the legacy flag, the FIRMWARE_VERSION info entry
					// and the info listeners in one locked step.
					String version = state.firmwareRevisionPacket.getName();
					state.legacyCpmmDevice = isCpmmLegacyDevice(deviceType, version);
					LOG.info("processPacket", deviceType, version, "isLegacyCpmmDevice=", state.legacyCpmmDevice);
					state.firmwareVersions.put(DeviceInfoKey.FIRMWARE_VERSION, version);
					notifyFirmwareVersion(version);
					break;

				default:
					break;
			}
			// A worker is chosen at most once, because state.worker is assigned only while it is
			// null.
			if (allowCheck) {
				ReadDeviceInfoResponsePacket diPacket = state.deviceInfoPacket;
				FirmwareRevisionPacket frPacket = state.firmwareRevisionPacket;
				if (state.worker == null) {
					if (DeviceFeatures.isUpgradeEnabled(deviceType)) {
						// Recovery mode always uses Gen4FirmwareUpgrader and tells it at once that
						// the DFU characteristics are available, without waiting for device or
						// revision info.
						if (recoveryMode) {
							Gen4FirmwareUpgrader upgrader = new Gen4FirmwareUpgrader(context, true, workerHost);
							state.worker = upgrader;
							registerCapability(CapabilityType.FirmwareUpgrade);
							upgrader.onDfuCharacteristicsReceived();
						} else {
							// Normal mode waits for the device info response. Platform byte 0x03
							// selects FirmwareUpgrader and 0x04 selects Gen4FirmwareUpgrader. Any
							// other value, or a failed response, selects FirmwareUpgrader3, but
							// only once the revision packet has also arrived.
							if (diPacket != null) {
								if (diPacket.isSuccess()) {
									byte blueVers = diPacket.getBluePlatform();
									if (blueVers == 0x03) {
										LOG.info("processPacket WahooBluePlatform 3 using Gen3 worker");
										state.worker = new FirmwareUpgrader(context, workerHost);
										registerCapability(CapabilityType.FirmwareUpgrade);

									} else if (blueVers == 0x04) {
										LOG.info("processPacket WahooBluePlatform", 0x04, "using Gen4 worker");
										state.worker = new Gen4FirmwareUpgrader(context, false, workerHost);
										registerCapability(CapabilityType.FirmwareUpgrade);

									} else if (frPacket != null) {
										LOG.info("processPacket WahooBluePlatform", (int) blueVers, "using Gen2 worker");
										state.worker = new LapSummary(context, workerHost, diPacket, frPacket);
										registerCapability(CapabilityType.FirmwareUpgrade);
									}
								} else if (frPacket != null) {
									LOG.info("processPacket FCPR_ReadDeviceInfoPacket failed, using Gen2 worker");
									state.worker = new LapSummary(context, workerHost, diPacket, frPacket);
									registerCapability(CapabilityType.FirmwareUpgrade);
								}
							} else {
								LOG.verbose("processPacket no deviceInfoPacket yet");
							}
						}
					} else {
						LOG.info("processPacket upgrade not enabled");
					}
				}
			}
		}
		// The worker is read again after the lock is released, so a worker created above already
		// receives the packet that completed its selection.
		FirmwareControlPointHelper worker = getWorker();
		if (worker != null) {
			worker.processPacket(packet);
		}
		if (allowCheck) {
			checkFirmware();
		}
	}

	/**
	 * Returns the worker's own firmware version value, or null before a worker exists.
	 */
	@Override
	@Nullable
	public Integer getCounterOrNull() {
		FirmwareControlPointHelper worker = getWorker();
		return worker != null ? worker.getFirmwareVersion() : null;
	}
}
