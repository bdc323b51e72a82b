/*
 * Receives CLM messages as bytes from a CommandChannel and writes them hex-encoded to a
 * timestamped text file in the sensor logs directory. For the left power pedals device type, each
 * message also becomes a FIT record. All state sits in a ClmBuffer whose monitor guards every
 * field. flush hands the pending lines to a TimedAsyncTask that appends them to the file, so only
 * one write runs at a time and a request made during a write is replayed when it finishes. A
 * requested rotation detaches the file after writing and registers it with DeviceLogSyncManager.
 * FIT records wait in a queue until a device index exists, and connection or setting changes
 * resend the enabled CLM type list.
 */
package app.sensor.processor;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;

import app.cloud.DeviceLogSyncManager;
import app.config2.FileManager;
import app.config2.SettingKey;
import app.config2.StdCfgManager;
import app.device.api.CommandChannel;
import app.device.api.CommandChannel.CommandListener;
import app.device.api.DeviceInformation;
import app.fit.session.StdFitUtils;
import app.fit.session.StdFitUtils.FitMessageSource;
import app.fit.session.DataResults;
import app.json.FileUtils;
import app.json.FileUtils.FileResult;
import app.log.Log2;
import app.log.LogFormat;
import app.sensor.model.DeviceType;
import app.sensor.std.SensorFwuStatus;
import app.units.TimeInstant;
import app.util.TimedAsyncTask;
import app.util2.Pair;
import app.device.EventBase;
import hardware.connector.DeviceStatus;

