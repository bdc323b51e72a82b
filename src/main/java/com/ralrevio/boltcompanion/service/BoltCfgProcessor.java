/*
 * Keeps one Bolt device's configuration in step with the app and carries route and plan selection
 * to it. On construction and on every reconnect, profile fields are pushed to the device and
 * device settings are requested from it. This happens as one bundled prefs exchange when
 * prefsEncoder can sync, and setting by setting otherwise. Every device reply arrives through the
 * single cfgListener, which writes into BoltCfgManager, the shared BoltCfgState, and the host's
 * workout and firmware processors. Route and plan selections are each held as at most one pending
 * request, matched by request id, possibly escalated to a file push through the host's file
 * processor, and reported to the rest of the app as broadcasts.
 */
package com.ralrevio.boltcompanion.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.bolt.sync.PageDefn;
import app.bolt.sync.DelayedBoltPrefsEncoder;
import app.bolt.transfer.BoltDeviceApi;
import app.bolt.transfer.BoltDeviceApi.BikeSetting;
import app.bolt.transfer.BoltDeviceApi.BoltEventListener;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltDeviceApi.MapTilePackStatus;
import app.bolt.transfer.BoltDeviceApi.ProfileField;
import app.bolt.transfer.BoltFileTransferManager;
import app.bolt.transfer.FileQuery;
import app.bolt.transfer.FileTransfer;
import app.bolt.transfer.FolderTransfer;
import app.codec.ByteReader;
import app.config2.FileManager;
import app.log.Log2;
import app.log.LogFormat;
import app.log.PrefixLogger;
import app.protocol.config.BoltCfgPacket;
import app.protocol.config.CompCfgPacket;
import app.protocol.config.SensorCfgPacket;
import app.route.sync.ParseRoute;
import app.sensor.processor.BoltFileProcessor;
import app.sensor.std.SensorFwuStatus;
import app.sensor.std.StdSensorManager;
import app.transport.blob.StdBlobStatus;
import app.units.TimeInstant;
import broadcast.BroadcastSender;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeAction;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager.CruxPlanManagerSelectPlanResult;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.route.CruxRouteResultType;
import com.ralrevio.crux.utility.CruxPrefs;
import com.ralrevio.support.map.MapPath;
import hardware.connector.DeviceStatus;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * For the Bolt serviceId receives BoltCfg related messages.
 */
public class BoltCfgProcessor extends BoltManagerBase {

    //
    // Broadcasts
    //

    /**
     * Utility class for sending/receiving Bolt events.
     */
    public static class BoltCfgBroadcasts extends BroadcastSender {

        /**
         * The outer class TAG plus a dot prefixes every action string, so all six actions below
         * share it as a namespace.
         */
        private static final String ACTION_PREFIX = TAG + '.';
        private static final String ACTION_ROUTE_CHANGED = ACTION_PREFIX + "ROUTE_CHANGED";
        private static final String ACTION_PLAN_CHANGED = ACTION_PREFIX + "PLAN_CHANGED";
        private static final String ACTION_SET_ROUTE_RESULT = ACTION_PREFIX + "SET_ROUTE_RESULT";
        private static final String ACTION_SET_PLAN_RESULT = ACTION_PREFIX + "SET_PLAN_RESULT";

        /**
         * The two progress actions carry requestId and progressPercent extras, filled from
         * transferListener while a route or plan file is being pushed.
         */
        private static final String ACTION_SET_ROUTE_TRANSFER_PROGRESS = ACTION_PREFIX + "SET_ROUTE_TRANSFER_PROGRESS";
        private static final String ACTION_SET_PLAN_TRANSFER_PROGRESS = ACTION_PREFIX + "SET_PLAN_TRANSFER_PROGRESS";

        //
        // Send
        //

        private static void sendRouteChanged(@NonNull Context context, @NonNull String boltAddress) {
            // A route change carries only the boltId extra that createIntent adds; receivers read
            // the new route through getRouteInfo.
            Intent intent = createIntent(ACTION_ROUTE_CHANGED, boltAddress);
            sendIntent(context, intent);
        }

        private static void sendPlanChanged(@NonNull Context context, @NonNull String boltAddress) {
            Intent intent = createIntent(ACTION_PLAN_CHANGED, boltAddress);
            sendIntent(context, intent);
        }

        /**
         * resultType is either the value the device sent to handleRouteResult, or 7 when a route
         * file push or the resend after it fails in onTransferComplete.
         */
        private static void sendSetRouteResult(@NonNull Context context, @NonNull String boltAddress, int requestId, int resultType) {
            Intent intent = createIntent(ACTION_SET_ROUTE_RESULT, boltAddress);
            intent.putExtra("requestId", requestId);
            intent.putExtra("resultType", resultType);
            sendIntent(context, intent);
        }

        /**
         * The enum result travels as a Serializable extra; onIntentReceived casts it back from
         * getSerializableExtra.
         */
        private static void sendSetPlanResult(@NonNull Context context, @NonNull String boltAddress, int requestId, @NonNull CruxPlanManagerSelectPlanResult result) {
            Intent intent = createIntent(ACTION_SET_PLAN_RESULT, boltAddress);
            intent.putExtra("requestId", requestId);
            intent.putExtra("result", result);
            sendIntent(context, intent);
        }

        /**
         * percent is forwarded unchanged from transferListener.onTransferProgress for the pending
         * route request.
         */
        private static void sendRouteTransferProgress(@NonNull Context context, @NonNull String boltAddress, int requestId, int progressPercent) {
            Intent intent = createIntent(ACTION_SET_ROUTE_TRANSFER_PROGRESS, boltAddress);
            intent.putExtra("requestId", requestId);
            intent.putExtra("progressPercent", progressPercent);
            sendIntent(context, intent);
        }

        /**
         * The plan counterpart of sendRouteTransferProgress, sent only when the transfer equals
         * the pending plan request's transfer.
         */
        private static void sendPlanTransferProgress(@NonNull Context context, @NonNull String boltAddress, int requestId, int progressPercent) {
            Intent intent = createIntent(ACTION_SET_PLAN_TRANSFER_PROGRESS, boltAddress);
            intent.putExtra("requestId", requestId);
            intent.putExtra("progressPercent", progressPercent);
            sendIntent(context, intent);
        }

        //
        // Receive
        //

        /**
         * @param boltAddress the address of the Bolt that has changed.
         */
        protected void onRouteChangedEvent(@NonNull String boltAddress) {
        }

        /**
         * @param boltAddress the address of the Bolt that has changed.
         */
        protected void onPlanChanged(@NonNull String boltAddress) {
        }

        /**
         * Reached only when both requestId and resultType extras are present; onIntentReceived
         * uses -1 as its missing marker, so an extra that really holds -1 is dropped the same way.
         */
        protected void onSetRouteResult(@NonNull String boltAddress, int requestId, int resultType) {
        }

        /**
         * result is never null here, because onIntentReceived returns early when the extra is
         * absent.
         */
        protected void onSetPlanResult(@NonNull String boltAddress, int requestId, @NonNull CruxPlanManagerSelectPlanResult result) {
        }

        /**
         * progressPercent passes the same -1 check as requestId before this hook runs.
         */
        protected void onRouteTransferProgress(@NonNull String boltAddress, int requestId, int progressPercent) {
        }

        protected void onPlanTransferProgress(@NonNull String boltAddress, int requestId, int progressPercent) {
        }

        //
        // Receive Implementation
        //

