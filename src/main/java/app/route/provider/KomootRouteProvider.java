/*
 * Lists a user's planned tours and downloads one tour's details from a remote tour API, sending
 * each NetRequest synchronously with a bearer token taken from a KomootClient. getRouteSummaries
 * walks the user's tour list page by page into one timestamped temp file, decodes each page with
 * KomootTourDecoder and collects the routes it builds. getRoute downloads a single tour, with its
 * directions and coordinates embedded, into the caller's save path and then decodes that file into
 * the full route. Every response is written to a file first and decoded from disk afterwards.
 */
package app.route.provider;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.config2.FileManager;
import app.download.UrlBuilder;
import app.http.NetRequest;
import app.http.NetResult;
import app.log.Log2;
import app.route.io.KomootTourDecoder;
import app.route.sync.Route;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;
import app.util2.TypeConverter;

import com.ralrevio.support.share.KomootClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KomootRouteProvider extends RouteProvider {
    private static final String TAG = "KomootRouteProvider";

    /**
     * Supplies the username for the listing and a fresh access token for each request's headers.
     */
    private final @NonNull KomootClient client;

    public KomootRouteProvider(@NonNull Context context) {
        client = new KomootClient(context);
    }

    @Override
    public @Nullable RouteImpl getRoute(@NonNull Route routeWithoutDetails, @NonNull final File savePath) {
        final String providerId = routeWithoutDetails.getUuid();
        Log2.debug(TAG, "getRoute providerId=" + providerId, "savePath=" + savePath);

        // A null from TypeConverter.parseLong ends the call before any request is made.
        final Long tourID = TypeConverter.parseLong(providerId);

        if (tourID == null) {
            Log2.error(TAG, "getRoute invalid providerId", providerId);
            return null;
        }

        UrlBuilder b = new UrlBuilder().setUrl("https://external-api.komoot.de/v007/tours/" + tourID);
        // Asks for directions and coordinates to be embedded, so a single response carries the
        // whole tour.
        b.putParam("_embedded", "directions,coordinates");

        final String url = b.build();

        // getOutputFile points the download at savePath, the file that decodeTourFile reads below.
        // The token is fetched inside getHeaders rather than captured here, so the request carries
        // the client's current token.
        final NetRequest request = new NetRequest(3, url, 2, TAG) {
            @Override
            protected File getOutputFile() {
                return savePath;
            }

            @Override
            protected @Nullable File getFinalOutputFile() {
                return FileManager.getInstance().getTempFileWithTimestamp("KomootRouteProviderTmpDownloadFile", true);
            }

            @Override
            protected String[] getHeaders() {
                return new String[]{"Authorization", "Bearer " + client.getAccessToken()};
            }
        };

        NetResult netResult = request.executeSync();

        // On a failed request nothing is decoded and null is returned.
        if (!netResult.isSuccessful()) {
            Log2.error(TAG, "getRoute netRequest.sync FAILED", netResult);
            return null;
        }

        StdRouteBuilder builder = KomootTourDecoder.decodeTourFile(savePath, getType());

        if (builder == null) {
            Log2.error(TAG, "getRoute KomootFactory.decodeTourFile FAILED");
            return null;
        }

        RouteImpl route = builder.build();

        if (route == null) {
            Log2.error(TAG, "getRoute builder.build FAILED");
            return null;
        }

        Log2.info(TAG, "getRoute route=", route);
        return route;
    }

    @WorkerThread
    @Override
    protected @Nullable List<Route> getRouteSummaries() {
        final List<Route> out = new ArrayList<>();

        // Without a username the tour list URL cannot be formed, so the call returns null before
        // creating any file.
        final String userName = client.getUsername();

        if (userName == null) {
            Log2.error(TAG, "getRouteSummaries no userName");
            return null;
        }

        final File tempFile = FileManager.getInstance().getTempFileWithTimestamp("KomootRouteProvider.getRouteSummaries", true);

        if (tempFile == null) {
            Log2.error(TAG, "getRouteSummaries FS error");
            return null;
        }

        // Page size, used both as the "limit" parameter and as the full-page test that ends the
        // loop.
        final int n = 100;

        // Have to read one page at a time "limit=100&page=<page no>" to check if there are more pages
        int page;
        // The loop has no bound of its own and ends only through a break, either on a failed
        // request or on a short page.
        for (page = 0; true; page++) {
            UrlBuilder b = new UrlBuilder().setUrl("https://external-api.komoot.de/v007/users/" + userName + "/tours/");
            b.putParam("limit", String.valueOf(n));
            b.putParam("page", String.valueOf(page));
            b.putParam("type", "tour_planned");
            b.putParam("only_unlocked", "true");

            final String url = b.build();

            Log2.debug(TAG, ">> NetRequest sync in getRouteSummaries page=" + page);

            final NetRequest request = new NetRequest(3, url, 2, TAG) {
                @Override
                protected File getOutputFile() {
                    return tempFile;
                }

                @Override
                protected String[] getHeaders() {
                    return new String[]{"Authorization", "Bearer " + client.getAccessToken()};
                }
            };

            final NetResult netResult = request.executeSync();
            if (!netResult.isSuccessful()) {
                Log2.error(TAG, "getRouteSummaries netRequest.sync FAILED", netResult);
                // Breaking instead of returning keeps the routes gathered from earlier pages. The
                // temp file is still deleted after the loop.
                break;
            }

            Log2.debug(TAG, ">> KomootFactory decodeToursFile in getRouteSummaries");
            // Each decoded tour reaches onTour, which adds the built route to out; the anonymous
            // class is why out is final. Builds that return null are reported as assertions and
            // left out.
            final int n2 = KomootTourDecoder.decodeToursFile(tempFile, getType(), new KomootTourDecoder.TourCallback() {
                @Override
                public void onTour(@NonNull StdRouteBuilder builder) {
                    final RouteImpl route = builder.build();

                    if (route != null) {
                        Log2.debug(TAG, "<< KomootFactory onRouteSummary in getRouteSummaries", route);
                        out.add(route);
                    } else {
                        Log2.reportAssertion("getRouteSummaries Failed to build route builder=", builder);
                    }
                }
            });

            Log2.debug(TAG, "getRouteSummaries", n2, "routes on this page");
            // For example, with 250 tours, pages 0 and 1 return 100 each and page 2 returns 50,
            // which ends the loop. With exactly 200, page 2 returns 0 and ends it.
            if (n2 != n) break; // so we stop once we dont have a full page worth of data
        }

        // The one temp file served every page and is removed once paging stops. The result of
        // delete is ignored.
        tempFile.delete();

        Log2.debug(TAG, "getRouteSummaries", out.size(), "routes total");
        return out;
    }

    @Override
    public boolean isAuthorized() {
        return client.isAuthorized();
    }

    @Override
    protected @NonNull String getProviderName() {
        return TAG;
    }

    @Override
    public int getType() {
        // Type code for this provider, also passed to the decoders for the routes they build.
        return 18;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

}
