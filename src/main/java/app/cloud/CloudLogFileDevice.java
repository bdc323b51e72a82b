/*
 * Describes one device log file whose metadata lives entirely in its file name, so a directory
 * listing is enough to rebuild each entry. The public constructor joins start time, device id,
 * config id, key, fallback name, label, extra and a suffix with '-'. Before joining, it turns any
 * '-' inside the text fields into spaces so splitting stays aligned. fromFile reverses this and
 * returns null for names that do not split into at least seven parts with a parsable time and
 * integer id. The shared timestamp format is used only under its own lock.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimeInstant;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class CloudLogFileDevice {

    @NonNull
    private static final String TAG = "CloudLogFileDevice";

    @NonNull
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.US);

    static {
        TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private final int deviceId;

    @Nullable
    private String label;

    @NonNull
    private final TimeInstant startTime;

    @Nullable
    private TimeInstant endTime;

    @NonNull
    private final File file;

    @NonNull
    private final String configId;

    @NonNull
    private final String key;

    @NonNull
    private final String fallbackName;

    @Nullable
    private String extra;

    public CloudLogFileDevice(@NonNull File ldfDir,
                              @NonNull TimeInstant startTime,
                              @Nullable TimeInstant endTime,
                              int deviceId,
                              @NonNull String configId,
                              @NonNull String key,
                              @NonNull String fallbackName,
                              @Nullable String label,
                              @Nullable String configIdDetail,
                              @Nullable String extra) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceId = deviceId;
        this.configId = sanitize(configId);
        this.key = sanitize(key);
        this.fallbackName = sanitize(fallbackName);
        // A null label or extra is written into the name as the text "null", which the parsing
        // constructor maps back to null.
        this.label = label == null ? null : label.replace('-', ' ');
        this.extra = extra == null ? null : extra.replace('-', ' ');

        final String startTimeString;
        final String suffix;

        synchronized (TIMESTAMP_FORMAT) {
            startTimeString = startTime.formatWith(TIMESTAMP_FORMAT);
            // configIdDetail is appended without dash replacement; any '-' in it only adds parts
            // beyond the seven the parser reads.
            suffix = configIdDetail == null ? "" : configIdDetail;
        }

        // The file name carries the fields separated by '-', read back by the File constructor
        final String fileName = startTimeString + "-" + deviceId + "-" + this.configId + "-" + this.key + "-" + this.fallbackName + "-" + this.label + "-" + this.extra + "-" + suffix;
        // Example: with configId "a-b", key "" and no label, the name holds "a b", "?" and "null"
        // in the config, key and label fields.
        this.file = new File(ldfDir, fileName);
    }

    @NonNull
    private static String sanitize(@NonNull String val) {
        final String sanitized = val.replace('-', ' ');
        // An empty value becomes "?" so the field is never blank between dashes; getName treats
        // "?" as no name.
        return sanitized.isEmpty() ? "?" : sanitized;
    }

    private static class NotALogFilenameException extends Exception {
        NotALogFilenameException(@NonNull String msg) {
            super(msg);
        }
    }

    private CloudLogFileDevice(@NonNull File file) throws NotALogFilenameException {
        final String fileName = file.getName();
        // String.split drops trailing empty parts, so a name ending in an empty suffix yields
        // exactly seven.
        final String[] dashSplit = fileName.split("-");

        final int len = dashSplit.length;
        if (len < 7) {
            throw new NotALogFilenameException("Incorrect '-' count " + len + " " + fileName);
        }

        final String startTimeString;
        final TimeInstant lastModifiedTime;
        final String deviceIdString;
        final String labelString;
        final String extraString;

        startTimeString = dashSplit[0];
        deviceIdString = dashSplit[1];
        configId = dashSplit[2];
        key = dashSplit[3];
        fallbackName = dashSplit[4];
        labelString = dashSplit[5];
        extraString = dashSplit[6];

        final TimeInstant startTime;
        synchronized (TIMESTAMP_FORMAT) {
            startTime = TimeInstant.parseWith(TIMESTAMP_FORMAT,startTimeString);

            if (startTime == null) {
                throw new NotALogFilenameException("Incorrect start time " + file);
            }

            // File.lastModified gives 0 when the file does not exist or cannot be read.
            lastModifiedTime = TimeInstant.ofMillis(file.lastModified());
        }

        final int deviceId;

        try {
            deviceId = Integer.parseInt(deviceIdString);
        } catch (NumberFormatException e) {
            Log2.e(TAG, "fromFile invalid cloudDeviceId", deviceIdString);
            throw new NotALogFilenameException("Incorrect cloudDeviceId " + file);
        }

        this.startTime = startTime;
        this.deviceId = deviceId;
        // A label that really reads "null" also comes back as null.
        this.label = (labelString.equals("null")) ? null : labelString;
        this.file = file;

        // The field is still unset at this point, so a parsed instance always uses the file's
        // last-modified time as its end.
        if (endTime == null) {
            endTime = lastModifiedTime;
        }

        this.extra = (extraString.equals("null")) ? null : extraString;
    }

    @Nullable
    @androidx.annotation.AnyThread
    public static CloudLogFileDevice fromFile(@NonNull File file) {
        // Any name that fails the checks is logged and yields null rather than an exception.
        try {
            return new CloudLogFileDevice(file);
        } catch (NotALogFilenameException e) {
            Log2.e(TAG, "fromFile NotALogFilenameException", e);
            e.printStackTrace();
            return null;
        }
    }

    public int getDeviceId() {
        return deviceId;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @NonNull
    public String getName() {
        // Parsed names can hold an empty fallback field, so both an empty value and the "?"
        // placeholder fall back to the file name.
        if (!fallbackName.isEmpty() && !fallbackName.equals("?")) {
            return fallbackName;
        } else {
            return getFileName();
        }
    }

    @Nullable
    public String getEndTimeString() {
        final String endTimeString;
        synchronized (TIMESTAMP_FORMAT) {
            // Only instances built with a null endTime return null here.
            if (this.endTime == null) {
                return null;
            }
            endTimeString = this.endTime.formatWith(TIMESTAMP_FORMAT);
        }
        return endTimeString;
    }

    @NonNull
    public File getFile() {
        return file;
    }

    @NonNull
    public String getFileName() {
        return file.getName();
    }

    @Nullable
    public String getExtra() {
        return extra;
    }

    @NonNull
    public String getConfigId() {
        return configId;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    @NonNull
    public TimeInstant getStartTime() {
        return startTime;
    }

    public long getStartTimeMs() {
        return startTime.getEpochMillis();
    }

    @NonNull
    public String getStartTimeString() {
        synchronized (TIMESTAMP_FORMAT) {
            return startTime.formatWith(TIMESTAMP_FORMAT);
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "CloudLogFileDevice " + "[startTimeMs=" + startTime +
                " " + file + "]";
    }

}
