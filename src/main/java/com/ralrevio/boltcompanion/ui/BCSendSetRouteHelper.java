/*
 * Sends a route request to a Bolt device, shows a progress dialog and then waits for the device's
 * answer. Each send goes through sendRouteRequest, which stores the id returned by applyBoltCfg
 * and shows the dialog. The inner listener checks later progress and result broadcasts against
 * that stored id and ignores any that do not match. A matching result closes the dialog, shows an
 * error dialog for some codes and is passed to the subclass. attach and detach set and clear the
 * context and the listener registration, and sendRouteRequest needs both to be set.
 */
package com.ralrevio.boltcompanion.ui;

import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import app.route.RouteInfo;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltCfgProcessor;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.route.CruxRouteResultType;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdProgressDialog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Subclasses get the device's final result through onSetRouteResult. attach must be called before any
 * send, or every send returns FAILED.
 */
public abstract class BCSendSetRouteHelper {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("BCSendSetRouteHelper");

    /**
     * Id of the latest request. Each send overwrites it, including with -1 or -2 when the send
     * fails, so broadcasts for any earlier request are logged and dropped.
     */
    private int requestId;

    /**
     * Set by attach and cleared by detach. Both sendRouteRequest and the result handler read it to
     * decide whether to act.
     */
    private @Nullable Context context;

    /**
     * One dialog is shared by all sends. sendRouteRequest shows it, each matching progress update
     * refreshes it, and each matching result cancels it.
     */
    @NonNull
    private final StdProgressDialog progress = new StdProgressDialog(R.string.Loading_Route);

    @NonNull
    private final BoltCfgProcessor.BoltCfgBroadcasts routeListener = new BoltCfgProcessor.BoltCfgBroadcasts() {

        @Override
        protected void onSetRouteResult(@NonNull String address, int requestId, int resultCode) {
            LOG.i("<< BCBolt onSetRouteResult", requestId, CruxRouteResultType.toString(resultCode));
            // For example, if a second send replaced id 7 with 8, a late result for 7 leaves the
            // dialog and the subclass untouched.
            if (requestId != BCSendSetRouteHelper.this.requestId) {
                LOG.w("onSetRouteResult unexpected requestId", requestId, BCSendSetRouteHelper.this.requestId);
                return;
            }

            // After detach the context is null, so the result is dropped: the progress dialog is
            // not cancelled and onSetRouteResult is not called.
            if (context == null) {
                LOG.w("onSetRouteResult no context");
                return;
            }

            // The dialog is cancelled for every matching result while attached, whatever the code.
            progress.cancel();

            // Code 1 and code 4 each have their own message, and the listed error codes share one.
            // Any other code, including 0, shows no dialog but still reaches onSetRouteResult.
            switch (resultCode) {
                case 1:
                    Dialogs.showOkDialog(context, 0, R.string.SELECT_ROUTE_ON_ELEMNT, R.string.The_requested_route_was_not_found_on_the_ELEMNT);
                    break;
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    Dialogs.showOkDialog(context, 0, R.string.SELECT_ROUTE_ON_ELEMNT, R.string.There_was_an_error_loading_the_route_on_ELEMNT);
                    break;
                case 4:
                    Dialogs.showOkDialog(context, 0, R.string.route_RETRACE_BACK_TO_START, R.string.route_retrace_unavailable);
                    break;
                default:
                    break;
            }
            // Runs after any error dialog has been shown, for every matching result code.
            BCSendSetRouteHelper.this.onSetRouteResult(resultCode);
        }

        @Override
        protected void onRouteTransferProgress(@NonNull String address, int requestId, int percent) {
            LOG.v("<< BCBolt onSetRouteTransferProgress", requestId, percent);
            if (requestId == BCSendSetRouteHelper.this.requestId) {
                // The message is rebuilt from the percentage, so 42 shows "Sending route 42%", and
                // startTimeout is called again on each update.
                progress.setMessage("Sending route " + percent + "%");
                progress.startTimeout();
            } else {
                LOG.e("onSetRouteTransferProgress unexpected requestId", requestId, BCSendSetRouteHelper.this.requestId);
            }
        }
    };

