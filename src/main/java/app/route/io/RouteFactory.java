/*
 * Picks a decoder for a route file and returns the filled builder, or null when the file cannot be
 * decoded. An UNKNOWN type is resolved first from the file name, then from the provider code. If
 * both fail, GPX, TCX and FIT are tried in that order through recursive calls. Each recursive call
 * passes a concrete type, so it goes straight to the switch and cannot recurse again.
 */
package app.route.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.json.JsonHelper;
import app.log.PrefixLogger;
import app.routes2.RouteFileType;
import app.route.sync.StdRouteBuilder;

import java.io.File;

import org.json.JSONObject;

import static app.log.Log2.reportAssertion;
import static app.routes2.RouteFileType.FIT;
import static app.routes2.RouteFileType.GPX;
import static app.routes2.RouteFileType.TCX;
import static app.routes2.RouteFileType.UNKNOWN;
import static app.routes2.RouteFileType.fromDeviceCode;
import static app.routes2.RouteFileType.fromFileName;

public class RouteFactory {

    @Nullable
    @WorkerThread
    public static StdRouteBuilder fromFile(@NonNull File file, int routeProvider,
                                           @NonNull RouteFileType fileType) {
        LOG.debug("fromFile", file, routeProvider, fileType);

        if (fileType == UNKNOWN) {
            fileType = fromFileName(file.getAbsolutePath());
            LOG.info("fromFile getting fileType from filename", fileType);
        }

        if (fileType == UNKNOWN) {
            fileType = fromDeviceCode(routeProvider);
            LOG.info("fromFile getting fileType from provider", fileType);
        }

        // The first attempt that yields a builder wins. A file that none of the three decoders
        // accepts ends here with null.
        if (fileType == UNKNOWN) {
            LOG.warn("fromFile fileType still unknown, checking GPX");
            StdRouteBuilder activity = fromFile(file, routeProvider, GPX);
            if (activity != null) {
                LOG.warn("fromFile fileType is GPX");
                return activity;
            }

            LOG.warn("fromFile fileType still unknown, checking TCX");
            activity = fromFile(file, routeProvider, TCX);
            if (activity != null) {
                LOG.warn("fromFile fileType is TCX");
                return activity;
            }

            LOG.warn("fromFile fileType still unknown, checking FIT");
            activity = fromFile(file, routeProvider, FIT);
            if (activity != null) {
                LOG.verbose("fromFile fileType is FIT");
                return activity;
            }

            LOG.error("fromFile fileType is neither GPX nor TCX nor FIT");
            return null;
        }

        // A type passed in explicitly, such as NO_FILE, is never guessed at; NO_FILE returns null
        // straight away.
        switch (fileType) {
            case NO_FILE:
                return null;
            case UNKNOWN:
                return null;
            case GPX:
                // For GPX, TCX and FIT the file name becomes the route id, and the name with its
                // extension removed becomes the display name: ride.gpx gives the name ride and the
                // id ride.gpx. String.replace is case-sensitive and removes every occurrence, not
                // only a trailing one, so RIDE.GPX keeps its name unchanged.
                String name = file.getName();
                final String trackName = name.replace(".gpx", "");
                StdRouteBuilder activity = new StdRouteBuilder(routeProvider, trackName, name,
                        RouteFileType.GPX);
                return (GpxFactory.fromFile(file, activity)) ? activity : null;
            case TCX:
                name = file.getName();
                StdRouteBuilder route = new StdRouteBuilder(routeProvider,
                        name.replace(".tcx", ""),
                        name,
                        RouteFileType.TCX);
                return (TcxFactory.loadFile(file, route)) ? route : null;
            case FIT:
                name = file.getName();
                route = new StdRouteBuilder(routeProvider,
                        name.replace(".fit", ""),
                        name,
                        FIT);
                // The builder is returned only when parseSync succeeds. On failure the builder is
                // dropped and null is returned.
                FitRouteDecoder d = new FitRouteDecoder(file.getPath(), route);
                boolean ok = d.parseSync();
                return (ok) ? route : null;
            case STRAVA_JSON:
                // JSON types read the file into an object and hand it to the matching factory,
                // which builds its own route rather than using a builder made here. An unreadable
                // file gives null.
                JSONObject stravaJson = JsonHelper.objectFromFile(file);
                if (stravaJson != null) {
                    return StravaFactory.fromJson(stravaJson, true);
                }
                LOG.error("fromFile JsonHelper.fromJson returned null");
                return null;
            case RWGPS_JSON:
                // This decoder reads the file itself and is given no provider code.
                return RwgpsRouteFactory.decodeRouteFile(file, true);
            case BBS_RACE_JSON:
                JSONObject raceJson = JsonHelper.objectFromFile(file);
                if (raceJson != null) {
                    return BbsFactory.fromJson(raceJson, routeProvider, true);
                }
                LOG.error("fromFile JsonHelper.fromJson returned null");
                return null;
            case KOMOOT_JSON:
                return KomootTourDecoder.decodeTourFile(file, routeProvider);
        }

        // Any type without a case above is reported and returns null.
        reportAssertion(fileType);
        return null;
    }

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("RouteFactory");
}
