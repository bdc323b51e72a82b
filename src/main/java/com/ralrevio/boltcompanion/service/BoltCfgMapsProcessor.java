/*
 * Tracks which map tile packs on a connected device are older than the app's map pack, relays the
 * device's map events to the rest of the app as broadcasts, and starts an automatic map sync at
 * most once per local day. The constructor registers cfgListener on boltCfg, so device events
 * drive the flow. A status of 2 rebuilds the local and global stale lists in
 * refreshStaleTilePacks, and each per-pack status update prunes them again. The two stale lists
 * and a per-name stale flag in prefs are the shared state. MapSyncReceiver subclasses override its
 * empty hooks to receive what this class broadcasts.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.transfer.BoltDeviceApi;
import app.geo.StdLocationManager;
import app.log.Log2;
import app.pridetec.PrideTec;
import app.pridetec.TileCoordinate;
import app.pridetec.TilePack;
import broadcast.BroadcastSender;
import app.units.TimeInstant;
import app.util.SharedPrefs;
import app.util2.ListWrapper;
import com.ralrevio.boltcompanion.maps.PrideTecManager;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoltCfgMapsProcessor extends BoltManagerBase {

    /**
     * Broadcast side of this processor: the private static broadcast* helpers are called only by
     * the enclosing class, and a subclass overrides the protected on* hooks to receive the
     * matching events for any device. Every intent carries a "boltId" extra, filled from the
     * sender's getName(), so one receiver can tell devices apart.
     */
    public static class MapSyncReceiver extends BroadcastSender {
        @NonNull
        private static final String TAG = "BCProcessorBoltCfgMaps";

        private static final String ACTION_PREFIX = TAG + ".";
        // sent after the stale tile packs have been refreshed
        private static final String ACTION_LOCAL_TILE_UPDATE_AVAILABLE = ACTION_PREFIX + "LOCAL_TILE_UPDATE_AVAILABLE";
        // sent when no local tile packs remain stale
        private static final String ACTION_LOCAL_TILE_UPDATE_COMPLETE = ACTION_PREFIX + "LOCAL_TILE_UPDATE_COMPLETE";
        private static final String ACTION_MAP_SYNC_STATE_CHANGED = ACTION_PREFIX + "MAP_SYNC_STATE_CHANGED";
        private static final String ACTION_MAP_TILE_PACK_STATUS = ACTION_PREFIX + "MAP_TILE_PACK_STATUS";
        private static final String ACTION_MAP_PACK_VERSION = ACTION_PREFIX + "MAP_PACK_VERSION";

        @NonNull
        private static Intent createIntent(@NonNull String action, @NonNull String boltId) {
            Intent intent = new Intent(action);
            intent.putExtra("boltId", boltId);
            return intent;
        }

        private static void broadcastLocalTileUpdateAvailable(@NonNull Context ctx, @NonNull String boltId) {
            sendIntent(ctx, createIntent(ACTION_LOCAL_TILE_UPDATE_AVAILABLE, boltId));
        }

        private static void broadcastLocalTileUpdateComplete(@NonNull Context ctx, @NonNull String boltId) {
            sendIntent(ctx, createIntent(ACTION_LOCAL_TILE_UPDATE_COMPLETE, boltId));
        }

        private static void broadcastTilePackStatus(@NonNull Context ctx, @NonNull String boltId, long tilePackId,
                                                   @Nullable Integer prevState, int newState) {
            Intent intent = createIntent(ACTION_MAP_TILE_PACK_STATUS, boltId);
            intent.putExtra("tilePackId", tilePackId);
            if (prevState != null) {
                intent.putExtra("prevState", (int) prevState);
            }
            intent.putExtra("newState", newState);
            sendIntent(ctx, intent);
        }

        private static void broadcastPrideTecVersion(@NonNull Context ctx, @NonNull String boltId, int prideTecVersion) {
            Intent intent = createIntent(ACTION_MAP_PACK_VERSION, boltId);
            intent.putExtra("prideTecVersion", prideTecVersion);
            sendIntent(ctx, intent);
        }

        private static void broadcastMapSyncStateChanged(@NonNull Context ctx, @NonNull String boltId, int state) {
            Intent intent = createIntent(ACTION_MAP_SYNC_STATE_CHANGED, boltId);
            intent.putExtra("state", state);
            sendIntent(ctx, intent);
        }

        /**
         * Drops any intent without a boltId, then maps each action to its hook. Every value read
         * here uses -1 as the missing default, so a genuine -1 cannot be told apart from an absent
         * extra. A tile pack status whose prevState reads as -1 is passed on as null, matching the
         * sender, which leaves the extra out when there is no previous state.
         */
        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            final String boltId = intent.getStringExtra("boltId");
            if (boltId == null) {
                Log2.error(TAG, "onReceive no boltId");
                return;
            }

            switch (action) {
                case ACTION_LOCAL_TILE_UPDATE_AVAILABLE:
                    onLocalTileUpdateAvailable(boltId);
                    break;
                case ACTION_LOCAL_TILE_UPDATE_COMPLETE:
                    onLocalTileUpdateComplete(boltId);
                    break;
                case ACTION_MAP_SYNC_STATE_CHANGED: {
                    int state = intent.getIntExtra("state", -1);
                    if (state == -1) {
                        Log2.error(TAG, "onReceive bad state", state);
                    } else {
                        onMapSyncStateChanged(boltId, state);
                    }
                    break;
                }
                case ACTION_MAP_TILE_PACK_STATUS: {
                    long tilePackId = intent.getLongExtra("tilePackId", -1);
                    Integer prevState = intent.getIntExtra("prevState", -1);
                    if (prevState == -1) prevState = null;
                    int newState = intent.getIntExtra("newState", -1);
                    if (tilePackId == -1 || newState == -1) {
                        Log2.error(TAG, "onReceive invalid args", action, prevState, newState);
                        return;
                    }
                    onTilePackStatus(boltId, tilePackId, prevState, newState);
                    break;
                }
                case ACTION_MAP_PACK_VERSION: {
                    int prideTecVersion = intent.getIntExtra("prideTecVersion", -1);
                    if (prideTecVersion == -1) {
                        Log2.error(TAG, "onReceive invalid args");
                        return;
                    }
                    onPrideTecVersion(boltId, prideTecVersion);
                    break;
                }
            }

        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_LOCAL_TILE_UPDATE_AVAILABLE);
            filter.addAction(ACTION_LOCAL_TILE_UPDATE_COMPLETE);
            filter.addAction(ACTION_MAP_SYNC_STATE_CHANGED);
            filter.addAction(ACTION_MAP_TILE_PACK_STATUS);
            filter.addAction(ACTION_MAP_PACK_VERSION);
        }

        protected void onLocalTileUpdateAvailable(@NonNull String boltId) {

        }

        protected void onLocalTileUpdateComplete(@NonNull String boltId) {

        }

        protected void onMapSyncStateChanged(@NonNull String boltId, int state) {

        }

        protected void onTilePackStatus(@NonNull String boltId, long tilePackId,
                                        @Nullable Integer prevState, int newState) {

        }

        protected void onPrideTecVersion(@NonNull String boltId, int prideTecVersion) {

        }

    }

    /**
     * getUptimeSeconds lets onUpdate hold back automatic syncs until the host has been up for more
     * than 60 seconds.
     */
    public interface Host extends BoltManagerHost {

        long getUptimeSeconds();

    }

    /**
     * Stale packs that cover the tile at the device's last known location. The list is rebuilt by
     * refreshStaleTilePacks and shrunk by pruneLocalStaleTilePacks. Because it is a
     * CopyOnWriteArrayList, a caller iterating the list returned by getLocalStaleTilePacks walks a
     * snapshot while the listener changes it.
     */
    @NonNull
    private final CopyOnWriteArrayList<TilePack> localStaleTilePacks = new CopyOnWriteArrayList<>();
    /**
     * Stale packs across the whole map pack. Only its emptiness leaves this class, through the
     * persisted flag that hasStaleTilePacks reads.
     */
    @NonNull
    private final CopyOnWriteArrayList<TilePack> globalStaleTilePacks = new CopyOnWriteArrayList<>();

    @NonNull
    private final String logTag;

    @NonNull
    private final BoltDeviceApi boltCfg;

    @NonNull
    private final SharedPrefs prefs;

    /**
     * Field initialisers run after super(host) returns and before the rest of this body, so
     * cfgListener is already set when it is registered here.
     */
    public BoltCfgMapsProcessor(@NonNull BoltDeviceApi boltCfg, @NonNull Host host) {
        super(host);
        this.boltCfg = boltCfg;
        this.boltCfg.setListener(cfgListener);
        this.logTag = "BCProcessorBoltCfgMaps-" + getName();
        // Shared-preferences store holding the daily auto-sync timestamp and the stale flag. Both
        // keys are prefixed with getName(), so several devices can share one store.
        this.prefs = new SharedPrefs(host.getContext(), "BCProcessorBoltCfgMaps");
    }

    @Override
    @NonNull
    protected String getName2() {
        return logTag;
    }

    @Override
    public void onUpdate(long tick) {
        super.onUpdate(tick);
        // Checks every 30th tick, only after more than 60 seconds of host uptime, and only while
        // the map sync state is 0.
        if ((tick % 30 == 0) && (getHost().getUptimeSeconds() > 60) && (getMapSyncState() == 0)) {
            final String key = getName() + "-lastAutoMapTilePackSyncTimeMs";
            final TimeInstant startOfDayTodayLocal = TimeInstant.now().startOfDayLocal();
            final long startOfDayTodayLocalEpochMs = startOfDayTodayLocal.getEpochMillis();
            final long lastAutoMapTilePackSyncTimeMs = prefs.getLong(key, 0);
            // Runs once per local calendar day. The default of 0 means the first eligible tick
            // always passes. Example: if the last run was stored at 22:00 yesterday, today's
            // start-of-day is larger and a sync starts. The time stored now is later than today's
            // start, so no further run happens until after midnight.
            if (startOfDayTodayLocalEpochMs > lastAutoMapTilePackSyncTimeMs) {
                Log2.verbose(logTag, "onPoll calling auto checkStartMapTilePackSync");
                startMapTilePackSyncIfIdle();
                // The timestamp is written whether or not the sync call succeeds, so a failed
                // start is not retried the same day.
                prefs.putLong2(key, TimeInstant.currentMillis());
            }
        }
    }

    @NonNull
    private final BoltDeviceApi.BoltEventListener cfgListener = new BoltDeviceApi.BoltEventListener() {

        @Override
        public void onStatus(int status) {
            Log2.verbose(logTag, "<< BoltCfg onMapTileSyncStateChanged", status);
            MapSyncReceiver.broadcastMapSyncStateChanged(getContext(), getName(), status);
            // Only status 2 recomputes the stale lists. Other statuses are broadcast and nothing
            // more.
            if (status == 2) {
                refreshStaleTilePacks();
            }
        }

        @Override
        public void onAck(int ack) {
            Log2.verbose(logTag, "<< BoltCfg onPrideTecVersion", ack);
            MapSyncReceiver.broadcastPrideTecVersion(getContext(), getName(), ack);
        }

        @Override
        public void onPackStatus(@Nullable BoltDeviceApi.MapTilePackStatus before, @NonNull BoltDeviceApi.MapTilePackStatus after) {
            Log2.verbose(logTag, "<< BoltCfg onMapTilePackStatus", before, "to", after);

            // Both lists are pruned before the pack status is broadcast, so receivers of that
            // broadcast see the lists already updated. A local-complete broadcast from the prune
            // goes out first.
            pruneLocalStaleTilePacks(after);
            pruneGlobalStaleTilePacks(after);

            final long tilePackId = after.getId();
            // A null before is sent as an absent prevState extra, which the receiver reads back as
            // null.
            final Integer prevState = before != null ? before.getStatus() : null;
            final int newState = after.getStatus();
            MapSyncReceiver.broadcastTilePackStatus(getContext(), getName(), tilePackId, prevState, newState);
        }

        // The remaining device callbacks carry nothing this processor uses and are left empty.
        @Override
        public void onFileData(int fileNum, @NonNull byte[] data) {

        }

        @Override
        public void onFileChunk(int fileNum, @NonNull byte[] data) {

        }

        @Override
        public void onIntValue(int field, int value) {

        }

        @Override
        public void onLongPair(int field, long l0, long l1) {

        }

        @Override
        public void onPlanSelected(int field, @NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult result) {

        }

        @Override
        public void onIntPair(int l0, int l1) {

        }

        @Override
        public void onPrefs(int field, @NonNull CruxBoltPrefs prefs) {

        }

        @Override
        public void onProfileValue(@NonNull BoltDeviceApi.ProfileField field, @NonNull Object value, @Nullable TimeInstant deviceTimeUtc) {

        }

        @Override
        public void onPlanId(int field, @Nullable CruxPlanId planId) {

        }

        @Override
        public void onBoolean(int field, boolean bool) {

        }

        @Override
        public void onIntSetting(int field, int value) {

        }

        @Override
        public void onSettingValue(@NonNull BoltDeviceApi.DeviceSetting setting, @NonNull Object value) {

        }

        @Override
        public void onBikeSetting(@NonNull BoltDeviceApi.BikeSetting setting, int subSetting, @NonNull Object value) {

        }

    };

    /**
     * Key of the persisted "global stale packs exist" flag, scoped per device name so devices do
     * not overwrite each other.
     */
    @NonNull
    private static String staleFlagKey(@NonNull String name) {
        return name + "-hasStaleTilePacks";
    }

    /**
     * Rebuilds both stale lists from the device's per-pack status. A pack is stale only when the
     * device reports status 1 with a version below the local map pack version. Example: with local
     * version 5, a pack reported at status 1 and version 4 is added, one at version 5 is skipped,
     * and one at any other status is skipped. Packs that have sub-packs are never counted.
     */
    private void refreshStaleTilePacks() {
        // Without feature 16 both lists are emptied, but the stored flag is left as it was.
        if (!getHost().isEnabled(16)) {
            Log2.verbose(logTag, "refreshStaleTilePacks not supported by ELEMNT");
            localStaleTilePacks.clear();
            globalStaleTilePacks.clear();
            return;
        }

        final PrideTec prideTec = getPrideTec();
        // The early returns for a missing map pack or location happen before any clearing, so both
        // lists keep their previous contents.
        if (prideTec == null) {
            Log2.error(logTag, "refreshStaleTilePacks no map pack");
            return;
        }

        final Context ctx = getContext();
        final Location loc = StdLocationManager.getInstance().getLocation();
        if (loc == null) {
            Log2.error(logTag, "refreshStaleTilePacks no location");
            return;
        }

        // Only the single tile holding the current location defines "local". Packs covering
        // neighbouring tiles count only in the global pass.
        final TileCoordinate tileCoord = PrideTec.tileForLocation(loc);

        final List<TilePack> localAppTilePacks = prideTec.getPacksCovering(tileCoord.getTileX(), tileCoord.getTileY());
        final int localPrideTecVersion = prideTec.getVersion();

        localStaleTilePacks.clear();
        // Guards against the same pack id being added twice within one pass. It is reset before
        // the global pass so each list is checked on its own.
        final Set<Long> addedIds = new HashSet<>();
        for (TilePack localTilePack : localAppTilePacks) {
            if (localTilePack.hasSubPacks()) {
                Log2.verbose(logTag, "refreshStaleTilePacks local ignore unexpected folder", localTilePack);
                continue;
            }
            final long localTilePackId = localTilePack.getId();
            final BoltDeviceApi.MapTilePackStatus elemntStatus = getTilePackStatus(localTilePackId);
            if ((elemntStatus != null) && (elemntStatus.getStatus() == 1)) {
                final int elemntVersion = elemntStatus.getVersion();
                // Uses >=, so a device copy newer than the local map pack is also treated as
                // current.
                if (elemntVersion >= localPrideTecVersion) {
                    Log2.verbose(logTag, "refreshStaleTilePacks local ignore (up-to-date)", localTilePack);
                } else if (addedIds.contains(localTilePackId)) {
                    Log2.verbose(logTag, "refreshStaleTilePacks already added local stale tile pack", localTilePack);
                } else {
                    Log2.verbose(logTag, "refreshStaleTilePacks adding local stale tile pack", localTilePack);
                    localStaleTilePacks.add(localTilePack);
                    addedIds.add(localTilePackId);
                }
            } else {
                Log2.verbose(logTag, "refreshStaleTilePacks local ignore (state)", localTilePack);
            }
        }

        Log2.verbose(logTag, "refreshStaleTilePacks", localAppTilePacks.size(), "local", localStaleTilePacks.size(), "stale");

        // Sent after every successful local pass, even when no local pack turned out stale.
        MapSyncReceiver.broadcastLocalTileUpdateAvailable(ctx, getName());

        globalStaleTilePacks.clear();
        addedIds.clear();

        // Check every tile pack in the map pack, not just those around the current location
        final ListWrapper<TilePack> allPacks = prideTec.getAllPacks();
        // Indexed walk over every pack in the map pack, checked with the same rules as the local
        // pass above.
        final int count = allPacks.size();
        for (int i = 0; i < count; i++) {
            final TilePack globalTilePack = allPacks.getNonNullAt(i);
            if (globalTilePack.hasSubPacks()) {
                Log2.verbose(logTag, "refreshStaleTilePacks global ignore unexpected folder", globalTilePack);
                continue;
            }
            final long globalTilePackId = globalTilePack.getId();
            final BoltDeviceApi.MapTilePackStatus elemntStatus = getTilePackStatus(globalTilePackId);
            if ((elemntStatus != null) && (elemntStatus.getStatus() == 1)) {
                final int elemntVersion = elemntStatus.getVersion();
                if (elemntVersion >= localPrideTecVersion) {
                    Log2.verbose(logTag, "refreshStaleTilePacks global ignore (up-to-date)", globalTilePack);
                } else if (addedIds.contains(globalTilePackId)) {
                    Log2.verbose(logTag, "refreshStaleTilePacks already added global stale tile pack", globalTilePack);
                } else {
                    Log2.verbose(logTag, "refreshStaleTilePacks adding global stale tile pack", globalTilePack);
                    globalStaleTilePacks.add(globalTilePack);
                    addedIds.add(globalTilePackId);
                }
            } else {
                Log2.verbose(logTag, "refreshStaleTilePacks global ignore (state)", globalTilePack);
            }
        }

        // Only the global result is persisted. The local list lives only in memory.
        boolean g = globalStaleTilePacks.size() > 0;
        final String key = staleFlagKey(getName());

        prefs.putBoolean2(key, g);

    }

    /**
     * Removes a pack from the global stale list when the device reports status 3 or 4, or status 1
     * at exactly the local map pack version. Any other status, or a map pack that cannot be found,
     * leaves the list unchanged.
     */
    private void pruneGlobalStaleTilePacks(@NonNull BoltDeviceApi.MapTilePackStatus elemntStatus) {
        if (globalStaleTilePacks.isEmpty()) {
            return;
        }

        boolean removeStale = false;
        switch (elemntStatus.getStatus()) {
            case 1: {
                final PrideTec prideTec = getPrideTec();
                if (prideTec == null) {
                    Log2.error(logTag, "checkRemoveGlobalStaleTilePack no map pack");
                } else {
                    final int elemntPrideTecVersion = elemntStatus.getVersion();
                    final int localPrideTecVersion = prideTec.getVersion();
                    Log2.debug(logTag, "checkRemoveGlobalStaleTilePack elemntPrideTecVersion=" + elemntPrideTecVersion,
                            "localPrideTecVersion=" + localPrideTecVersion);
                    // Equality, not >=, unlike the stale test in refreshStaleTilePacks. A status-1
                    // report at a higher version therefore keeps the pack listed.
                    if (elemntPrideTecVersion == localPrideTecVersion) {
                        removeStale = true;
                    }
                }
                break;
            }
            case 3:
            case 4:
                removeStale = true;
                break;
        }

        if (removeStale) {
            // Matching packs are collected first and then removed with removeAll, which drops
            // every entry with that id.
            final List<TilePack> nolongerStale = new ArrayList<>();
            for (TilePack localStaleTilePack : globalStaleTilePacks) {
                if (localStaleTilePack.getId() == elemntStatus.getId()) {
                    Log2.verbose(logTag, "checkRemoveGlobalStaleTilePack no longer stale", localStaleTilePack);
                    nolongerStale.add(localStaleTilePack);
                }
            }
            globalStaleTilePacks.removeAll(nolongerStale);

            // Written only when a removal was attempted, which keeps hasStaleTilePacks in step
            // with the list.
            prefs.putBoolean2(staleFlagKey(getName()), globalStaleTilePacks.size() > 0);
        }
    }

    /**
     * Same removal rules as pruneGlobalStaleTilePacks. Instead of writing a flag, it broadcasts
     * local-complete when the list becomes empty.
     */
    private void pruneLocalStaleTilePacks(@NonNull BoltDeviceApi.MapTilePackStatus elemntStatus) {
        if (localStaleTilePacks.isEmpty()) {
            return;
        }

        boolean removeStale = false;
        switch (elemntStatus.getStatus()) {
            case 1: {
                final PrideTec prideTec = getPrideTec();
                if (prideTec == null) {
                    Log2.error(logTag, "checkRemoveLocalStaleTilePack no map pack");
                } else {
                    final int elemntPrideTecVersion = elemntStatus.getVersion();
                    final int localPrideTecVersion = prideTec.getVersion();
                    Log2.debug(logTag, "checkRemoveLocalStaleTilePack elemntPrideTecVersion=" + elemntPrideTecVersion,
                            "localPrideTecVersion=" + localPrideTecVersion);
                    if (elemntPrideTecVersion == localPrideTecVersion) {
                        removeStale = true;
                    }
                }
                break;
            }
            case 3:
            case 4:
                removeStale = true;
                break;
        }

        if (removeStale) {
            final List<TilePack> nolongerStale = new ArrayList<>();
            for (TilePack localStaleTilePack : localStaleTilePacks) {
                if (localStaleTilePack.getId() == elemntStatus.getId()) {
                    Log2.verbose(logTag, "checkRemoveLocalStaleTilePack no longer stale", localStaleTilePack);
                    nolongerStale.add(localStaleTilePack);
                }
            }
            localStaleTilePacks.removeAll(nolongerStale);

            // Fires only on a status that allowed removal and left the list empty. The list can
            // also be empty when the status named a pack that was not listed.
            if (localStaleTilePacks.isEmpty()) {
                Log2.verbose(logTag, "checkRemoveLocalStaleTilePack no tile packs stale");
                MapSyncReceiver.broadcastLocalTileUpdateComplete(getContext(), getName());
            }
        }

    }

    /**
     * Starts a sync only when the device reports sync state 0. Any other state is left alone.
     */
    public void startMapTilePackSyncIfIdle() {
        if (getMapSyncState() == 0) {
            startMapTilePackSync();
        }
    }

    // API

    @NonNull
    public Set<Long> getTilePackIds() {
        return boltCfg.getPackIds();
    }

    @Nullable
    public Long getMapsFreeBytes() {
        // Returns the device's free-byte figure for partition 2, or null when none is available.
        return boltCfg.getPartitionFreeBytes(2);
    }

    @NonNull
    public CopyOnWriteArrayList<TilePack> getLocalStaleTilePacks() {
        // Returns the live field rather than a copy, so changes made here show up to the caller.
        return localStaleTilePacks;
    }

    @Nullable
    public PrideTec getPrideTec() {
        // Returns null when the device has not reported a map pack version. Otherwise the map pack
        // is looked up by that version, and the lookup may also come back null.
        final Integer version = getPrideTecVersion();
        if (version == null) {
            return null;
        }
        return PrideTecManager.getInstance().getPrideTec(version);
    }

    @Nullable
    public Integer getPrideTecVersion() {
        return boltCfg.getPrideTecVersion();
    }

    @Nullable
    public BoltDeviceApi.MapTilePackStatus getTilePackStatus(long packId) {
        return boltCfg.getPrideTecStatus(packId);
    }

    @NonNull
    @Override
    protected Host getHost() {
        // The constructor only accepts a Host, which it passes to the base class.
        return (Host) super.getHost();
    }

    public int getMapSyncState() {
        return boltCfg.getMapSyncState();
    }

    public boolean hasStaleTilePacks() {
        final String key = staleFlagKey(getName());
        // Reads the flag last written by refreshStaleTilePacks or pruneGlobalStaleTilePacks, and
        // false if neither has written it yet.
        return prefs.getBoolean(key, false);
    }

    public boolean isTilePackAvailable(long tilePackId) {
        return boltCfg.isPackSaved(tilePackId);
    }

    public boolean isTilePackSyncing(long tilePackId) {
        // Returns boltCfg.isDownloadDone for the pack id.
        return boltCfg.isDownloadDone(tilePackId);
    }

    public boolean requestMapsPartitionInfo() {
        // Requests info for partition 2, the same partition getMapsFreeBytes reads. The boolean
        // comes straight from boltCfg.
        return boltCfg.sendGetPartitionInfo(2);
    }

    /**
     * Asks the device to start a map tile pack sync.
     */
    public boolean startMapTilePackSync() {
        return boltCfg.startMapSync();
    }
}
