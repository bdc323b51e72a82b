/*
 * Shows the automatic-sharing screen: one item that opens the email destination list and an
 * optional bottom button that ends the flow. The button is shown only when the fragment was built
 * with isFirstLaunch true, which newInstance stores in the arguments bundle. Every action goes
 * through getHostListener, which casts the hosting activity to AutoShareListener or falls back to
 * a listener that does nothing. onCreate ends the flow straight away when ensureNetwork reports no
 * network.
 */
package com.ralrevio.support.ui.livetrack;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemView;

import app.log.PrefixLogger;
import com.ralrevio.boltcompanion.R;

/**
 * Allows users to set automatic posting of live tracks to email destinations.
 */

public class AutoShareFragment extends StdFragment {

    @NonNull
    private static final String TAG = "UILiveTrackCfgAutoShareFragment";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    private UIItemAction autoShareItem;

    @NonNull
    public static AutoShareFragment newInstance(boolean isFirstLaunch) {
        AutoShareFragment f = new AutoShareFragment();
        Bundle b = new Bundle();
        b.putBoolean("isFirstLaunch", isFirstLaunch);
        f.setArguments(b);

        return f;
    }

    @NonNull
    @Override
    protected String getScreenName() {
        return TAG;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_livetrack_share_automatically_fragment, container, false);

        // A tap on this item goes through onEmailClicked, so a subclass can override that method
        // to change where it leads.
        autoShareItem = (UIItemAction) findView(v, R.id.ui_ltsaf_email);
        autoShareItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView view) {
                onEmailClicked();
            }
        });

        /* Setup bottom next button */
        View bc_button = findView(v, R.id.bc_ltsaf_next);
        // A fragment created without newInstance has no such argument, so the default of false
        // hides the button.
        if (getArgumentsOrNew().getBoolean("isFirstLaunch", false)) {
            bc_button.setVisibility(View.VISIBLE);
            bc_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /* Complete the first-launch flow */
                    getHostListener().finishFlow();
                }
            });
        } else {
            // GONE rather than INVISIBLE also releases the space the button would take up in the
            // layout.
            bc_button.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs before any view is created. With no network the host is asked to finish,
        // which in UILiveTrackCfgActivity closes the whole activity.
        if (!ensureNetwork()) {
            LOG.error("onCreate no network");
            getHostListener().finishFlow();
        }
    }

    @Override
    public void onResume() {
        LOG.info("onResume");
        super.onResume();
        // Called on every resume, after the base class's onResume, so any setup placed in onSetup
        // is reapplied each time the screen returns to the foreground.
        onSetup();
    }

    protected void onEmailClicked() {
        getHostListener().openEmailList();
    }

    /* UI Setup */
    private void onSetup() {
        // do nothing
    }

    @NonNull
    private AutoShareListener getHostListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof AutoShareListener) {
            return (AutoShareListener) activity;
        } else {
            LOG.error("getParent no parent");
            return new AutoShareListener() {
                @Override
                public void openEmailList() {
                    // do nothing
                }

                @Override
                public void finishFlow() {
                    // do nothing
                }
            };
        }
    }

    /**
     * Implemented by the hosting activity: openEmailList moves to the destination list and
     * finishFlow ends the configuration flow.
     */
    public interface AutoShareListener {
        void openEmailList();

        void finishFlow();
    }
}
