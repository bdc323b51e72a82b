/*
 * Reads route files from the "routes" cache subfolder, needing neither network nor authorization.
 * getRouteSummaries parses every regular file there into a summary titled with its file name.
 * getRoute reopens one file by the route's uuid, builds the full route and copies the raw file to
 * the caller's save path. Both look the folder up afresh through FileManager on each call.
 */
package app.route.provider;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.config2.FileManager;
import app.json.FileUtils;
import app.log.Log2;
import app.route.io.RouteFactory;
import app.route.sync.Route;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;
import app.routes2.RouteFileType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles route files in the "routes" cache folder.
 */
public class FolderRouteProvider extends RouteProvider {
    private static final String TAG = "FolderRouteProvider";

    @Override
    public @WorkerThread RouteImpl getRoute(@NonNull Route route, @NonNull File savePath) {
        // The uuid is taken as the file name inside the cache folder, and the route id is passed
        // on to RouteFactory as the file's id.
        final String fileName = route.getUuid();
        final int fileId = route.getRouteId();

        File dir = FileManager.getInstance().getCacheSubDir("routes", true);

        if (dir == null) {
            Log2.error(TAG, "getRoute FS error");
            return null;
        }

        File file = new File(dir, fileName);

        StdRouteBuilder builder = RouteFactory.fromFile(file, fileId, RouteFileType.UNKNOWN);

        if (builder == null) {
            Log2.error(TAG, "getRoute RouteFactory.fromFile FAILED", file);
            return null;
        }

        RouteImpl out = builder.build();

        if (out == null) {
            Log2.error(TAG, "getRoute Builder.build FAILED", builder, file);
            return null;
        }

        // The copy happens only after the route has built, so savePath receives only files that
        // parsed. A copy result other than SUCCESS, or an IOException, makes the method return
        // null.
        try {
            InputStream in = new FileInputStream(file);

            FileUtils.FileResult result = FileUtils.copyStream(in, savePath);

            if (result == FileUtils.FileResult.SUCCESS) {
                Log2.debug(TAG, "getRoute import OK", out);
                return out;
            } else {
                Log2.error(TAG, "getRoute FileHelper.copy FAILED");
                return null;
            }
        } catch (IOException e) {
            Log2.error(TAG, "getRoute IOException", e);
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected @WorkerThread List<Route> getRouteSummaries() {
        List<Route> out = new ArrayList<>();
        File dir = FileManager.getInstance().getCacheSubDir("routes", true);

        // Unlike the network providers, a folder or listing failure here returns an empty list
        // rather than null.
        if (dir == null) {
            Log2.error(TAG, "getRouteSummaries FS error");
            return out;
        }

        File[] files = dir.listFiles();

        if (files == null) {
            Log2.error(TAG, "getRouteSummaries listFiles FAILED", dir);
            return out;
        }

        for (File file : files) {
            // Subfolders and other non-files are skipped. Each file is given 1004 as its id, the
            // same value as getType().
            if (file.isFile()) {
                StdRouteBuilder builder = RouteFactory.fromFile(file, 1004, RouteFileType.UNKNOWN);
                if (builder == null) {
                    Log2.error(TAG, "getRouteSummaries RouteFactory.fromFile FAILED", file);
                    continue;
                }

                // The file name replaces whatever title the parser found, so each summary is
                // labelled by its file.
                builder.setRouteTitle(file.getName());

                RouteImpl route = builder.build();
                if (route == null) {
                    Log2.error(TAG, "getRouteSummaries builder.build FAILED", file);
                    continue;
                }

                out.add(route);
            }
        }

        return out;
    }

    @Override
    protected @NonNull String getProviderName() {
        return TAG;
    }

    @Override
    public int getType() {
        return 1004;
    }

    @Override
    public boolean isAuthorized() {
        // Local files need no account, so this provider always reports itself authorized.
        return true;
    }

    @Override
    public boolean requiresNetwork() {
        // Everything is read from the cache folder, so no connection is needed.
        return false;
    }

}
