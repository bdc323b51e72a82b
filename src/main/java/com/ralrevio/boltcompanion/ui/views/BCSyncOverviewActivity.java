/*
 * Shows a live diagnostic page for one paired device, covering firmware upgrade, log sync and GPS
 * positioning-assist state, with a button to start each. start passes the device id as the boltId
 * extra; onCreate looks up the device and its three processors and finishes if the id or device is
 * missing. refreshView rebuilds every text line from the processors, the config manager and a few
 * cached fields. It runs on each timer tick, on resume and on broadcast events. Broadcast
 * receivers are attached in onStart and detached in onStop; their callbacks store the progress
 * values and location data that refreshView reads.
 */
package com.ralrevio.boltcompanion.ui.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi;
import app.geo.StdLocationManager;
import app.log.Log2;
import app.sensor.std.SensorFwuStatus;
import app.units.TimeInstant;

import com.ralrevio.boltcompanion.BoundServiceActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.RnnrFwuProcessor;
import com.ralrevio.boltcompanion.service.RnnrGpsPosAssistProcessor;
import com.ralrevio.boltcompanion.service.RnnrLogsProcessor;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.location.CruxLocation;

public class BCSyncOverviewActivity extends BoundServiceActivity {

    private static final String TAG = "BCSyncOverviewActivity";

    /**
     * The extra key "boltId" must match the one onCreate reads back.
     */
    public static void start(@NonNull Activity activity, @NonNull String boltId) {
        Intent intent = new Intent(activity, BCSyncOverviewActivity.class);
        intent.putExtra("boltId", boltId);
        activity.startActivity(intent);
    }

    /**
     * These four are assigned in onCreate; they stay null before that or when onCreate returns
     * early, and refreshView checks each one.
     */
    @Nullable
    private BoltDevice bolt;
    @Nullable
    private RnnrFwuProcessor fwuProcessor;
    @Nullable
    private RnnrLogsProcessor logProcessor;
    @Nullable
    private RnnrGpsPosAssistProcessor gpsProcessor;

    /**
     * Bound in onCreate straight after the processors are looked up, so refreshView's processor
     * checks passing also means these have been bound.
     */
    private static class Views {
        @NonNull
        private TextView fwuProfileChannel;
        @NonNull
        private TextView fwuLastResult;
        @NonNull
        private TextView fwuCurrentState;
        @NonNull
        private TextView fwuLastSyncTime;
        @NonNull
        private TextView fwuPercent;
        @NonNull
        private TextView fwuServerVersion;
        @NonNull
        private TextView fwuRnnrVersion;
        @NonNull
        private TextView fwuAutoUpdate;
        @NonNull
        private TextView logLastSyncTime;
        @NonNull
        private TextView logCrashResult;
        @NonNull
        private TextView logWorkoutResult;
        @NonNull
        private TextView logAppResult;
        @NonNull
        private TextView logCurrentState;
        @NonNull
        private TextView logPercent;
        @NonNull
        private TextView gpsLastSyncTime;
        @NonNull
        private TextView gpsPercent;
        @NonNull
        private TextView gpsCurrentStep;
        @NonNull
        private TextView gpsPositioningAssist;
        @NonNull
        private TextView gpsLastLatLon;
        @NonNull
        private TextView gpsLastSentTime;
        @NonNull
        private TextView lastResultGps;
        @NonNull
        private TextView gpsLatitude;
        @NonNull
        private TextView gpsLongitude;
        @NonNull
        private TextView gpsAccuracy;
        @NonNull
        private TextView gpsAltitudeWgs84;
        @NonNull
        private TextView gpsHeightMsl;
    }

    @NonNull
    private Views views = new Views();

