/*
 * Immutable value naming a signed-in cloud user by server id, login token and environment type,
 * plus static helpers for request headers and an environment check. Instances compare and hash on
 * all three fields, so the same server id under another token or environment is a different key.
 * getCurrent takes the id from the StdCloudManager singleton when one exists.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.data_types.CruxAppProfileType;

import app.config2.StdCfgManager;
import app.config2.StdDeviceIdManager;

public class CloudId {

    private static final String TYPE_NAME = "CloudId";

    private final int serverId;

    @NonNull
    private final String token;

    private final int type;

    public CloudId(int serverId, @NonNull String token, int type) {
        this.serverId = serverId;
        this.token = token;
        this.type = type;
    }

    /**
     * @return the cloud id of the cloud manager, or null if there is no cloud manager
     */
    @Nullable
    public static CloudId getCurrent() {
        StdCloudManager stdCloudManager = StdCloudManager.getInstance();
        return (stdCloudManager != null) ? stdCloudManager.getCloudId() : null;
    }

    /**
     * Returns four strings as alternating header name and value. The user token goes in unchanged,
     * so a null token leaves a null value in the second slot.
     */
    @NonNull
    public static String[] buildHeaders(@Nullable String userToken) {
        return new String[]
                {
                        "WF-USER-TOKEN", userToken,
                        "User-Agent", StdDeviceIdManager.getInstance().getUserAgent()
                };
    }

    /**
     * Environment type 1 returns true without reading configuration. Any other type depends on
     * whether the configured app profile counts as beta-plus.
     */
    public static boolean isBetaPlusAllowed(int environmentType) {
        if (environmentType == 1) {
            return true;
        } else {
            int appProfile = StdCfgManager.getInstance().getAppProfile(null);
            if (CruxAppProfileType.isBetaPlus(appProfile)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * @return the user's login token
     */
    @NonNull
    public String getToken() {
        return token;
    }

    /**
     * @return the environment type
     */
    public int getType() {
        return type;
    }

    /**
     * @return the user's server id
     */
    public int getServerId() {
        return serverId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact CloudId class, so a subclass instance never equals a CloudId even
        // when all fields match.
        if (obj == null || !CloudId.class.equals(obj.getClass())) {
            return false;
        }
        return (serverId == ((CloudId) obj).serverId)
                && (token.equals(((CloudId) obj).token))
                && (type == ((CloudId) obj).type);
    }

    /**
     * Same value as getServerId; this is the id passed into endpoint URLs such as the heart-rate
     * zones one.
     */
    public int getId() {
        return getServerId();
    }

    @Override
    public int hashCode() {
        // Combines the three fields with multiplier 31 in int arithmetic, which wraps on overflow.
        // Example with serverId 2, a token whose hashCode is 97 and type 1: (62 + 97) * 31 + 1 =
        // 4930.
        return ((serverId * 31) + token.hashCode()) * 31 + type;
    }

    @NonNull
    @Override
    public String toString() {
        // The token is left out of the printed form.
        return "CloudId [" + serverId + " " + Endpoints.environmentName(type) + "]";
    }
}
