/*
 * Holds a ROM update state as one int plus the current and recommended version strings, and moves
 * it between components through intent extras: writeToIntent stores the three values under fixed
 * keys and fromIntent reads them back. Negative codes name discrete states, while 0 to 100 is a
 * progress percentage, and both describe and getStatusCategory test that range before the named
 * codes. Instances are immutable and compare by all three fields.
 */
package app.launcher;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RomStatus {

    /**
     * Discrete states use consecutive negative codes from -10 to -1, so they never collide with
     * the 0 to 100 progress range.
     */
    public final static int CHECKING            = -10;
    public final static int ERROR               = -9;
    public final static int READY_TO_INSTALL    = -8;
    public final static int PACKAGE_ERROR       = -7;
    public final static int IO_ERROR            = -6;
    public final static int NETWORK_ERROR       = -5;
    public final static int DOWNLOAD_FAILED     = -4;
    public final static int READY_TO_DOWNLOAD   = -3;
    public final static int UP_TO_DATE          = -2;
    public final static int UNKNOWN             = -1;
    // 0..100 is a progress percentage

    @Nullable
    private final String currentVersion;
    @Nullable
    private final String recommendedVersion;         // null if unknown

    private final int    status;

    public RomStatus(int status,
                     @Nullable String currentVersion,
                     @Nullable String recommendedVersion) {
        this.currentVersion = currentVersion;
        this.recommendedVersion = recommendedVersion;
        this.status = status;
    }

    @NonNull
    static RomStatus fromIntent(@NonNull Intent intent) {
        // A missing status extra yields UNKNOWN and a missing version extra yields null, so an
        // intent written by writeToIntent with null versions reads back with the same nulls.
        int status = intent.getIntExtra("romStatus", UNKNOWN);
        String currentVersion = intent.getStringExtra("currentVersion");
        String recommendedVersion = intent.getStringExtra("recommendedVersion");
        return new RomStatus(status, currentVersion, recommendedVersion);
    }

    private static String describe(int status) {
        // Checked first, so a value such as 42 prints as 42% rather than falling to the default
        // case.
        if (status >= 0 && status <= 100) {
            return status + "%";
        }

        switch (status) {
            case CHECKING:
                return "CHECKING";
            case ERROR:
                return "ERR";
            case READY_TO_INSTALL:
                return "RDY_TO_INSTALL";
            case PACKAGE_ERROR:
                return "PKG_ERR";
            case IO_ERROR:
                return "IO_ERR";
            case NETWORK_ERROR:
                return "NW_ERR";
            case DOWNLOAD_FAILED:
                return "RDY_TO_DL_FAIL";
            case READY_TO_DOWNLOAD:
                return "RDY_TO_DL";
            case UP_TO_DATE:
                return "UP-TO-DATE";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                // Codes outside both ranges, for example 150 or -11, print as a question mark
                // followed by the raw number.
                return "? " + status;
        }
    }

    @Nullable
    public String getCurrentVersion() {
        return currentVersion;
    }

    @Nullable
    public String getRecommendedVersion() {
        return recommendedVersion;
    }

    public int getStatus() {
        return status;
    }

    /**
     * @return an ordered category for displaying status to user
     */
    public int getStatusCategory() {
        // The returned number orders states for display rather than following the status codes:
        // checking 1, up to date 2, progress 3, ready to download 4, ready to install 5; every
        // error code, UNKNOWN and any out-of-range value give 0.
        if (status >= 0 && status <= 100) return 3;           // Progress
        if (status == UP_TO_DATE)         return 2;           // Up to date
        if (status == READY_TO_DOWNLOAD)  return 4;           // Ready to download
        if (status == READY_TO_INSTALL)   return 5;           // Ready to install
        if (status == CHECKING)           return 1;           // Checking
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (RomStatus.class != obj.getClass())
            return false;
        RomStatus other = (RomStatus) obj;
        if (currentVersion == null) {
            if (other.currentVersion != null)
                return false;
        } else if (!currentVersion.equals(other.currentVersion))
            return false;
        if (status != other.status)
            return false;
        if (recommendedVersion == null) {
            if (other.recommendedVersion != null)
                return false;
        } else if (!recommendedVersion.equals(other.recommendedVersion))
            return false;
        return true;
    }

    void writeToIntent(@NonNull Intent intent) {
        intent.putExtra("currentVersion", currentVersion);
        // Leaving out a null recommended version still reads back as null, because fromIntent's
        // getStringExtra returns null for an absent key.
        if (recommendedVersion != null) {
            intent.putExtra("recommendedVersion", recommendedVersion);
        }
        intent.putExtra("romStatus", status);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal instances always hash
        // alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((currentVersion == null) ? 0 : currentVersion.hashCode());
        result = prime * result + status;
        result = prime * result + ((recommendedVersion == null) ? 0 : recommendedVersion.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "BLauncherRomStatus [current=" + currentVersion
                + ", recommended=" + recommendedVersion
                + ", romStatus=" + status
                + " " + describe(status) + "]";
    }

}