        @NonNull
        private static Intent createIntent(@NonNull String action, @NonNull String boltAddress) {
            // Every intent gets the boltId extra here, and onIntentReceived drops any intent
            // without it, so all senders must go through this helper.
            Intent intent = new Intent(action);
            intent.putExtra("boltId", boltAddress);
            return intent;
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // The action is first mapped to a small index and then dispatched. An action not
            // listed leaves actionId at -1, which matches no case, so no hook is called.
            String boltAddress = intent.getStringExtra("boltId");
            // Without the bolt address no hook can be told which device the event is for, so the
            // intent is only logged.
            if (boltAddress == null) {
                Log2.error(TAG, "onReceive no boltId");
                return;
            }

            int actionId = -1;
            switch (action) {
                case ACTION_ROUTE_CHANGED:
                    actionId = 0;
                    break;
                case ACTION_PLAN_CHANGED:
                    actionId = 1;
                    break;
                case ACTION_SET_ROUTE_RESULT:
                    actionId = 2;
                    break;
                case ACTION_SET_PLAN_RESULT:
                    actionId = 3;
                    break;
                case ACTION_SET_ROUTE_TRANSFER_PROGRESS:
                    actionId = 4;
                    break;
                case ACTION_SET_PLAN_TRANSFER_PROGRESS:
                    actionId = 5;
                    break;
            }

            switch (actionId) {
                case 0:
                    onRouteChangedEvent(boltAddress);
                    break;

                case 1:
                    onPlanChanged(boltAddress);
                    break;

                case 2: {
                    // -1 is both the default for an absent extra and the rejection value, so
                    // requestId and resultType must never legitimately be -1.
                    int requestId = intent.getIntExtra("requestId", -1);
                    if (requestId == -1) {
                        Log2.errorArgs(TAG, "onReceive no requestId", action);
                        return;
                    }
                    int resultType = intent.getIntExtra("resultType", -1);
                    if (resultType == -1) {
                        Log2.errorArgs(TAG, "onReceive no resultType", action);
                        return;
                    }
                    onSetRouteResult(boltAddress, requestId, resultType);
                }
                break;

                case 3: {
                    int requestId = intent.getIntExtra("requestId", -1);
                    if (requestId == -1) {
                        Log2.errorArgs(TAG, "onReceive no requestId", action);
                        return;
                    }
                    // getSerializableExtra returns null when the extra is absent, which the next
                    // check turns into a logged rejection.
                    CruxPlanManagerSelectPlanResult result = (CruxPlanManagerSelectPlanResult) intent.getSerializableExtra("result");
                    if (result == null) {
                        Log2.errorArgs(TAG, "onReceive no result", action);
                        return;
                    }
                    onSetPlanResult(boltAddress, requestId, result);
                }
                break;

                case 4: {
                    // The progress cases repeat the same two checks as the route result case, with
                    // progressPercent in place of resultType.
                    int requestId = intent.getIntExtra("requestId", -1);
                    if (requestId == -1) {
                        Log2.errorArgs(TAG, "onReceive no requestId", action);
                        return;
                    }
                    int progressPercent = intent.getIntExtra("progressPercent", -1);
                    if (progressPercent == -1) {
                        Log2.errorArgs(TAG, "onReceive no progressPercent", action);
                        return;
                    }
                    onRouteTransferProgress(boltAddress, requestId, progressPercent);
                }
                break;

                case 5: {
                    int requestId = intent.getIntExtra("requestId", -1);
                    if (requestId == -1) {
                        Log2.errorArgs(TAG, "onReceive no requestId", action);
                        return;
                    }
                    int progressPercent = intent.getIntExtra("progressPercent", -1);
                    if (progressPercent == -1) {
                        Log2.errorArgs(TAG, "onReceive no progressPercent", action);
                        return;
                    }
                    onPlanTransferProgress(boltAddress, requestId, progressPercent);
                }
                break;
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            // These six actions must match the six cases mapped in onIntentReceived; a new action
            // needs an entry in both places or it is never delivered or never dispatched.
            filter.addAction(ACTION_ROUTE_CHANGED);
            filter.addAction(ACTION_PLAN_CHANGED);
            filter.addAction(ACTION_SET_ROUTE_RESULT);
            filter.addAction(ACTION_SET_PLAN_RESULT);
            filter.addAction(ACTION_SET_ROUTE_TRANSFER_PROGRESS);
            filter.addAction(ACTION_SET_PLAN_TRANSFER_PROGRESS);
        }
    }

    //
    // Host Interface
    //

    /**
     * This is the required interface which must be implemented by our host.
     */
    public interface BoltCfgHost extends BoltManagerHost {

        /**
         * Called from both update-check callbacks in checkBoltAppUpgrade after upgradeMessage and
         * fwuRequired are stored under the state lock, so the host can read isBoltAppFwuRequired
         * and getConnectionStatus right away.
         */
        void onBoltAppCheckDone();
    }

    //
    // Class Implementation
    //

    @NonNull
    private static final String TAG = "BCProcessorBoltCfg";
    /**
     * Origin tag passed to BoltCfgManager.setBoltValue when a device value is stored;
     * onBoltCfgChanged ignores changes carrying this origin, so values read from the device are
     * not pushed straight back to it.
     */
    private static final String APP_CFG_TAG = TAG + "-AppCfgFromElemnt";
    /**
     * Same echo guard for sensor settings: onBikeSetting stores with this origin and
     * onSensorCfgChanged skips changes that carry it.
     */
    private static final String SENSOR_CFG_TAG = TAG + "-SensorCfgFromElemnt";

    /**
     * Destination folder on the device for pushed route files; the lint suppression covers the
     * hard-coded absolute path.
     */
    @SuppressLint("SdCardPath")
    @NonNull
    private static final File ROUTES_DIR = new File("/data/data/com.ralrevio.bolt/files/routes");

    /**
     * Static Log2 calls in the upgrade code and onBoltCfgV1 use this plain tag, while the instance
     * logger adds the bolt address through tagName.
     */
    @NonNull
    private static final String LOG_TAG = TAG;


    /**
     * All mutable per-device state. Every read and write of these fields in this class is done
     * inside synchronized (state), so device, transfer and update-check callbacks see consistent
     * values.
     */
    private static class BoltCfgState {

        /**
         * Last plan id reported by the device through onPlanId; null before the first report or
         * when the device reports none.
         */
        @Nullable
        CruxPlanId planId;
        /**
         * Route last decoded in onFileChunk; replaced only when the decoded RouteInfo differs from
         * its source.
         */
        BCRouteInfo route;
        /**
         * Meaningful only once upgradeMessage is set; the ROM check path always stores false here.
         */
        boolean fwuRequired;
        /**
         * Set by upgradeBoltAppApkRom and cleared when an upgrade action fails to send or the
         * device reports failure in onBoolean; checkNextUpgradeStep does nothing while it is
         * false.
         */
        boolean upgradeInProgress;
        /**
         * Non-null once an update check has answered. After that, checkBoltAppUpgrade returns at
         * once and getConnectionStatus reports status 4 with this text.
         */
        String upgradeMessage;
        /** The device version last checked, so that a version reported again is not checked twice at once. */
        String upgradeCheckedVersion;
        /**
         * At most one route request is pending; a new sendSetRouteInfo replaces it, and a reply
         * for the older id is then logged as unexpected.
         */
        @Nullable
        SetRouteRequest setRouteRequest;
        /**
         * Same single-slot rule for plans, filled by sendSetPlanId and cleared when
         * handlePlanResult or onTransferComplete reports a final result.
         */
        @Nullable
        SetPlanRequest setPlanRequest;
    }

    /**
     * Prefixes every message with tagName, so logs from several Bolts can be told apart.
     */
    @NonNull
    private final PrefixLogger logger;
    @NonNull
    private final BoltDeviceApi bolt;
    @NonNull
    private final String tagName;

    @NonNull
    private final BoltCfgState state = new BoltCfgState();
    /**
     * When canSync is true, settings travel as bundled CruxBoltPrefs; its queue methods return
     * true when they took a change, and the callers here fall back to a direct per-setting send
     * otherwise.
     */
    @NonNull
    private final DelayedBoltPrefsEncoder prefsEncoder;
    /**
     * Drives POI synchronisation, using this device for its requests and the bolt prefs for its
     * final result.
     */
    @NonNull
    private final PoiSyncer poiSyncer;

    /**
     * Null-tolerant equality: two nulls or the same reference give true, a null against a value
     * gives false, otherwise value1.equals decides; onPlanId relies on it to broadcast only real
     * changes.
     */
    private static boolean isSameValue(@Nullable Object value1, @Nullable Object value2) {
        return ((value1 == value2) ||
                ((value1 != null) && value1.equals(value2)));
    }

    /**
     * Byte arrays are compared by content, because equals on arrays compares identity; for
     * example, two separate arrays holding {1, 2} match here. Any other type falls back to
     * local.equals(remote).
     */
    private static boolean cfgValuesMatch(@NonNull Object remote, @NonNull Object local) {
        if ((local instanceof byte[]) && (remote instanceof byte[]))
            return Arrays.equals((byte[]) local, (byte[]) remote);
        return local.equals(remote);
    }

