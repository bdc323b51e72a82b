/*
 * Represents one entry of the downloaded firmware list and parses that list. parseList removes
 * trailing commas, builds one entry per JSON object, skips objects missing required keys and sorts
 * the rest by version name. The constructor normalises names and derives the download URL base,
 * which has a private segment when a password is present. getFile builds a matching local path
 * under the app's data directory, and both add an extension chosen by FileType. matches accepts
 * either the version name or the numeric simple code.
 */
package app.firmware;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import app.util2.TypeConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A version of firmware available for download as retrieved from the internet.
 */
public class FirmwareVersion {
    @NonNull
    private static final String TAG = "FirmwareVersion";

    @NonNull
    private static PrefixLogger LOG = new PrefixLogger(TAG);

    @NonNull
    private static final String BASE_URL = "https://update.vendor.example/";

    public enum FileType {
        /**
         * The bin file.
         */
        BIN,

        /**
         * The firmware file.
         */
        WFFIRMWARE
    }

    @NonNull
    private final String name;

    @Nullable
    private final String password;

    @NonNull
    private final String directory;

    @NonNull
    private final String vendor;

    @NonNull
    private final String versionName;

    /**
     * -1 means the list entry had no usable firmware_version_simple, which is the optInt default
     * in parseList. In that case matches compares names only.
     */
    private final int simpleVersion;

    @NonNull
    private final String comment;

    private final boolean current;

    private final boolean beta;

    /**
     * Holds no extension; getUrl appends ".bin" or ".WFFirmware".
     */
    private final String url;

    @NonNull
    private static String shortVersion(@NonNull String version) {
        String[] parts = version.split("\\.");
        if (parts.length == 4) {
            return new StringBuilder()
                    .append(parts[1])
                    .append('.')
                    .append(parts[2])
                    .append('.')
                    .append(parts[3]).
                            toString();
        }
        return version;
    }

    private FirmwareVersion(@NonNull final String name, @NonNull final String directory, @NonNull final
    String vendor, @NonNull final String versionName, final int simpleVersion, final String comment,
                            final boolean current, final boolean beta,
                            @Nullable final String password) {
        this.name = name.trim();
        this.directory = directory.trim();
        this.vendor = vendor.trim();
        this.versionName = shortVersion(versionName);
        this.simpleVersion = simpleVersion;
        this.comment = comment.trim();
        this.current = current;
        this.beta = beta;
        this.password = password;
        // Example: directory "fw", name "X", vendor "V", version "1.2.18" and any non-null
        // password give BASE_URL + "fw/private/X_V.1.2.18". Only whether a password is present
        // matters, not its value.
        this.url = BASE_URL
                + this.directory
                + "/"
                + (password != null ? "private/" : "")
                + this.name
                + '_'
                + this.vendor
                + "."
                + this.versionName;
    }

    @NonNull
    public String getComment() {
        return comment;
    }

    @NonNull
    public String getDirectory() {
        return directory;
    }

