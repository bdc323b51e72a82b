/*
 * Drives a sensor firmware upgrade and reports its progress to a host and to broadcast listeners.
 * A start method saves the current log level, switches to a more detailed level (2) and asks the
 * sensor to begin; a nonzero result undoes the switch, while zero records the firmware source. An
 * inner listener then receives download, flash and failure callbacks from the sensor and updates
 * shared progress fields that start at -1 (idle). Each callback refreshes the host and sends a
 * matching broadcast. A completion or failure runs finishUpgrade, which records the result code,
 * resets both progress fields to -1 and restores the saved log level. FirmwareUpgradeReceiver
 * sends those broadcasts and turns received ones back into overridable hooks.
 */
package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import app.device.api.SensorCounter;
import app.firmware.FirmwareVersion;
import app.fit.session.DataResults;
import app.log.Log2;
import app.log.LogcatFileSaver;
import app.config2.StdCfgManager;
import app.sensor.model.DeviceType;
import broadcast.BroadcastSender;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.boltcompanion.R;

/**
 * A class to handle upgrading a Sensor's firmware.
 */
public class FirmwareUpgradeProcessor extends BaseProcessor {
    /**
     * Serves as the log tag, as the processor name and as the owner token passed to the host's
     * progress methods.
     */
    private static final String TAG = "StdFirmwareUpgradeProcessor";

    /**
     * Final and set once in the constructor; every start, cancel and isUpgrading call goes to this
     * sensor.
     */
    private final @NonNull SensorCounter sensor;

    /**
     * A value of -1 means no upgrade is running; a download callback sets it from 0 to 100.
     */
    private int downloadProgress = -1;
    /**
     * A value of -1 means no upgrade is running; a flash callback keeps it at or below 99 until
     * completion.
     */
    private int flashProgress = -1;
    /**
     * Null until the first upgrade ends; then 0 for success or the failure code, and it keeps that
     * value across later starts.
     */
    private @Nullable Integer errorCode;
    /**
     * Holds the version or path given at a successful start and is cleared by finishUpgrade.
     */
    private @Nullable String firmwarePath;

    // Log level to restore once the upgrade is over
    private int previousMode = 5;

    /**
     * Receives the sensor's callbacks for one run and keeps the progress fields in step; the
     * constructor registers it, so callbacks can arrive without any start call in this instance.
     */
    @NonNull
    private final SensorCounter.CounterListener firmwareListener = new SensorCounter.CounterListener() {

        // Flash progress. When complete is true, finishUpgrade resets flashProgress to -1 before
        // the broadcast, so receivers get progressPercent -1 with complete=true.
        @Override
        public void onCounterChanged(int progressPercent, boolean complete) {
            Log2.verbose(TAG, "<< FirmwareUpgrade onFirmwareFlashProgressChanged", progressPercent, "complete=" + complete);

            // Both fields at -1 means this is the first callback since idle, so the host is told
            // exactly once per run.
            if (downloadProgress == -1 && flashProgress == -1) {
                notifyStarted();
            }

            if (complete) {
                finishUpgrade(0);
            } else {
                // For example, a report of 100 without complete is stored as 99, so 100 never
                // shows before the sensor signals completion.
                flashProgress = Math.min(progressPercent, 99);
            }

            getHost().refresh();

            Context ctx = getContext();
            int sensorId = getSensorId();
            FirmwareUpgradeReceiver.sendFlashBroadcast(ctx, sensorId, flashProgress, complete);
        }

        // Failure path; the result code is stored and also drives the message lookup in
        // getErrorMessage.
        @Override
        public void onCounterReset(int result) {
            Log2.info(TAG, "<< FirmwareUpgrade onFirmwareUpgradeFailed", result);

            if (downloadProgress == -1 && flashProgress == -1) {
                notifyStarted();
            }

            finishUpgrade(result);

            // Tags the saved logcat with the result and restarts the saver so the failed run's
            // logs are kept apart.
            LogcatFileSaver.addTag("fwuResult=" + result);
            LogcatFileSaver.restart();

            getHost().refresh();

            Context ctx = getContext();
            int sensorId = getSensorId();
            FirmwareUpgradeReceiver.sendFailedBroadcast(ctx, sensorId, result);
        }

        // Download progress. Setting flashProgress to 0 moves it off -1, so a flash callback that
        // follows does not call notifyStarted again.
        @Override
        public void onCounterDone(int counts, boolean ready) {
            Log2.verbose(TAG, "<< FirmwareUpgrade onFirmwareDownloadProgressChanged", counts, ready);

            if (downloadProgress == -1 && flashProgress == -1) {
                notifyStarted();
            }
            flashProgress = 0;
            if (ready) {
                downloadProgress = 100;
            } else {
                // For example, counts 120 with ready false gives 99; only ready sets 100.
                downloadProgress = Math.min(counts, 99);
            }

            getHost().refresh();

            Context ctx = getContext();
            int sensorId = getSensorId();
            FirmwareUpgradeReceiver.sendDownloadBroadcast(ctx, sensorId, downloadProgress, ready);
        }
    };


