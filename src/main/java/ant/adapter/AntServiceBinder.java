/*
 * Keeps the connection to the ANT radio service in a small state machine and hands out adapter and
 * channel providers while connected. Bind and unbind requests, Android connection callbacks,
 * one-second poll ticks and package-install broadcasts become Events. Each is dispatched under one
 * lock to the current State, which may replace itself through setState. Binding and Recovering are
 * transient and keep the poller running, and entering Bound starts a background check of the
 * channel count. openChannel acquires and configures a channel through the bound service and fixes
 * a process-wide RSSI correction the first time it reads a version string.
 */
package ant.adapter;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.control.AntService;
import app.env.Poller;
import app.log.Log2;
import app.log.PrefixLogger;
import app.receiver.PackageAddedReceiver;
import app.units.TimePeriod;
import app.util.TimedAsyncTask;
import ant.devices.AntChannelWrapper;

import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LowPrioritySearchTimeout;

import java.util.ArrayList;
import java.util.Collection;

public class AntServiceBinder {
    @NonNull
    private static final String TAG = "ANTServiceBinder";

    /**
     * Shared static logger whose prefix setState rewrites to the name of the new state, so each
     * log line shows which state produced it.
     */
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);
    @NonNull
    private static final String CATEGORY = "ANTServiceBinder";
    @NonNull
    private static final String TAG_checkSetRssiBias = CATEGORY + "-checkSetRssiBias";
    /**
     * Process-wide RSSI correction that stays null until checkSetRssiBias first runs. After that
     * it is fixed at 0 or -55 for the life of the process, and adjustRssi reads it.
     */
    private static Integer rssiBias;

    @NonNull
    private final Context context;
    @NonNull
    private final StateHolder state = new StateHolder();

    @Override
    @NonNull
    public String toString() {
        return "ANTServiceBinder []";
    }

    /**
     * Inputs to the state machine. bind_req and unbind_req come from start and stop, and bound
     * comes from the ServiceConnection. unbound comes from the ServiceConnection, from interrupt
     * and from failed remote calls. poll comes from the poller, and ant_install from the package
     * listener.
     */
    private enum Event {
        bind_req,
        unbind_req,
        bound,
        unbound,
        poll,
        ant_install,
    }

    /**
     * Decides the RSSI correction once per process. It is synchronized and returns early once
     * rssiBias is set, so concurrent channel openings settle on a single value. A null version
     * gives 0. Otherwise, when the version string comparison does not settle it, the installed
     * service's version code decides. Each outcome is also reported through Log2.
     */
    private static synchronized void checkSetRssiBias(@NonNull Context context, @Nullable String antVersion) {
        if (rssiBias != null) {
            return; // already checked
        }
        if (antVersion == null) {
            LOG.error("checkSetRssiBias antChannel.getVersionString returned null");
            rssiBias = 0;
            Log2.sendPair(TAG_checkSetRssiBias, "result", "no-version");
            return;
        }
        if (!antVersion.equals("") && !antVersion.equals("")) {
            LOG.info("checkSetRssiBias rssi bias not needed");
            rssiBias = 0;
            Log2.sendPair(TAG_checkSetRssiBias, "result", "no-bias");
            return;
        }
        // service versions up to 40700 need the rssi bias
        int version = AntService.getVersionCode(context);
        // Worked case: a version code of 40700 sets the bias to -55, while 40701 sets it to 0.
        if (version > 40700) {
            LOG.info("checkSetRssiBias rssi bias not needed");
            rssiBias = 0;
            Log2.sendPair(TAG_checkSetRssiBias, "result", "no-bias");
        } else {
            LOG.warn("checkSetRssiBias rssi bias needed");
            rssiBias = -55;
            Log2.sendPair(TAG_checkSetRssiBias, "result", "bias-needed");
        }
    }

    /**
     * Adds the stored correction to a raw reading, and the correction counts as 0 until a channel
     * has been opened. For example, -60 stays -60 before any check or with no bias, and becomes
     * -115 with the -55 bias.
     */
    public static synchronized int adjustRssi(int rssi) {
        return rssi + (rssiBias != null ? rssiBias : 0);
    }

    private static @NonNull
    NetworkKey emptyNetworkKey() {
        return new NetworkKey(new byte[]{});
    }

    /**
     * Key that openChannel passes when acquiring a channel on network number 1.
     */
    private static @NonNull
    NetworkKey defaultNetworkKey() {
        return new NetworkKey(new byte[]{});
    }

    // ------------------------------------------------------------------
    // events
    // ------------------------------------------------------------------

    AntServiceBinder(@NonNull Context context) {
        // The context is used for binding, unbinding, listening for package installs and checking
        // service status. AntServiceManager keeps this instance in a static reference.
        this.context = context;
    }

    /**
     * Every event, whichever thread raises it (service callbacks, poller, background task, API
     * callers), is handled while holding the state lock, so handlers run one at a time against a
     * consistent current state. Handlers call setState, which re-enters the same reentrant lock.
     */
    @SuppressWarnings("UnusedReturnValue")
    private void dispatchEvent(@NonNull Event event, @NonNull Object... args) {
        synchronized (state) {
            state.current.handleEvent(event, args);
        }
    }

    // ------------------------------------------------------------------
    // maintain state
    // ------------------------------------------------------------------

    private abstract class State {

        /**
         * Returns true when the event was acted on or deliberately ignored, and false when it was
         * unexpected or the action failed. dispatchEvent discards the result.
         */
        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... args);

        /**
         * Picks the next state from the service status check. SUPPORTED tries to bind and moves to
         * Binding on success or to Recovering when bindService fails. Missing or unsupported
         * services park the machine in WaitServices until an install event arrives.
         */
        protected boolean checkBind() {
            ServiceCheckResult result = DefaultAntAdapter.getStatus(context);
            LOG.info("checkBind", result);
            switch (result) {
                case SUPPORTED:
                    if (AntService.bind(context, serviceConnection)) {
                        LOG.info("checkBind bindService OK");
                        setState(new BindingState());
                        return true;
                    } else {
                        LOG.error("checkBind bindService FAIL");
                        setState(new RecoveringState());
                        return false;
                    }
                case MISSING_SERVICES:
                case NOT_SUPPORTED:
                    LOG.info("checkBind waiting for services");
                    setState(new WaitServicesState());
                    return false;
            }
            // Reached only if the switch matched no case; the result is reported as an assertion
            // and treated as a failure.
            Log2.reportAssertion(result);
            return false;
        }

        /**
         * Logs at info level and reports success, for events that are harmless in the current
         * state, such as a repeated bind request while Binding.
         */
        boolean ignoreEvent(Event event) {
            LOG.info("handleEvent ignore", event);
            return true;
        }

        boolean unexpectedEvent(Event event) {
            LOG.error("handleEvent unexpected", event);
            return false;
        }

        /**
         * States that return true keep the one-second poller running so they can time out or
         * retry; setState stops the poller for all other states.
         */
        boolean isTransient() {
            return false;
        }

        @Override
        @NonNull
        public abstract String toString();

        /**
         * Only BoundState overrides this, so getServiceBinder returns a service only while the
         * machine is Bound.
         */
        @Nullable
        AntService currentBinder() {
            return null;
        }
    }

    /**
     * Box for the current state. The holder object itself never changes and serves as the lock for
     * every read and change of current. The machine starts in Ready without going through
     * setState.
     */
    private class StateHolder {
        @NonNull
        State current = new ReadyState();
    }

    /**
     * Swaps the state under the lock, renames the log prefix and restarts or stops the poller
     * according to the new state's isTransient. It always returns true, so handlers can return its
     * result directly.
     */
    @SuppressLint("StaticFieldLeak")
    private boolean setState(@NonNull State newState) {
        synchronized (state) {
            LOG.info("setState", state.current, "", newState);
            state.current = newState;
            LOG.setPrefix(newState.toString());
            if (state.current.isTransient()) {
                pollTimer.restart();
            } else {
                pollTimer.stop();
            }
            // Entering Bound launches a background check of the channel count. A count above zero
            // is broadcast. A failure dispatches unbound, which moves the machine from Bound to
            // Recovering.
            if (newState instanceof BoundState) {
                LOG.info(">> AsyncTask executeOnExecutor in setState");
                // query the channel count on a background thread
                new TimedAsyncTask<Void, Void, Integer>(CATEGORY, "getChannelCount") {

                    @Override
                    protected @NonNull
                    Integer onBackground(@NonNull Void[] params) {
                        // Waits up to five rounds of 500 ms (about 2.5 s) for any adapter to be
                        // reported and leaves early once one appears. If none appears it still
                        // goes on to ask for the channel count. getAdaptersInfo itself may
                        // dispatch unbound if the query throws.
                        for (int i = 0; i < 5; ++i) {
                            LOG.info("<< AsyncTask doInBackground in setState", i);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // empty
                            }
                            if (!getAdaptersInfo().isEmpty()) {
                                break;
                            }
                        }
                        AntChannelProvider provider = getAntChannelProvider();
                        if (provider == null) {
                            LOG.error("setState no provider");
                            return -1;
                        }
                        try {
                            return provider.getNumChannelsAvailable();
                        } catch (RemoteException e) {
                            LOG.error("setState RemoteException", e);
                            e.printStackTrace();
                            return -1;
                        }
                    }

                    @Override
                    protected void onComplete(@Nullable Integer channelCount, boolean ok) {
                        // null, 0 and -1 (no provider or a RemoteException) all count as failure;
                        // for example, a count of 3 is broadcast as 3.
                        boolean binderOk = (channelCount != null && channelCount > 0);
                        Log2.infoOrError(TAG(), binderOk, "channelCount=" + channelCount);
                        if (binderOk) {
                            ChannelProviderReceiver.broadcastChannelCount(context, channelCount);
                        } else {
                            dispatchEvent(Event.unbound);
                        }
                    }
                }.start(new Void[]{});
            }
            return true;
        }
    }

    /**
     * Initial and idle state. A bind request runs checkBind. A connection arriving here is not
     * wanted, so the service is unbound again while the machine stays in Ready.
     */
    private class ReadyState extends State {
        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case bind_req:
                    LOG.info("handleEvent", event);
                    return checkBind();
                case bound:
                    LOG.warn("handleEvent", event, "unbindService");
                    unbindService("unexpected " + event + " in READY");
                    return true;
                case unbind_req:
                case ant_install:
                    return ignoreEvent(event);
                case poll:
                case unbound:
                    return unexpectedEvent(event);
            }
            Log2.reportAssertion(event);
            return false;
        }

        @Override
        public @NonNull
        String toString() {
            return "Ready";
        }
    }

    /**
     * Waiting for the ANT services to become available. A package-install event re-runs checkBind,
     * and an unbind request returns the machine to Ready.
     */
    private class WaitServicesState extends State {
        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case unbind_req:
                    return setState(new ReadyState());
                case ant_install:
                    return checkBind();
                case bind_req:
                case bound:
                case unbound:
                case poll:
                    return unexpectedEvent(event);
            }
            Log2.reportAssertion(event);
            return false;
        }

        @Override
        public @NonNull
        String toString() {
            return "WaitServices";
        }
    }

    /**
     * bindService has been called and the connection callback is pending. The poller runs so that
     * a missing callback eventually leads to Recovering.
     */
    private class BindingState extends State {
        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case unbind_req:
                    LOG.info("handleEvent", event, "unbindService");
                    unbindService(event + " in BINDING");
                    return setState(new ReadyState());
                case bound:
                    LOG.info("handleEvent", event);
                    // A bound event must carry, as its first argument, the AntService created in
                    // onServiceConnected.
                    AntService binder = (AntService) args[0];
                    return setState(new BoundState(binder));
                case unbound:
                    LOG.error("handleEvent", event, "recovering");
                    return setState(new RecoveringState());
                case poll:
                    // elapsed is the poller's seconds count from onPoll. Above 30 seconds (for
                    // example at 31) the bind is abandoned for Recovering. At multiples of 5 up to
                    // 30 a warning is logged.
                    Long elapsed = (Long) args[0];
                    if (elapsed > 30) {
                        LOG.error("handleEvent", event, "timeout");
                        setState(new RecoveringState());
                    } else if (elapsed % 5 == 0) {
                        LOG.warn("handleEvent still binding");
                    }
                    return true;
                case bind_req:
                case ant_install:
                    return ignoreEvent(event);
            }
            Log2.reportAssertion(event);
            return false;
        }

        @Override
        boolean isTransient() {
            return true;
        }

        @Override
        public @NonNull
        String toString() {
            return "Binding";
        }
    }

    /**
     * Holds the connected service. It is the only state whose currentBinder returns non-null, so
     * adapter and channel providers are available only here.
     */
    private class BoundState extends State {
        @NonNull
        final AntService binder;

        BoundState(@NonNull AntService binder) {
            this.binder = binder;
        }

        @Override
        @NonNull
        AntService currentBinder() {
            return binder;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case unbind_req:
                    LOG.info("handleEvent", event, "unbindService");
                    unbindService(event + " in BOUND");
                    return setState(new ReadyState());
                case unbound:
                    LOG.info("handleEvent", event);
                    return setState(new RecoveringState());
                case bound:
                case poll:
                    return unexpectedEvent(event);
                case bind_req:
                case ant_install:
                    return ignoreEvent(event);
            }
            Log2.reportAssertion(event);
            return false;
        }

        @Override
        public @NonNull
        String toString() {
            return "Bound";
        }
    }

    /**
     * Entered after a failed bindService, a bind timeout, a lost connection or a failed channel
     * check. Each poll tick unbinds. From the fifth elapsed second onward, checkBind also runs,
     * which can move the machine to Binding or WaitServices or re-enter Recovering.
     */
    private class RecoveringState extends State {
        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case poll:
                    // Unbinding on every tick discards any half-open connection before a retry.
                    // unbindService absorbs the exception Android raises when nothing is
                    // registered.
                    unbindService("recovery poll");
                    Long elapsed = (Long) args[0];
                    if (elapsed >= 5) {
                        checkBind(); // don't care about result
                    }
                    return true;
                case unbind_req:
                    LOG.info("handleEvent", event, "unbindService");
                    unbindService(event + " in RECOVERING");
                    return setState(new ReadyState());
                // A connection that arrives late from an earlier bind is kept rather than thrown
                // away.
                case bound:
                    LOG.warn("handleEvent", event, "unexpected");
                    AntService binder = (AntService) args[0];
                    return setState(new BoundState(binder));
                case bind_req:
                case unbound:
                case ant_install:
                    return ignoreEvent(event);
            }
            Log2.reportAssertion(event);
            return false;
        }

        @Override
        boolean isTransient() {
            return true;
        }

        @Override
        public @NonNull
        String toString() {
            return "Recovering";
        }
    }

    /**
     * Reads the current state under the lock. The returned service can still be dropped by a later
     * transition, and callers then see RemoteException.
     */
    @Nullable
    AntService getServiceBinder() {
        synchronized (state) {
            return state.current.currentBinder();
        }
    }

    // ------------------------------------------------------------------
    // ServiceConnection
    // ------------------------------------------------------------------

    @NonNull
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Android connection callbacks become events. The raw IBinder is wrapped in an AntService
        // here so the Binding and Recovering handlers can store it in a new BoundState.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LOG.info("<< SERVICE onServiceConnected", componentName);
            dispatchEvent(Event.bound, new AntService(iBinder));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LOG.info("<< SERVICE onServiceDisconnected", componentName);
            dispatchEvent(Event.unbound);
        }
    };

    /**
     * Exceptions are logged and dropped because Ready, Binding, Bound and Recovering all call
     * this, and Recovering calls it on every tick even when no bind is registered.
     */
    private void unbindService(@NonNull String info) {
        LOG.info("unbindService", info);
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            LOG.warn("unbindService Exception", e);
        }
    }

    // ------------------------------------------------------------------
    // Poller
    // ------------------------------------------------------------------

    @NonNull
    private final Poller pollTimer = new Poller(1000, "ANTService") {
        // Runs every 1000 ms while a transient state is current. It passes the elapsed seconds as
        // the event's first argument, which the handlers cast to Long.
        @Override
        protected void onPoll() {
            dispatchEvent(Event.poll, pollTimer.getElapsedSeconds());
        }
    };

    // ------------------------------------------------------------------
    // ANT package install listener
    // ------------------------------------------------------------------

    @NonNull
    private final PackageAddedReceiver packageListener = new PackageAddedReceiver() {
        @Override
        protected void onPackageAdded(@NonNull String uri) {
            // Only a URI that matches both substrings raises ant_install. That event retries the
            // bind in WaitServices and is ignored in every other state.
            if ((uri.contains("")) && (uri.contains(""))) {
                LOG.info("<< PackageInstallIntentListener onPackageAdded", uri);
                dispatchEvent(Event.ant_install);
            }
        }
    };

    // ------------------------------------------------------------------
    // API
    // ------------------------------------------------------------------

    public void interrupt() {
        LOG.warn("interrupt");
        dispatchEvent(Event.unbound);
    }

    void start() {
        LOG.info("bind");

        // The install listener is attached before the bind request, so an install that happens
        // while parked in WaitServices can wake the machine.
        packageListener.attach(context);

        dispatchEvent(Event.bind_req);
    }

    @NonNull
    public Collection<AdapterInfo> getAdaptersInfo() {
        AntAdapterProvider provider = getAntAdapterProvider();
        if (provider == null) {
            LOG.warn("getAdaptersInfo no adapter provider (yet)");
            return new ArrayList<>();
        }
        try {
            long t1 = TimePeriod.upTimeMs();
            Collection<AdapterInfo> adaptersInfo = provider.a(context);
            if (adaptersInfo == null) {
                adaptersInfo = new ArrayList<>();
            }
            LOG.verbose("getAdaptersInfo", adaptersInfo.size(), "took", TimePeriod.upTimeMs() - t1, "");
            return adaptersInfo;
        } catch (ChannelNotAvailableException e) {
            LOG.error("getAdaptersInfo ChannelNotAvailableException", e);
            e.printStackTrace();
        } catch (Exception e) {
            LOG.error("getAdaptersInfo Exception", e);
            e.printStackTrace();
            dispatchEvent(Event.unbound);
        }
        return new ArrayList<>();
    }

    /**
     * Counterpart of start. The unbind_req unbinds and returns the machine to Ready from Binding,
     * Bound or Recovering, moves it from WaitServices to Ready, and is ignored in Ready.
     */
    void stop() {
        LOG.info("unbind");
        packageListener.detach();
        dispatchEvent(Event.unbind_req);
    }


    public @Nullable
    AntAdapterProvider getAntAdapterProvider() {
        AntService binder = getServiceBinder();
        if (binder == null) {
            LOG.warn("getAntAdapterProvider no service (yet)");
            return null;
        }
        try {
            return binder.getAdapterProvider();
        } catch (RemoteException e) {
            LOG.error("getAntAdapterProvider RemoteException", e);
            e.printStackTrace();
            dispatchEvent(Event.unbound);
            return null;
        } catch (UnsupportedFeatureException e) {
            LOG.error("getAntAdapterProvider UnsupportedFeatureException", e);
            e.printStackTrace();
            return null;
        }
    }

    public @Nullable
    AntChannelProvider getAntChannelProvider() {
        AntService binder = getServiceBinder();
        if (binder == null) {
            LOG.error("getAntChannelProvider no service");
            return null;
        }
        try {
            return binder.getChannelProvider();
        } catch (RemoteException e) {
            LOG.error("getAntChannelProvider RemoteException", e);
            e.printStackTrace();
            dispatchEvent(Event.unbound);
            return null;
        }
    }

    @Nullable
    AntChannelWrapper openChannel(@NonNull Context context, @NonNull ChannelConfig config, @NonNull ChannelCallbackAdapter callback) {
        long t1 = app.units.TimePeriod.upTimeMs();
        AntChannelProvider channelProvider = getAntChannelProvider();
        if (channelProvider == null) {
            LOG.info("acquireChannel getAntChannelProvider FAILED");
            return null;
        }
        AntChannel antChannel = null;
        AntChannelWrapper result = null;
        int network = config.getNetwork();
        LOG.verbose("acquireChannel", config);
        try {
            Capabilities backgroundScan = null;
            ExtendedAssignment extendedConfig = new ExtendedAssignment();
            // Background scanning must be both requested from the provider as a capability and
            // enabled in the channel assignment.
            if (config.isBackgroundScan()) {
                backgroundScan = new Capabilities();
                backgroundScan.supportBackgroundScanning(true);
                extendedConfig.enableBackgroundScanning();
            }
            switch (network) {
                case 0:
                    antChannel = channelProvider.acquireChannel(context, PredefinedNetwork.ANT_PLUS, null, backgroundScan);
                    break;
                case 2:
                    antChannel = channelProvider.acquireChannel(context, PredefinedNetwork.PUBLIC, null, backgroundScan);
                    break;
                case 1:
                    NetworkKey emptyNetworkKey = defaultNetworkKey();
                    antChannel = channelProvider.acquireChannelOnPrivateNetwork(context, emptyNetworkKey, null, backgroundScan);
                    break;
                // Any other network number returns null before a channel is acquired, so nothing
                // needs releasing.
                default:
                    return result;
            }
            antChannel.setAdapterEventHandler(callback);
            antChannel.setChannelEventHandler(callback);
            // An assign failure is rethrown as UnsupportedFeatureException, so the outer handler
            // logs it and the release step below frees the acquired channel.
            try {
                antChannel.assign(ChannelType.BIDIRECTIONAL_SLAVE, extendedConfig);
            } catch (AntCommandFailedException e) {
                e.printStackTrace();
                throw new UnsupportedFeatureException(e.getMessage());
            }
            antChannel.m();
            // A failed frequency change is only logged, and setup continues with the remaining
            // settings.
            try {
                antChannel.setRfFrequency(config.getRfFrequency());
            } catch (AntCommandFailedException e) {
                LOG.info("acquireChannel", e);
            }
            antChannel.setPeriod(config.getChannelPeriod());
            antChannel.setProximityThreshold(config.getProximityThreshold());
            if (config.isSearchTimeout()) {
                antChannel.setSearchTimeout(LowPrioritySearchTimeout.TEN_SECONDS);
            }
            LibConfig libConfig = new LibConfig();
            libConfig.setEnableChannelIdOutput(true);
            libConfig.setEnableRssiOutput(true);
            antChannel.setAdapterWideLibConfig(libConfig);

            // Wrapping happens after all configuration, so an exception before it leaves result
            // null and the channel is released below. The version string read from the wrapper
            // feeds the once-per-process RSSI decision.
            result = new AntChannelWrapper(antChannel);
            String version = result.getAntVersionString();
            checkSetRssiBias(context, version);
        } catch (ChannelNotAvailableException e) {
            LOG.error("acquireChannel ChannelNotAvailableException", e);
            e.printStackTrace();
        } catch (RemoteException e) {
            LOG.error("acquireChannel RemoteException", e);
            e.printStackTrace();
            dispatchEvent(Event.unbound);
        } catch (UnsupportedFeatureException e) {
            LOG.error("acquireChannel UnsupportedFeatureException", e);
            e.printStackTrace();
        } catch (AntCommandFailedException e) {
            LOG.error("acquireChannel", ChannelErrors.describe(e));
            e.printStackTrace();
        }
        // An acquired channel whose setup failed is released so it is not held. Release errors are
        // only logged, and the method still returns null.
        if ((result == null) && (antChannel != null)) {
            LOG.warn("acquireChannel releasing leaked channel");
            try {
                antChannel.release();
            } catch (Exception e) {
                LOG.error("acquireChannel Exception (release)", e);
                e.printStackTrace();
            }
        }
        LOG.info("acquireChannel OK took", app.units.TimePeriod.msSince(t1) + "");
        return result;
    }
}