    /**
     * Field initialisers, including state, cfgListener and transferListener, run once super(host)
     * returns, so cfgListener is already built when it is registered below.
     */
    BoltCfgProcessor(@NonNull BoltDeviceApi bolt, @NonNull BoltCfgHost host) {
        super(host);
        this.bolt = bolt;
        // The listener is registered before any request is sent, so replies to the constructor's
        // own syncAllCfg reach cfgListener.
        bolt.setListener(cfgListener);
        // getBoltAddress comes from the base class, which is set up by super(host) above.
        this.tagName = TAG + "-" + getBoltAddress();
        this.logger = new PrefixLogger(tagName);
        // The host short name keys both the prefs encoder and the POI syncer.
        final String key = host.getShortName();
        // The encoder decides when to flush; this hook sends the bundled prefs with a fresh id
        // from nextRequestId and only logs the outcome.
        this.prefsEncoder = new DelayedBoltPrefsEncoder(key) {
            @Override
            protected void commitPrefs(int requestId, @NonNull CruxBoltPrefs prefs, @NonNull String from) {
                boolean sent = bolt.applyPrefs(nextRequestId(), prefs);
                logger.verboseOrError(sent, ">> BoltCfg sendSetCruxBoltPrefs by " + "CruxBoltPrefsDelayedEncoder", prefs, from, LogFormat.okOrFailed(sent));
            }
        };

        Context appCtx = host.getContext();
        // POI sync ids come from the same device counter as all other requests, so they never
        // repeat an id used elsewhere on this device.
        this.poiSyncer = new PoiSyncer(appCtx, key) {
            @Override
            protected int nextSyncId() {
                return nextRequestId();
            }

            // The return value tells the syncer whether the request left, so it can tell a failed
            // start from a sent one.
            @Override
            protected boolean sendGetPoiCfg(int syncId, long lastSyncSouId) {
                boolean sent = bolt.setLongValue(syncId, lastSyncSouId);
                logger.verboseOrError(sent, ">> BoltCfg sendGetPois_V2 by " + "BCPoiSyncer", syncId, lastSyncSouId, LogFormat.okOrFailed(sent));
                return sent;
            }

            // The merged prefs produced by the syncer are applied to the device with a new request
            // id.
            @Override
            protected void onSyncComplete(@NonNull CruxBoltPrefs prefs) {
                boolean sent = bolt.applyPrefs(nextSyncId(), prefs);
                logger.verboseOrError(sent, ">> BoltCfg sendSetCruxBoltPrefs by " + "BCPoiSyncer", prefs, LogFormat.okOrFailed(sent));
            }
        };

        // Runs before syncAllCfg because every branch there reads prefsEncoder.canSync(), which
        // this call can enable.
        startPoiSync();

        syncAllCfg();
    }

    @Override
    @NonNull
    protected String getName2() {
        return tagName;
    }

    @Override
    @NonNull
    protected BoltCfgHost getHost() {
        // The cast holds because the constructor accepts only a BoltCfgHost and passes it to
        // super.
        return (BoltCfgHost) super.getHost();
    }

    /**
     * Every request id comes from bolt.nextRequestId(). Replies are matched against the stored
     * requestId, not against the call that sent them.
     */
    private int nextRequestId() {
        return bolt.nextRequestId();
    }

    @SuppressLint("SdCardPath")
    private void handleRouteResult(int requestId, int resultType) {
        synchronized (state) {
            if (state.setRouteRequest == null) {
                logger.error("onSetRouteInfoRsp unexpected - not requested");
                return;
            }

            if (state.setRouteRequest.requestId != requestId) {
                logger.error("onSetRouteInfoRsp unexpected requestId rcvd=" + requestId, "exp=" + state.setRouteRequest.requestId);
                return;
            }

            // A result type outside 0 to 9 matches no case, so nothing is broadcast and the
            // request stays pending.
            switch (resultType) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    BoltCfgBroadcasts.sendSetRouteResult(getContext(), getBoltAddress(), state.setRouteRequest.requestId, resultType);
                    state.setRouteRequest = null;
                    break;

                // After a push, onTransferComplete resends the route with the same request id. If
                // the device answers 1 again, transfer is already set and the check below ends the
                // request, so each request pushes at most once.
                case 1:
                    BoltFileProcessor boltFile = getHost().getFileProcessor();
                    if (boltFile == null) {
                        logger.error("onSetRouteInfoRsp no boltFile");
                        // Each failed precondition broadcasts the device's own result type 1 and
                        // clears the request, so the caller always gets a final result.
                        BoltCfgBroadcasts.sendSetRouteResult(getContext(), getBoltAddress(), state.setRouteRequest.requestId, resultType);
                        state.setRouteRequest = null;
                        return;
                    }

                    CruxRouteId routeId = state.setRouteRequest.route.getSource().getRouteId();
                    if (routeId == null) {
                        logger.error("onSetRouteInfoRsp no route id");
                        BoltCfgBroadcasts.sendSetRouteResult(getContext(), getBoltAddress(), state.setRouteRequest.requestId, resultType);
                        state.setRouteRequest = null;
                        return;
                    }

                    // The route must exist as a regular file locally before it can be pushed.
                    File file = FileManager.getInstance().getRouteFileForId(routeId);
                    if ((file == null) || !file.isFile()) {
                        logger.error("onSetRouteInfoRsp not a file", file);
                        BoltCfgBroadcasts.sendSetRouteResult(getContext(), getBoltAddress(), state.setRouteRequest.requestId, resultType);
                        state.setRouteRequest = null;
                        return;
                    }

                    if (state.setRouteRequest.transfer != null) {
                        logger.error("onSetRouteInfoRsp transfer already attempted");
                        BoltCfgBroadcasts.sendSetRouteResult(getContext(), getBoltAddress(), state.setRouteRequest.requestId, resultType);
                        state.setRouteRequest = null;
                        return;
                    }

                    // The device-side path is built under ROUTES_DIR from the same route id, so
                    // the resent route info can refer to the pushed file.
                    File dstFile = FileManager.getRouteFile(ROUTES_DIR, routeId, false);
                    state.setRouteRequest.transfer = FileTransfer.push(file, dstFile);
                    logger.info("onSetRouteInfoRsp registerFileTransfer", state.setRouteRequest.transfer);
                    // The transfer is started under TAG, the client tag that transferListener
                    // filters on, and progress and completion then arrive there.
                    boltFile.startFileTransfer(TAG, state.setRouteRequest.transfer);
                    boltFile.addListener(transferListener);
                    break;
            }
        }
    }

    /**
     * Plan counterpart of handleRouteResult, reached through cfgListener.onPlanSelected.
     * PLAN_NOT_FOUND pushes the plan file and leaves the request open, while SUCCESS and FAILED
     * are broadcast and end it; any other result leaves it pending.
     */
    private void handlePlanResult(int requestId, @NonNull CruxPlanManagerSelectPlanResult result) {
        synchronized (state) {
            if (state.setPlanRequest == null) {
                logger.error("onSetPlanInfoRsp unexpected - not requested");
                return;
            }

            if (state.setPlanRequest.requestId != requestId) {
                logger.error("onSetPlanInfoRsp unexpected requestId rcvd=" + requestId, "exp=" + state.setPlanRequest.requestId);
                return;
            }

            switch (result) {
                case PLAN_NOT_FOUND:
                    BoltFileProcessor boltFile = getHost().getFileProcessor();
                    if (boltFile == null) {
                        logger.error("onSetPlanInfoRsp no boltFile");
                        BoltCfgBroadcasts.sendSetPlanResult(getContext(), getBoltAddress(), state.setPlanRequest.requestId, result);
                        state.setPlanRequest = null;
                        return;
                    }

                    // A request created with a null plan id cannot be pushed, so it ends with the
                    // device's PLAN_NOT_FOUND result.
                    CruxPlanId planId = state.setPlanRequest.planId;
                    if (planId == null) {
                        logger.error("onSetPlanInfoRsp no planId");
                        BoltCfgBroadcasts.sendSetPlanResult(getContext(), getBoltAddress(), state.setPlanRequest.requestId, result);
                        state.setPlanRequest = null;
                        return;
                    }

                    File file = FileManager.getInstance().getPlanFileForId(planId);
                    if (file == null) {
                        logger.error("onSetPlanInfoRsp no FS");
                        BoltCfgBroadcasts.sendSetPlanResult(getContext(), getBoltAddress(), state.setPlanRequest.requestId, result);
                        state.setPlanRequest = null;
                        return;
                    }

                    // Guards against a second push after the resend in onTransferComplete is again
                    // answered with PLAN_NOT_FOUND.
                    if (state.setPlanRequest.transfer != null) {
                        logger.error("onSetPlanInfoRsp transfer already attempted");
                        BoltCfgBroadcasts.sendSetPlanResult(getContext(), getBoltAddress(), state.setPlanRequest.requestId, result);
                        state.setPlanRequest = null;
                        return;
                    }

                    // The device folder is chosen by the plan's provider type, and the local file
                    // name is kept.
                    File dstDir = new File("/data/data/com.ralrevio.bolt/files/plans/" + planId.getCruxPlanProviderType());
                    File dstFile = new File(dstDir, file.getName());
                    state.setPlanRequest.transfer = FileTransfer.push(file, dstFile);
                    logger.info("onSetPlanInfoRsp registerFileTransfer", state.setPlanRequest.transfer);
                    boltFile.startFileTransfer(TAG, state.setPlanRequest.transfer);
                    boltFile.addListener(transferListener);
                    break;

                case SUCCESS:
                case FAILED:
                    BoltCfgBroadcasts.sendSetPlanResult(getContext(), getBoltAddress(), state.setPlanRequest.requestId, result);
                    state.setPlanRequest = null;
                    break;
            }
        }
    }

    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
        // The base class handles the state change first; every transition into a connected state
        // then triggers a full resync.
        super.onConnectionStateChanged(connectionState);