    @NonNull
    public File getFile(@NonNull Context context, @NonNull FileType fileType) {
        // Mirrors the URL layout without the private segment. Example: dataDir/fw/X_V.1.2.18.bin
        // for BIN.
        StringBuilder filepath = new StringBuilder();
        filepath.append(context.getApplicationInfo().dataDir);
        filepath.append('/');
        filepath.append(directory);
        filepath.append('/');
        filepath.append(name);
        filepath.append('_');
        filepath.append(vendor);
        filepath.append('.');
        filepath.append(versionName);

        switch (fileType) {
            case BIN:
                filepath.append(".bin");
                break;
            case WFFIRMWARE:
                filepath.append(".WFFirmware");
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + fileType);
        }
        return new File(filepath.toString());
    }

    @NonNull
    public String getUrl(@NonNull FileType fileType) {
        switch (fileType) {
            case BIN:
                return url + ".bin";
            case WFFIRMWARE:
                return url + ".WFFirmware";
            default:
                throw new AssertionError("Unexpected enum constant " + fileType);
        }
    }

    @NonNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @NonNull
    public String getVendor() {
        return vendor;
    }

    @NonNull
    public String getVersionName() {
        return versionName;
    }

    public int getSimpleVersion() {
        return simpleVersion;
    }

    public boolean isBeta() {
        return beta;
    }

    public boolean isCurrent() {
        return current;
    }

    /**
     * Example: with versionName "1.2.18" and simpleVersion 42, "1.2.18" and "42" match, while
     * "1.2" does not. An input that is not an integer parses to the default -1 and never matches
     * by code.
     */
    public boolean matches(@NonNull String versionNameOrCode) {
        if (versionName.equals(versionNameOrCode)) {
            return true;
        }

        if (simpleVersion == -1) {
            return false;
        }

        int code = TypeConverter.parseIntOrDefault(versionNameOrCode, -1);
        if (code == -1) {
            return false;
        }

        return code == simpleVersion;
    }

    @NonNull
    @Override
    public String toString() {
        return "FirmwareVersion [" + "mName=" + name
                + ", mDirectory=" + directory
                + ", mVendor=" + vendor
                + ", mVersionName=" + versionName
                + ", mComment=" + comment
                + ", mIsCurrentVersion=" + current
                + ", mIsBetaVersion=" + beta
                + ']';
    }

    @Nullable
    public static List<FirmwareVersion> parseList(String json) {
        // Trailing commas before a closing brace or bracket are removed so strict JSON parsing
        // accepts them. For example, [{"a":1,}, ] becomes [{"a":1}].
        String xjson = json.replaceAll(",\\s*?\\}", "\\}");
        xjson = xjson.replaceAll(",\\s*?\\]", "\\]");

        try {
            JSONArray jsonArray = new JSONArray(xjson);

            List<FirmwareVersion> rv = new ArrayList<>();

            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // Each element has its own try, so a missing or mistyped required key skips only
                // that element. The optional flags default to false, the password to null and the
                // simple code to -1.
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String firmwareName = jsonObject.getString("firmware_name");
                    String firmwareDirectory = jsonObject.getString("firmware_directory");
                    String firmwareVendor = jsonObject.getString("firmware_vendor");
                    String firmwareVersion = jsonObject.getString("firmware_version");
                    String firmwareComment = jsonObject.getString("firmware_comment");
                    int firmwareVersionSimple = jsonObject.optInt("firmware_version_simple", -1);
                    boolean firmwareCurrentVersion = false;
                    if (jsonObject.has("firmware_current_version")) {
                        firmwareCurrentVersion = jsonObject.getBoolean("firmware_current_version");
                    }
                    boolean firmwareBetaVersion = false;
                    if (jsonObject.has("firmware_beta_version")) {
                        firmwareBetaVersion = jsonObject.getBoolean("firmware_beta_version");
                    }

                    String firmwarePassword = null;
                    if (jsonObject.has("firmware_password")) {
                        firmwarePassword = jsonObject.getString("firmware_password");
                    }

                    FirmwareVersion ri = new FirmwareVersion(firmwareName,
                            firmwareDirectory,
                            firmwareVendor,
                            firmwareVersion,
                            firmwareVersionSimple,
                            firmwareComment,
                            firmwareCurrentVersion,
                            firmwareBetaVersion,
                            firmwarePassword);

                    rv.add(ri);

                } catch (JSONException e) {
                    LOG.error("fromJson failed to parse JSON element", e.getMessage());
                    e.printStackTrace();
                }
            }

            // The comparison is plain string order, so "1.10.0" sorts before "1.9.0". This order
            // is what first-match searches over the list see.
            Collections.sort(rv, new Comparator<FirmwareVersion>() {
                @Override
                public int compare(@NonNull FirmwareVersion lhs, @NonNull FirmwareVersion rhs) {
                    return lhs.getVersionName().compareTo(rhs.getVersionName());
                }
            });

            return rv;

        } catch (JSONException e) {
            // Only a payload that is not a JSON array reaches here; the caller receives null
            // rather than a list.
            LOG.error("fromJson failed to parse JSON array", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

}
