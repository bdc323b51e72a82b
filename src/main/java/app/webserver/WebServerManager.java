/*
 * Runs an embedded NanoHTTPD server on a fixed port and routes each request to a registered
 * endpoint by path prefix. Unmatched requests fall back to a home page linking every HTML
 * endpoint. Starting rebuilds the endpoint list from the defaults, sorts it by name and
 * republishes the shared navigation links before listening. At startup the server starts only when
 * isNetworkAvailable holds. Broadcast intents, received while the manager is started, can also
 * start or stop it, and stopping the manager detaches the receiver and stops the server.
 */
package app.webserver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.FileManager;
import app.log.Log2;
import app.receiver.SimpleReceiver;
import app.units.TimePeriod;
import app.util.AppEnv;

import com.ralrevio.support.managers.StdManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Hosts a web server that allows cfg and files to be viewed from a browser via wifi
 * <p>
 * The server is only started on startup for debuggable builds
 */
public class WebServerManager extends StdManager {

    @NonNull  private static final String TAG = "StdWebServerManager";

    /**
     * Web server that passes every request to the manager.
     */
    class NanoServer extends NanoHTTPD {

        /**
         * Separate tag so server lifecycle logs can be told apart from the manager's.
         */
        @NonNull  private static final String TAG = "StdWebServerManager-MyNanoHTTPD";

        NanoServer(int port) {
            super(port);
        }

        /**
         * Skips start when already listening. An IOException from start, such as a port already in
         * use, is logged and swallowed, so callers only see isAlive stay false.
         */
        void startSafe() {
            long start = TimePeriod.upTimeMs();
            if (isAlive()) { // already listening
                Log2.debug(TAG, "startSafe already started");
            } else {
                Log2.verbose(TAG, "startSafe");
                try {
                    start(); // start listening
                } catch (IOException e) {
                    Log2.error(TAG, "startSafe IOException", e);
                    e.printStackTrace();
                }
                Log2.verbose(TAG, "startSafe took", TimePeriod.msSince(start), "ms");
            }
        }

        // stops the server
        @Override
        public void stop() {
            long start = TimePeriod.upTimeMs();
            Log2.verbose(TAG, "stop");
            super.stop();
            Log2.verbose(TAG, "stop took", TimePeriod.msSince(start), "ms");
        }

