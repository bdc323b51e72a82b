/*
 * Represents one connected bike computer as a sensor. As the connection reports capabilities, it
 * registers matching processors; its public methods then look up a processor by class and delegate
 * to it, returning null, false or a negative code when that processor is absent.
 * ProcessorCallbacks gives every processor a way back to this device, and transferProvider exposes
 * this device to WorkoutTransferStateManager while the link is connected. startTransfer holds the
 * transferState lock, claims the manager's active slot, runs a file-based transfer task and feeds
 * each live FIT part to a delta builder. Firmware update start and status branch on getType().
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogFormat;
import app.pridetec.PrideTec;
import app.route.RouteInfo;
import app.bolt.sync.BoltCfgManager;
import hardware.connector.DeviceStatus.ConnectionState;
import app.device.api.Capability.CapabilityType;
import app.device.api.DeviceInformation.InfoType;
import app.bolt.transfer.BoltDeviceApi;
import app.bolt.transfer.BoltDeviceService;
import app.bolt.transfer.BoltSessionControl;
import app.bolt.transfer.BoltWorkoutControl;
import app.bolt.transfer.WifiControl;
import sensor.connection.SensorConnection;
import app.sensor.model.ConnectionParamsSet;
import app.sensor.model.DeviceType;
import app.analytics.events.StdAnalyticsEvent;
import app.analytics.events.StdAnalyticsManager;
import broadcast.BroadcastSender;
import app.cloud.CloudId;
import app.cloud.CloudLiveTrackRider;
import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.sensor.processor.BoltFileProcessor;
import app.sensor.processor.DeviceInfoProcessor;
import app.sensor.processor.RemoteSensorProcessor;
import app.resources.SensorResources;
import app.sensor.std.BoltSensor;
import app.sensor.std.SensorFwuStatus;
import app.sensor.std.StdSensor;
import app.fit.session.FitDeltaFileBuilder;
import app.fit.session.FitFile;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;
import app.fit.session.WorkoutTransferStateManager;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.boltcompanion.data.UploadTask;
import com.ralrevio.boltcompanion.data.WorkoutTransferTask;
import com.ralrevio.boltcompanion.storage.AppFileManager;
import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.product_specific.bolt.CruxBoltFeature;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.support.managers.StdManager.BackgroundTask;

import java.io.File;
import java.util.List;

/**
 * BCBolt
 */
public class BoltDevice extends BoltSensor {

    /**
     * One callbacks object is handed to every processor this device registers, so processors
     * created at different times all reach the same device through the same host.
     */
    @NonNull
    private final ProcessorCallbacks callbacks = new ProcessorCallbacks();

    /**
     * Implements every processor host interface by forwarding to the enclosing device. Several
     * methods return the same value under another interface's name, so a change to the device's
     * values reaches all processor interfaces at once.
     */
    public class ProcessorCallbacks implements
            BoltWorkoutProcessor.ProcessorHost,
            RnnrFwuProcessor.ProcessorHost,
            BoltCfgProcessor.BoltCfgHost,
            BoltCfgMapsProcessor.Host,
            RnnrGpsPosAssistProcessor.ProcessorHost,
            RnnrEpoProcessor.EpoHost {

        @Override
        public void onBoltAppCheckDone() {
            // Reports a firmware status change through the inherited hook once the app check
            // finishes. For types 0, 1, 4 and 5, getFwuStatus can return the cfg processor's
            // status.
            onFwuStatusChanged();
        }

        @Override
        public void registerManager(@NonNull BackgroundTask<?> manager) {
            // Background tasks created by processors are registered with the sensor host, not kept
            // by this device.
            getHost().registerManager(manager);
        }

        @Override
        public long getUptimeSeconds() {
            // Returns the inherited connected-poll count unchanged; no unit conversion happens
            // here.
            return getConnectedPolls();
        }

        @NonNull
        @Override
        public String getShortName() {
            return BoltDevice.this.getShortName();
        }

        @NonNull
        @Override
        public String getModelName() {
            return BoltDevice.this.getModelName();
        }

        @NonNull
        @Override
        public Context getContext() {
            return BoltDevice.this.getContext();
        }

        @Nullable
        @Override
        public DeviceInfoProcessor getStdDeviceInfoProcessor() {
            // These processor lookups return null until the matching capability has registered
            // that processor, so every host method that returns one can return null.
            return BoltDevice.this.getProcessor(DeviceInfoProcessor.class);
        }

        @Nullable
        @Override
        public RnnrFwuProcessor getFwuProcessor() {
            return BoltDevice.this.getProcessor(RnnrFwuProcessor.class);
        }

        @Override
        public int getSensorId() {
            return BoltDevice.this.getSensorId();
        }

        @Override
        public boolean isEnabled(int feature) {
            // The answer depends on the stored app version code, so it can change once
            // BOLTAPP_VERSION arrives (see onBoltInfoChanged).
            return BoltDevice.this.isFeatureSupported(feature);
        }

        @Nullable
        @Override
        public BoltCfgProcessor getCfgProcessor() {
            return BoltDevice.this.getProcessor(BoltCfgProcessor.class);
        }

        @Nullable
        @Override
        public BoltFileProcessor getFileProcessor() {
            return BoltDevice.this.getProcessor(BoltFileProcessor.class);
        }

        @Nullable
        @Override
        public BoltWorkoutProcessor getWorkoutProcessor() {
            return BoltDevice.this.getProcessor(BoltWorkoutProcessor.class);
        }

        @Override
        public int getType() {
            return BoltDevice.this.getType();
        }

        @NonNull
        @Override
        public Context getHostContext() {
            // Returns the same values as getContext and getSensorId, under the names that another
            // host interface requires.
            return getContext();
        }

        @Override
        public int getHostSensorId() {
            return getSensorId();
        }

        @NonNull
        @Override
        public String getName5() {
            // Returns the short name unchanged.
            return getShortName();
        }

        @Override
        public int getCount() {
            // Returns the device type value from getType; this method keeps no count of its own.
            return getType();
        }

        @Override
        public void refresh() {
            Log2.i(logTag, "<< BCProcessorBoltWorkout startTransfer");
            // A processor's refresh starts a workout transfer. startTransfer returns early while a
            // task is running, so repeated refreshes do not create duplicate tasks.
            startTransfer();
        }
    }

