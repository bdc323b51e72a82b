/*
 * Shows a one-page what's-new dialog at most once per change of the stored version, and only to
 * users already authorized with Strava. showIfNeeded compares a version kept in shared prefs with
 * the constant and records the new value. The page's button starts Strava login and closes the
 * dialog. Cancel, dismiss and that button each report to the host activity through
 * DismissCallback, which the host is expected to implement.
 */
package com.ralrevio.boltcompanion.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.log.LogFormat;
import app.util.SharedPrefs;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteOAuthLoginActivity;
import com.ralrevio.support.ui.common.ViewPagerDialogFragment;
import com.ralrevio.support.view.StdButton;

public class WhatsNewDialog extends ViewPagerDialogFragment {

    /**
     * Compared with the VERSION value in the BCWhatsNewDialog prefs to decide whether this is a
     * new version.
     */
    private static final String CURRENT_VERSION = "1.15.1";

    /**
     * @return true if shown
     */
    public static boolean showIfNeeded(@NonNull Activity a, boolean debugForce) {
        SharedPrefs prefs = new SharedPrefs(a, "BCWhatsNewDialog");

        // On first run the version is recorded and nothing is shown, so only a later version
        // change can show the dialog.
        if (!prefs.contains("VERSION")) {
            prefs.putString2("VERSION", CURRENT_VERSION);
            return false;
        }

        // debugForce skips only this equality check. The first-run case and the authorization
        // check still apply.
        if (!debugForce && prefs.getString("VERSION", CURRENT_VERSION).equals(CURRENT_VERSION))
            return false;

        // The version is written before the authorization check, so an unauthorized user also has
        // this version marked as seen and will not get the dialog on later launches.
        prefs.putString2("VERSION", CURRENT_VERSION);

        // The dialog appears only when Strava is already authorized.
        if (!new ShareSiteDataStore(a).isAuthorized(ShareSite.STRAVA))
            return false;

        final WhatsNewDialog dialog = new WhatsNewDialog();
        // A non-cancelable dialog can only be closed through its buttons.
        dialog.setCancelable(false);
        dialog.show(a.getFragmentManager(), "BCWhatsNewDialog");
        return true;
    }

    public interface DismissCallback {
        void onDismissed();
    }

    @NonNull
    @Override
    protected int[] getPageLayouts() {
        // One page, whose position 0 holds the connect button handled in initPage.
        return new int[]{R.layout.whatsnew_fragment_1};
    }

    @Override
    protected Object getTitle() {
        // An empty, non-null title, so onCreateDialog still calls setTitle, with empty text.
        return "";
    }

    @Override
    protected void initPage(int position, int pageIdx, @NonNull View view) {

        if (position == 0) {
            // Connect to Strava button
            StdButton b = view.findViewById(R.id.bc_fsta_button);
            // The layout may lack the button; in that case the page gets no click handling.
            if (b != null) {
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity a = getActivity();
                        if (a != null) {
                            // Login is started first, then the host is told and the dialog is
                            // closed. All of this happens only while the fragment has an activity.
                            ShareSiteOAuthLoginActivity.start(a, ShareSite.STRAVA, 1234);
                            AlertDialog dialog = (AlertDialog)getDialog();
                            getDismissListener().onDismissed();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Never returns null. If the host does not implement DismissCallback, an assertion is reported
     * and a no-op callback is used.
     */
    private @NonNull DismissCallback getDismissListener() {
        Activity a = getActivity();
        if (a instanceof DismissCallback) {
            return (DismissCallback)a;
        } else {
            Log2.reportAssertion("no parent");
            return new DismissCallback() {
                @Override
                public void onDismissed() {}
            };
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The host is notified before the superclass handles the cancel.
        getDismissListener().onDismissed();
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final Object title = getTitle();
        if (title != null) {
            builder.setTitle(LogFormat.toText(activity, title));
        }
        // A null listener here; onResume replaces the button's click handling with a plain
        // dismiss.
        builder.setNegativeButton(R.string.Cancel, null);
        builder.setView(buildView(activity.getLayoutInflater()));
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The host is notified on every dismissal, whichever path caused it.
        getDismissListener().onDismissed();
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        final AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog == null) {
            return;
        }
        // By onResume the DialogFragment has shown its dialog, so the negative button created in
        // onCreateDialog exists here.
        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
