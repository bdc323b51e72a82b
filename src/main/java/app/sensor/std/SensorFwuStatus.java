/*
 * Builds an immutable snapshot of a sensor's firmware upgrade from optional version and upgrade
 * processors. create checks flashing, then downloading, then known versions, and otherwise falls
 * back to a state that depends on availability. It stores a state code, the raw progress and an
 * overall percentage in which downloading covers 0–30 and flashing 30–100. Text and in-progress
 * checks delegate to CruxBoltUpgradeState.
 */
package app.sensor.std;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.processor.FirmwareUpgradeProcessor;
import app.sensor.processor.FirmwareVersionProcessor;

import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;

public class SensorFwuStatus {

    /**
     * Default status with state 0, no progress and no version strings.
     */
    @NonNull
    public static final SensorFwuStatus NONE = new SensorFwuStatus(0, -1, -1, null, null);

    /**
     * A null processor leaves its values at null, false or -1, which then fall through to the
     * later cases.
     */
    @NonNull
    public static SensorFwuStatus create(@Nullable FirmwareVersionProcessor fvp, @Nullable FirmwareUpgradeProcessor fup, boolean isSensorAvailable) {

        String firmwareVersion = null;
        String updateVersion = null;
        boolean updateAvailable = false;

        if (fvp != null) {
            firmwareVersion = fvp.getFirmwareVersion();
            updateVersion = fvp.getUpdateVersion();
            updateAvailable = fvp.isUpdateAvailable();
        }

        int downloadProgress = -1;
        int flashProgress = -1;

        if (fup != null) {
            downloadProgress = fup.getDownloadProgress();
            flashProgress = fup.getFlashProgress();
        }

        // Active means 0 through 99; -1 (no processor) and 100 both count as not active.
        boolean isDownloading = downloadProgress >= 0 && downloadProgress < 100;
        boolean isFlashing = flashProgress >= 0 && flashProgress < 100;

        // Flashing is checked first, so when both progresses are active the flashing state wins.
        if (isFlashing) {
            int state = 9;
            int progress = flashProgress;
            // Maps flashing onto the top 70%: flash 50 gives 50*70/100+30 = 65, and flash 0 gives
            // 30.
            int percentComplete = (int) (((flashProgress * 70.0) / 100.0) + 30.0);
            return new SensorFwuStatus(state, progress, percentComplete, firmwareVersion, updateVersion);

        } else if (isDownloading) {
            int state = 3;
            int progress = downloadProgress;
            // Maps downloading onto the first 30%: download 50 gives 15, and 99 gives 29 after the
            // cast truncates 29.7.
            int percentComplete = (int) ((downloadProgress * 30.0) / 100.0);
            return new SensorFwuStatus(state, progress, percentComplete, firmwareVersion, updateVersion);

        } else if (firmwareVersion != null && updateVersion != null) {

            // Reached only when neither phase is active and both version strings are known; the
            // update flag alone picks state 2 or 4.
            if (!updateAvailable) {
                int state = 2;
                return new SensorFwuStatus(state, -1, -1, firmwareVersion, updateVersion);

            } else {
                int state = 4;
                return new SensorFwuStatus(state, -1, -1, firmwareVersion, updateVersion);
            }

        } else {
            // Without both versions, the state depends only on whether the sensor is available.
            int state = isSensorAvailable ? 10 : 0;
            return new SensorFwuStatus(state, -1, -1, firmwareVersion, updateVersion);
        }
    }

    private final int state;

    private final int progress;

    /**
     * Overall percentage from create, or -1; it is exposed only through toString.
     */
    private final int percentComplete;

    /**
     * create passes the current firmware version here and the update version into firmwareVersion
     * below.
     */
    @Nullable
    private final String firmwareName;

    @Nullable
    private final String firmwareVersion;

    public SensorFwuStatus(int state, int progress, int percentComplete, @Nullable String firmwareName, @Nullable String firmwareVersion) {
        this.state = state;
        this.progress = progress;
        this.percentComplete = percentComplete;
        this.firmwareName = firmwareName;
        this.firmwareVersion = firmwareVersion;
    }

    @Nullable
    public String getFirmwareName() {
        return firmwareName;
    }

    @Nullable
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getProgress() {
        return progress;
    }

    public int getState() {
        return state;
    }

    /**
     * Both checks interpret the stored state code through CruxBoltUpgradeState rather than
     * comparing it here.
     */
    public boolean isInProgress() {
        return CruxBoltUpgradeState.isInProgress(state);
    }

    public boolean isInstalling() {
        return CruxBoltUpgradeState.isInstalling(state);
    }

    @Override
    @NonNull
    public String toString() {
        return "StdSensorFwuStatus [" + CruxBoltUpgradeState.toString(state) + " " + firmwareName + " " + firmwareVersion
                + " " + progress + "% " + percentComplete + "% ]";
    }
}
