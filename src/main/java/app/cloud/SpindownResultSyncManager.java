/*
 * Turns trainer spin-down completions into cloud spindown records and uploads them, with files on
 * disk as the buffer between the two steps. Two receivers are attached in onStart3 and detached in
 * onStop. They send each basic or advanced spin-down to a background task that gathers the cloud
 * id, the sensor's hardware revision, its product type and its calibration processor, then builds
 * a CloudSpindownResult. fetchBrakeStrength waits one second, stores a fresh calibration reading
 * as brake strength and passes the result to saveSpindownResult, which writes a JSON file and
 * requests a sync. performSync later uploads every file in that directory and deletes each one the
 * server accepted.
 */
package app.cloud;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.config2.FileManager;
import app.device.api.DeviceInformation;
import app.device.api.ErgTrainer.ErgTrainerSnapshot;
import app.device.api.Trainer.TrainerSnapshot;
import app.env.ThreadChecker;
import app.http.NetResult;
import app.json.FileUtils;
import app.json.JsonHelper;
import app.log.Log2;
import app.log.LogFormat;
import app.sensor.processor.MelnomexCfgProcessor;
import app.sensor.processor.SpinDownAdvancedProcessor;
import app.sensor.processor.StdSpinDownProcessor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.units.TimeInstant;
import app.util.TimedAsyncTask;

import com.ralrevio.crux.sensor.CruxWahooProductTypeDevice;

import java.io.File;

import org.json.JSONObject;

public class SpindownResultSyncManager extends CloudSyncManager {

    /**
     * Serves both as the log tag and as the name passed to the base sync manager.
     */
    @NonNull
    private static final String TAG = "StdCloudSpindownResultSyncManager";

    /**
     * Receives basic spin-down completions while attached; the sensor id it carries is resolved
     * again on a background thread, not here.
     */
    @NonNull
    private final StdSpinDownProcessor.SpinDownReceiver spinDownListener =
            new StdSpinDownProcessor.SpinDownReceiver() {

                @Override
                protected void onComplete(int sensorId, @NonNull TrainerSnapshot ts) {
                    Log2.verbose(TAG, "<< StdSpinDownProcessor onSpinDownComplete", ts);
                    onSpinDownComplete(sensorId, ts);
                }
            };

    /**
     * Brake-off and brake-on completions take the same path and differ only in the spin-down
     * seconds passed along, so each finished phase yields its own record.
     */
    @NonNull
    private final SpinDownAdvancedProcessor.SpinDownAdvancedReceiver advancedSpinDownListener =
            new SpinDownAdvancedProcessor.SpinDownAdvancedReceiver() {
                @Override
                protected void onBrakeOffComplete(int sensorId, @NonNull ErgTrainerSnapshot ts, double brakeOffSpinDownSec) {
                    Log2.verbose(TAG, "<< StdSpinDownAdvancedProcessor onBrakeOffSpinDownComplete", ts);
                    onAdvancedSpinDownComplete(sensorId, ts, brakeOffSpinDownSec);
                }

                @Override
                protected void onBrakeOnComplete(int sensorId, @NonNull ErgTrainerSnapshot ts, double brakeOnSpinDownSec) {
                    Log2.verbose(TAG, "<< StdSpinDownAdvancedProcessor onBrakeOnSpinDownComplete", ts);
                    onAdvancedSpinDownComplete(sensorId, ts, brakeOnSpinDownSec);
                }
            };


    public SpindownResultSyncManager(@NonNull Context context) {
        super(context, TAG);
    }


    /**
     * Listeners are attached after the base start runs and are detached again in onStop, so
     * results arrive only while the manager is started.
     */
    @Override
    protected void onStart3() {
        super.onStart3();

        final Context context = getAppContext();
        spinDownListener.attach(context);
        advancedSpinDownListener.attach(context);
    }

    @Override
    protected void onStop() {
        super.onStop();

        spinDownListener.detach();
        advancedSpinDownListener.detach();
    }

    /**
     * Must run off the main thread because it reads files and makes network requests. Files that
     * fail to upload stay on disk and are tried again on the next sync; the method always returns
     * null.
     */
    @Override
    protected Object performSync(@NonNull final String why) {
        ThreadChecker.assertNotOnMainThread();
        Log2.verbose(getLogTag(), "onSync", why);

        // Without a current cloud id nothing is uploaded, and the saved files stay on disk for a
        // later sync.
        final CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.warn(getLogTag(), "onSync no cloudId");
            return null;
        }