    /**
     * Constructor.
     *
     * @param host A {@link BaseProcessor.ProcessorHost} to be notified when the processor is changed.
     */
    public FirmwareUpgradeProcessor(@NonNull Callbacks host, @NonNull SensorCounter sensor) {
        super(host);
        this.sensor = sensor;
        // Registering here, not in a start method, means one listener serves every upgrade this
        // processor runs.
        this.sensor.addCounterListener(firmwareListener);
    }

    /**
     * Maps a result code from onCounterReset or getErrorCode to a localized string; codes 0 to 20
     * each have a fixed string.
     */
    @NonNull
    public static String getErrorMessage(int errorCode, @NonNull Resources resources) {
        switch (errorCode) {
            case 0:
                return resources.getString(R.string.ff_error_success);
            case 1:
                return resources.getString(R.string.ff_error_busy);
            case 2:
                return resources.getString(R.string.ff_error_device_connection_error);
            case 3:
                return resources.getString(R.string.ff_error_device_crc_error);
            case 4:
                return resources.getString(R.string.ff_error_device_error);
            case 5:
                return resources.getString(R.string.ff_error_no_dfu_mode);
            case 6:
                return resources.getString(R.string.ff_error_device_timeout);
            case 7:
                return resources.getString(R.string.ff_error_download_connection_error);
            case 8:
                return resources.getString(R.string.ff_error_download_server_error);
            case 9:
                return resources.getString(R.string.ff_error_encrypted_not_supported);
            case 10:
                return resources.getString(R.string.ff_error_firmware_missing_error);
            case 11:
                return resources.getString(R.string.ff_error_firmware_parse_error);
            case 12:
                return resources.getString(R.string.ff_error_firmware_upgrade_not_supported);
            case 13:
                return resources.getString(R.string.ff_error_invalid_target_location_ab);
            case 14:
                return resources.getString(R.string.ff_error_not_ready);
            case 15:
                return resources.getString(R.string.ff_error_unrecognized_device);
            case 16:
                return resources.getString(R.string.ff_error_upgrade_already_in_progress);
            case 17:
                return resources.getString(R.string.ff_error_user_cancelled);
            case 18:
                return resources.getString(R.string.ff_error_file_error);
            case 19:
                 return resources.getString(R.string.ff_error_battery_level_less_than_20);
            case 20:
                return resources.getString(R.string.Remote_FWU_Sensor_not_found);
            case 21:
                return resources.getString(R.string.Remote_FWU_Sensor_not_paired);
            default:
                // Any code outside 0 to 20 is reported as an assertion and shown as the
                // unknown-error string.
                Log2.reportAssertion(errorCode);
                return resources.getString(R.string.ff_error_unknown);
        }
    }

    /**
     * Shared end of both the success and failure paths.
     */
    @UiThread
    private void finishUpgrade(int errorCode) {
        this.errorCode = errorCode;

        // Putting both fields back to -1 makes the next run's first callback call notifyStarted
        // again.
        flashProgress = -1;
        downloadProgress = -1;
        restorePreviousMode();
        firmwarePath = null;
        getHost().hideProgress(TAG);
    }

    @UiThread
    private void notifyStarted() {
        getHost().isSensorReady(TAG);
    }

    private void restorePreviousMode() {
        StdCfgManager.getInstance().setLogLevel(null, previousMode);
    }

    /**
     * Must alternate with restorePreviousMode: a second save before a restore records the level 2
     * set by the first, and that becomes the level restored.
     */
    private void saveCurrentMode() {
        StdCfgManager cfg = StdCfgManager.getInstance();
        previousMode = cfg.getLogLevel(null);
        cfg.setLogLevel(null, 2);
    }

