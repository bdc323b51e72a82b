/*
 * Asks the primary bolt to select a plan and shows a progress dialog until the bolt answers.
 * attach must run first: without a context or an attached planListener, sendSetPlanId returns
 * STATUS_NO_BOLT without contacting any bolt. The id returned by setPlan is kept in requestId, and
 * planListener ignores results and progress for any other id. A matching result cancels the
 * dialog, shows an error dialog for plan-not-found or failure, and passes the result to the
 * subclass's onSetPlanResult.
 */
package com.ralrevio.boltcompanion.ui;

import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltCfgProcessor;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdProgressDialog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class SendSetPlanHelper {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("BCSendSetPlanHelper");

    public static class StatusCodes {

        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = {STATUS_OK, STATUS_NO_BOLT, STATUS_UNSUPPORTED})
        public @interface StatusCode {}

        /**
         * Only STATUS_OK counts as success; both error codes return false.
         */
        public static boolean isOk(@StatusCode int statusCode) {
            return STATUS_OK == statusCode;
        }

        public static final int STATUS_OK           =  0;
        public static final int STATUS_NO_BOLT      =  1;
        public static final int STATUS_UNSUPPORTED  =  2;   // Primary bolt does not support set plan
    }

    // ============================================================================================

    @NonNull
    private final StdProgressDialog progressDialog = new StdProgressDialog(R.string.Loading_Plan);

    @Nullable
    private Context context;

    /**
     * Holds the last value returned by setPlan, including -1 or -2. It starts at 0 before any
     * send.
     */
    private int requestId;

    protected abstract void onSetPlanResult(@NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult planId);

    /**
     * Command the primary bolt to select a plan, without passing a plan id.
     *
     * @return 0 if the id was sent to bolt, or an error code.
     */
    @StatusCodes.StatusCode
    public int sendSetPlan() {
        return sendSetPlanId(null);
    }

    /**
     * Command the primary bolt to select the requested plan id.
     *
     * @param planId  the plan |planId| to select, may be null.
     * @return 0 if the id was sent to bolt, or an error code.
     */
    @StatusCodes.StatusCode
    public int sendSetPlanId(@Nullable CruxPlanId planId) {
        // Both conditions hold only between attach and detach.
        if (context != null && planListener.isAttached()) {
            final BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
            if (bolt == null) {
                LOG.e("sendSetPlanId no bolt");
                return StatusCodes.STATUS_NO_BOLT;
            }

            // The id is stored before it is checked. An error code therefore replaces the previous
            // id, and later broadcasts for the earlier request are dropped.
            final int requestId = bolt.setPlan(planId);
            this.requestId = requestId;

            // -1 is reported as STATUS_NO_BOLT, the same code as a missing bolt.
            if (requestId == -1) {
                LOG.e("sendSetPlanId sendSetPlanId FAILED");
                return StatusCodes.STATUS_NO_BOLT;

            } else if (requestId == -2) {
                LOG.e("sendSetPlanId sendSetPlanId NOT_SUPPORTED");
                return StatusCodes.STATUS_UNSUPPORTED;

            } else {
                LOG.i("sendSetPlanId sendSetPlanId OK", planId, requestId);
                // The progress dialog is shown only on this success path, so the error returns
                // leave no dialog open.
                progressDialog.show(context, 15000);
                return StatusCodes.STATUS_OK;
            }
        }

        LOG.e("sendSetPlanId not running");
        return StatusCodes.STATUS_NO_BOLT;
    }

    public void attach(@NonNull Context context) {
        // The listener is attached before the context is stored; detach clears both, which makes
        // sendSetPlanId refuse to send again.
        planListener.attach(context);
        this.context = context;
    }

    public void detach() {
        planListener.detach();
        this.context = null;
    }

    // ============================================================================================

    @NonNull
    private final BoltCfgProcessor.BoltCfgBroadcasts planListener = new BoltCfgProcessor.BoltCfgBroadcasts() {

        @Override
        protected void onSetPlanResult(@NonNull String bolt, int requestId, @NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult result) {
            LOG.i("<< BCBolt onSetPlanResult", requestId, result);

            // Broadcasts for requests other than the last one sent are ignored.
            if (requestId != SendSetPlanHelper.this.requestId) {
                LOG.w("onSetPlanResult unexpected requestId", requestId, SendSetPlanHelper.this.requestId);
                return;
            }

            // After detach there is no context to show dialogs in, so the result is not passed on
            // either.
            if (context == null) {
                LOG.w("onSetPlanResult no context");
                return;
            }

            // The progress dialog is cancelled before any error dialog is shown.
            progressDialog.cancel();

            switch (result) {
                case PLAN_NOT_FOUND:
                    Dialogs.showOkDialog(context, 0, R.string.SELECT_PLAN_ON_ELEMNT, R.string.The_requested_plan_was_not_found_on_the_ELEMNT);
                    break;
                case FAILED:
                    Dialogs.showOkDialog(context, 0, R.string.SELECT_PLAN_ON_ELEMNT, R.string.There_was_an_error_loading_the_plan_on_ELEMNT);
                    break;
                // Any other result shows no dialog but is still passed to the subclass.
                default:
                    break;
            }

            SendSetPlanHelper.this.onSetPlanResult(result);
        }

        @Override
        protected void onPlanTransferProgress(@NonNull String bolt, int requestId, int progressPercent) {
            LOG.v("<< BCBolt onSetPlanTransferProgress", requestId, progressPercent);

            if (requestId != SendSetPlanHelper.this.requestId) {
                LOG.e("onSetPlanTransferProgress unexpected requestId", requestId, SendSetPlanHelper.this.requestId);
                return;
            }

            // For example, 40 sets the message "Sending plan 40%". startTimeout is called on every
            // matching update.
            final String msg = "Sending plan " + progressPercent + "%";
            progressDialog.setMessage(msg);
            progressDialog.startTimeout();
        }
    };

}