        final File resultsDir = FileManager.getInstance().getCloudSpindownResultsDir();

        if (resultsDir == null) {
            Log2.error(getLogTag(), "onSync FS error");
            return null;
        }

        // Upload SpindownResults
        FileUtils.walkFiles(resultsDir, new FileUtils.FileVisitor() {

            @Override
            public void visitFile(@NonNull File resFile) {
                Log2.verbose(getLogTag(), "onSync uploading spindown results", resFile);

                JSONObject jResult = JsonHelper.objectFromFile(resFile);
                // A file that cannot be parsed would fail on every sync, so it is deleted instead
                // of uploaded.
                if (jResult == null) {
                    Log2.errorWithData(TAG, "onSync bad JSON", resFile);
                    // A file that is already gone counts as deleted: isFile() returning false
                    // short-circuits to true without calling delete().
                    boolean deleteOk = !resFile.isFile() || resFile.delete();
                    Log2.debugOrError(getLogTag(), deleteOk, "onSync delete", LogFormat.okOrFailed(deleteOk), resFile);

                } else {
                    // The upload runs synchronously on this thread, and its NetResult decides
                    // whether the file may be removed.
                    NetResult nr = new CloudSpindownResult(cloudId, jResult).createRequest();
                    boolean createOk = nr.isSuccessful();

                    Log2.verboseOrError(getLogTag(), createOk, "onSync save", nr);

                    // Only an accepted upload removes the file, so a network failure keeps the
                    // result for the next sync.
                    if (createOk) {
                        boolean deleteOk = !resFile.isFile() || resFile.delete();
                        Log2.debugOrError(getLogTag(), deleteOk, "onSync delete", LogFormat.okOrFailed(deleteOk), resFile);
                    }
                }
            }

            @Override
            public void visitDirectory(@NonNull File dir) {
                // Empty
            }
        });