        if (connectionState.isConnected()) {
            syncAllCfg();
        }
    }

    /**
     * Sends the initial sync in a fixed order: profile fields are pushed, device settings are
     * pulled, then optional queries follow, each gated by a host feature flag. Each request takes
     * its own id, and all replies return through cfgListener.
     */
    void syncAllCfg() {
        syncBCompCfgs();

        syncBBoltCfg();

        BoltManagerHost host = getHost();
        if (host.isEnabled(18)) {
            // The reply arrives as a route info chunk in onFileChunk, which updates state.route.
            boolean sent = bolt.sendGetRouteInfo(nextRequestId());
            logger.verboseOrError(sent, ">> BoltCfg sendGetRouteInfo in syncAllCfg", LogFormat.okOrFailed(sent));
        }
        if (host.isEnabled(14)) {
            // The reply arrives in cfgListener.onPlanId, which stores the plan and broadcasts a
            // change.
            boolean sent = bolt.sendGetPlanId(nextRequestId());
            logger.verboseOrError(sent, ">> BoltCfg sendGetPlanId in syncAllCfg", LogFormat.okOrFailed(sent));
        }

        if (host.isEnabled(19)) {
            // Under host flag 19 the call made is bolt.isConnected2(), and its result is logged as
            // the send outcome.
            boolean sent = bolt.isConnected2();
            logger.verboseOrError(sent, ">> BoltCfg sendGetPrideTecVersion in syncAllCfg", LogFormat.okOrFailed(sent));
        }

        // POI sync also starts from onBoltCfgV1 when BOLTAPP_VERSION arrives and no sync has yet
        // completed.
        if (host.isEnabled(23)) {
            poiSyncer.startSync();
        }
    }

    /**
     * Enables prefsEncoder only when host flag 15 is set; called from the constructor and again on
     * every BOLTAPP_VERSION report.
     */
    private void startPoiSync() {
        if (getHost().isEnabled(15)) {
            prefsEncoder.enable();
        }
    }

    /**
     * Pulls device settings from the Bolt. In bundled mode one app-config request is answered by
     * onPrefs; otherwise each DeviceSetting valid for this bolt type is requested on its own.
     */
    void syncBBoltCfg() {
        if (prefsEncoder.canSync()) {
            boolean sent = bolt.sendGetAppCfg(nextRequestId());
            logger.verboseOrError(sent, ">> BoltCfg sendGetAppCfg_V2 in syncBBoltCfg", LogFormat.okOrFailed(sent));
        } else {
            int boltType = getBoltType();
            for (BoltDeviceApi.DeviceSetting deviceSetting : BoltDeviceApi.DeviceSetting.VALUES) {
                if (!deviceSetting.isValidValue(boltType)) {
                    logger.verbose("syncBBoltCfg", CruxBoltType.toString(boltType), "doesn't support", deviceSetting);
                } else {
                    // DISPLAY_CFG has its own request, and onFileData decodes and stores a display
                    // config.
                    if (deviceSetting == BoltDeviceApi.DeviceSetting.DISPLAY_CFG) {
                        boolean sent = bolt.sendGetDisplayCfg(nextRequestId());
                        logger.verboseOrError(sent, ">> BoltCfg sendGetDisplayCfg_V1 in " + "syncBBoltCfg", LogFormat.okOrFailed(sent));
                    } else {
                        boolean sent = bolt.requestSetting(deviceSetting);
                        logger.verboseOrError(sent, ">> BoltCfg sendGetBoltCfg_V1 in syncBBoltCfg", deviceSetting, LogFormat.okOrFailed(sent));
                    }
                }
            }
        }
    }

    /**
     * Pushes local profile fields to the device, the opposite direction to syncBBoltCfg. Bundled
     * mode hands them all to the encoder in one call; otherwise each ProfileField valid for this
     * bolt type is sent through sendSetCompCfgV1.
     */
    private void syncBCompCfgs() {
        if (prefsEncoder.canSync()) {
            prefsEncoder.syncAllUsers(nextRequestId());
        } else {
            int boltType = getBoltType();
            for (BoltDeviceApi.ProfileField profileField : BoltDeviceApi.ProfileField.VALUES) {
                if (!profileField.isValidValue(boltType)) {
                    logger.verbose("syncBCompCfg", CruxBoltType.toString(boltType), "doesn't support", profileField);
                } else {
                    sendSetCompCfgV1(profileField);
                }
            }
        }
    }

    /**
     * Reads the local value for this bolt and sensor from BoltCfgManager and writes it to the
     * device; used when the encoder declines a sensor change.
     */
    private boolean sendSetSensorCfgV1(int remoteSensorId, @NonNull BoltDeviceApi.BikeSetting bikeSetting) {
        BoltCfgManager cfgManager = BoltCfgManager.getInstance2();

        Object cfgValue = cfgManager.getSensorCfgValue(getBoltAddress(), remoteSensorId, bikeSetting);

        boolean sent = bolt.setBikeSetting(remoteSensorId, bikeSetting, cfgValue);
        logger.verboseOrError(sent, ">> BoltCfg sendSetSensorCfg_V1 in sendSetSensorCfg_V1", bikeSetting, cfgValue, LogFormat.okOrFailed(sent));
        return sent;
    }

    /**
     * Reads the local value for this bolt and profile and writes it to the device. DISPLAY_CFG is
     * written as a file and must hold a byte array; any exception, such as a failed cast, is
     * reported as an assertion and gives false.
     */
    private boolean sendSetBoltCfgV1(int sensorId, @NonNull BoltDeviceApi.DeviceSetting deviceSetting) {
        BoltCfgManager cfgManager = BoltCfgManager.getInstance2();

        Object cfgValue = cfgManager.getBoltCfgValue(getBoltAddress(), sensorId, deviceSetting);

        try {
            switch (deviceSetting) {
                case DISPLAY_CFG:
                    boolean sent = bolt.writeFile(nextRequestId(), (byte[]) cfgValue);
                    logger.verboseOrError(sent, ">> BoltCfg sendSetDisplayCfg_V1 in " + "sendSetBoltCfg_V1", LogFormat.okOrFailed(sent));
                    return sent;

                default:
                    sent = bolt.setSetting(deviceSetting, cfgValue);
                    logger.verboseOrError(sent, ">> BoltCfg sendSetBoltCfg_V1 in sendSetBoltCfg_V1", deviceSetting, cfgValue, LogFormat.okOrFailed(sent));
                    return sent;
            }
        } catch (Exception e) {
            logger.error("sendSetBoltCfg_V1 Exception", e);
            Log2.reportAssertion("BBoltCfg " + deviceSetting + " " + cfgValue + " invalid " + e.getMessage());
            return false;
        }
    }

    private boolean sendSetCompCfgV1(@NonNull BoltDeviceApi.ProfileField profileField) {
        BoltCfgManager cfgManager = BoltCfgManager.getInstance2();

        Object cfgValue = cfgManager.getCfgValue(profileField);

        // An update time is attached only for fields with isAckRequiredAlt, so only those carry a
        // timestamp the device can compare.
        TimeInstant updateTime = profileField.isAckRequiredAlt() ? cfgManager.getCfgDate(profileField) : null;

        // A value the device API rejects with an exception is reported as an assertion, and the
        // method returns false instead of throwing.
        try {
            boolean sent = bolt.setProfileValue(profileField, cfgValue, updateTime);
            logger.verboseOrError(sent, ">> BoltCfg sendSetCompCfg_V1 in sendSetCompCfg_V1", profileField, cfgValue, LogFormat.okOrFailed(sent));
            return sent;
        } catch (Exception e) {
            Log2.reportAssertion("Failed to send " + profileField + " " + cfgValue);
            return false;
        }
    }

    @NonNull
    private final BoltFileTransferManager.TransferListener transferListener = new BoltFileTransferManager.TransferListener() {
        @Override
        public void onQueryComplete(@NonNull String clientTag, @NonNull FileQuery query, @Nullable Collection<BoltFileTransferManager.RemoteFileEntry> results) {
            // NA
        }

        @Override
        public void onQueryCancelled(@NonNull String clientTag, @NonNull FileQuery query) {
            // NA
        }

        @Override
        public void onFolderTransferCancelled(@NonNull String clientTag, @NonNull FolderTransfer folderTransfer) {
            // NA
        }

        @Override
        public void onTransferProgress(@NonNull String clientTag, @NonNull FileTransfer fileTransfer, @Nullable FolderTransfer folderTransfer, int percent) {
            // Other clients of the file processor share this listener list, so their events are
            // skipped by client tag.
            if (!TAG.equals(clientTag))
                return;

            logger.verbose("<< BoltFile onFileTransferProgress", fileTransfer, folderTransfer, percent);

            synchronized (state) {
                if ((state.setRouteRequest != null) && fileTransfer.equals(state.setRouteRequest.transfer)) {
                    // Progress is reported with the pending request's id, so receivers can tie it
                    // to the id that sendSetRouteInfo returned.
                    BoltCfgBroadcasts.sendRouteTransferProgress(getContext(), getBoltAddress(), state.setRouteRequest.requestId, percent);
                } else if ((state.setPlanRequest != null) && fileTransfer.equals(state.setPlanRequest.transfer)) {
                    BoltCfgBroadcasts.sendPlanTransferProgress(getContext(), getBoltAddress(), state.setPlanRequest.requestId, percent);
                } else {
                    logger.error("onFileTransferProgress unexpected", fileTransfer);
                }
            }
        }

        @Override
        public void onFolderTransferProgress(@NonNull String clientTag, @NonNull FolderTransfer folderTransfer, int percent) {
            // NA
        }

        @Override
        public void onTransferComplete(@NonNull String clientTag, @NonNull FileTransfer fileTransfer, @Nullable FolderTransfer folderTransfer, int status) {
            if (!TAG.equals(clientTag))
                return;

            // Only a finished status counts as success; every other status fails the matched
            // request.
            final boolean success = BoltFileTransferManager.TransferStatus.isFinished(status);
            logger.infoOrError(success, "<< BoltFile onFileTransferComplete", LogFormat.okOrFailed(success), fileTransfer, BoltFileTransferManager.TransferStatus.describe(status));

            synchronized (state) {
                if ((state.setRouteRequest != null) && fileTransfer.equals(state.setRouteRequest.transfer)) {
                    if (success) {
                        byte[] bytes = state.setRouteRequest.route.getSource().encode();
                        // The route is resent with the original request id, so the device's next
                        // answer passes the id check in handleRouteResult. Only a failed send ends
                        // the request here.
                        if (bolt.sendFile(state.setRouteRequest.requestId, bytes)) {
                            logger.verbose(">> BoltCfg sendSetRouteInfo in onFileTransferComplete OK");
                        } else {
                            logger.error(">> BoltCfg sendSetRouteInfo in onFileTransferComplete FAILED");
                            // Failure is reported with route result type 7, the same value used
                            // for a failed push below.
                            BoltCfgBroadcasts.sendSetRouteResult(getContext(), getBoltAddress(), state.setRouteRequest.requestId, 7);
                            state.setRouteRequest = null;
                        }
                    } else {
                        BoltCfgBroadcasts.sendSetRouteResult(getContext(), getBoltAddress(), state.setRouteRequest.requestId, 7);
                        state.setRouteRequest = null;
                    }
                } else if ((state.setPlanRequest != null) && fileTransfer.equals(state.setPlanRequest.transfer)) {
                    if (success) {
                        // The plan is selected again with the original request id, and the answer
                        // returns to handlePlanResult through onPlanSelected.
                        if (bolt.setActivePlan(state.setPlanRequest.requestId, state.setPlanRequest.planId)) {
                            logger.verbose(">> BoltCfg sendSetPlanId in onFileTransferComplete OK");
                        } else {
                            logger.error(">> BoltCfg sendSetPlanId in onFileTransferComplete FAILED");
                            BoltCfgBroadcasts.sendSetPlanResult(getContext(), getBoltAddress(), state.setPlanRequest.requestId, CruxPlanManagerSelectPlanResult.FAILED);
                            state.setPlanRequest = null;
                        }

                    } else {
                        BoltCfgBroadcasts.sendSetPlanResult(getContext(), getBoltAddress(), state.setPlanRequest.requestId, CruxPlanManagerSelectPlanResult.FAILED);
                        state.setPlanRequest = null;
                    }
                } else {
                    logger.error("onFileTransferComplete unexpected", fileTransfer);
                }
            }
        }
    };

    /**
     * Starts at most one app update check per reported version and stops checking once an answer
     * has arrived. The APK check runs when no RnnrFwuProcessor feature is registered, and the ROM
     * check otherwise. Both callbacks store the answer under the state lock and then notify the
     * host.
     */
    private void checkBoltAppUpgrade() {
        synchronized (state) {
            if (state.upgradeMessage != null) {
                logger.info("checkBoltAppUpgrade already checked", state.upgradeMessage);
                return;
            }
            // The checks of one version would share their downloaded file
            String version = BoltCfgManager.getInstance2().getBoltAppVersion2(getBoltAddress());
            // A null version records nothing, so a later BOLTAPP_VERSION report can still start a
            // check.
            if (version == null || version.equals(state.upgradeCheckedVersion)) {
                logger.info("checkBoltAppUpgrade already checking", version);
                return;
            }
            // The version is recorded before the lock is released, so a second report of the same
            // version returns above while this check is running.
            state.upgradeCheckedVersion = version;
        }

        if (StdSensorManager.getInstance().getFeature(RnnrFwuProcessor.class) == null) {
            Log2.verbose(LOG_TAG, ">> BCBoltAppFwuChecker check APK in checkBoltAppUpgrade");
            BoltAppUpdateChecker.checkApk(getContext(), getBoltAddress(), new BoltAppUpdateChecker.UpgradeCallback() {
                        @Override
                        public void onUpgradeAvailable(boolean fwuRequired, @NonNull String title, @NonNull String message) {
                            Log2.verboseArgs(LOG_TAG, "<< BCBoltAppFwuChecker onBoltAppFwuRequired in " + "checkBoltAppUpgrade", fwuRequired, title, message);
                            synchronized (state) {
                                state.upgradeMessage = message;
                                // Only the APK path passes the checker's fwuRequired through, so
                                // isBoltAppFwuRequired can be true only after an APK check.
                                state.fwuRequired = fwuRequired;
                            }
                            getHost().onBoltAppCheckDone();
                        }
                    }
            );
        } else {

            Log2.verbose(LOG_TAG, ">> BCBoltAppFwuChecker check ROM in checkBoltAppUpgrade");
            BoltAppUpdateChecker.checkRom(getContext(), getBoltAddress(), new BoltAppUpdateChecker.UpgradeCallback() {
                        @Override
                        public void onUpgradeAvailable(boolean fwuRequired, @NonNull String title, @NonNull String message) {
                            Log2.verboseArgs(LOG_TAG, "<< BCBoltAppFwuChecker onBoltAppFwuRequired " + "in checkBoltAppUpgrade", fwuRequired, title, message);
                            synchronized (state) {
                                state.upgradeMessage = message;
                                // The ROM path stores the message but always clears fwuRequired.
                                state.fwuRequired = false;
                            }
                            getHost().onBoltAppCheckDone();
                        }
                    }
            );
        }
    }

    /**
     * Sends the next upgrade action derived from the device's app and ROM upgrade states. Bolt
     * types 2 and 3 never step here, and nothing is sent unless upgradeInProgress is set. Action 3
     * sends nothing and returns false.
     */
    private boolean checkNextUpgradeStep() {
        int boltType = getBoltType();
        if ((boltType == 2) || (boltType == 3)) {
            return false;
        }

        synchronized (state) {
            if (!state.upgradeInProgress) {
                logger.info("checkNextBoltAppApkRomUpgradeStep no permitted");
                return false;
            }

            // Both stored states are combined by normalizeCfgValue before being mapped to an
            // action, so a change in either one can change the next step.
            int upgradeState = BoltCfgManager.getInstance2().getUpgradeState(getBoltAddress());
            int upgradeStateRom = BoltCfgManager.getInstance2().getUpgradeStateRom(getBoltAddress());
            upgradeState = BoltConfigManager.getInstance6().normalizeCfgValue(upgradeState, upgradeStateRom);
            int upgradeAction = CruxBoltUpgradeState.getUpgradeAction(upgradeState);
            logger.info("checkNextBoltAppApkRomUpgradeStep upgradeState=" + CruxBoltUpgradeState.toString(upgradeState), "upgradeAction=" + CruxBoltUpgradeAction.toString(upgradeAction));

            if (upgradeAction == 3) {
                return false;
            } else {
                boolean sent = bolt.sendUpgradeAction(upgradeAction);
                logger.verboseOrError(sent, ">> BoltCfg sendUpgradeAction in " + "checkNextBoltAppApkRomUpgradeStep", upgradeAction, LogFormat.okOrFailed(sent));
                // A failed send clears the flag, so a later upgradeBoltAppApkRom call starts the
                // sequence again rather than returning at once.
                if (!sent) {
                    state.upgradeInProgress = false;
                }
                return sent;
            }
        }
    }

    /**
     * Reports status 4 with the stored message once an update check has answered, and status 2
     * otherwise; the two middle fields are always -1, and the version is read from BoltCfgManager.
     */
    @NonNull
    public SensorFwuStatus getConnectionStatus() {
        synchronized (state) {

            String version = BoltCfgManager.getInstance2().getBoltAppVersion2(getBoltAddress());

            if (state.upgradeMessage != null) {
                return new SensorFwuStatus(4, -1, -1, version, state.upgradeMessage);
            }
            return new SensorFwuStatus(2, -1, -1, version, null);
        }
    }

    /**
     * Returns the request id, or -1 when the send failed, in which case no request is stored. A
     * stored request replaces any earlier one. A null plan id is sent as given.
     */
    public int sendSetPlanId(@Nullable CruxPlanId planId) {
        int requestId = nextRequestId();
        boolean sent = bolt.setActivePlan(requestId, planId);
        logger.verboseOrError(sent, ">> BoltCfg sendSetPlanId in sendSetPlanId", planId, LogFormat.okOrFailed(sent));
        if (sent) {
            synchronized (state) {
                if (state.setPlanRequest != null) {
                    logger.warn("sendSetPlanId replacing", state.setPlanRequest);
                }
                state.setPlanRequest = new SetPlanRequest(requestId, planId);
            }
        }
        return sent ? requestId : -1;
    }

    /**
     * Same contract as sendSetPlanId: the id or -1, with a pending request kept only after a
     * successful send.
     */
    int sendSetRouteInfo(@NonNull app.route.RouteInfo routeInfo) {
        int requestId = nextRequestId();
        boolean sent = bolt.sendFile(requestId, routeInfo.encode());
        logger.infoOrError(sent, ">> BoltCg sendSetRouteInfo in sendSetRouteInfo", routeInfo, LogFormat.okOrFailed(sent));
        if (sent) {
            synchronized (state) {
                if (state.setRouteRequest != null) {
                    logger.warn("sendSetRouteInfo replacing", state.setRouteRequest);
                }
                // The pending request keeps a BCRouteInfo built from the argument. Its source is
                // encoded again if a file push completes.
                state.setRouteRequest = new SetRouteRequest(requestId, new BCRouteInfo(routeInfo));
            }
        }
        return sent ? requestId : -1;
    }

    /**
     * Sends a single action straight to the device without touching upgradeInProgress, unlike
     * upgradeBoltAppApkRom.
     */
    public boolean sendUpgradeAction(int upgradeAction) {
        return bolt.sendUpgradeAction(upgradeAction);
    }

    /**
     * The first call sets upgradeInProgress and returns whether a first action was sent. A later
     * call while the flag is set returns true without sending. A false result for bolt types 2 and
     * 3, or for action 3, leaves the flag set.
     */
    public boolean upgradeBoltAppApkRom() {
        synchronized (state) {
            if (state.upgradeInProgress) {
                logger.info("upgradeBoltAppApkRom already requested");
                return true;
            }
            logger.info("upgradeBoltAppApkRom");
            state.upgradeInProgress = true;
            return checkNextUpgradeStep();
        }
    }

    /**
     * True only after an update check has answered and that answer, from the APK path, required an
     * update.
     */
    public boolean isBoltAppFwuRequired() {
        synchronized (state) {
            return ((state.upgradeMessage != null) && state.fwuRequired);
        }
    }

    /**
     * The route last decoded from the device, or null before any route info arrived.
     */
    @Nullable
    BCRouteInfo getRouteInfo() {
        synchronized (state) {
            return state.route;
        }
    }

    /**
     * The plan id last reported by the device, or null if none was reported.
     */
    @Nullable
    CruxPlanId getPlanId() {
        synchronized (state) {
            return state.planId;
        }
    }

    /**
     * Requests the display config on demand; the decoded result is stored by onFileData.
     */
    public boolean sendGetDisplayCfg() {
        boolean sent = bolt.sendGetDisplayCfg(nextRequestId());
        logger.verboseOrError(sent, ">> BoltCfg sendGetDisplayCfg_V1 in sendGetDisplayCfg_V1", LogFormat.okOrFailed(sent));
        return sent;
    }

    /**
     * Bundled mode sends a single request and returns true without checking it. Otherwise every
     * BikeSetting is requested for the sensor, and the loop continues after a failure.
     */
    boolean sendGetAllSensorCfg(int sensorId) {
        if (prefsEncoder.canSync()) {

            bolt.setIntValue(nextRequestId(), sensorId);
            return true;

        } else {

            boolean sent = true;

            for (BikeSetting cfgCode : BikeSetting.VALUES) {
                // sent is cumulative: once one request fails, it and every later log line report
                // failure, even if later sends succeed.
                sent &= bolt.setBikeSettingInt(cfgCode, sensorId);
                logger.verboseOrError(sent, ">> BoltCfg sendGetSensorCfg_V1 in " + "sendGetAllSensorCfg", cfgCode, sensorId, LogFormat.okOrFailed(sent));
            }
            return sent;

        }
    }

    /**
     * Delegates to the device API; the result may be null.
     */
    @Nullable
    public Long getLongCfg(int cfgCode) {
        return bolt.getLongTotalValue(cfgCode);
    }

    /**
     * Called when a device setting changes locally. Changes tagged APP_CFG_TAG came from the
     * device and are skipped. Others go to the encoder, with a direct send if the encoder
     * declines. onBoltCfgV1 also calls this with a null origin to push a local value back.
     */
    void onBoltCfgChanged(int remoteSensorId, @NonNull DeviceSetting deviceSetting, @Nullable String from) {
        if (APP_CFG_TAG.equals(from)) {
            logger.verbose("<< onBoltCfgChanged ignoring (mine)", remoteSensorId, deviceSetting);
        } else {
            logger.verbose("<< onBoltCfgChanged", remoteSensorId, deviceSetting);
            if (!prefsEncoder.queueAppSetting(remoteSensorId, deviceSetting))
                sendSetBoltCfgV1(remoteSensorId, deviceSetting);
        }
    }

    /**
     * Profile changes have no origin filter: the encoder takes the change, and its empty branch
     * means nothing more to do, or it is sent directly.
     */
    void onCompCfgChanged(@NonNull ProfileField profileField) {
        logger.verbose("<< onCompCfgChanged", profileField);
        if (prefsEncoder.queueUserSetting(profileField)) {

        } else {
            sendSetCompCfgV1(profileField);
        }
    }

    /**
     * Mirror of onBoltCfgChanged for sensor settings, using SENSOR_CFG_TAG, which onBikeSetting
     * attaches when it stores device values.
     */
    void onSensorCfgChanged(int remoteSensorId, @NonNull BikeSetting bikeSetting, @Nullable String from) {
        if (SENSOR_CFG_TAG.equals(from)) {
            logger.verbose("<< onSensorCfgChanged ignoring (mine)", remoteSensorId, bikeSetting);
        } else {
            logger.verbose("<< onSensorCfgChanged", remoteSensorId, bikeSetting);
            if (!prefsEncoder.queueSensorSetting(getBoltAddress(), remoteSensorId, bikeSetting))
                sendSetSensorCfgV1(remoteSensorId, bikeSetting);
        }
    }


    void onRouteChanged(int packCount, @Nullable String routeId) {
        logger.verbose("<< onRouteChanged", packCount, routeId);
        if (CruxBoltType.isWatch(getBoltType())) {
        }
    }

    void onPoiChanged(int packCount, @Nullable String poiId) {
        // Non-watch devices forward the pack count and id to the syncer, which decides whether a
        // new POI sync is needed.
        logger.verbose("<< onPoiChanged", packCount, poiId);
        if (CruxBoltType.isWatch(getBoltType())) {
            // Watches skip POI sync
        } else {
            poiSyncer.onPoiChanged(packCount, poiId);
        }
    }

    /**
     * Only logged; the primary flag changes nothing in this processor.
     */
    public void onPrimaryBoltChanged(boolean isPrimary) {
        logger.verbose("onPrimaryBoltChanged primary=" + isPrimary);
    }

    /**
     * Receives every device reply for this processor: route and plan results, plan id, route info,
     * bundled prefs, single settings, sensor settings, display config, profile values and upgrade
     * action results. Each callback either logs, updates state, or forwards to a handler above.
     */
    private final BoltEventListener cfgListener = new BoltEventListener() {
        @Override
        public void onIntPair(int intCode1, int intCode2) {
            // The first code is the request id and the second is the route result type, as
            // handleRouteResult expects.
            logger.verbose("<< BoltCfg onSetRouteInfoRsp", intCode1, CruxRouteResultType.toString(intCode2));
            handleRouteResult(intCode1, intCode2);
        }

        @Override
        public void onLongPair(int requestId, long longValue1, long longValue2) {
            // NA
        }

        @Override
        public void onAck(int requestId) {
            // NA
        }

        @Override
        public void onStatus(int code) {
            // NA
        }

        @Override
        public void onIntValue(int requestId, int value) {
            // Only the status of a bundled prefs write is logged; nothing is retried.
            logger.verboseOrError(StdBlobStatus.isSuccess(value), "<< BoltCfg onCruxBoltPrefsRsp_V2", requestId, StdBlobStatus.describe(value));
        }

        @Override
        public void onIntSetting(int settingCode, int value) {
            boolean success = StdBlobStatus.isSuccess(value);
            logger.verboseOrError(success, "<< BoltCfg onSetDisplayCfgRsp_V1", settingCode, StdBlobStatus.describe(value));
        }

        @Override
        public void onPlanId(int requestId, @Nullable CruxPlanId planId) {
            logger.verbose("<< BoltCfg onPlanId", planId);
            synchronized (state) {
                // The new id is stored even when unchanged, but a broadcast is sent only when
                // isSameValue reports a difference, including null to a value and back.
                boolean updated = !isSameValue(state.planId, planId);
                state.planId = planId;
                if (updated) {
                    BoltCfgBroadcasts.sendPlanChanged(getContext(), getBoltAddress());
                }
            }
        }

        @Override
        public void onPlanSelected(int requestId, @NonNull CruxPlanManagerSelectPlanResult result) {
            logger.verbose("<< BoltCfg onSetPlanIdRsp", requestId, result);
            handlePlanResult(requestId, result);
        }

        @Override
        public void onPackStatus(@Nullable MapTilePackStatus oldStatus, @NonNull MapTilePackStatus newStatus) {

        }

        @Override
        public void onBoolean(int upgradeAction, boolean success) {
            // A rejected action clears upgradeInProgress; on success the next step waits for the
            // device's next upgrade state report.
            logger.verboseOrError(success, "<< BoltCfg onUpgradeActionRsp", CruxBoltUpgradeAction.toString(upgradeAction), LogFormat.okOrFailed(success));
            if (!success) {
                synchronized (state) {
                    state.upgradeInProgress = false;
                }
            }
        }

        @Override
        public void onFileChunk(int requestId, @NonNull byte[] data) {
            // The whole payload is decoded as one RouteInfo; a failed decode leaves state.route as
            // it was.
            app.route.RouteInfo routeInfo = app.route.RouteInfo.decode(new ByteReader(data));

            if (routeInfo == null) {
                logger.error("<< BoltCfg onRouteInfo decode failed");

            } else {
                logger.verbose("<< BoltCfg onRouteInfo", routeInfo);

                synchronized (state) {
                    // A new BCRouteInfo is built only when the decoded info differs from the
                    // current route's source, so repeated reports of the same route cause no
                    // reload or broadcast.
                    if ((state.route == null) || !state.route.getSource().equals(routeInfo)) {
                        logger.info("onRouteInfo route has changed");
                        state.route = new BCRouteInfo(routeInfo);
                        // The change is broadcast only after loading ends, on success or error, so
                        // receivers calling getRouteInfo see the new route.
                        state.route.checkLoadData(new BCRouteInfo.RouteLoadListener() {
                            @Override
                            public void onRouteLoaded(@NonNull ParseRoute route, @NonNull MapPath map) {
                                BoltCfgBroadcasts.sendRouteChanged(getContext(), getBoltAddress());
                            }

                            @Override
                            public void onRouteError() {
                                BoltCfgBroadcasts.sendRouteChanged(getContext(), getBoltAddress());
                            }
                        });
                    } else {
                        logger.info("onRouteInfo route has not changed");
                    }
                }
            }

        }

        // Unpacks a bundled prefs reply into three sections and feeds each value through the same
        // handlers as the per-setting path: onProfileValue, onBoltCfgV1 and onBikeSetting. Unknown
        // codes and missing values are logged and skipped. The POI syncer then sees the prefs with
        // this request id.
        @Override
        public void onPrefs(int requestId, @NonNull CruxBoltPrefs prefs) {
            logger.verbose("<< BoltCfg onCruxBoltPrefs_V2", requestId, prefs);

            // COMP CFG
            CruxPrefs userPrefs = prefs.getUserPrefs();
            if (userPrefs != null) {
                for (int cfgCode : userPrefs.getKeys()) {
                    BoltDeviceApi.ProfileField profileField = BoltDeviceApi.ProfileField.fromCode(cfgCode);
                    if (profileField == null) {
                        logger.error("onCruxBoltPrefs_V2 invalid compCfgCode", cfgCode);
                        continue;
                    }

                    Object value = CompCfgPacket.loadFromPrefs(userPrefs, profileField);
                    if (value == null) {
                        logger.error("onCruxBoltPrefs_V2 no compCfg value", profileField);
                        continue;
                    }

                    // Update times in prefs are in seconds, while onProfileValue compares epoch
                    // milliseconds; for example 1,000 s becomes 1,000,000 ms after
                    // TimeInstant.ofSeconds.
                    onProfileValue(profileField, value, TimeInstant.ofSeconds(userPrefs.getUpdateTime(cfgCode)));
                }
            }

            // BOLT CFG
            int[] profileIds = prefs.getProfileIds();
            logger.verbose("onCruxBoltPrefs_V2", profileIds.length, "profileIds");

            // Each profile id keeps its own app prefs, and values are stored per profile through
            // onBoltCfgV1.
            for (int profileId : profileIds) {
                logger.verbose("onCruxBoltPrefs_V2 profileId", profileId);

                CruxPrefs appPrefs = prefs.getAppPrefs(profileId);
                if (appPrefs == null) {
                    logger.error("onCruxBoltPrefs_V2 no appPrefs", profileId);
                    continue;
                }

                Set<Integer> keys = appPrefs.getKeys();
                logger.verbose("onCruxBoltPrefs_V2", keys.size(), "keys");

                for (int cfgCode : keys) {
                    DeviceSetting deviceSetting = BoltDeviceApi.DeviceSetting.fromCode(cfgCode);
                    if (deviceSetting == null) {
                        logger.error("onCruxBoltPrefs_V2 invalid boltCfgCode", cfgCode);
                        continue;
                    }

                    Object value = BoltCfgPacket.loadFromPrefs(appPrefs, deviceSetting);
                    if (value == null) {
                        logger.error("onCruxBoltPrefs_V2 no boltCfg", deviceSetting);
                        continue;
                    }

                    // The profile's own update time is passed on, but onBoltCfgV1 uses updateDate
                    // only to log, not to choose a winner.
                    onBoltCfgV1(profileId, deviceSetting, value, TimeInstant.ofSeconds(appPrefs.getUpdateTime(cfgCode)));
                }
            }

            // SENSOR CFG
            for (int sensorId : prefs.getSensorIds()) {
                CruxPrefs sensorPrefs = prefs.getSensorPrefs(sensorId);
                if (sensorPrefs == null) {
                    logger.error("onCruxSensorPrefs no sensorPrefs", sensorId);
                    continue;
                }

                for (int cfgCode : sensorPrefs.getKeys()) {
                    BikeSetting bikeSetting = BikeSetting.fromCode(cfgCode);
                    if (bikeSetting == null) {
                        logger.error("onCruxSensorPrefs invalid sensorCfgCode", cfgCode);
                        continue;
                    }

                    Object value = SensorCfgPacket.loadFromPrefs(sensorPrefs, bikeSetting);
                    if (value == null) {
                        logger.error("onCruxSensorPrefs no sensorCfg", bikeSetting);
                        continue;
                    }

                    // Sensor values are stored with SENSOR_CFG_TAG by onBikeSetting, so they are
                    // not echoed back to the device.
                    onBikeSetting(bikeSetting, sensorId, value);
                }
            }

            // Runs after all three sections are applied, so the syncer sees the prefs that were
            // just stored.
            poiSyncer.checkSyncPois(requestId, prefs);
        }

        @Override
        public void onFileData(int fileCode, @NonNull byte[] data) {
            // A decoded display config is stored under profile id 0xFFFF, the same id
            // onSettingValue uses for single settings.
            CruxDisplayCfg displayCfg = new CruxDisplayCfg();
            boolean success = displayCfg.decode(data);
            if (success) {
                logger.verbose("<< BoltCfg onCruxDisplayCfg_V1 decode OK", fileCode);
                BoltConfigManager.getInstance6().setDisplayCfg(getBoltAddress(), 0xFFFF, displayCfg);
            } else {
                logger.error("<< BoltCfg onCruxDisplayCfg_V1 decode FAILED", fileCode);
            }
        }

        // Compares a device profile value with the local one. If they match nothing happens. If
        // they differ, a field with isAckRequired takes the device value only when its time is
        // strictly newer. BOLT_TIME and BOLT_TIME_INFO mismatches are ignored, and other
        // mismatches are only logged.
        @Override
        public void onProfileValue(@NonNull ProfileField profileField, @NonNull Object value, @Nullable TimeInstant updateDate) {

            final BoltCfgManager cfgManager = BoltCfgManager.getInstance2();

            final Object localValue = cfgManager.getCfgValue(profileField);

            if (cfgValuesMatch(value, localValue)) {
                logger.verbose("<< BoltCfg onCompCfg_V1 cfg match", profileField, value);

            } else {
                // The values dont match
                // If the value is modifiable, the remote value wins only if its update time is newer

                if (profileField.isAckRequired()) {

                    // Equal times keep the local value. For example, a remote time of 2,000 ms
                    // against a local 1,500 ms stores the remote value with time 2,000, while
                    // 1,500 against 1,500 does not.
                    if ((updateDate != null) && (updateDate.getEpochMillis() > cfgManager.getCfgUpdateTime(profileField))) {
                        // the remote value is newer
                        logger.verbose("<< BoltCfg onCompCfg_V1 cfg mismatch remote wins", profileField, "local=" + localValue, "remote=" + value);
                        cfgManager.setCompValue(profileField, value, updateDate.getEpochMillis());
                    } else {
                        // the local value is newer
                        logger.error("<< BoltCfg onCompCfg_V1 cfg mismatch local wins", profileField, "local=" + localValue, "remote=" + value);
                    }

                } else if ((profileField == BoltDeviceApi.ProfileField.BOLT_TIME) || (profileField == BoltDeviceApi.ProfileField.BOLT_TIME_INFO)) {
                    // Ignore this mismatch
                } else {
                    logger.error("<< BoltCfg onCompCfg_V1 cfg mismatch", profileField, "local=" + localValue, "remote=" + value);
                }

            }

        }


        // BOLT CFG (DECOMPOSED)

        private void onBoltCfgV1(int profileId, @NonNull DeviceSetting deviceSetting, @NonNull Object size32BitValue, @Nullable TimeInstant updateDate) {

            // Handles one device setting for one profile id, from onPrefs or onSettingValue.
            logger.verbose("<< BoltCfg onBoltCfg_V1", profileId, deviceSetting, size32BitValue);

            final BoltCfgManager cfaManager = BoltCfgManager.getInstance2();

            // Special settings are never overwritten from the device: on mismatch the local value
            // is pushed back through onBoltCfgChanged with a null origin, so the echo filter does
            // not stop it.
            if (deviceSetting.isSpecialSetting()) {
                Object localValue = cfaManager.getBoltCfgValue(getBoltAddress(), profileId, deviceSetting);
                if (cfgValuesMatch(size32BitValue, localValue)) {
                    Log2.debugArgs(LOG_TAG, "onBoltCfg_V1 offline modifiable cfg match", deviceSetting, localValue);
                } else {
                    Log2.infoArgs(LOG_TAG, "onBoltCfg_V1 pushing back offline modifiable", deviceSetting);
                    onBoltCfgChanged(profileId, deviceSetting, null);
                }
            } else {
                // Stored with APP_CFG_TAG so the resulting change notice is not sent back to the
                // device; the switch below then applies side effects for a few settings.
                cfaManager.setBoltValue(getBoltAddress(), profileId, deviceSetting, size32BitValue, APP_CFG_TAG);

                switch (deviceSetting) {
                    // A version report drives several steps in order: it is passed to the firmware
                    // processor, an update check runs for bolt types 0, 1, 4 and 5, the encoder
                    // may be enabled, and the first POI sync starts if flag 23 is set and none has
                    // completed.
                    case BOLTAPP_VERSION: {
                        RnnrFwuProcessor rnnrFwuHandler = getHost().getFwuProcessor();
                        if ((rnnrFwuHandler != null) && (size32BitValue instanceof String)) {
                            rnnrFwuHandler.onAppVersionReceived((String)size32BitValue);
                        }

                        final int boltType = getBoltType();
                        switch (boltType) {
                            case 0:
                            case 1:
                            case 4:
                            case 5: {
                                checkBoltAppUpgrade();
                                break;
                            }
                        }

                        startPoiSync();

                        // A last sync time of 0 means no POI sync has completed, so only the first
                        // version report after that starts one.
                        if (getHost().isEnabled(23) && (poiSyncer.getLastSyncTimeMs() == 0L)) {
                            poiSyncer.startSync();
                        }
                        break;
                    }
                    case PAGE_DEFN:
                        // The value must be a byte array here; if it decodes, the page definition
                        // goes to the workout processor when the host has one.
                        PageDefn pageDefn = PageDefn.decode(new ByteReader((byte[]) size32BitValue));
                        if (pageDefn != null) {
                            BoltWorkoutProcessor workoutConfig = getHost().getWorkoutProcessor();

                            if (workoutConfig != null) {
                                workoutConfig.setPageDefn(pageDefn);
                            }
                        } else {
                            logger.error("onBoltCfg_V1 BPageDefn.decode FAILED");
                        }
                        break;

                    // Type 3 only forwards the state to the firmware processor; types 0, 1, 4 and
                    // 5 also try the next upgrade step; other types store the value only.
                    case UPGRADE_STATE: {
                        final int boltType = getBoltType();
                        switch (boltType) {
                            case 3: {
                                RnnrFwuProcessor rnnrFwuHandler = getHost().getFwuProcessor();
                                if (rnnrFwuHandler != null) {
                                    rnnrFwuHandler.onUpgradeStateReceived((Integer) size32BitValue);
                                }
                                break;
                            }
                            case 0:
                            case 1:
                            case 4:
                            case 5: {
                                RnnrFwuProcessor rnnrFwuHandler = getHost().getFwuProcessor();
                                if (rnnrFwuHandler != null) {
                                    rnnrFwuHandler.onUpgradeStateReceived((Integer) size32BitValue);
                                }
                                checkNextUpgradeStep();
                                break;
                            }
                        }
                        break;
                    }

                    // ROM state reports advance the upgrade for the same four bolt types but are
                    // not forwarded to the firmware processor.
                    case UPGRADE_STATE_ROM: {
                        final int boltType = getBoltType();
                        switch (boltType) {
                            case 0:
                            case 1:
                            case 4:
                            case 5: {
                                checkNextUpgradeStep();
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }

        // device cfg

        @Override
        public void onSettingValue(@NonNull DeviceSetting deviceSetting, @NonNull Object value) {
            // Single setting replies carry no profile id or time, so 0xFFFF is passed as the
            // profile id, matching onFileData, and the update time is null.
            onBoltCfgV1(0xFFFF, deviceSetting, value, null);

        }

        // sensor cfg

        @Override
        public void onBikeSetting(@NonNull BikeSetting bikeSetting, int remoteSensorId, @NonNull Object size32BitValue) {
            logger.verbose("<< BoltCfg onSensorCfg_V1", bikeSetting, size32BitValue, "remoteSensorId=" + remoteSensorId);
            // The origin tag lets onSensorCfgChanged skip the change notice for this
            // device-sourced value.
            BoltCfgManager.getInstance2().setSensorValue(getBoltAddress(), remoteSensorId, bikeSetting, size32BitValue, SENSOR_CFG_TAG);
        }
    };

    /**
     * A pending route set. requestId matches replies and progress, and route is the data
     * re-encoded after a push. transfer stays null until handleRouteResult starts a push and is
     * never set twice for one request.
     */
    private static class SetRouteRequest {

        final int requestId;
        @NonNull
        final BCRouteInfo route;
        @Nullable
        FileTransfer transfer;

        SetRouteRequest(int requestId, @NonNull BCRouteInfo route) {
            this.requestId = requestId;
            this.route = route;
        }

        @NonNull
        @Override
        public String toString() {
            return "SetRouteReqHelper [reqId=" + requestId + " " + route + "]";
        }
    }

    /**
     * A pending plan selection. planId may be null, which makes a PLAN_NOT_FOUND answer end the
     * request; transfer is set at most once, by handlePlanResult.
     */
    private static class SetPlanRequest {

        final int requestId;
        @Nullable
        final CruxPlanId planId;
        @Nullable
        FileTransfer transfer;

        SetPlanRequest(int requestId, @Nullable CruxPlanId planId) {
            this.requestId = requestId;
            this.planId = planId;
        }

        @NonNull
        @Override
        public String toString() {
            return "SetPlanHelper [" + requestId + " " + planId + "]";
        }
    }

}