import com.ralrevio.crux.codecs.clm.CruxClmHexEncoder;
import com.ralrevio.crux.track.CruxDefn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WahooSensorDiagnosticProcessor extends BaseProcessor {
    private static final String TAG = "StdWahooSensorDiagnosticProcessor";

    public interface WahooDiagnosticHost extends BaseProcessor.ProcessorHost {
        @NonNull
        SensorFwuStatus getFwuStatus();

        @NonNull
        DeviceType getDeviceType();

        @NonNull
        String getDeviceName();

        int getFitDeviceIndex();

        @Nullable
        String getInfo(@NonNull DeviceInformation.InfoType infoType);
    }

    /**
     * deviceIndex stays -1 until a FIT device index is known; obtain encodes the raw bytes with
     * the arrival timestamp and that index.
     */
    private static class ClmMessage implements FitMessageSource {
        final long timestamp;
        int deviceIndex = -1;
        @NonNull
        final byte[] data;

        ClmMessage(long timestamp, @NonNull byte[] data) {
            this.timestamp = timestamp;
            this.data = data;
        }

        @Nullable
        @Override
        public EventBase obtain() {
            return StdFitUtils.encodeRawBytes(timestamp, deviceIndex, data);
        }

        @NonNull
        @Override
        public String toString() {
            return "WahooClmFitMesg [" + deviceIndex + " " + Arrays.toString(data) + "]";
        }
    }

    /**
     * tmpFileInfo pairs the file's creation time with the file. flushTask is non-null while a
     * write runs, and lastSentTime drives the time-based flush in appendClm.
     */
    private static class ClmBuffer {
        @Nullable
        Pair<TimeInstant, File> tmpFileInfo;
        @Nullable
        TimeInstant lastSentTime;
        @Nullable
        TimedAsyncTask<Void, Void, Void> flushTask;
        boolean flushPending;
        boolean rotateRequired;
        @NonNull
        final List<ClmMessage> fitQueue = new ArrayList<>();
        @NonNull
        List<String> clmMessages = new ArrayList<>();
        boolean enabled = true;
    }

    @NonNull
    private final ClmBuffer buffer = new ClmBuffer();

    @NonNull
    private final CommandChannel commandChannel;

    public WahooSensorDiagnosticProcessor(@NonNull WahooDiagnosticHost host, @NonNull CommandChannel commandChannel) {
        super(host);

        this.commandChannel = commandChannel;
        commandChannel.addListener(commandListener);

        // The sensor gets its enabled CLM type list as soon as the processor is built.
        updateEnabledClmTypes("connected");
    }

    /**
     * Initialized before the constructor body runs, so addListener in the constructor receives a
     * non-null listener.
     */
    @NonNull
    private final CommandListener commandListener = new CommandListener() {
        @MainThread
        @Override
        public void onData(@NonNull byte[] data) {
            WahooSensorDiagnosticProcessor.this.onClmMessage(data);
        }
    };

    @SuppressLint("StaticFieldLeak")
    @AnyThread
    private void flush(@NonNull final String reason) {
        Log2.verbose(TAG, "flush because", reason);

        synchronized (buffer) {
            // Only one write task may run; the request is remembered and replayed from onComplete.
            if (buffer.flushTask != null) {
                Log2.verbose(TAG, "flush busy flushing");
                buffer.flushPending = true;
                return;
            }

            if (buffer.clmMessages.isEmpty()) {
                Log2.verbose(TAG, "flush no clmMessages");
                return;
            }

            // Returning here keeps the messages buffered for a later flush.
            if (buffer.tmpFileInfo == null) {
                Log2.error(TAG, "flush no clmTmpFileInfo");
                return;
            }

            // The copy is what the background task writes, because clmMessages keeps receiving new
            // lines under the lock while the write runs.
            final List<String> messages = new ArrayList<>(buffer.clmMessages);
            final int count = messages.size();
            buffer.clmMessages.clear();

            final boolean rotate = buffer.rotateRequired;
            buffer.rotateRequired = false;

            final Pair<TimeInstant, File> tmpInfo = buffer.tmpFileInfo;
            // Clearing tmpFileInfo makes the next appendClm start a new file while this task
            // finishes the old one.
            if (rotate) {
                buffer.tmpFileInfo = null;
            }

            Log2.verbose(TAG, "flush writing", count, "CLM messages");

            buffer.flushTask = new TimedAsyncTask<Void, Void, Void>(TAG, "flush") {
                @Override
                protected Void onBackground(Void[] nothing) {

                    // The true argument is passed so that lines are appended after what earlier
                    // flushes wrote to the same file.
                    final FileResult result = FileUtils.writeLines(tmpInfo.second, messages, true);

                    Log2.verboseOrError(TAG, result.isSuccess(), "flush writeLines", result);

                    // Upload registration comes only after the final write, on the background
                    // thread.
                    if (rotate) {
                        registerLogUpload(tmpInfo);
                    }

                    return null;
                }

                @Override
                protected void onComplete(Void i, boolean success) {
                    synchronized (buffer) {
                        // The time is stamped whether or not the write succeeded, which restarts
                        // the two-minute flush clock in appendClm.
                        buffer.lastSentTime = TimeInstant.now();

                        buffer.flushTask = null;

                        // The replayed flush runs inside this synchronized block, which Java
                        // monitors allow because they are reentrant.
                        if (buffer.flushPending) {
                            buffer.flushPending = false;
                            flush("flush pending");
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Triggered when a CLM style message is received from the sensor.
     * Buffers the message data for writing to file, and sends it to FIT for left power pedals.
     */
    private void onClmMessage(@NonNull byte[] data) {
        // Only the left power pedals device type produces FIT records; every message from any
        // device type is written to the file.
        if (getHost().getDeviceType() == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
            sendClmToFit(data);
        }

        appendClm(data);
    }

    /**
     * Runs on the flush task's background thread. Without a cloud device id (negative) or a
     * DeviceLogSyncManager instance, the file stays on disk unregistered.
     */
    @AnyThread
    private void registerLogUpload(@NonNull Pair<TimeInstant, File> nextTmpFileInfo) {
        WahooDiagnosticHost host = getHost();

        int sensorId = getSensorId();
        String deviceName = host.getDeviceName();
        int cloudDeviceId = StdCfgManager.getInstance().getCloudDeviceId(null, sensorId);
        if (cloudDeviceId < 0) {
            Log2.error(TAG, "registerLogUpload no cloudDeviceId");
            return;
        }

        String firmwareVersion = host.getFwuStatus().getFirmwareName();
        // A missing firmware name is sent as an empty string; the hardware version below is always
        // empty.
        if (firmwareVersion == null) {
            firmwareVersion = "";
        }

        String hardwareVersion = "";

        List<File> fileList = new ArrayList<>();
        fileList.add(nextTmpFileInfo.second);

        DeviceLogSyncManager deviceLogSyncManager = DeviceLogSyncManager.getInstanceIfExists();
        if (deviceLogSyncManager == null) {
            Log2.warn(TAG, "registerLogUpload not supported");
        } else {
            deviceLogSyncManager.registerLogUpload(fileList, nextTmpFileInfo.first, cloudDeviceId, deviceName, firmwareVersion, hardwareVersion, null, null);
        }
    }

    private void appendClm(@NonNull byte[] data) {
        synchronized (buffer) {
            if (buffer.tmpFileInfo == null) {
                File dir = FileManager.getInstance().getSensorLogsDir(false);
                // Without a logs directory the message is dropped and nothing is buffered.
                if (dir == null) {
                    Log2.error(TAG, "onClmMessage FS error");
                    return;
                }

                TimeInstant now = TimeInstant.now();

                String filename = FileManager.formatTimestampedName(now, "CLM.txt");
                File clmTmpFile = new File(dir, filename);
                buffer.tmpFileInfo = new Pair<>(now, clmTmpFile);

                Log2.debug(TAG, "onClmMessage creating clmTmpFile", clmTmpFile);
            }

            final String encodedHexString = CruxClmHexEncoder.encodedHexStringFromByteArray(data);
            buffer.clmMessages.add(encodedHexString);

            TimeInstant current = TimeInstant.now();

            boolean tooLongSinceLastSend = false;

            if (buffer.lastSentTime != null) {
                // Example: a message 2.5 minutes after lastSentTime gives a difference above 2 and
                // forces a flush. While lastSentTime is null, only the size limit can trigger one.
                double diffMins = current.minutesSinceEpoch() - buffer.lastSentTime.minutesSinceEpoch();
                tooLongSinceLastSend = (diffMins > 2);
            }

            // Flush if we're buffering too much, or if it's been too long since last sent.
            if (buffer.clmMessages.size() > 50 || tooLongSinceLastSend) {
                // More than 50 means the 51st buffered line triggers the flush; the reason text is
                // the same for the time trigger.
                flush("buffer full");
            }
        }
    }

    private void sendClmToFit(@NonNull byte[] data) {
        final long timestamp = TimeInstant.currentMillis();
        final int deviceIndex = getHost().getFitDeviceIndex();
        final ClmMessage message = new ClmMessage(timestamp, data);

        // With a known device index the record is published at once and never queued.
        if (deviceIndex >= 0) {
            message.deviceIndex = deviceIndex;
            publishRecord(message);

        } else {
            synchronized (buffer) {
                buffer.fitQueue.add(message);

                // Remove old messages
                for (Iterator<ClmMessage> iterator = buffer.fitQueue.iterator(); iterator.hasNext(); ) {
                    final ClmMessage queuedMessage = iterator.next();
                    final long ts = queuedMessage.timestamp;
                    final long age = timestamp - ts;

                    // Ages are measured against the new message, which has age 0 and is kept.
                    // Queued messages older than 600,000 ms, or stamped later than the new one,
                    // are dropped.
                    if (age < 0 || age > TimeUnit.MINUTES.toMillis(10)) {
                        Log2.verbose(TAG, "sendClmToFit removing", queuedMessage);
                        iterator.remove();
                    }
                }
            }
        }
    }

    @AnyThread
    private void updateEnabledClmTypes(@NonNull String reason) {
        synchronized (buffer) {
            Log2.verbose(TAG, "updateEnabledClmTypes because", reason);

            final List<Integer> enabledClmTypes;

            if (buffer.enabled) {
                int sensorId = getSensorId();
                StdCfgManager stdCfgManager = StdCfgManager.getInstance();
                // Example: a list last updated 5 hours ago gives 18,000,000 ms, above the
                // 14,400,000 ms limit, so an empty list is sent instead.
                final long sensorCfgUpdateTime = stdCfgManager.getSensorUpdateTime(SettingKey.ENABLED_CLM_TYPES, sensorId);
                long currentTimeInMillis = TimeInstant.currentMillis();
                long diff = currentTimeInMillis - sensorCfgUpdateTime;

                if (diff < TimeUnit.HOURS.toMillis(4)) {
                    enabledClmTypes = stdCfgManager.getSensorEnabledClmTypes(null, sensorId);
                } else {
                    // Config too old: send an empty list of CLM types
                    Log2.warn(TAG, "updateEnabledClmTypes CLM Types cfg too old", diff);
                    enabledClmTypes = new ArrayList<>();
                }

                // Sending the list also restarts the time-based flush clock.
                buffer.lastSentTime = TimeInstant.now();
            } else {
                Log2.warn(TAG, "updateEnabledClmTypes CLM disabled");
                enabledClmTypes = new ArrayList<>();
            }

            // The payload is sent even when CLM is disabled; it is then an empty list.
            boolean sent = commandChannel.sendPayload(enabledClmTypes);

            Log2.verboseOrError(TAG, sent, "updateEnabledClmTypes sendSetEnabledClmTypes", enabledClmTypes.size(), LogFormat.okOrFailed(sent));
        }
    }

    @Override
    public void onUpdate(long now) {
        // The file size is checked only when now is a multiple of 60. This only marks the file for
        // rotation; the next flush does the rotating.
        if (now % 60 == 0) {
            synchronized (buffer) {
                if ((buffer.tmpFileInfo != null) && buffer.tmpFileInfo.second.length() > maxFileSize()) {
                    Log2.verbose(TAG, "onPoll max size reached, rotate required");
                    buffer.rotateRequired = true;
                }
            }
        }
    }

    @Override
    public void onReset() {
        // After a reset the listener is registered again; the current file is then rotated and any
        // buffered lines flushed.
        commandChannel.addListener(commandListener);

        synchronized (buffer) {
            buffer.rotateRequired = true;
            flush("sensor released");
        }
    }

    @Override
    public void onSessionChanged(@NonNull SettingKey key) {
        switch (key) {
            case ENABLED_CLM_TYPES: {
                Log2.verbose(TAG, "<< onSensorCfgChanged ENABLED_CLM_TYPES");
                updateEnabledClmTypes("enabled CLM Types changed");
                break;
            }
            default: {
                // Ignored
            }
        }
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void onSensorData(int from, int to, int event) {
        // On event value 0, queued FIT messages get the current device index and are published in
        // arrival order. A negative index returns early and leaves the queue intact.
        if (event == 0) {
            final int deviceIndex = getHost().getFitDeviceIndex();
            if (deviceIndex < 0) {
                Log2.error(TAG, "onWorkoutStateChanged unexpected fitDeviceIndex=" + deviceIndex);
                return;
            }
            synchronized (buffer) {
                for (ClmMessage message : buffer.fitQueue) {
                    message.deviceIndex = deviceIndex;
                    publishRecord(message);
                }
                buffer.fitQueue.clear();
            }
        }
    }

    @NonNull
    @Override
    protected WahooDiagnosticHost getHost() {
        return (WahooDiagnosticHost) super.getHost();
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        return null;
    }

    public boolean isClmEnabled() {
        synchronized (buffer) {
            return buffer.enabled;
        }
    }

    @AnyThread
    public void setClmEnabled(boolean enabled) {
        // The list is resent first, and is empty when disabled. Disabling then rotates and flushes
        // the file, while enabling restarts the time-based flush clock.
        synchronized (buffer) {
            buffer.enabled = enabled;

            updateEnabledClmTypes("setClmEnabled");

            if (!enabled) {
                buffer.rotateRequired = true;
                flush("set clm disabled");
            } else {
                buffer.lastSentTime = TimeInstant.now();
            }
        }
    }

    protected int maxFileSize() {
        // 5e6 is 5,000,000 bytes; onUpdate compares the current file's length against it, and a
        // subclass may override it.
        return (int) 5e6;  // 5Mb
    }

    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
        super.onConnectionStateChanged(connectionState);

        switch (connectionState) {
            case CONNECTED: {
                // A reconnect resends the enabled type list, which the sensor needs again after
                // the link drops.
                updateEnabledClmTypes("reconnected");
                break;
            }

            // On disconnect, CLM is re-enabled for the next connection and the current file is
            // rotated and flushed.
            case DISCONNECTED:
            case DISCONNECTING: {
                synchronized (buffer) {
                    Log2.info(getName2(), "onConnectionStateChanged clm enabling");
                    buffer.enabled = true;
                    buffer.rotateRequired = true;
                    flush("sensor disconnecting");
                }
                break;
            }
            default:
                break;
        }
    }
}