    @SuppressLint("SetTextI18n")
    private void refreshView(@NonNull String reason) {
        Log2.verboseArg(TAG, "refreshView", reason);

        if (bolt == null) {
            Log2.error(TAG, "refreshView mBolt null");
            return;
        }
        if (fwuProcessor == null) {
            Log2.error(TAG, "refreshView mFwuProcessor null");
            return;
        }
        if (logProcessor == null) {
            Log2.error(TAG, "refreshView mLogProcessor null");
            return;
        }
        if (gpsProcessor == null) {
            Log2.error(TAG, "refreshView mGpsProcessor null");
            return;
        }

        final BoltConfigManager cfgManager = BoltConfigManager.getInstance();

        // FWU

        final SensorFwuStatus fwuStatus = fwuProcessor.getStatus();
        final String fwuFirmwareName = fwuStatus.getFirmwareName();
        final String fwuFirmwareVersion = fwuStatus.getFirmwareVersion();

        // The short name is the key for every per-device config lookup below.
        final String boltId = bolt.getShortName();

        {
            final String profileName = CruxAppProfileType.toString(cfgManager.getAppProfile(boltId));
            final String releaseChannel = cfgManager.getReleaseChannel(boltId);

            views.fwuProfileChannel.setText("Profile / Channel: " + profileName + "/" + releaseChannel);
            views.fwuAutoUpdate.setText("Auto update configured: " + cfgManager.isAutoUpdate(boltId));

        }

        // A null firmware name or version shows as an empty string instead of the text "null".
        views.fwuRnnrVersion.setText("Rnnr: " + (fwuFirmwareName != null ? fwuFirmwareName : ""));
        views.fwuServerVersion.setText("Server: " + (fwuFirmwareVersion != null ? fwuFirmwareVersion : ""));
        views.fwuPercent.setText( "% Complete current step: " + fwuStatus.getProgress());
        views.fwuCurrentState.setText("State: " + CruxBoltUpgradeState.toString(fwuStatus.getState()));
        views.fwuLastSyncTime.setText("Last sync time: " + fwuProcessor.getLastSyncTime());
        views.fwuLastResult.setText("Last result: " + fwuProcessor.getLastResult());

        // LOG

        views.logPercent.setText( "% Complete current step: " + logProgress);
        views.logLastSyncTime.setText("Last sync time: " + logProcessor.getLastSyncTime());
        views.logCrashResult.setText("Last result crash: " + logProcessor.getSyncResult(1));
        views.logWorkoutResult.setText("Last result workout: " + logProcessor.getSyncResult(2));
        views.logAppResult.setText("Last result app: " + logProcessor.getSyncResult(0));
        String logSmState = logProcessor.getProgressMessage();
        // Drops everything up to and including the first underscore; with no underscore indexOf
        // gives -1, so substring(0) shows the whole message. Example: "SM_DOWNLOAD" shows as
        // "DOWNLOAD".
        views.logCurrentState.setText("Current state: " + logSmState.substring(logSmState.indexOf("_") + 1));

        // GPS

        views.gpsPercent.setText( "% Complete current step: " + upgradeProgress);
        views.lastResultGps.setText("Last result: " + gpsProcessor.getLastResult());
        views.gpsCurrentStep.setText(  "Current step: " + gpsProcessor.getSmState());
        // Filled once from the stored latitude and longitude, with Float.MAX_VALUE in either
        // treated as unset; in that case lastLatLon stays null and the line reads "Last Lat/Lon:
        // null". Once set, it changes only through cfgReceiver.
        if (lastLatLon == null) {
            float lat = (float) BoltConfigManager.getInstance().getCfgValue(BoltDeviceApi.ProfileField.LOCATION_LAT);
            float lon = (float) BoltConfigManager.getInstance().getCfgValue(BoltDeviceApi.ProfileField.LOCATION_LON);
            if ((lat != Float.MAX_VALUE) && (lon != Float.MAX_VALUE))
                 lastLatLon = lat +", "+ lon;
        }

        views.gpsLastLatLon.setText("Last Lat/Lon: " + lastLatLon);
        views.gpsLastSyncTime.setText("Last sync time: " + gpsProcessor.getLastSyncTime());
        // If no LOCATION_LAT change has been seen, the time is estimated by subtracting 1000 ms
        // per connected poll from now. Example: 90 polls gives a time 90 000 ms before now. The
        // result is kept, so later polls do not move it.
        if (lastSentTime == null) {
            lastSentTime = TimeInstant.ofMillis(TimeInstant.currentMillis() - bolt.getConnectedPolls() * 1000L);
        }
        views.gpsLastSentTime.setText("Last sent time: " + lastSentTime.format2("MM/dd HH:mm"));
        boolean paRequested = cfgManager.isGpsPosAssistDataReq(boltId);
        views.gpsPositioningAssist.setText("Is Positioning Assistance requested: " + (paRequested ? "YES" : "NO"));

        // The stored LOCATION bytes are decoded into a fresh location object. If the altitude is
        // absent, the altitude line prints "null" and the MSL height shows "Not available",
        // because the sea-level conversion needs latitude, longitude and elevation.
        byte[] locationBytes = (byte[]) cfgManager.getCfgValue(BoltDeviceApi.ProfileField.LOCATION);
        CruxLocation location = new CruxLocation(0, 0);
        location.decode(locationBytes);

        double latDeg = location.getLatDeg();
        double lonDeg = location.getLonDeg();
        Float elevation = location.getAltitudeM();
        String heightMsl = elevation != null ? String.valueOf(StdLocationManager.getInstance().getAltitudeMeanSeaLevel(latDeg, lonDeg, elevation)) : "Not available";
        views.gpsLatitude.setText("Latitude: " + latDeg);
        views.gpsLongitude.setText("Longitude: " + lonDeg);
        views.gpsAccuracy.setText("Accuracy: " + location.getHorAccM());
        views.gpsAltitudeWgs84.setText("Altitude: " + elevation);
        views.gpsHeightMsl.setText("Height (MSL): " + heightMsl);
    }

