/*
 * Sets up the companion app once per process. The static block enables two device features when
 * the class loads. onCreate then builds the managers, passing this Application to each
 * constructor, registers them all in one StdApp.init2 call, and last turns on multi-format workout
 * sharing. The WorkoutDatabase is built first and handed to StdDatabaseManager. The two static
 * getters reach the configuration manager and the database through those classes' own static
 * accessors, so callers need no reference to this Application.
 */
package com.ralrevio.boltcompanion;

import android.app.Application;

import androidx.annotation.NonNull;

import app.ant.queue.DeviceFeatures;
import app.audio.TextToSpeechManager;
import app.autopause.AutoPauseManager;
import app.bolt.sync.BoltCfgManager;
import app.cloud.AppLogSyncManager;
import app.cloud.Cloud247SummaryPuller;
import app.cloud.CloudAppSyncManager;
import app.cloud.DeviceLogSyncManager;
import app.cloud.CloudMelnomexBikeProfileEventSyncManager;
import app.cloud.CloudRouteSyncManager;
import app.cloud.CloudWorkoutSyncManager;
import app.cloud.SpindownResultSyncManager;
import app.cloud.StdCloudManager;
import app.cloud.StdCloudUserSyncManager;
import app.config2.ProfileManager;
import app.config2.StdDatabase;
import app.config2.StdDatabaseManager;
import app.config2.StdDeviceIdManager;
import app.fit.session.AutoLapManager;
import app.fit.session.FEStateManager;
import app.fit.session.StdFormatter;
import app.fit.session.StdSessionManager;
import app.fit.session.WorkoutAnnouncer;
import app.fit.session.WorkoutGenerator;
import app.fit.session.WorkoutLiveStateManager;
import app.fit.session.WorkoutTransferStateManager;
import app.melnomex.MelnomexBikeManager;
import app.melnomex.MelnomexManager;
import app.routes2.CrumbNavigatorManager;
import app.sensor.processor.PreferredProcessorManager;
import app.sensor.std.PioneerPmManager;
import app.sensor.std.SensorCfgManager;
import app.sensor.std.SensorFinder;
import app.sensor.std.StdDiscoveryManager;

import com.ralrevio.boltcompanion.data.ShareSiteUploadManager;
import com.ralrevio.boltcompanion.data.WorkoutDatabase;
import com.ralrevio.boltcompanion.maps.PrideTecManager;
import com.ralrevio.boltcompanion.migration.MigrationManager;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BatteryNotifManager;
import com.ralrevio.boltcompanion.service.BgWatchManager;
import com.ralrevio.boltcompanion.service.BgWatchSensorProfileManager;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.Cloud247FitPusher;
import com.ralrevio.boltcompanion.service.CloudDevicesSyncManager;
import com.ralrevio.boltcompanion.service.ConnectionNotifManager;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.service.RouteManager;
import com.ralrevio.boltcompanion.service.WeekSummaryPusher;
import com.ralrevio.boltcompanion.service.location.BCLocationManager;
import com.ralrevio.boltcompanion.storage.AppFileManager;
import com.ralrevio.boltcompanion.webserver.BacaWebServer;
import com.ralrevio.crux.sensor.CruxWahooProductTypeApp;
import com.ralrevio.support.livetrack.LiveTrackLinksManager;
import com.ralrevio.support.livetrack.LiveTrackNearbyRiderManager;
import com.ralrevio.support.livetrack.LiveTrackPubSubManager;
import com.ralrevio.support.livetrack.LiveTrackRoutesPublisher;
import com.ralrevio.support.managers.CruxDataProvider;
import com.ralrevio.support.managers.FirmwareUpdateManager;
import com.ralrevio.support.managers.HardwareConnectorManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdAppNotifManager;
import com.ralrevio.support.managers.StdLogcatFileSaverManager;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.ui.workouthistory.WorkoutDetailsUploadFragment;

import segments.StdSegmentManager;

/**
 * The app's Application: creates the local database and registers the managers that the app's
 * parts ask StdApp for, the companion's own subclasses in place of the std ones.
 */
public class BCApplication extends Application {

    static {
        // The device features that the companion's code checks, switched on as StdDiscoveryManager
        // does: 16 (the device helpers) and 24 (version check at connect, ANGI helper).
        DeviceFeatures.enableFeature("9844a48a-e5f0-4303-adbf-d1b5ec8996e3");
        DeviceFeatures.enableFeature("2dab887e-d369-42cb-b924-3ad0eebf97b6");
    }