    /**
     * Only asks the sensor to reset; the fields here change only when the sensor calls the
     * listener.
     */
    public void cancelUpgrade() {
        Log2.verbose(TAG, "cancelFwu");
        sensor.resetCounter();
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    @Nullable
    public Integer getErrorCode() {
        return errorCode;
    }

    /**
     * The constructor only accepts a Callbacks host, so this cast holds.
     */
    @Override
    @NonNull
    protected Callbacks getHost() {
        return (Callbacks) super.getHost();
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

    public int getFlashProgress() {
        return flashProgress;
    }

    /**
     * Reads the sensor's own state, so it can differ from the progress fields between callbacks.
     */
    public boolean isUpgrading() {
        return sensor.isCounting();
    }

    /**
     * Returns 0 when the sensor accepts the request. firmwarePath changes only on success, and the
     * host's version may be null.
     */
    public int startUpgrade() {
        // The same sequence as startUpgradeFromImage and startUpgradeFromFile; only the sensor
        // call and the recorded source differ.
        Log2.verbose(TAG, "startFwu");
        saveCurrentMode();

        String fwuVersion = getHost().getFwuVersion();
        int result = sensor.getCounter();

        Log2.verboseOrError(TAG, result == 0, "startFwu upgradeFirmware", result);

        if (result != 0) {
            restorePreviousMode();
        } else {
            this.firmwarePath = fwuVersion;
        }

        return result;
    }

    /**
     * On success the recorded source is the version's name rather than a path.
     */
    public int startUpgradeFromImage(@NonNull FirmwareVersion version) {
        Log2.verbose(TAG, "startFwu", version);
        saveCurrentMode();
        int result = sensor.getCounterFor(version);

        Log2.verboseOrError(TAG, result == 0, "startFwu upgradeFirmware", result);

        if (result != 0) {
            restorePreviousMode();
        } else {
            this.firmwarePath = version.getVersionName();
        }

        return result;
    }

    /**
     * The path is passed to the sensor unchanged and recorded as given on success.
     */
    public int startUpgradeFromFile(@NonNull String path) {
        Log2.verbose(TAG, "startFwu", path);
        saveCurrentMode();
        int result = sensor.getCounterByName(path);

        Log2.verboseOrError(TAG, result == 0, "startFwu upgradeFirmware", result);

        if (result != 0) {
            restorePreviousMode();
        } else {
            this.firmwarePath = path;
        }

        return result;
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        return null;
    }

    /**
     * Host contract; the processor calls refresh after every sensor callback, isSensorReady at the
     * start of a run and hideProgress at its end.
     */
    public interface Callbacks extends BaseProcessor.ProcessorHost {
        @NonNull
        DeviceType getUpgradeSource();

        void refresh();

        @Nullable
        String getFwuVersion();

        /**
         * The owner passed is always TAG, so a host can match this call to the isSensorReady call
         * from the same processor.
         */
        boolean hideProgress(@NonNull Object owner);

        boolean isSensorReady(@NonNull Object owner);
    }

    /**
     * A {@link BroadcastReceiver} to receive notifications from a {@link FirmwareUpgradeProcessor}.
     */
    public static class FirmwareUpgradeReceiver extends BroadcastSender {
        /**
         * Each action is both sent by the static methods and registered in configureFilter, so
         * sender and receiver stay matched.
         */
        private static final String DOWNLOAD_ACTION = "com.ralrevio.support.stdprocessors.StdFirmwareUpgradeProcessor.Listener.DOWNLOAD";
        private static final String FLASH_ACTION = "com.ralrevio.support.stdprocessors.StdFirmwareUpgradeProcessor.Listener.FLASH";
        private static final String FAILED_ACTION = "com.ralrevio.support.stdprocessors.StdFirmwareUpgradeProcessor.Listener.FAILED";

        /**
         * Download and flash broadcasts share the same extras: sensorId, progressPercent and
         * complete.
         */
        private static void sendDownloadBroadcast(@NonNull Context ctx,
                                                  int sensorId,
                                                  int progressPercent,
                                                  boolean isComplete) {
            Intent intent = new Intent(DOWNLOAD_ACTION);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("progressPercent", progressPercent);
            intent.putExtra("complete", isComplete);
            sendIntent(ctx, intent);
        }

        private static void sendFlashBroadcast(@NonNull Context ctx,
                                               int sensorId,
                                               int progressPercent,
                                               boolean isComplete) {
            Intent intent = new Intent(FLASH_ACTION);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("progressPercent", progressPercent);
            intent.putExtra("complete", isComplete);
            sendIntent(ctx, intent);
        }

        /**
         * Failure broadcasts carry a result extra in place of progress and complete.
         */
        public static void sendFailedBroadcast(@NonNull Context ctx, int sensorId, int result) {
            Intent intent = new Intent(FAILED_ACTION);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("result", result);
            sendIntent(ctx, intent);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Defaults apply when an extra is missing; a failure intent has no progress extras, so
            // it reads -1 and false, which the failure hook does not use.
            int sensorId = intent.getIntExtra("sensorId", 0);
            int progressPercent = intent.getIntExtra("progressPercent", -1);
            boolean complete = intent.getBooleanExtra("complete", false);

            switch (action) {
                case DOWNLOAD_ACTION:
                    onDownloadProgress(sensorId, progressPercent, complete);
                    break;
                case FLASH_ACTION:
                    onFlashProgress(sensorId, progressPercent, complete);
                    break;
                case FAILED_ACTION:
                    // A failure intent without a result extra is reported with code 1.
                    int result = intent.getIntExtra("result", 1);
                    onUpgradeFailed(sensorId, result);
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(DOWNLOAD_ACTION);
            filter.addAction(FLASH_ACTION);
            filter.addAction(FAILED_ACTION);
        }

        /**
         * @param sensorId        The sensor id
         * @param progressPercent The progress of the firmware download as a percent.
         * @param complete        True if the download is complete, false otherwise.
         */
        protected void onDownloadProgress(int sensorId, int progressPercent, boolean complete) {
        }

        /**
         * @param sensorId        The sensor id
         * @param progressPercent The progress of the firmware flash as a percent.
         * @param complete        True if the flash has completed successfully, false otherwise.
         */
        protected void onFlashProgress(int sensorId, int progressPercent, boolean complete) {
        }

        /**
         * Called if the firmware upgrade failed.
         *
         * @param sensorId The sensor id
         * @param result   The code of the failure reason.
         */
        protected void onUpgradeFailed(int sensorId, int result) {
        }
    }
}