    /**
     * The TransferState instance itself is the lock for every read and write of these fields, both
     * in this class and in the transfer task's onFinished.
     */
    private static class TransferState {

        @Nullable
        UploadTask transfer = null;

        /**
         * Set when startTransfer could not claim the manager's active slot. onAttached retries
         * only when this flag is true, and a successful claim clears it.
         */
        boolean transferPending = false;

        @Nullable
        FitDeltaFileBuilder fitBuilder;
    }

    @NonNull
    private final TransferState transferState = new TransferState();

    /**
     * The same provider instance is used for register, unregister and active-slot calls on the
     * manager, so it must stay one final object per device.
     */
    @NonNull
    private final WorkoutTransferStateManager.TransferProvider transferProvider = new WorkoutTransferStateManager.TransferProvider() {

        @NonNull
        @Override
        public String toString() {
            return "BCBolt-" + BoltDevice.this.getModelName();
        }

        @Override
        public int getProviderType() {
            // The provider type is fixed at 0 for every device of this class.
            return 0;
        }

        @Override
        public boolean startTransfer() {
            Log2.i(logTag, "<< StdWorkoutTransferStateProvider startTransfer");
            return BoltDevice.this.startTransfer();
        }

        @Override
        public int getProgressPercent(@NonNull WorkoutId workoutId) {
            // -1 when this bolt is not transferring the given workout
            synchronized (transferState) {
                // The lock stops onFinished from clearing transfer between the null check and the
                // progress read. With a task on workout A, a query for A returns that task's
                // progress, and a query for B returns -1.
                if (transferState.transfer == null) {
                    return -1;
                } else {
                    WorkoutId transferWorkoutId = transferState.transfer.getWorkout();
                    if (transferWorkoutId == null) {
                        return -1;
                    } else if (transferWorkoutId.equals(workoutId)) {
                        return transferState.transfer.getProgress();
                    } else {
                        return -1;
                    }
                }
            }
        }

        @Override
        public void retryTransfer(@NonNull WorkoutId workoutId) {
            String appToken = workoutId.getAppToken();
            // A retry starts a transfer only when the workout's app token equals this device's
            // short name, so each device acts only on its own workouts; a mismatch only logs an
            // error.
            if (appToken.equals(BoltDevice.this.getShortName())) {
                Log2.i(logTag, "<< StdWorkoutTransferStateProvider retryTransfer", workoutId);
                BoltDevice.this.startTransfer();
            } else {
                Log2.e(logTag, "retryTransfer appTokens do not match", workoutId, BoltDevice.this.getShortName());
            }
        }

        @Override
        public boolean isTransferActive(boolean ignoreLiveActivity) {
            synchronized (transferState) {
                // A completed task counts as inactive even before onFinished clears it. With
                // ignoreLiveActivity set, a transfer of the workout that WorkoutLiveStateManager
                // reports as primary also counts as inactive, so only transfers of other workouts
                // count as active.
                if (transferState.transfer == null || transferState.transfer.isCompleted()) {
                    return false;
                } else if (ignoreLiveActivity) {
                    WorkoutId transferWorkoutId = transferState.transfer.getWorkout();
                    if (transferWorkoutId != null && transferWorkoutId.equals(WorkoutLiveStateManager.getInstance().findPrimaryWorkout())) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
    };

    /**
     * Built once in the constructor and also returned by getFullName, so it serves as both the log
     * tag and the full name, and it stays fixed after construction.
     */
    @NonNull
    private final String logTag;

    public BoltDevice(int sensorId, @NonNull ConnectionParamsSet params, int type, @NonNull StdSensor.SensorHost host) {
        super(sensorId, params, type, host);
        this.logTag = "BCBolt " + getShortName();
    }

    @Override
    protected void onConnectionStateChanged(@NonNull ConnectionState oldState, @NonNull ConnectionState newState) {
        Log2.i(logTag, "onConnectionStateChanged", oldState, newState);

        // The superclass handles the state change first. After that, CONNECTING following
        // CONNECTED marks a lost link, and CONNECTED marks an established one; all other
        // transitions set neither flag.
        super.onConnectionStateChanged(oldState, newState);

        boolean connected = false;
        boolean connectionLost = false;

        switch (newState) {
            case CONNECTING:
                if (oldState == ConnectionState.CONNECTED) {
                    connectionLost = true;
                }
                break;
            case CONNECTED:
                connected = true;
                break;
            default:
                break;
        }

        // For the four listed sensor types, a lost link calls releaseAll; other sensor types take
        // no action in this switch.
        switch (getSensorType()) {
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_BOLT2:
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_ROAM:
                if (connectionLost) {
                    Log2.i(logTag, "onConnectionStateChanged connection lost, revert re-connection to StdSensorFinder");
                    releaseAll();
                }
                break;

            default:
                break;
        }

        // Only CONNECTED registers the provider. Every other new state, including CONNECTING after
        // a lost link, unregisters it, so the manager sees this device only while it is connected.
        WorkoutTransferStateManager wtsm = WorkoutTransferStateManager.getInstance();
        if (connected) {
            wtsm.registerProvider(transferProvider);
        } else {
            wtsm.unregisterProvider(transferProvider);
        }
    }

    @Override
    protected void onNewCapabilityDetected(@NonNull SensorConnection connection,
                                              @NonNull CapabilityType capabilityType) {
        // The superclass runs first, so whatever it sets up for this capability is already in
        // place when the BoltFile case looks for BoltFileProcessor.
        super.onNewCapabilityDetected(connection, capabilityType);

        switch (capabilityType) {

            case BoltCfg: {
                // The cast relies on findCapability returning the API type that belongs to this
                // capability; any other type throws ClassCastException here.
                BoltDeviceApi bc = (BoltDeviceApi) connection.findCapability(capabilityType);

                // Always register BoltCfg processors
                registerProcessor(new BoltCfgProcessor(bc, callbacks));
                // Both cfg processors share the same capability object and the same callbacks.
                registerProcessor(new BoltCfgMapsProcessor(bc, callbacks));
                break;
            }

            case BoltNotif: {
                BoltSessionControl bn = (BoltSessionControl) connection.findCapability(capabilityType);
                registerProcessor(new BoltNotifProcessor(bn, callbacks));
                break;
            }


            case BoltWorkout: {
                BoltWorkoutControl bw = (BoltWorkoutControl) connection.findCapability(capabilityType);
                registerProcessor(new BoltWorkoutProcessor(bw, callbacks));
                break;
            }

            case BoltWifi: {
                WifiControl wc = (WifiControl) connection.findCapability(capabilityType);
                registerProcessor(new BoltWifiProcessor(wc, callbacks));
                break;
            }

            case BoltShare: {
                BoltDeviceService bds = (BoltDeviceService) connection.findCapability(capabilityType);
                registerProcessor(new BoltShareProcessor(bds, callbacks));
                break;
            }

            case BoltFile: {
                // BoltFile registers nothing itself. It only triggers the feature checks, and
                // every one of those checks requires BoltFileProcessor to exist.
                checkRegisterFeatureBasedProcessors();
                break;
            }

        }

    }

    /**
     * Registers the feature-gated processors, each at most once. Without BoltFileProcessor it does
     * nothing, and it skips any processor that is already registered, so it is safe to call on
     * BoltFile detection and again on every app version change.
     */
    private void checkRegisterFeatureBasedProcessors() {
        if (getProcessor(BoltFileProcessor.class) != null) {
            int boltType = getType();

            if (getProcessor(RnnrFwuProcessor.class) == null) {
                // The firmware processor needs feature id 22. Bike computer types also need an
                // alpha-plus app profile. For example, a bike computer on another profile gets no
                // RnnrFwuProcessor, while a non-bike-computer type with feature 22 does.
                if (isFeatureSupported(22)) {
                    boolean registerRnnFwu = true;

                    // The profile is read with a null argument, and its value matters only for
                    // bike computer types.
                    int appProfile = StdCfgManager.getInstance().getAppProfile(null);
                    if (CruxBoltType.isBikeComputer(boltType)) {
                        if (!CruxAppProfileType.isAlphaPlus(appProfile)) {
                            Log2.w(logTag, "checkRegisterFeatureBasedProcessors profile not alpha");
                            registerRnnFwu = false;
                        }
                    }

                    if (registerRnnFwu) {
                        Log2.v(logTag, "checkRegisterFeatureBasedProcessors registering BCProcessorRnnrFwu");
                        registerProcessor(new RnnrFwuProcessor(callbacks, boltType, true));
                    }
                }
            }

            // The remaining processors each depend on one feature id (30, 27, 28 and 36),
            // independently of one another and of the profile.
            if (getProcessor(RnnrGpsPosAssistProcessor.class) == null) {
                if (isFeatureSupported(30)) {
                    Log2.v(logTag, "checkRegisterFeatureBasedProcessors registering BCProcessorRnnrGpsPosAssist");
                    registerProcessor(new RnnrGpsPosAssistProcessor(callbacks, boltType, true));
                }
            }

            if (getProcessor(RnnrEpoProcessor.class) == null) {
                if (isFeatureSupported(27)) {
                    Log2.v(logTag, "checkRegisterFeatureBasedProcessors registering BCProcessorRnnrEpo");
                    registerProcessor(new RnnrEpoProcessor(callbacks, boltType));
                }
            }

            if (getProcessor(RnnrLogsProcessor.class) == null) {
                if (isFeatureSupported(28)) {
                    Log2.v(logTag, "checkRegisterFeatureBasedProcessors registering BCProcessorRnnrLogs");
                    registerProcessor(new RnnrLogsProcessor(callbacks, true));
                }
            }

            if (getProcessor(Processor247FitPuller.class) == null) {
                if (isFeatureSupported(36)) {
                    Log2.v(logTag, "checkRegisterFeatureBasedProcessors registering BCProcessor247FitPuller");
                    // The FIT puller needs a folder for this device. If the file manager returns
                    // null, nothing is registered, and a later call tries again because the
                    // processor is still absent.
                    File boltFolder = AppFileManager.getInstance3().getFitElementFile(getShortName());
                    if (boltFolder != null) {
                        registerProcessor(new Processor247FitPuller(callbacks, boltFolder));
                    } else {
                        Log2.e(logTag, "checkRegisterFeatureBasedProcessors FS error no _247FitFolderElemnt");
                    }
                }
            }

        }

    }

    @Override
    protected void onDeviceInfoUpdated(@NonNull InfoType infoType, @NonNull String value) {
        super.onDeviceInfoUpdated(infoType, value);

        // Only SERIAL_NUMBER and SOFTWARE_REVISION are stored, keyed by short name, in
        // BoltConfigManager, and getDeviceInfo reads them back from there. The other listed types
        // are accepted without action, and unlisted types report an assertion.
        switch (infoType) {
            case DEVICE_NAME:
                break;
            case MANUFACTURER_NAME:
                break;
            case MODEL_NUMBER:
                break;
            case SERIAL_NUMBER:
                BoltConfigManager.getInstance().setSerialNumber(getShortName(), value);
                break;
            case HARDWARE_REVISION:
                break;
            case FIRMWARE_REVISION:
                break;
            case SOFTWARE_REVISION:
                BoltConfigManager.getInstance().setBoltAppVersion(getShortName(), value);
                break;
            case SYSTEM_ID:
                break;
            default:
                Log2.reportAssertion(infoType);
                break;
        }
    }

    @Override
    protected void onAttached() {
        // Retries a transfer that was deferred because the active slot was taken. The flag is read
        // under the lock, and startTransfer then takes the lock again itself.
        synchronized (transferState) {
            if (!transferState.transferPending) {
                return;
            }
        }
        startTransfer();
    }

    @Override
    public boolean startFwu() {
        int boltType = getType();

        // Chooses the update path by getType(). Type 2 uses the superclass, type 3 always goes to
        // RnnrFwuProcessor, types 0, 1, 4 and 5 fall through to the app and Wi-Fi logic below, and
        // any other value reports an assertion and returns false.
        switch (boltType) {
            case 0:
            case 1:
            case 4:
            case 5:
                break;

            case 2:
                return super.startFwu();

            case 3: {
                RnnrFwuProcessor rnnrFwuProcessor = getProcessor(RnnrFwuProcessor.class);
                if (rnnrFwuProcessor != null) {
                    boolean result = rnnrFwuProcessor.upgradeFirmware();
                    Log2.ie(logTag, result, "startFwu upgradeFirmware", LogFormat.okOrFailed(result));
                    return result;
                } else {
                    Log2.e(logTag, "startFwu no processor");
                    return false;
                }
            }

            default:
                Log2.reportAssertion(boltType);
                return false;
        }

        BoltCfgProcessor boltCfgProcessor = getProcessor(BoltCfgProcessor.class);
        int upgradeState = BoltConfigManager.getInstance().getUpgradeState(getShortName());

        // An app upgrade is needed when the stored upgrade state is 4 or 5, or when the cfg
        // processor requires one. For example, state 5 with a firmware processor present upgrades
        // through RnnrFwuProcessor and never reaches the Wi-Fi path.
        boolean appUpgrade = upgradeState == 4;
        appUpgrade |= upgradeState == 5;
        appUpgrade |= boltCfgProcessor != null && boltCfgProcessor.isBoltAppFwuRequired();

        Log2.i(logTag, "startFwu App upgrade", appUpgrade);

        RnnrFwuProcessor rnnrFwuProcessor = getProcessor(RnnrFwuProcessor.class);
        if (appUpgrade && rnnrFwuProcessor != null) {
            boolean result = rnnrFwuProcessor.upgradeFirmware();
            Log2.i(logTag, "startFwu BTLE upgradeFirmware", LogFormat.okOrFailed(result));
            return result;
        }

        // Without a needed app upgrade, or without the firmware processor, the ROM upgrade goes
        // over Wi-Fi. That path requires the cfg processor and isWifiUsable.
        if (boltCfgProcessor == null) {
            Log2.e(logTag, "startFwu WIFI no processor");
            return false;
        } else {
            if (isWifiUsable()) {
                Log2.v(logTag, "startFwu WIFI wifi possible");

                boolean result = boltCfgProcessor.upgradeBoltAppApkRom();
                Log2.ie(logTag, result, "startFwu WIFI upgradeBoltAppApkRom", LogFormat.okOrFailed(result));
                return result;
            } else {
                Log2.e(logTag, "startFwu WIFI no processor");
                // When Wi-Fi is not usable, a broadcast carrying this device's short name is sent
                // so a RomUpgradeReceiver subclass can react, and the call still returns false.
                RomUpgradeReceiver.sendRomUpgradeBroadcast(getContext(), getShortName());
                return false;
            }
        }
    }

    @Override
    @NonNull
    public SensorFwuStatus getFwuStatus() {
        int boltType = getType();

        // Status follows the same type split as startFwu. Type 3 with no firmware processor
        // reports NONE, and unknown types report an assertion and return NONE.
        switch (boltType) {
            case 0:
            case 1:
                break;

            case 2:
                return super.getFwuStatus();

            case 3:
                RnnrFwuProcessor rnnrFwuProcessor = getProcessor(RnnrFwuProcessor.class);
                if (rnnrFwuProcessor != null) {
                    return rnnrFwuProcessor.getStatus();
                } else {
                    return SensorFwuStatus.NONE;
                }

            case 4:
            case 5:
                break;

            default:
                Log2.reportAssertion(boltType);
                return SensorFwuStatus.NONE;
        }

        RnnrFwuProcessor rnnrFwuProcessor = getProcessor(RnnrFwuProcessor.class);
        if (rnnrFwuProcessor != null) {
            SensorFwuStatus status = rnnrFwuProcessor.getStatus();
            // For types 0, 1, 4 and 5, a firmware processor status with state 0 is passed over,
            // which lets the cfg processor's connection status through. If neither processor
            // exists, the result is NONE.
            if (status.getState() != 0) {
                return status;
            }
        }

        BoltCfgProcessor boltCfgProcessor = getProcessor(BoltCfgProcessor.class);
        if (boltCfgProcessor != null) {
            return boltCfgProcessor.getConnectionStatus();
        }

        return SensorFwuStatus.NONE;
    }

    // ************************************************************************************************
    // Various getters / setters
    // ************************************************************************************************

    @NonNull
    @Override
    public String getFullName() {
        return logTag;
    }

    @NonNull
    protected ProcessorCallbacks getCallbacks() {
        return callbacks;
    }

    public boolean isBoltStateReady() {
        int boltType = getType();

        // Types 0, 1, 4 and 5 count as ready, and types 2 and 3 do not. Any other value reports an
        // assertion and counts as not ready.
        switch (boltType) {
            case 0:
            case 1:
                return true;

            case 2:
            case 3:
                return false;

            case 4:
            case 5:
                return true;
        }

        Log2.reportAssertion(boltType);

        return false;
    }

    @Nullable
    public BCRouteInfo getBoltInfo() {
        // The accessors from here on share one pattern: they look up the processor by class on
        // every call, and do nothing or return null or false while the capability has not
        // registered it.
        BoltCfgProcessor boltCfgProcessor = getProcessor(BoltCfgProcessor.class);
        if (boltCfgProcessor == null) {
            return null;
        } else {
            return boltCfgProcessor.getRouteInfo();
        }
    }

    void setShares(@NonNull List<CloudLiveTrackRider> riders) {
        BoltShareProcessor boltShareProcessor = getProcessor(BoltShareProcessor.class);
        if (boltShareProcessor == null) {
            return;
        }

        boltShareProcessor.syncNearbyRiders(riders);
    }

    public void resetShare() {
        BoltShareProcessor boltShareProcessor = getProcessor(BoltShareProcessor.class);
        if (boltShareProcessor == null) {
            return;
        }

        boltShareProcessor.syncShareSites();
    }

    public void stopWorkout() {
        BoltWorkoutProcessor boltWorkoutProcessor = getProcessor(BoltWorkoutProcessor.class);
        if (boltWorkoutProcessor == null) {
            return;
        }

        // Only asks the workout processor to sync deletions; this method does nothing else.
        boltWorkoutProcessor.syncDeletions();
    }

    @Nullable
    public BoltWorkoutControl getBoltWorkout() {
        BoltWorkoutProcessor boltWorkoutProcessor = getProcessor(BoltWorkoutProcessor.class);
        if (boltWorkoutProcessor == null) {
            return null;
        }

        return boltWorkoutProcessor.getDevice();
    }

    @Nullable
    public WorkoutId getTransferToken() {
        BoltWorkoutProcessor boltWorkoutProcessor = getProcessor(BoltWorkoutProcessor.class);
        if (boltWorkoutProcessor == null) {
            return null;
        }

        // Returns the live workout id. checkBuildFitDeltas compares each FIT file's key with it to
        // decide whether a file belongs to the live workout.
        return boltWorkoutProcessor.currentWorkoutId();
    }

    @Nullable
    public LatLng getLatLngAt(long timestampSec) {
        BoltWorkoutProcessor boltWorkoutProcessor = getProcessor(BoltWorkoutProcessor.class);
        if (boltWorkoutProcessor == null) {
            return null;
        } else {
            return boltWorkoutProcessor.getLatestLocation(timestampSec);
        }
    }

    @Override
    @Nullable
    public String getDeviceInfo(@NonNull InfoType infoType) {
        // SOFTWARE_REVISION and FIRMWARE_REVISION both return the same BoltConfigManager value
        // keyed by short name. The serial number also comes from stored config, and the
        // manufacturer name is the product type name from resources.
        switch (infoType) {
            case SOFTWARE_REVISION:
                return BoltConfigManager.getInstance().getBoltAppVersion2(getShortName());
            case FIRMWARE_REVISION:
                return BoltConfigManager.getInstance().getBoltAppVersion2(getShortName());
            case SERIAL_NUMBER:
                return BoltConfigManager.getInstance().getSerialNumber(getShortName());
            case MANUFACTURER_NAME:
                DeviceType sensorType = getSensorType();
                return SensorResources.getProductTypeName(getContext(), sensorType);
            case HARDWARE_REVISION:
            case MODEL_NUMBER:
            case SYSTEM_ID:
            case DEVICE_NAME:
                return super.getDeviceInfo(infoType);
        }

        // Unlisted info types report an assertion but still fall back to the superclass value.
        Log2.reportAssertion(infoType);
        return super.getDeviceInfo(infoType);

    }

    @NonNull
    public SensorCfg createSensorCfg() {
        return new BoltSensorCfg(getShortName());
    }

    public boolean isWorkoutActive() {
        BoltWorkoutProcessor boltWorkoutProcessor = getProcessor(BoltWorkoutProcessor.class);
        // A workout counts as active when the workout processor reports a location fix; without
        // that processor the answer is false.
        return boltWorkoutProcessor == null ? false : boltWorkoutProcessor.hasLocationFix();
    }

    @Nullable
    public PrideTec getBoltSettings() {
        // Settings and their version both come from the maps processor; each returns null when
        // that processor is not registered.
        BoltCfgMapsProcessor boltCfgMapsProcessor = getProcessor(BoltCfgMapsProcessor.class);
        if (boltCfgMapsProcessor == null) {
            return null;
        }

        return boltCfgMapsProcessor.getPrideTec();
    }

    @Nullable
    private Integer getWifiNetworkCount() {
        String boltId = getShortName();
        BoltConfigManager cm = BoltConfigManager.getInstance();
        // Null means no WIFI_NW_COUNT value has been stored for this device yet; isWifiUsable
        // treats that the same as zero.
        if (cm.hasBoltValue(boltId, BoltDeviceApi.DeviceSetting.WIFI_NW_COUNT)) {
            return cm.getWifiNwCount(boltId);
        } else {
            return null;
        }
    }

    @Nullable
    private Boolean isWifiEnabledFlag() {
        BoltWifiProcessor boltWifiProcessor = getProcessor(BoltWifiProcessor.class);
        if (boltWifiProcessor != null) {
            return boltWifiProcessor.isWifiAllowed();
        } else {
            return null;
        }
    }

    public boolean isWifiUsable() {
        Integer numWifiCount = getWifiNetworkCount();
        if (numWifiCount == null) {
            numWifiCount = 0;
        }

        Boolean isEnabled = isWifiEnabledFlag();
        if (isEnabled == null) {
            isEnabled = false;
        }

        // Both facts must be known and positive. For example, Wi-Fi allowed with 2 stored networks
        // gives true, while an unknown count, zero networks, Wi-Fi not allowed or a missing Wi-Fi
        // processor gives false.
        return isEnabled && numWifiCount > 0;
    }

    @Nullable
    public Integer getBoltVersion() {
        BoltCfgMapsProcessor boltCfgMapsProcessor = getProcessor(BoltCfgMapsProcessor.class);
        if (boltCfgMapsProcessor == null) {
            return null;
        }

        return boltCfgMapsProcessor.getPrideTecVersion();
    }

    @Nullable
    public CruxPlanId getPlanId() {
        BoltCfgProcessor boltCfgProcessor = getProcessor(BoltCfgProcessor.class);
        if (boltCfgProcessor == null) {
            return null;
        }

        return boltCfgProcessor.getPlanId();
    }

    public int getProfileId() {
        // The profile id is read from stored config rather than from a processor, so it is
        // available before any cfg processor registers.
        return BoltConfigManager.getInstance().getProfileId(getShortName());
    }

    @Nullable
    public RemoteSensorProcessor getRemoteSensorProcessor() {
        return getProcessor(RemoteSensorProcessor.class);
    }

    public boolean isLinkActive() {
        BoltCfgMapsProcessor boltCfgMapsProcessor = getProcessor(BoltCfgMapsProcessor.class);
        if (boltCfgMapsProcessor == null) {
            return false;
        }

        return boltCfgMapsProcessor.hasStaleTilePacks();
    }

    public boolean isShareReady() {
        BoltShareProcessor boltShareProcessor = getProcessor(BoltShareProcessor.class);
        if (boltShareProcessor == null) {
            return false;
        }
        return boltShareProcessor.clearAllRiderInfo();
    }

    public boolean isBoltBusy() {
        // Busy means the firmware status state equals 9, so the answer follows getFwuStatus's
        // type-based choice of source.
        return getFwuStatus().getState() == 9;
    }

    public boolean isFeatureSupported(int featureId) {
        // Support is decided from the feature id, the device type and the stored app version code,
        // which defaults to 0 when none is stored. Checks made before the version arrives use 0,
        // which is why onBoltInfoChanged re-runs the feature checks on BOLTAPP_VERSION.
        int boltAppVersionCode = BoltCfgManager.getInstance2().getBoltAppVersionCode(getShortName(), 0);
        int boltType = getType();

        return CruxBoltFeature.isSupported(featureId, boltType, boltAppVersionCode);
    }

    public boolean hasBoltFile() {
        return getProcessor(BoltFileProcessor.class) != null;
    }

    /**
     * @return true if a transfer is in progress or was started
     */
     boolean startTransfer() {
        // The whole start runs under the transferState lock, so two callers cannot both pass the
        // in-progress check and each start a task.
        synchronized (transferState) {

            // A running task counts as success. A completed task that has not yet cleared itself
            // does not block a new start, and the new task replaces it.
            if (transferState.transfer != null && !transferState.transfer.isCompleted()) {
                Log2.i(logTag, "startTransfer transfer already in progress");
                return true;
            }

            // These two precondition failures return before the active slot is touched, and they
            // leave transferPending unchanged.
            BoltWorkoutControl wcap = getBoltWorkout();
            if (wcap == null) {
                Log2.e(logTag, "startTransfer no boltWorkout cap");
                return false;
            }

            if (FileManager.getInstance().getFitDir() == null) {
                Log2.e(logTag, "startTransfer FS error");
                return false;
            }

            WorkoutTransferStateManager wtsm = WorkoutTransferStateManager.getInstance();
            // Claiming the active slot can fail. In that case the request is remembered in
            // transferPending for onAttached, and false is returned.
            if (wtsm.registerActiveProvider(transferProvider)) {
                transferState.transferPending = false;
            } else {
                transferState.transferPending = true;
                return false;
            }

            CloudId cloudId = CloudId.getCurrent();

            UploadTask transferTask = null;
            // Starts as "failed", so the analytics event records that no task was built when
            // BoltFileProcessor is missing.
            String transferTaskType = "failed";

            BoltFileProcessor boltFileProcessor = getProcessor(BoltFileProcessor.class);
            if (boltFileProcessor != null) {
                Log2.i(logTag, "startTransfer using BCTransferTaskFile");
                // The result of feature 31 is passed to the task as a flag. The anonymous subclass
                // counts complete FIT files and cleans up when it finishes.
                transferTask = new WorkoutTransferTask(cloudId, getShortName(), getType(), wcap, boltFileProcessor, isFeatureSupported(31)) {
                    int completedFitCount = 0;

                    @Override
                    protected void onTransferComplete(@NonNull FitFile fitFile, boolean isComplete) {
                        Log2.d(logTag, "<< BCTransferTaskFile onTransferPartComplete", fitFile, "isComplete=" + isComplete);

                        // Every part goes to checkBuildFitDeltas, which ignores files that are not
                        // the live workout. Only parts reported with isComplete increase the
                        // count.
                        checkBuildFitDeltas(fitFile, isComplete);
                        if (isComplete) {
                            completedFitCount++;
                        }
                    }

                    @Override
                    protected void onFinished() {
                        Log2.d(logTag, "<< BCTransferTaskFile onTransferTaskFinished completedFitCount=" + completedFitCount);

                        // The active slot is released before the task reference is cleared.
                        // Only the task that is still current releases the slot and clears itself.
                        synchronized (transferState) {
                            if (transferState.transfer == this) {
                                WorkoutTransferStateManager.getInstance().deregisterActiveProvider(transferProvider);
                                transferState.transfer = null;
                            }
                        }

                        // Runs outside the lock. When at least one FIT file completed, the FIT
                        // puller is started if it is registered; when no file completed, it is not
                        // started.
                        if (completedFitCount > 0) {
                            Processor247FitPuller bcProcessor247FitPuller = BoltDevice.this.getProcessor(Processor247FitPuller.class);
                            if (bcProcessor247FitPuller != null) {
                                Log2.d(logTag, "onTransferTaskFinished poking BCProcessor247FitPuller");
                                bcProcessor247FitPuller.startSync("onTransferTaskFinished");
                            }
                        }
                    }
                };

                transferTaskType = "file";
            } else {
                int boltVersionCode = BoltCfgManager.getInstance2().getBoltAppVersionCode(getShortName(), 0);
                Log2.e(logTag, "startTransfer BoltFile not found", boltVersionCode);
            }

            StdAnalyticsManager.trackEvent(StdAnalyticsEvent.createWith("BCTransferTaskType", "type", transferTaskType));

            // The short-circuit means that when no task exists, start() is never called and the
            // result is not started.
            boolean isStarted = transferTask != null && transferTask.start();

            if (isStarted) {
                Log2.i(logTag, "startTransfer BCTransferTask started OK");
                // The task is stored under the lock only after it reports a successful start.
                transferState.transfer = transferTask;
                return true;
            } else {
                Log2.e(logTag, "startTransfer BCTransferTask start FAILED");
                // On failure, the slot claimed above is released so that other providers can claim
                // it.
                wtsm.deregisterActiveProvider(transferProvider);
                return false;
            }
        }
    }

    private void checkBuildFitDeltas(@NonNull FitFile fitFile, boolean isWorkoutComplete) {

        WorkoutId workoutId = fitFile.getKey();
        WorkoutId transferToken = getTransferToken();
        // Only the live workout's file feeds delta building: its key must equal
        // getTransferToken(), so a missing workout processor (a null token) lets no file through.
        if (!workoutId.equals(transferToken)) {
            Log2.v(logTag, "checkBuildFitDeltas not live", fitFile, isWorkoutComplete);
            return;
        }

        Log2.i(logTag, "checkBuildFitDeltas", fitFile, isWorkoutComplete);

        File deltaDir = FileManager.getInstance().getFitDeltasDir();
        if (deltaDir == null) {
            Log2.e(logTag, "checkBuildFitDeltas FS error");
            return;
        }

        synchronized (transferState) {
            // Only one builder exists at a time. The same file resumes the existing builder, and a
            // different file stops the old builder before a new one starts. For example, parts of
            // file A keep resuming A's builder until a part of file B arrives.
            if (transferState.fitBuilder == null) {
                Log2.i(logTag, "checkBuildFitDeltas creating builder", fitFile);
                transferState.fitBuilder = new FitDeltaFileBuilder(getContext(), fitFile, deltaDir);
                transferState.fitBuilder.start();

            } else {
                if (transferState.fitBuilder.getConfig().equals(fitFile)) {
                    Log2.v(logTag, "checkBuildFitDeltas resume");
                    transferState.fitBuilder.resume();
                } else {
                    Log2.i(logTag, "checkBuildFitDeltas replace builder", fitFile);
                    transferState.fitBuilder.stop();
                    transferState.fitBuilder = new FitDeltaFileBuilder(getContext(), fitFile, deltaDir);
                    transferState.fitBuilder.start();
                }
            }
        }
    }


    void onBoltInfoChanged(int deviceIndex,
                                  @NonNull BoltDeviceApi.DeviceSetting deviceSetting,
                                  @Nullable String value) {

        // The change goes to both the cfg processor and the workout processor when each is
        // registered, before the BOLTAPP_VERSION handling below.
        BoltCfgProcessor boltCfgProcessor = getProcessor(BoltCfgProcessor.class);
        if (boltCfgProcessor != null) {
            boltCfgProcessor.onBoltCfgChanged(deviceIndex, deviceSetting, value);
        }

        BoltWorkoutProcessor boltWorkoutProcessor = getProcessor(BoltWorkoutProcessor.class);
        if (boltWorkoutProcessor != null) {
            boltWorkoutProcessor.onBoltConfigChanged(deviceIndex, deviceSetting);
        }

        switch (deviceSetting) {
            // Feature support depends on the app version code, so a version change may unlock
            // processors that were not registered earlier, and the feature-gated requests that
            // the settings sync made before the version was known (the first connection's).
            case BOLTAPP_VERSION:
                checkRegisterFeatureBasedProcessors();
                if (boltCfgProcessor != null) boltCfgProcessor.syncAllCfg();
                break;
            default:
                break;
        }
    }

    void onBoltSettingChanged(int deviceIndex, @Nullable String value) {
        BoltCfgProcessor boltCfgProcessor = getProcessor(BoltCfgProcessor.class);
        if (boltCfgProcessor == null) {
            return;
        }

        // Forwarded to the cfg processor's onRouteChanged; the event is dropped when that
        // processor is absent.
        boltCfgProcessor.onRouteChanged(deviceIndex, value);
    }

    void onBoltShareChanged(int shareIndex,
                                   @NonNull BoltDeviceApi.BikeSetting bikeSetting,
                                   @Nullable String riderId) {
        // This handler and the next two also forward only to the cfg processor, and they drop the
        // event when it is absent.
        BoltCfgProcessor boltCfgProcessor = getProcessor(BoltCfgProcessor.class);
        if (boltCfgProcessor == null) {
            return;
        }
        boltCfgProcessor.onSensorCfgChanged(shareIndex, bikeSetting, riderId);
    }

    void onSensorSync(int index, @Nullable String pois) {
        BoltCfgProcessor boltCfgProcessor = getProcessor(BoltCfgProcessor.class);
        if (boltCfgProcessor == null) {
            return;
        }

        boltCfgProcessor.onPoiChanged(index, pois);
    }

    void onBoltConfigChanged(@NonNull BoltDeviceApi.ProfileField profileField) {
        BoltCfgProcessor boltCfgProcessor = getProcessor(BoltCfgProcessor.class);
        if (boltCfgProcessor == null) {
            return;
        }

        boltCfgProcessor.onCompCfgChanged(profileField);
    }

    public void onPrimaryBoltChanged(boolean isPrimary) {
        Log2.i(logTag, "onPrimaryBoltChanged", isPrimary);

        BoltCfgProcessor boltCfgProcessor = getProcessor(BoltCfgProcessor.class);
        if (boltCfgProcessor != null) {
            // A change of primary status reaches only the cfg processor; without it, the change is
            // only logged.
            boltCfgProcessor.onPrimaryBoltChanged(isPrimary);
        }
    }

    public boolean sendEmailReceived(@NonNull String from, @NonNull String subject, @NonNull String text) {
        // Every notification send needs BoltNotifProcessor and returns false without it. The
        // email, message and live-track sends log that case, while the call sends log the call id
        // first instead.
        BoltNotifProcessor bncp = getProcessor(BoltNotifProcessor.class);
        if (bncp == null) {
            Log2.e(logTag, "sendEmailReceived no boltNotif");
            return false;
        } else {
            return bncp.sendEmailReceived(from, subject, text);
        }
    }

    public boolean sendLiveTrackIssue() {
        BoltNotifProcessor bncp = getProcessor(BoltNotifProcessor.class);
        if (bncp == null) {
            Log2.e(logTag, "sendLiveTrackIssue no boltNotif");
            return false;
        } else {
            return bncp.sendLiveTrackIssue();
        }
    }

    public boolean sendMsgReceived(@NonNull String phoneNum, @NonNull String text) {
        BoltNotifProcessor bncp = getProcessor(BoltNotifProcessor.class);
        if (bncp == null) {
            Log2.e(logTag, "sendMsgReceived no boltNotif");
            return false;
        } else {
            return bncp.sendMsgReceived(phoneNum, text);
        }
    }

    public boolean sendCallIncoming(int callId, @NonNull String contactName, @Nullable String contactNumber) {
        Log2.i(logTag, "sendCallIncoming", callId);
        BoltNotifProcessor bncp = getProcessor(BoltNotifProcessor.class);
        if (bncp == null) {
            return false;
        } else {
            return bncp.sendCallIncoming(callId, contactName, contactNumber);
        }
    }

    public boolean sendCallAnswered(int callId) {
        Log2.i(logTag, "sendCallAnswered", callId);
        BoltNotifProcessor bncp = getProcessor(BoltNotifProcessor.class);
        if (bncp == null) {
            return false;
        } else {
            return bncp.sendCallAnswered(callId);
        }
    }

    public boolean sendCallMissed(int callId) {
        Log2.i(logTag, "sendCallMissed", callId);
        BoltNotifProcessor bncp = getProcessor(BoltNotifProcessor.class);
        if (bncp == null) {
            return false;
        } else {
            return bncp.sendCallMissed(callId);
        }
    }

    public boolean sendCallEnded(int callId) {
        Log2.i(logTag, "sendCallEnded", callId);
        BoltNotifProcessor bncp = getProcessor(BoltNotifProcessor.class);
        if (bncp == null) {
            return false;
        } else {
            return bncp.sendCallEnded(callId);
        }
    }

    public int applyBoltCfg(@NonNull RouteInfo routeInfo) {
        // Returns -2 when feature 9 is unsupported for this type and version, -1 when it is
        // supported but no cfg processor exists, and otherwise the cfg processor's result. The
        // feature check comes first, so an unsupported device returns -2 even when a processor
        // exists.
        if (isFeatureSupported(9)) {
            BoltCfgProcessor boltCfgProcessor = getProcessor(BoltCfgProcessor.class);
            if (boltCfgProcessor == null) {
                return -1;
            } else {
                return boltCfgProcessor.sendSetRouteInfo(routeInfo);
            }
        } else {
            return -2;
        }
    }

    public int setPlan(@Nullable CruxPlanId planId) {
        // Uses the same return codes as applyBoltCfg but is gated on feature 14; planId may be
        // null and is passed through to the cfg processor.
        if (isFeatureSupported(14)) {
            BoltCfgProcessor boltCfgProcessor = getProcessor(BoltCfgProcessor.class);
            if (boltCfgProcessor == null) {
                return -1;
            } else {
                return boltCfgProcessor.sendSetPlanId(planId);
            }
        } else {
            return -2;
        }
    }

    @Override
    public boolean release(@NonNull Object owner) {
        // The superclass release runs first. After that, any FIT delta builder is stopped and
        // cleared under the lock, whatever the superclass returned.
        boolean b = super.release(owner);

        synchronized (transferState) {

            if (transferState.fitBuilder != null) {
                transferState.fitBuilder.stop();
                transferState.fitBuilder = null;
            }

        }
        return b;
    }

    @Override
    protected void onHostEvent(int event) {
        // Each host event asks the cfg processor to fetch every sensor config, tagged with that
        // event; without the processor, the event is only logged.
        BoltCfgProcessor boltCfgProcessor = getProcessor(BoltCfgProcessor.class);
        if (boltCfgProcessor == null) {
            Log2.e(logTag, "onRemoteSensorCfgSyncRequired no processor", event);
        } else {
            boltCfgProcessor.sendGetAllSensorCfg(event);
        }
    }

    /**
     * Receives the Wi-Fi ROM upgrade broadcast that startFwu sends and hands the device token to
     * onRomUpgradeRequested, which subclasses override. Filter setup and dispatch are final, so
     * subclasses cannot change them.
     */
    public static class RomUpgradeReceiver extends StdSensor.StdSensorReceiver {

        private static final String actionPrefix = "BCBolt.";

        private static final String romUpgradeAction = actionPrefix + "WIFI_REQUIRED_ROM_UPGRADE";

        @NonNull
        private static Intent createBroadcastIntent(@NonNull String intentAction, @NonNull String appToken) {
            // The token travels in the "boltId" extra, the same key that onIntentReceived reads.
            Intent intent = new Intent(intentAction);
            intent.putExtra("boltId", appToken);
            return intent;
        }

        private static void sendRomUpgradeBroadcast(@NonNull Context context, @NonNull String appToken) {
            BroadcastSender.sendIntent(context, createBroadcastIntent(romUpgradeAction, appToken));
        }

        protected void onRomUpgradeRequested(@NonNull String appToken) {
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            // Keeps the superclass filter actions and adds the ROM upgrade action to them.
            super.configureFilter(filter);

            filter.addAction(romUpgradeAction);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            super.onIntentReceived(action, intent);

            // Runs after the superclass has seen the intent. Intents without the token are ignored
            // for every action.
            String appToken = intent.getStringExtra("boltId");
            if (appToken == null) {
                return;
            }

            // A String switch needs constant case labels. romUpgradeAction is static final and
            // built only from constants, so it qualifies.
            switch (action) {
                case romUpgradeAction:
                    onRomUpgradeRequested(appToken);
                    break;

                default:
                    break;
            }
        }
    }
}
