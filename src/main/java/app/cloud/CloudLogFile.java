/*
 * Describes one log file whose name encodes the app name, start time and tags in the form
 * appName-start-tags-.suffix. The public constructor builds that name from its parts. fromFile
 * parses an existing file's name back into the same fields and takes the end time from the file's
 * last-modified time. Hyphens separate the fields, so hyphens in app names and tags are replaced
 * with spaces. All times use a single GMT formatter, which every user locks, since
 * SimpleDateFormat is not thread-safe.
 */
package app.cloud;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;

import app.log.Log2;
import app.units.TimeInstant;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

public class CloudLogFile {

    private static class NotALogFilenameException extends Exception {

        NotALogFilenameException(@NonNull String s) {
            super(s);
        }
    }

    @NonNull
    private static final String TAG = "CloudLogFileApp";

    @NonNull
    private final String appName;

    @NonNull
    private final TimeInstant startTime;

    /**
     * getTags returns this set itself rather than a copy, so changes made through it also change
     * getTagsString and getDisplayName.
     */
    @NonNull
    private final CopyOnWriteArraySet<String> tags;

    @Nullable
    private TimeInstant endTime;

    @NonNull
    private final File file;

    public CloudLogFile(@NonNull File path,
                        @NonNull String appName,
                        @NonNull TimeInstant startTime,
                        @Nullable TimeInstant endTime,
                        @NonNull String suffix,
                        @Nullable Set<String> tags) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.appName = sanitize(appName);

        if (tags != null) {
            this.tags = copyTags(tags);
        } else {
            this.tags = new CopyOnWriteArraySet<>();
        }

        final String startTimeText;
        synchronized (DATE_FORMAT) {
            startTimeText = startTime.formatWith(DATE_FORMAT);
        }
        final String tagsText = getTagsString();

        // For app name "my-app" with tags a and b and suffix log, the name is "my
        // app-<start>-a,b-.log"; with no tags the third field is "?", so it is never empty.
        final String filename = this.appName + "-" + startTimeText + "-" + (tagsText.isEmpty() ? "?" : tagsText) + "-." + suffix;

        file = new File(path, filename);
    }

    @NonNull
    private static String sanitize(@NonNull String s) {
        // Empty input becomes "?", so an empty app name or tag still yields a visible field
        // between the hyphens.
        String out = s.replace('-', ' ');
        return out.isEmpty() ? "?" : out;
    }

    @NonNull
    private static CopyOnWriteArraySet<String> copyTags(@NonNull Set<String> tags) {
        CopyOnWriteArraySet<String> out = new CopyOnWriteArraySet<>();
        for (String tag : tags) {
            out.add(sanitize(tag));
        }
        return out;
    }

    @Nullable
    @AnyThread
    public static CloudLogFile fromFile(@NonNull File file) {
        try {
            return new CloudLogFile(file);
        } catch (NotALogFilenameException ex) {
            Log2.error(CloudLogFile.TAG, "fromFile NotALogFilenameException", ex);
            ex.printStackTrace();
        }
        return null;
    }

    private CloudLogFile(@NonNull File file) throws NotALogFilenameException {
        final String filename = file.getName();
        // A name built by the public constructor splits into app, start, tags and ".suffix"; only
        // the first three are read, so fewer than three parts means the name doesn't follow the
        // pattern.
        String parts[] = filename.split("-");
        if (parts.length < 3) {
            throw new NotALogFilenameException("Incorrect '-' count " + parts.length + " " + filename);
        }
        appName = parts[0];
        final String startTimeText = parts[1];
        final String tagsText = parts[2];
        tags = new CopyOnWriteArraySet<>();
        // The "?" written for an empty tag set reads back as no tags; blank pieces between commas
        // are dropped.
        if (!tagsText.equals("?")) {
            for (String tag : TextUtils.split(tagsText, ",")) {
                tag = tag.trim();
                if (!tag.isEmpty()) {
                    tags.add(tag);
                }
            }
        }

        final TimeInstant startTime2;
        final TimeInstant endTime2;
        synchronized (DATE_FORMAT) {
            startTime2 = TimeInstant.parseWith(DATE_FORMAT, startTimeText);
            // A null parse result means the second field isn't a start time in the
            // yyyyMMdd_HHmmss.SSS form, so the file is rejected.
            if (startTime2 == null) {
                throw new NotALogFilenameException("Incorrect start time " + file);
            }
            endTime2 = TimeInstant.ofMillis(file.lastModified());
        }
        this.startTime = startTime2;
        // The field has not been assigned in this constructor, so for a parsed file the end time
        // is always the file's last-modified time.
        if (endTime == null) {
            endTime = endTime2;
        }
        this.file = file;
    }

    @NonNull
    public String getDisplayName() {
        final String tagsText = getTagsString();
        // Falls back to the file name when there are no tags.
        return (tagsText.isEmpty() ? getFileName() : tagsText);
    }

    @Nullable
    public String getEndTimeText() {
        if (endTime == null) {
            return null;
        } else {
            synchronized (DATE_FORMAT) {
                return endTime.formatWith(DATE_FORMAT);
            }
        }
    }

    public @NonNull File getFile() {
        return file;
    }

    public @NonNull String getFileName() {
        return file.getName();
    }

    public @NonNull String getTagsString() {
        final String s = TextUtils.join(",", getTags());
        return (s == null ? "" : s);
    }

    public @NonNull TimeInstant getStartTime() {
        return startTime;
    }

    public long getStartMillis() {
        return startTime.getEpochMillis();
    }

    public @NonNull String getStartTimeText() {
        synchronized (DATE_FORMAT) {
            return startTime.formatWith(DATE_FORMAT);
        }
    }

    @NonNull
    public Set<String> getTags() {
        return tags;
    }

    @NonNull
    @Override
    public String toString() {
        return "CloudLogFileApp [" + startTime + " " + file + "]";
    }

    //
    // Helper
    //

    @NonNull
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.US);

    static {
        // use GMT !!
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

}