    /**
     * Cached between redraws: the progress ints start at 0, and the two nullable fields start null
     * and are filled lazily by refreshView or by cfgReceiver.
     */
    private int logProgress;
    private int upgradeProgress;
    @Nullable
    private String lastLatLon;
    @Nullable
    private TimeInstant lastSentTime;

    /**
     * Each timer tick redraws the whole page.
     */
    @Override
    protected void onTimerTick() {
        refreshView("onPoll");
    }

    /**
     * Finishes without building any UI when the extra is absent or no device matches. Each button
     * handler re-checks its processor for null because the fields are nullable.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare
        final String boltId = getLaunchIntent().getStringExtra("boltId");
        if (boltId == null) {
            finish();
            return;
        }

        BCSensorManager bm = BCSensorManager.getInstance();
        bolt = bm.getBoltByBoltId(boltId, true);
        if (bolt == null) {
            finish();
            return;
        }

        fwuProcessor = bolt.getProcessor(RnnrFwuProcessor.class);
        logProcessor = bolt.getProcessor(RnnrLogsProcessor.class);
        gpsProcessor = bolt.getProcessor(RnnrGpsPosAssistProcessor.class);

        // UI Create
        setContentView(R.layout.bc_sync_overview);

        ((Button)findViewById(R.id.bc_so_fwu_start)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fwuProcessor != null) {
                    showShortToast(R.string.Checking);
                    // Shows the Checking toast before starting the firmware check, so feedback
                    // appears even if start takes time.
                    fwuProcessor.start(true);
                }
            }
        });

        views.fwuProfileChannel =  findViewById(R.id.bc_so_fwu_profile_channel);
        views.fwuAutoUpdate =  findViewById(R.id.bc_so_fwu_auto_update);
        views.fwuRnnrVersion =  findViewById(R.id.bc_so_fwu_rnnr_version);
        views.fwuServerVersion =  findViewById(R.id.bc_so_fwu_server_version);
        views.fwuPercent =  findViewById(R.id.bc_so_fwu_percent_complete);
        views.fwuCurrentState =  findViewById(R.id.bc_so_fwu_current_state);
        views.fwuLastSyncTime =  findViewById(R.id.bc_so_fwu_last_sync_time);
        views.fwuLastResult =  findViewById(R.id.bc_so_fwu_last_result);

        ((Button)findViewById(R.id.bc_so_lsync_start)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (logProcessor != null) {
                    logProcessor.forceStart();
                }
            }
        });
        views.logCrashResult = findViewById(R.id.bc_so_lsync_last_sync_result_crash);
        views.logWorkoutResult = findViewById(R.id.bc_so_lsync_last_sync_result_workout);
        views.logAppResult = findViewById(R.id.bc_so_lsync_last_sync_result_app);
        views.logCurrentState = findViewById(R.id.bc_so_lsync_current_state);
        views.logPercent = findViewById(R.id.bc_so_lsync_percent_complete);
        views.logLastSyncTime = findViewById(R.id.bc_so_lsync_last_sync_time);

        ((Button)findViewById(R.id.bc_so_gps_start)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gpsProcessor != null) {
                    gpsProcessor.requestPositioningAssist();
                }
            }
        });
        views.lastResultGps = findViewById(R.id.bc_so_gps_last_result);
        views.gpsPercent = findViewById(R.id.bc_so_gps_percent_complete);
        views.gpsCurrentStep = findViewById(R.id.bc_so_gps_current_state);
        views.gpsLastSyncTime = findViewById(R.id.bc_so_gps_last_sync_time);
        views.gpsLastLatLon = findViewById(R.id.bc_so_gps_last_lat_lon);
        views.gpsLastSentTime = findViewById(R.id.bc_so_gps_last_lat_lon_sent_time);
        views.gpsPositioningAssist = findViewById(R.id.bc_so_gps_is_pa_valid);
        views.gpsLatitude = findViewById(R.id.bc_so_gps_location_lat);
        views.gpsLongitude = findViewById(R.id.bc_so_gps_location_lon);
        views.gpsAccuracy = findViewById(R.id.bc_so_gps_location_accuracy);
        views.gpsAltitudeWgs84 = findViewById(R.id.bc_so_gps_location_elev_wgs84);
        views.gpsHeightMsl =findViewById(R.id.bc_so_gps_location_elev_msl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshView("onResume");
    }

    /**
     * Receivers are registered only between onStart and onStop; the refreshView in onResume covers
     * any progress missed while stopped, except the cached progress fields, which keep their last
     * broadcast values.
     */
    @Override
    protected void onStart() {
        super.onStart();
        logListener.attach(this);
        upgradeListener.attach(this);
        cfgReceiver.attach(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logListener.detach();
        upgradeListener.detach();
        cfgReceiver.detach();
    }

    @NonNull
    private final RnnrLogsProcessor.SyncBroadcastReceiver logListener = new RnnrLogsProcessor.SyncBroadcastReceiver() {

        @Override
        protected void onSyncProgress(@NonNull String bolt, @NonNull String sync, int progress, int total, boolean complete) {
            logProgress = progress;
            refreshView("onLogsProgress");
        }

        @Override
        protected void onSyncComplete(@NonNull String bolt, int result, int numberOfSessions) {
            refreshView("onLogsSyncComplete");
        }

    };

    @NonNull
    private final RnnrGpsPosAssistProcessor.ProgressBroadcastReceiver upgradeListener = new RnnrGpsPosAssistProcessor.ProgressBroadcastReceiver() {
        @Override
        protected void onProgress(@NonNull String bolt, int percentComplete, boolean success, @NonNull String error) {
            upgradeProgress = percentComplete;
            refreshView("onUpgradeProgressChanged");
        }
    };

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @NonNull
    private final BoltCfgManager.CfgChangeReceiver cfgReceiver = new BoltCfgManager.CfgChangeReceiver() {
        @Override
        protected void onCompCfgChanged(@NonNull BoltDeviceApi.ProfileField pf) {
            switch (pf) {
                case LOCATION_LAT:
                    Log2.verboseArg(TAG, "<< BCCfgManager onCompCfgChanged", pf);
                    float lat = (float) BoltConfigManager.getInstance().getCfgValue(pf);
                    float lon = (float) BoltConfigManager.getInstance().getCfgValue(BoltDeviceApi.ProfileField.LOCATION_LON);

                    if ((lat != Float.MAX_VALUE) && (lon != Float.MAX_VALUE)) {
                        lastLatLon = lat +", "+ lon;
                        lastSentTime = TimeInstant.now();
                    }
                    break;
            }
        }
    };
}