    /**
     * Receives the device's raw result code, one call per matching result broadcast while a
     * context is attached.
     */
    protected abstract void onSetRouteResult(int resultCode);

    public int sendRoute(@NonNull BoltDevice bolt) {
        // Sends a RouteInfo with action 0, no route id and an esid of 0.
        return sendRouteRequest(bolt, new RouteInfo(0, null, 0L));
    }

    public int sendRetraceRoute(@NonNull BoltDevice bolt) {
        // Same as sendRoute but with action 4, the same action value that the result handler's
        // code 4 message is about.
        return sendRouteRequest(bolt, new RouteInfo(4, null, 0L));
    }

    public int sendRouteRequest(@NonNull BoltDevice bolt, @NonNull RouteInfo routeInfo) {
        // This fails before anything is sent if attach was never called or detach has run.
        if (context == null || !routeListener.isAttached()) {
            LOG.e("sendSetRouteInfo not running");
            return RouteResultCodes.FAILED;
        }

        // The returned id is stored before it is checked, so a failed send still replaces the id
        // of any request still pending.
        requestId = bolt.applyBoltCfg(routeInfo);
        // -1 means the request failed, -2 means it is not supported
        if (requestId == -1) {
            LOG.e("sendSetRouteInfo sendSetRouteInfo FAILED");
            return RouteResultCodes.FAILED;
        } else if (requestId == -2) {
            LOG.e("sendSetRouteInfo sendSetRouteInfo NOT_SUPPORTED");
            return RouteResultCodes.NOT_SUPPORTED;
        } else {
            LOG.i("sendSetRouteInfo sendSetRouteInfo OK", routeInfo, requestId);
            // Only an accepted request opens the progress dialog. Failures return their code with
            // no dialog.
            progress.show(context, 15000);
            return RouteResultCodes.SUCCESS;
        }
    }

    /**
     * reverse picks action 2, otherwise action 1. The route id and esid are passed through
     * unchanged.
     */
    public int sendRouteById(@NonNull BoltDevice bolt, @NonNull CruxRouteId routeId, boolean reverse, long esid) {
        final int action;
        if (reverse) {
            action = 2;
        } else {
            action = 1;
        }
        RouteInfo routeInfo = new RouteInfo(action, routeId, esid);
        return sendRouteRequest(bolt, routeInfo);
    }

    public void attach(@NonNull Context context) {
        // The listener is registered before the context is stored. Both must be set for
        // sendRouteRequest to proceed.
        routeListener.attach(context);
        this.context = context;
    }

    public void detach() {
        // Without a context, a result that arrives later is dropped by the listener's null check.
        routeListener.detach();
        this.context = null;
    }

    /**
     * These codes only say whether the request left the phone. The device's own result arrives
     * later through onSetRouteResult and uses a different set of values.
     */
    public static class RouteResultCodes {

        public static final int SUCCESS = 0;

        public static final int FAILED = 1;

        public static final int NOT_SUPPORTED = 2;

        @IntDef({SUCCESS, FAILED, NOT_SUPPORTED})
        @Retention(RetentionPolicy.SOURCE)
        public @interface ResultCodeDef {}

        /**
         * Only SUCCESS counts as success; FAILED and NOT_SUPPORTED both return false.
         */
        public static boolean isSuccess(@ResultCodeDef int code) {
            return code == SUCCESS;
        }

        @NonNull
        public static String describe(@ResultCodeDef int code) {
            switch (code) {
                case SUCCESS:
                    return "SUCCESS";
                case FAILED:
                    return "FAILED";
                case NOT_SUPPORTED:
                    return "NOT_SUPPORTED";
                default:
                    // A code outside the three constants is labelled with its number, so 5 gives
                    // "UNKNOWN_5".
                    return "UNKNOWN_" + code;
            }
        }
    }
}