    /**
     * Android loads this class, and so runs its static block, before it calls onCreate, so both
     * features are already enabled when any manager below is constructed.
     */
    @Override
    public void onCreate() {
        // Lets the framework's Application setup finish before any manager is created or
        // registered.
        super.onCreate();
        // Java evaluates these arguments left to right before init2 itself runs, so each
        // constructor runs in the order listed, and that order is also the order of the arguments
        // init2 receives. Moving an entry changes which managers already exist when its
        // constructor runs and where it sits in that list. The database is the one nested
        // construction: WorkoutDatabase is built first and passed into StdDatabaseManager. A few
        // managers take an extra argument besides this context, such as the product type for the
        // id manager and BCMainActivity.class for StdAppNotifManager.
        StdApp.init2(this, new CruxDataProvider(this),
                new StdDeviceIdManager(this, CruxWahooProductTypeApp.BACA),
                new BoltConfigManager(this),
                new AppFileManager(this),
                new StdDatabaseManager(this, new WorkoutDatabase(this)),
                new ProfileManager(this),
                new MigrationManager(this),
                new HardwareConnectorManager(this),
                new BCSensorManager(this),
                new BgWatchSensorProfileManager(this),
                new StdDiscoveryManager(this),
                new SensorFinder(this),
                new SensorCfgManager(this),
                new PreferredProcessorManager(this),
                new PioneerPmManager(this),
                new BCLocationManager(this),
                new StdSessionManager(this),
                new WorkoutGenerator(this),
                new AutoLapManager(this),
                new AutoPauseManager(this),
                new WorkoutAnnouncer(this),
                new TextToSpeechManager(this),
                new FEStateManager(this),
                new StdFormatter(this),
                new WorkoutLiveStateManager(this),
                new WorkoutTransferStateManager(this),
                new MelnomexManager(this),
                new MelnomexBikeManager(this),
                // Before RouteManager: both hear the sign-in's site change in this order, and the
                // route sync that RouteManager starts on it needs the cloud id StdCloudManager takes
                new StdCloudManager(this),
                new RouteManager(this),
                new CrumbNavigatorManager(this),
                new StdCloudUserSyncManager(this),
                new CloudWorkoutSyncManager(this),
                new CloudRouteSyncManager(this),
                new CloudDevicesSyncManager(this),
                new CloudAppSyncManager(this),
                new Cloud247SummaryPuller(this),
                new SpindownResultSyncManager(this),
                new CloudMelnomexBikeProfileEventSyncManager(this),
                new DeviceLogSyncManager(this),
                new AppLogSyncManager(this),
                new ShareSiteUploadManager(this),
                new LiveTrackLinksManager(this),
                new LiveTrackNearbyRiderManager(this),
                new LiveTrackPubSubManager(this),
                new LiveTrackRoutesPublisher(this),
                new StdPlanManager(this),
                new StdSegmentManager(this),
                new FirmwareUpdateManager(this),
                new StdAppNotifManager(this, BCMainActivity.class),
                new ConnectionNotifManager(this),
                new PrimaryBoltManager(this),
                new BgWatchManager(this),
                new BatteryNotifManager(this),
                new Cloud247FitPusher(this),
                new WeekSummaryPusher(this),
                new PrideTecManager(this),
                new StdLogcatFileSaverManager(this, "BACA"),
                new BacaWebServer(this));
        // The companion shares a workout as FIT, GPX, PWX, TCX or CSV
        WorkoutDetailsUploadFragment.setAllowMultiFormatShare(true);
    }

    /** The device's configuration manager, which the app's receivers and services read. */
    @NonNull
    public static BoltCfgManager getCoreComponent() {
        // Static, so receivers and services can call it without holding the Application. It only
        // forwards to BoltCfgManager's own static accessor and does not touch the
        // BoltConfigManager built in onCreate.
        return BoltCfgManager.getInstance2();
    }

    /** The local database. */
    @NonNull
    public static StdDatabase getDataManager() {
        // Static like getCoreComponent, so callers need no Application instance. It forwards to
        // StdDatabaseManager's static getDatabase rather than keeping its own reference to the
        // WorkoutDatabase made in onCreate.
        return StdDatabaseManager.getDatabase();
    }
}
