package app.firmware;

import android.content.Context;

import androidx.annotation.h0;
import androidx.annotation.i0;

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
    @h0
    private static final String TAG = "FirmwareVersion";

    @h0
    private static PrefixLogger LOG = new PrefixLogger(TAG);

    @h0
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

    @h0
    private final String name;

    @i0
    private final String password;

    @h0
    private final String directory;

    @h0
    private final String vendor;

    @h0
    private final String versionName;

    private final int simpleVersion;

    @h0
    private final String comment;

    private final boolean current;

    private final boolean beta;

    private final String url;

    @h0
    private static String shortVersion(@h0 String version) {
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

    private FirmwareVersion(@h0 final String name, @h0 final String directory, @h0 final
    String vendor, @h0 final String versionName, final int simpleVersion, final String comment,
                            final boolean current, final boolean beta,
                            @i0 final String password) {
        this.name = name.trim();
        this.directory = directory.trim();
        this.vendor = vendor.trim();
        // The stored name is the shortened form, so matches, the URL, getFile and the sort order
        // all use it.
        this.versionName = shortVersion(versionName);
        this.simpleVersion = simpleVersion;
        this.comment = comment.trim();
        this.current = current;
        this.beta = beta;
        this.password = password;
        // Built from the trimmed fields; a password adds the private path segment. getUrl appends
        // the file extension.
        this.url = BASE_URL
                + this.directory
                + "/"
                + (password != null ? "/private/" : "")
                + this.name
                + '_'
                + this.vendor
                + "."
                + this.versionName;
    }

    @h0
    public String getComment() {
        return comment;
    }

    @h0
    public String getDirectory() {
        return directory;
    }

    @h0
    public File getFile(@h0 Context context, @h0 FileType fileType) {
        StringBuilder filepath = new StringBuilder();
        // Path shape: dataDir/directory/name_vendor.versionName plus ".bin" or ".WFFirmware".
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

    @h0
    public String getUrl(@h0 FileType fileType) {
        switch (fileType) {
            case BIN:
                return url + ".bin";
            case WFFIRMWARE:
                return url + ".WFFirmware";
            default:
                throw new AssertionError("Unexpected enum constant " + fileType);
        }
    }

    @h0
    public String getName() {
        return name;
    }

    @i0
    public String getPassword() {
        return password;
    }

    @h0
    public String getVendor() {
        return vendor;
    }

    @h0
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
     * Matches on the exact shortened name, or else on the numeric simple version. -1 on either
     * side means there is no code, so "-1" never matches by code.
     */
    public boolean matches(@h0 String versionNameOrCode) {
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

    @h0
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

    @i0
    public static List<FirmwareVersion> parseList(String json) {
        // Strips a trailing comma before } or ] so lenient lists still parse, e.g. [{"a":1,}]
        // becomes [{"a":1}].
        String xjson = json.replaceAll(",\\s*?\\}", "\\}");
        xjson = xjson.replaceAll(",\\s*?\\]", "\\]");

        try {
            JSONArray jsonArray = new JSONArray(xjson);

            List<FirmwareVersion> rv = new ArrayList<>();

            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // A bad element is logged and skipped; the remaining elements are still parsed.
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String firmwareName = jsonObject.getString("firmware_name");
                    String firmwareDirectory = jsonObject.getString("firmware_directory");
                    String firmwareVendor = jsonObject.getString("firmware_vendor");
                    String firmwareVersion = jsonObject.getString("firmware_version");
                    String firmwareComment = jsonObject.getString("firmware_comment");
                    // A missing simple version becomes -1, which turns off code matching in
                    // matches.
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

            // This is a plain string comparison, so "1.10.0" sorts before "1.9.0".
            Collections.sort(rv, new Comparator<FirmwareVersion>() {
                @Override
                public int compare(@h0 FirmwareVersion lhs, @h0 FirmwareVersion rhs) {
                    return lhs.getVersionName().compareTo(rhs.getVersionName());
                }
            });

            return rv;

        } catch (JSONException e) {
            LOG.error("fromJson failed to parse JSON array", e.getMessage());
            e.printStackTrace();
            // null only when the array itself fails to parse; an array whose elements all fail
            // gives an empty list.
            return null;
        }
    }

}
