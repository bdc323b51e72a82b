/*
 * Pushes stored share-site credentials and LiveTrack nearby-rider positions to a Bolt device
 * through a BoltDeviceService, and logs that service's callbacks. The constructor registers the
 * listener and then runs syncShareSites once, so stored credentials go to the device as soon as
 * the processor exists. Nearby riders are tracked by rank in a set that is locked on riderState;
 * syncNearbyRiders compares each server list against it, and the set is emptied whenever the
 * connection drops. Each rider send method first checks isReady, which depends on the Bolt type
 * from the base class.
 */
package com.ralrevio.boltcompanion.service;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.log.LogFormat;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import hardware.connector.DeviceStatus;
import app.bolt.transfer.BoltDeviceService;
import app.cloud.CloudId;
import app.cloud.CloudLiveTrackRider;
import app.cloud.Endpoints;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteMapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BoltShareProcessor extends BoltManagerBase {

    @NonNull
    private final BoltDeviceService boltShare;

    @NonNull
    private final String tag;

    @NonNull
    private final PrefixLogger log;

    /**
     * Holds the ranks the device has already been sent a name for; the holder instance is also the
     * lock for every read and write of ids.
     */
    private static class SyncedRiders {

        @NonNull
        final Set<Integer> ids = new HashSet<>();

    }

    @NonNull
    private final SyncedRiders riderState = new SyncedRiders();

    /**
     * Each callback only logs its arguments under a fixed label; none of them changes riderState
     * or sends anything back to the device.
     */
    @NonNull
    private final BoltDeviceService.BoltDeviceListener shareListener = new BoltDeviceService.BoltDeviceListener() {
        @Override
        public void onSync(@NonNull BoltDeviceService.CloudService cloudService) {
            log.info("<< BoltShare onDeleteShareSite", cloudService);
        }

        @Override
        public void onMessage(int riderId, @NonNull String message, int messageId) {
            log.info("<< BoltShare onSetRiderInfo", riderId, message, messageId);
        }

        @Override
        public void onAuthChanged(@NonNull BoltDeviceService.CloudService cloudService, @NonNull BoltDeviceService.AuthState authState) {
            log.info("<< BoltShare onAuthStatus", cloudService, authState);
        }

        @Override
        public void onResult(@NonNull BoltDeviceService.CloudService cloudService, @NonNull BoltDeviceService.MessageResult status) {
            log.info("<< BoltShare onSetAuthData", cloudService, status);
        }

        @Override
        public void onSensorReading(int rank, long time, float latitude, float longitude) {
            log.info("<< BoltShare onSetRiderInfo", rank, latitude, longitude);
        }

        @Override
        public void onConnected() {
            log.info("<< BoltShare onClearAllRiderInfo");
        }

        @Override
        public void onError(int errorCode) {
            log.info("<< BoltShare onClearRiderInfo", errorCode);
        }
    };

    public BoltShareProcessor(@NonNull BoltDeviceService boltShare,
                              @NonNull BoltManagerBase.BoltManagerHost host) {
        super(host);

        this.boltShare = boltShare;

        // The tag and logger must be set before syncShareSites runs, because that method and the
        // listener both write through log.
        this.tag = "BCProcessorBoltShare-" + getName();
        this.log = new PrefixLogger(tag);
        // The listener is registered before the sync below, so replies to the sync commands can
        // reach it.
        this.boltShare.addListener(shareListener);

        syncShareSites();
    }

    @NonNull
    public BoltDeviceService getBoltShare() {
        return boltShare;
    }

    @Override
    @NonNull
    protected String getName2() {
        return tag;
    }

    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
        super.onConnectionStateChanged(connectionState);

        // Forgetting the ranks on disconnect means that after a reconnect every rider counts as
        // new, so its name is sent again by syncNearbyRiders.
        if (!connectionState.isConnected()) {
            synchronized (riderState) {
                riderState.ids.clear();
            }
        }
    }

    /**
     * Types 0, 1, 4 and 5 are ready and types 2 and 3 are not; any other value reports an
     * assertion and counts as not ready. For example, type 3 makes every send method return false
     * without calling boltShare.
     */
    public boolean isReady() {
        final int boltType = getBoltType();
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
        // Unexpected bolt type
        Log2.reportAssertion(boltType);
        return false;
    }

    public boolean clearAllRiderInfo() {
        log.info("sendClearAllRiderInfo");
        if (!isReady()) return false;
        // When the device is ready, the result is whatever boltShare.isServiceRunning() reports;
        // syncNearbyRiders ignores it.
        return boltShare.isServiceRunning();
    }

    public boolean clearRiderInfo(int riderId) {
        log.info("sendClearRiderInfo", riderId);
        if (!isReady()) return false;
        // syncNearbyRiders uses this boolean to decide whether a rank leaves the tracked set.
        return boltShare.hasFeature(riderId);
    }

    public boolean setRiderInfo(int riderId, long time, double latitude, double longitude) {
        log.info("sendSetRiderInfo", riderId, time, latitude, longitude);
        if (!isReady()) return false;
        // Latitude and longitude are narrowed to float here, so precision beyond float is lost
        // before sending.
        return boltShare.sendSensorData(riderId, time, (float) latitude, (float) longitude);
    }

    public boolean setRiderName(int riderId, @NonNull String riderName, int imageId) {
        log.info("sendSetRiderInfo", riderId, riderName);
        if (!isReady()) return false;
        return boltShare.sendCommand(riderId, riderName, imageId);
    }

    /**
     * Synchronize the share sites stored in the {@link ShareSiteDataStore} with the Bolt
     */
    void syncShareSites() {
        // The data store is built fresh on each call, so credentials are read as currently stored.
        final ShareSiteDataStore shareSiteDataStore = new ShareSiteDataStore(getContext());

        // Every CloudService value gets exactly one command. WAHOOCLOUD is keyed by the stored
        // cloud id; the others use the access token first, then username with password, and
        // otherwise cancel the session.
        for (BoltDeviceService.CloudService share : BoltDeviceService.CloudService.VALUES) {
            final ShareSite shareSite = ShareSiteMapper.toShareSite(share);

            if (share == BoltDeviceService.CloudService.WAHOOCLOUD) {
                final CloudId cloudId = shareSiteDataStore.getCloudId();
                if (cloudId != null) {
                    final int deviceId = cloudId.getServerId();
                    final String token = cloudId.getToken();
                    // The production flag comes from the cloud id's type through Endpoints, not
                    // from the build.
                    final boolean isProd = Endpoints.isProduction(cloudId.getType());

                    final boolean sendSetAuthData = boltShare.sendMessage(deviceId, token, isProd);
                    this.log.infoOrError(sendSetAuthData, "syncBoltShare sendSetAuthDataWahooCloud", LogFormat.okOrFailed(sendSetAuthData));
                } else {
                    final boolean sendDeleteShareSite = boltShare.cancelSession(share);
                    this.log.infoOrError(sendDeleteShareSite, "syncBoltShare sendDeleteShareSite", shareSite, LogFormat.okOrFailed(sendDeleteShareSite));
                }
            } else {
                final String accessToken = shareSiteDataStore.getAccessToken(shareSite);
                final String username = shareSiteDataStore.getUsername(shareSite);
                final String password = shareSiteDataStore.getPassword(shareSite);

                // An access token takes precedence, so stored username and password are ignored
                // whenever a token exists.
                if (accessToken != null) {
                    final String refreshToken = shareSiteDataStore.getRefreshToken(shareSite);

                    final boolean sendSetAuthData = boltShare.linkAccount(share, accessToken, refreshToken);
                    this.log.infoOrError(sendSetAuthData, "syncBoltShare sendSetAuthData", shareSite, LogFormat.okOrFailed(sendSetAuthData));
                } else if (username != null && password != null) {
                    final boolean sendSetAuthData = boltShare.authenticate(share, username, password);
                    this.log.infoOrError(sendSetAuthData, "syncBoltShare sendSetAuthData", shareSite, LogFormat.okOrFailed(sendSetAuthData));
                } else {
                    // With no usable credentials, the share site's session on the device is
                    // cancelled.
                    final boolean sendDeleteShareSite = boltShare.cancelSession(share);
                    this.log.infoOrError(sendDeleteShareSite, "syncBoltShare sendDeleteShareSite", shareSite, LogFormat.okOrFailed(sendDeleteShareSite));
                }
            }
        }
    }

    /**
     * Synchronize the nearby riders of a LiveTrack session with the Bolt. Skipped for watch types.
     *
     * @param nearbyRiders riders from the server
     */
    void syncNearbyRiders(@NonNull List<CloudLiveTrackRider> nearbyRiders) {
        log.info("syncNearbyRiders", nearbyRiders.size(), "localRiderIds on server");

        final int boltType = getBoltType();
        // Watch types return before riderState is touched, so their tracked set stays as it was.
        if (CruxBoltType.isWatch(boltType)) {
            return;
        }

        synchronized (riderState) {
            // An empty server list clears both the local set and the device; the clear result is
            // not checked.
            if (nearbyRiders.isEmpty()) {
                riderState.ids.clear();
                clearAllRiderInfo();
                return;
            }

            // toRemove starts as every known rank. Each rank seen in this list is taken out, so
            // what remains are ranks that left the server list.
            final Set<Integer> toRemove = new HashSet<>(riderState.ids);

            for (CloudLiveTrackRider nearbyRider : nearbyRiders) {
                final int rank = nearbyRider.getRank();

                // A new rank gets its name once, with image id 1. The rank is recorded whatever
                // setRiderName returns, so later syncs skip the name until a disconnect or an
                // empty list clears the set.
                if (riderState.ids.contains(rank)) {
                    toRemove.remove(rank);
                } else {
                    setRiderName(rank, nearbyRider.getDisplayName(), 1);
                    riderState.ids.add(rank);
                }

                final TimeInstant updatedAt = nearbyRider.getUpdatedAt();

                // If the rider has no update time, the current time is used instead.
                final long timestamp = updatedAt != null ? updatedAt.getEpochMillis() : TimeInstant.now().getEpochMillis();
                // The position is sent on every sync for known and new riders alike.
                setRiderInfo(rank, timestamp, nearbyRider.getLatitude(), nearbyRider.getLongitude());
            }

            // Example: known {1,2,3} and server ranks {2,4} give toRemove {1,3}, and 4 is added.
            // Rank 1 or 3 is dropped only when clearRiderInfo returns true; otherwise it stays and
            // is tried again on the next sync.
            for (Integer i : toRemove) {
                log.debug("syncNearbyRiders remove", i);
                if (clearRiderInfo(i)) {
                    riderState.ids.remove(i);
                }
            }
        }
    }

}
