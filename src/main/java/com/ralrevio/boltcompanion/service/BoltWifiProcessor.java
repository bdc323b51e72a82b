/*
 * Relays Wi-Fi control of a Bolt device. Public methods forward requests to a WifiControl, and its
 * listener turns callbacks into local broadcasts that subclasses of WifiBroadcastReceiver handle.
 * Each broadcast carries the processor's getName() as boltId so receivers can tell devices apart.
 * Status and scan-result broadcasts carry only that id, so receivers read the data back through
 * getWifiStatus or getWifiScanResults. Ack and operation-result callbacks are only logged and are
 * not broadcast.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.MainThread;

import app.log.PrefixLogger;
import app.util2.ByteCounter;
import app.bolt.transfer.WifiControl;
import app.bolt.transfer.WifiControl.WifiAckCode;
import app.bolt.transfer.WifiControl.WifiErrorCode;
import app.bolt.transfer.WifiControl.WifiListener;
import app.bolt.transfer.WifiControl.WifiNetwork;
import app.bolt.transfer.WifiControl.WifiOpStatus;
import app.bolt.transfer.WifiControl.WifiScanResult;
import app.bolt.transfer.WifiControl.WifiScanStatus;
import broadcast.BroadcastSender;

import java.util.Map;

public class BoltWifiProcessor extends BoltManagerBase {

    /**
     * Serves as both sender and receiver base. Static helpers build and send the five actions,
     * configureFilter subscribes to the same five, and onIntentReceived unpacks the extras into
     * the empty hooks that subclasses override.
     */
    public static class WifiBroadcastReceiver extends BroadcastSender {

        /**
         * Every action shares this prefix, and configureFilter must list each action a hook
         * depends on.
         */
        @NonNull
        private final static String ACTION_PREFIX = "com.ralrevio.boltcompanion.service.BCProcessorBoltWifi.";

        private final static String ACTION_WIFI_STATUS = ACTION_PREFIX + "WIFI_STATUS";
        private final static String ACTION_WIFI_SCAN_RESULT = ACTION_PREFIX + "WIFI_SCAN_RESULT";
        private final static String ACTION_ALLOWED_RSP = ACTION_PREFIX + "ALLOWED_RSP";
        private final static String ACTION_CONNECT_RSP = ACTION_PREFIX + "CONNECT_RSP";
        private final static String ACTION_FORGET_RSP = ACTION_PREFIX + "FORGET_RSP";

        /**
         * Every intent carries the boltId extra, and onIntentReceived drops any intent without it.
         */
        @NonNull
        private static Intent createIntent(@NonNull String action,
                                           @NonNull String boltId) {
            Intent intent = new Intent(action);
            intent.putExtra("boltId", boltId);
            return intent;
        }

        /**
         * Status and scan-result broadcasts carry no payload beyond the id; they only signal that
         * fresh data can be read.
         */
        private static void sendWifiStatus(@NonNull Context c,
                                           @NonNull String boltId) {
            sendIntent(c, createIntent(ACTION_WIFI_STATUS, boltId));
        }

        private static void sendWifiScanResult(@NonNull Context c,
                                               @NonNull String boltId) {
            sendIntent(c, createIntent(ACTION_WIFI_SCAN_RESULT, boltId));
        }

        private static void sendAllowedRsp(@NonNull Context c,
                                           @NonNull String boltId,
                                           boolean allowed) {
            Intent intent = createIntent(ACTION_ALLOWED_RSP, boltId);
            intent.putExtra("allowed", allowed);
            sendIntent(c, intent);
        }

        private static void sendConnectRsp(@NonNull Context c,
                                           @NonNull String boltId,
                                           @NonNull String ssid,
                                           @NonNull WifiErrorCode result) {
            Intent intent = createIntent(ACTION_CONNECT_RSP, boltId);
            intent.putExtra("ssid", ssid);
            // The result travels as an extra that onIntentReceived reads back with
            // getSerializableExtra and a cast to WifiErrorCode.
            intent.putExtra("result", result);
            sendIntent(c, intent);
        }

        private static void sendForgetRsp(@NonNull Context c,
                                          @NonNull String boltId,
                                          @NonNull String ssid,
                                          @NonNull WifiScanResult result) {
            Intent intent = createIntent(ACTION_FORGET_RSP, boltId);
            intent.putExtra("ssid", ssid);
            // The forget response carries a WifiScanResult rather than an error code, and the
            // receiver casts it the same way.
            intent.putExtra("result", result);
            sendIntent(c, intent);
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_WIFI_STATUS);
            filter.addAction(ACTION_WIFI_SCAN_RESULT);
            filter.addAction(ACTION_ALLOWED_RSP);
            filter.addAction(ACTION_CONNECT_RSP);
            filter.addAction(ACTION_FORGET_RSP);
        }

        @Override
        protected void onIntentReceived(@NonNull String action,
                                        @NonNull Intent intent) {

            String boltId = intent.getStringExtra("boltId");
            if (boltId == null) return;

            switch (action) {
                case ACTION_WIFI_STATUS:
                    onWifiStatus(boltId);
                    break;
                case ACTION_WIFI_SCAN_RESULT:
                    onWifiScanResult(boltId);
                    break;
                case ACTION_ALLOWED_RSP:
                    // If the extra is missing, allowed reads as false.
                    onAllowedRsp(boltId, intent.getBooleanExtra("allowed", false));
                    break;
                case ACTION_CONNECT_RSP:
                    String ssid = intent.getStringExtra("ssid");
                    WifiErrorCode result = (WifiErrorCode)intent.getSerializableExtra("result");

                    // Connect responses with a missing ssid or result are dropped without calling
                    // onConnectRsp; forget responses below follow the same rule.
                    if (ssid != null && result != null) {
                        onConnectRsp(boltId, ssid, result);
                    }
                    break;
                case ACTION_FORGET_RSP:
                    String forgotSsid = intent.getStringExtra("ssid");
                    WifiScanResult wsr = (WifiScanResult)intent.getSerializableExtra("result");

                    if (forgotSsid != null && wsr != null) {
                        onForgetRsp(boltId, forgotSsid, wsr);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * The hooks are empty by default. Only onWifiStatus and onAllowedRsp are annotated for the
         * main thread.
         */
        @MainThread
        protected void onWifiStatus(@NonNull String boltId) {
        }

        protected void onWifiScanResult(@NonNull String boltId) {
        }

        @MainThread
        protected void onAllowedRsp(@NonNull String boltId, boolean allowed) {
        }

        protected void onConnectRsp(@NonNull String boltId, @NonNull String ssid, @NonNull WifiErrorCode result) {
        }

        protected void onForgetRsp(@NonNull String boltId, @NonNull String ssid, @NonNull WifiScanResult result) {
        }

    }

    /**
     * Supplies the request id for each connectHiddenWifi call; onNetworkResult receives a reqId
     * but does not pass it on.
     */
    @NonNull
    private final ByteCounter idProvider = new ByteCounter();

    @NonNull
    private final WifiControl wifiClient;

    @NonNull
    private final String tag;

    @NonNull
    private final PrefixLogger log;

    @NonNull
    private final WifiListener wifiListener = new WifiListener() {
        @Override
        public void onScanStatus(@NonNull WifiScanStatus status) {
            log.info("<< BoltWifi onWifiStatus", status);
            // The boltId sent is getName() from the base class, not the prefixed tag.
            WifiBroadcastReceiver.sendWifiStatus(getContext(), getName());
        }

        @Override
        public void onNetworkAdded(@NonNull WifiNetwork wifi) {
            log.info("<< BoltWifi onWifiScanResult", wifi);
            WifiBroadcastReceiver.sendWifiScanResult(getContext(), getName());
        }

        @Override
        public void onAckReceived(@NonNull WifiAckCode status) {
            // Logged at info when status.isOk() holds and at error otherwise; no broadcast
            // follows.
            log.infoOrError(status.isOk(), "<< BoltWifi onStopWifiScanRsp", status);
        }

        @Override
        public void onOpResult(@NonNull WifiOpStatus status) {
            log.infoOrError(status.isOk(), "<< BoltWifi onStartWifiScanRsp", status);
        }

        @Override
        public void onScanStateChanged(boolean allowed) {
            log.info("<< BoltWifi onAllowWifiRsp", allowed);
            WifiBroadcastReceiver.sendAllowedRsp(getContext(), getName(), allowed);
        }

        @Override
        public void onConnectError(@NonNull WifiNetwork wifi, @NonNull WifiErrorCode errorCode) {
            log.info("<< BoltWifi onConnectWifiRsp", wifi, errorCode);
            // Both this callback and onNetworkResult send CONNECT_RSP, so receivers get the same
            // ssid and result shape from either path.
            WifiBroadcastReceiver.sendConnectRsp(getContext(), getName(), wifi.getSsid(), errorCode);
        }

        @Override
        public void onNetworkResult(int reqId, @NonNull String ssid, @NonNull WifiErrorCode result) {
            log.info("<< BoltWifi onConnectHiddenWifiRsp", ssid, result);
            WifiBroadcastReceiver.sendConnectRsp(getContext(), getName(), ssid, result);
        }

        @Override
        public void onConnectResult(@NonNull WifiNetwork wifi, @NonNull WifiScanResult result) {
            log.info("<< BoltWifi onForgetWifiRsp", wifi, result);
            // This callback is broadcast as FORGET_RSP, with the ssid taken from the network.
            WifiBroadcastReceiver.sendForgetRsp(getContext(), getName(), wifi.getSsid(), result);
        }

    };

    public BoltWifiProcessor(@NonNull WifiControl wifiClient,
                             @NonNull BoltManagerBase.BoltManagerHost host) {
        super(host);

        this.wifiClient = wifiClient;
        this.wifiClient.addListener(wifiListener);

        // getName() comes from the base class, so the tag is distinct per device.
        this.tag = "BCProcessorBoltWifi-" + getName();
        this.log = new PrefixLogger(tag);
    }

    @NonNull
    public Map<Integer, WifiNetwork> getWifiScanResults() {
        return wifiClient.getNetworks();
    }

    @Override
    @NonNull
    protected String getName2() {
        return tag;
    }

    @Nullable
    public WifiScanStatus getWifiStatus() {
        // Null means WifiControl currently holds no scan status.
        return wifiClient.getScanStatus();
    }

    /**
     * A null status counts as not allowed, so this returns false until a status is present and
     * reports scanning.
     */
    public boolean isWifiAllowed() {
        WifiScanStatus wifiStatus = wifiClient.getScanStatus();
        return wifiStatus != null && wifiStatus.isScanning();
    }

    public boolean allowWifi(boolean allowed) {
        log.info("sendAllowWifi", allowed);
        return wifiClient.setEnabled(allowed);
    }

    public boolean connectHiddenWifi(@NonNull String ssid, @NonNull String password) {
        log.info("sendConnectHiddenWifi", ssid);
        // Each hidden-network request takes the next id from idProvider, so consecutive calls use
        // different sequence values.
        return wifiClient.addNetwork(idProvider.nextSequence(), ssid, password);
    }

    public boolean connectWifi(@NonNull WifiNetwork wifi, @NonNull String password) {
        log.info("sendConnectWifi", wifi);
        return wifiClient.connectWithPassword(wifi, password);
    }

    public boolean forgetWifi(@NonNull WifiNetwork wifi) {
        log.info("sendForgetWifi", wifi);
        // The outcome comes back through onConnectResult and is broadcast as FORGET_RSP.
        return wifiClient.connect(wifi);
    }

    public boolean requestWifiStatus() {
        log.info("sendGetWifiStatus");
        // The reply arrives through onScanStatus and is broadcast as WIFI_STATUS.
        return wifiClient.startScan();
    }

    public boolean startWifiScan() {
        log.info("sendStartWifiScan");
        // The boolean is whatever wifiClient.stopScan() reports.
        return wifiClient.stopScan();
    }

    public boolean stopWifiScan() {
        log.info("sendStopWifiScan");
        // The boolean is the value of wifiClient.isScanning() at the time of the call.
        return wifiClient.isScanning();
    }

}
