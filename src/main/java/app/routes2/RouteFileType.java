/*
 * Lists route file formats, each with a numeric code and a file-name suffix. Static lookups map a
 * stored code, a device code, the ending of a file name or an exact suffix to a type, and anything
 * unmatched becomes UNKNOWN.
 */
package app.routes2;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.util2.LocaleUtils;

import java.util.HashMap;
import java.util.Map;

public enum RouteFileType {
    UNKNOWN(0, ""),
    GPX(1, "gpx"),
    TCX(2, "tcx"),
    FIT(3, "fit"),
    STRAVA_JSON(4, "strava.v3.json"),
    RWGPS_JSON(5, "rwgps.v3.json"),
    BBS_RACE_JSON(6, "bbs.race.v1.json"),
    KOMOOT_JSON(7, "komoot.v7.json"),
    NO_FILE(8, "nofile"),
    ;

    @NonNull
    public final static RouteFileType[] VALUES = RouteFileType.values();

    @NonNull
    private static Map<String, RouteFileType> BY_NAME = new HashMap<>();

    static {
        // Runs after VALUES and BY_NAME are set, because static initializers execute in textual
        // order; a duplicate extension reports an assertion, and the later constant replaces the
        // earlier one in the map.
        for (RouteFileType type : VALUES) {
            if (BY_NAME.put(type.extension, type) != null) {
                Log2.reportAssertion("Non unique key");
            }
        }
    }

    private final int code;

    @NonNull
    private final String extension;

    RouteFileType(int code, @NonNull String extension) {
        this.code = code;
        this.extension = extension;
    }

    @NonNull
    public static RouteFileType fromCode(int code) {
        for (RouteFileType routeFileType : RouteFileType.VALUES) {
            if (routeFileType.code == code) {
                return routeFileType;
            }
        }
        return UNKNOWN;
    }

    @NonNull
    public static RouteFileType fromDeviceCode(int deviceCode) {
        // Unlisted codes report an assertion and give UNKNOWN, while 10, 1001 and 1004 give
        // UNKNOWN without one.
        switch (deviceCode) {
            case 8:
                return RouteFileType.STRAVA_JSON;

            case 11:
                return RouteFileType.RWGPS_JSON;

            case 12:
            case 13:
                return RouteFileType.FIT;

            case 18:
                return RouteFileType.KOMOOT_JSON;

            case 32:
            case 33:
                return RouteFileType.GPX;

            case 10:
            case 1001:
            case 1004:
                return RouteFileType.UNKNOWN;

            case 1002:
            case 1003:
                return RouteFileType.BBS_RACE_JSON;

            default:
                Log2.reportAssertion(deviceCode);
                return RouteFileType.UNKNOWN;
        }
    }

    @NonNull
    public static RouteFileType fromFileName(@NonNull String name) {
        // Case-insensitive suffix test in declaration order, where the first match wins and
        // UNKNOWN and NO_FILE are never returned by a match; e.g. "Ride.GPX" lowercases to
        // "ride.gpx" and gives GPX.
        for (RouteFileType routeFileType : RouteFileType.VALUES) {
            if (routeFileType != UNKNOWN && routeFileType != NO_FILE) {
                if (name.toLowerCase(LocaleUtils.FALLBACK_LOCALE).endsWith(routeFileType.extension)) {
                    return routeFileType;
                }
            }
        }
        return UNKNOWN;
    }

    @NonNull
    public static RouteFileType fromName(@NonNull String extension) {
        // Exact, case-sensitive lookup of the whole extension, so "GPX" or "route.gpx" give
        // UNKNOWN.
        RouteFileType type = BY_NAME.get(extension);
        return type == null ? UNKNOWN : type;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getExtension() {
        return extension;
    }
}