        // serves a single request
        @Override
        public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
            Log2.verbose(TAG, "<< serve", session.getUri());
            // all web requests are passed back up to std web server manager to be handled
            NanoHTTPD.Response response = findResponse(session);
            return response != null ?
                    response :
                    NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", "Something went wrong");
        }

    }

    /**
     * Used to return links to other pages
     */
    private class HomeEndpoint extends HtmlPage {

        /**
         * The empty path normalises to "/", which prefixes every URI, so this endpoint is kept out
         * of the routing list and used only as the fallback.
         */
        public HomeEndpoint(@NonNull String appName) {
            super(appName + " Web Server Home", "");
        }

        @Nullable
        @Override
        public NanoHTTPD.Response serve(@NonNull NanoHTTPD.Method method, @NonNull String path, @NonNull NanoHTTPD.IHTTPSession session) {
            // Lists only HtmlPage endpoints as links, in the list's sorted name order.
            startPage();
            for (WebServerEndpoint endpoint : endpoints) {
                // Only display html pages
                if (endpoint instanceof HtmlPage) {
                    addPageLink(endpoint.getName(), endpoint.getPath(), true);
                }
            }
            return buildResponse();
        }
    }

    /**
     * Routing table, cleared and rebuilt by each real start and scanned in order by findResponse,
     * so the first matching prefix wins.
     */
    @NonNull private final List<WebServerEndpoint> endpoints = new ArrayList<>();

    /**
     * Kept only for building the server URL; the server itself got the port in the constructor.
     */
    private final int port;

    @NonNull
    private final HomeEndpoint homeEndpoint;

    @NonNull
    private final NanoServer nanoServer;

    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private final SimpleReceiver receiver = new SimpleReceiver() {

        static final String ACTION_PREFIX = "com.ralrevio.support.webserver.StdWebServerManager.";

        static final String ACTION_START = ACTION_PREFIX + "START";
        static final String ACTION_STOP = ACTION_PREFIX + "STOP";

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warn(TAG, "<< ABD", action);
            // Only the two filtered actions are expected; any other action is logged as a failure.
            switch (action) {
                case ACTION_START:
                    startServer();
                    break;
                case ACTION_STOP:
                    stopServer();
                    break;
                default: {
                    Log2.error(TAG, "onReceive", action, "FAILED");
                    break;
                }
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_START);
            filter.addAction(ACTION_STOP);
        }
    };

    /**
     * The server is only created here; startServer registers the endpoints and begins listening.
     */
    public WebServerManager(@NonNull Context context,
                            @NonNull String appName, int port) {
        super(context);

        // This is the first page served by the web server
        this.homeEndpoint = new HomeEndpoint(appName);

        // Create the web server (do not start yet)
        this.nanoServer = new NanoServer(port);

        this.port = port;
    }

    @SuppressWarnings("DanglingJavadoc")
    @NonNull
    public String getServerUrl() {
        return "http://" + getIpAddress() + ":" + port;
    }

    @SuppressWarnings("unused")
    public String getIpAddress() {
        Context context = getAppContext().getApplicationContext();
        if (context == null) {
            return "0.0.0.0";
        }
        WifiManager wifiMgr = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr == null) {
            return "0.0.0.0";
        }
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (wifiInfo == null) {
            return "0.0.0.0";
        }
        // Converts the integer address reported by WifiInfo into a dotted IPv4 string.
        String ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        if (ipAddress == null) {
            return "0.0.0.0";
        }
        return ipAddress;
    }

    public boolean isRunning() {
        return nanoServer.isAlive();
    }

    @Override
    public void onStartup() {
        super.onStartup();
        // If the network is already available start the server
        if (isNetworkAvailable()) {
            startServer();
        }
    }

    @Override
    public void onTimeTick(long timeTick) {
        super.onTimeTick(timeTick);
        // Logs the URL only on ticks that are multiples of 10.
        if (timeTick % 10 == 0) {
            Log2.verbose(TAG, "onPoll", getServerUrl());
        }
    }

    @Override
    protected void onStart3() {
        Log2.verbose(TAG, "onStart");
        receiver.attach(getAppContext());
    }

    @Override
    protected void onStop() {
        Log2.verbose(TAG, "onStop");
        receiver.detach();
        stopServer();
    }

    /**
     * Removes endpoints whose runtime class equals endpointClass exactly, so subclasses are kept.
     * The navigation links are not updated, and the next real start rebuilds the list from
     * registerDefaultEndpoints.
     */
    protected void deregisterEndpoint(@NonNull Class<? extends WebServerEndpoint> endpointClass) {
        Log2.verbose(TAG, "deregisterEndpoint", endpointClass);
        int removed = 0;
        Iterator<WebServerEndpoint> it = endpoints.iterator();
        while (it.hasNext()) {
            WebServerEndpoint endpoint = it.next();
            if (endpoint.getClass().equals(endpointClass)) {
                Log2.verbose(TAG, "deregisterEndpoint removing", endpoint);
                it.remove();
                removed++;
            }
        }
        Log2.verbose(TAG, "deregisterEndpoint", removed, "removed");
    }

    /**
     * Hook called by startServer. It always registers the config page, plus a folder browser for
     * each storage root the file manager returns non-null.
     */
    protected void registerDefaultEndpoints() {
        registerEndpoint(new CfgEndpoint()); // Display the cfg values for all modules

        FileManager fileManager = FileManager.getInstance();
        File internalRoot = fileManager.getFilesSubDir("/");
        if (internalRoot != null) {
            registerEndpoint(new FolderEndpoint("Internal Files", "intFiles", internalRoot));
        }
        File externalRoot = fileManager.getCacheSubDir("/", false);
        if (externalRoot != null) {
            registerEndpoint(new FolderEndpoint("External Files", "extFiles", externalRoot));
        }
    }

    protected void registerEndpoint(@NonNull WebServerEndpoint endpoint) {
        Log2.verbose(TAG, "registerEndpoint", endpoint);
        endpoints.add(endpoint);
    }

    /**
     * Endpoints are rebuilt, sorted and published as links before listening begins, so the first
     * request sees the full list. If the server is already running, nothing is rebuilt.
     */
    protected void startServer() {
        if (isRunning()) {
            Log2.verbose(TAG, "startServer already started");
        } else {
            Log2.verbose(TAG, "startServer");
            endpoints.clear();

            registerDefaultEndpoints();

            // Name order sets both the home page link order and the routing order, e.g. "Config",
            // then "External Files", then "Internal Files".
            Collections.sort(endpoints, new Comparator<WebServerEndpoint>() {
                @Override
                public int compare(@NonNull WebServerEndpoint we1, @NonNull WebServerEndpoint we2) {
                    return we1.getName().compareTo(we2.getName());
                }
            });

            HtmlPage.clearLinks();
            for (WebServerEndpoint endpoint : endpoints) {
                if (endpoint instanceof HtmlPage) {
                    HtmlPage.addLink(endpoint.getName(), endpoint.getPath());
                }
            }

            nanoServer.startSafe();
        }
    }

    protected void stopServer() {
        Log2.verbose(TAG, "stopServer");
        nanoServer.stop();
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Returns whether the app build is debuggable; no network state is checked.
     */
    protected boolean isNetworkAvailable() {
        // Only use the web server in debug mode
        return AppEnv.isDebuggable(getAppContext());
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    private NanoHTTPD.Response findResponse(@NonNull NanoHTTPD.IHTTPSession session) {
        String path = session.getUri();
        if (path == null) {
            Log2.error(TAG, "onWebRequest no path");
            // Should never happen
            return null;
        }
        NanoHTTPD.Method method = session.getMethod();
        if (method == null) {
            Log2.error(TAG, "onWebRequest no method");
            // Should never happen
            return null;
        }

        StringBuilder buffer = new StringBuilder();
        Map<String, List<String>> params = session.getParameters();
        if (params != null) {
            buffer.append(params.size());
            buffer.append(" params: ");

            for (Map.Entry<String, List<String>> paramEntry : params.entrySet()) {
                buffer.append(paramEntry.getKey());
                buffer.append("=");
                List<String> vals = paramEntry.getValue();
                if (vals != null) {
                    for (String val : vals) {
                        buffer.append(val);
                        buffer.append(",");
                    }
                }
                buffer.append("&");
            }
        } else {
            buffer.append("no params");
        }

        Log2.debug(TAG, "onWebRequest", method, path, buffer.toString());

        // Find the endpoint that matches the path
        for (WebServerEndpoint endpoint : endpoints) {
            // Matches on the raw URI prefix, e.g. "/intFiles/logs" goes to the Internal Files
            // endpoint, which receives the full URI.
            if (path.startsWith(endpoint.getPath())) {
                return endpoint.serve(method, path, session);
            }
        }

        Log2.verbose(TAG, "onWebRequest page not found for path", path);
        // Display link to all pages
        return homeEndpoint.serve(method, path, session);
    }

}