        return null;
    }

    /**
     * Drops the result without saving it when the cloud id, sensor, hardware revision, product
     * type or calibration processor is missing.
     */
    @SuppressLint("StaticFieldLeak")
    private void onSpinDownComplete(int sensorId, @NonNull TrainerSnapshot ts) {
        new TimedAsyncTask<CloudSpindownResult, Void, Void>(TAG, "onSpinDownComplete") {

            @NonNull
            @Override
            protected Void onBackground(@NonNull CloudSpindownResult[] nil) {
                final CloudId cloudId = CloudId.getCurrent();
                if (cloudId == null) {
                    Log2.debug(TAG(), "onSpinDownComplete no cloudId");
                    return null;
                }

                final StdSensor sensor = StdSensorManager.getInstance().getSensorById(sensorId);
                if (sensor == null) {
                    Log2.debug(TAG(), "onSpinDownComplete no sensor");
                    return null;
                }

                final String hardwareVersion = sensor.getDeviceInfo(DeviceInformation.InfoType.HARDWARE_REVISION);
                if (hardwareVersion == null) {
                    Log2.debug(TAG(), "onSpinDownComplete no hardwareVersion");
                    return null;
                }

                final Integer wahooProductType = CruxWahooProductTypeDevice.fromProductType(sensor.getSensorType());
                if (wahooProductType == null) {
                    Log2.debug(TAG(), "onSpinDownComplete no productType");
                    return null;
                }

                final MelnomexCfgProcessor melnomexCfgProcessor =
                        sensor.getProcessor(MelnomexCfgProcessor.class);
                if (melnomexCfgProcessor == null) {
                    Log2.debug(TAG(), "onSpinDownComplete no melnomexCfg");
                    return null;
                }

                // The calibration value read here is taken before the one-second wait;
                // fetchBrakeStrength reads it again afterwards and stores that second reading as
                // brake strength.
                final CloudSpindownResult spindownResult = new CloudSpindownResult(
                        cloudId,
                        ts,
                        hardwareVersion,
                        wahooProductType,
                        melnomexCfgProcessor.getCalibrationValue(),
                        TimeInstant.now());

                // Runs on the task's background thread, so the one-second sleep inside does not
                // block the caller.
                fetchBrakeStrength(sensorId, spindownResult);
                return null;
            }
        }.start();
    }

    /**
     * Uses the same checks and drop rules as onSpinDownComplete; the record also carries the
     * seconds measured for the brake phase that finished.
     */
    @SuppressLint("StaticFieldLeak")
    private void onAdvancedSpinDownComplete(int sensorId, @NonNull ErgTrainerSnapshot ts, double spinDownSec) {
        new TimedAsyncTask<CloudSpindownResult, Void, Void>(TAG, "onSpinDownAdvancedComplete") {

            @NonNull
            @Override
            protected Void onBackground(@NonNull CloudSpindownResult[] nil) {
                final CloudId cloudId = CloudId.getCurrent();
                if (cloudId == null) {
                    Log2.debug(TAG(), "onSpinDownAdvancedComplete no cloudId");
                    return null;
                }

                final StdSensor sensor = StdSensorManager.getInstance().getSensorById(sensorId);
                if (sensor == null) {
                    Log2.debug(TAG(), "onSpinDownAdvancedComplete no sensor");
                    return null;
                }

                final String hardwareVersion = sensor.getDeviceInfo(DeviceInformation.InfoType.HARDWARE_REVISION);
                if (hardwareVersion == null) {
                    Log2.debug(TAG(), "onSpinDownAdvancedComplete no hardwareVersion");
                    return null;
                }

                final Integer wahooProductType = CruxWahooProductTypeDevice.fromProductType(sensor.getSensorType());
                if (wahooProductType == null) {
                    Log2.debug(TAG(), "onSpinDownAdvancedComplete no productType");
                    return null;
                }

                final MelnomexCfgProcessor melnomexCfgProcessor =
                        sensor.getProcessor(MelnomexCfgProcessor.class);
                if (melnomexCfgProcessor == null) {
                    Log2.debug(TAG(), "onSpinDownAdvancedComplete no melnomexCfg");
                    return null;
                }

                final CloudSpindownResult spindownResult = new CloudSpindownResult(
                        cloudId,
                        ts,
                        hardwareVersion,
                        wahooProductType,
                        melnomexCfgProcessor.getCalibrationValue(),
                        spinDownSec,
                        TimeInstant.now());

                fetchBrakeStrength(sensorId, spindownResult);
                return null;
            }
        }.start();
    }

    /**
     * Writes the result to a new timestamped JSON file in the results directory and asks for a
     * sync, which performSync then serves. If the directory is missing, the result is dropped and
     * no sync is requested.
     */
    private void saveSpindownResult(@NonNull CloudSpindownResult sdr) {
        final File dir = FileManager.getInstance().getCloudSpindownResultsDir();

        if (dir == null) {
            Log2.error(getLogTag(), "onCloudSpindownResultSave FS error");
            return;
        }

        final String fname = FileManager.timestampedName("CloudSpindownResult.json");

        boolean writeOk = FileUtils.writeString(new File(dir, fname), sdr.toJsonString()).isSuccess();

        if (!writeOk) Log2.error(TAG, "onCloudSpindownResultSave FileHelper.writeString FAILED");

        // A sync is requested even when the write failed, so files left from earlier saves still
        // get uploaded.
        requestSync("onCloudSpindownResultSave");

        Log2.verboseOrError(TAG, writeOk, "onCloudSpindownResultSave OK", sdr);
    }

    /**
     * Every path ends in saveSpindownResult, so a missing sensor or processor, or any error while
     * waiting, only skips the brake-strength update and never loses the result.
     */
    @WorkerThread
    private void fetchBrakeStrength(int sensorId, @NonNull CloudSpindownResult spindownResult) {
        StdSensor sensor = StdSensorManager.getInstance().getSensorById(sensorId);
        if (sensor == null) {
            Log2.debug(getLogTag(), "onFetchBrakeStrength no sensor");
            saveSpindownResult(spindownResult);
            return;
        }

        MelnomexCfgProcessor melnomexCfgProcessor = sensor.getProcessor(MelnomexCfgProcessor.class);
        if (melnomexCfgProcessor == null) {
            Log2.debug(getLogTag(), "onFetchBrakeStrength no melnomexCfg");
            saveSpindownResult(spindownResult);
            return;
        }

        melnomexCfgProcessor.isCalibrated();

        // wait a bit and then fetch value
        try {
            // Blocks this worker thread for one second before the calibration value is read. An
            // interruption lands in the catch below, and the result is then saved as it is.
            Thread.sleep(1000L);

            double calibrationValue = melnomexCfgProcessor.getCalibrationValue();

            spindownResult.setBrakeStrength(calibrationValue);

            saveSpindownResult(spindownResult);
        } catch (Throwable e) {
            Log2.errorWithData(TAG, "onFetchBrakeStrength error getBrakeStrengthFactor", e);
            saveSpindownResult(spindownResult);
        }

    }

    /**
     * performSync and the other log calls use this so they all share one tag.
     */
    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

}
