/*
 * Applies one change to an activity's action bar, picking the AppCompat support bar when the
 * activity is an AppCompatActivity and the platform bar otherwise. A null activity or a missing
 * bar is logged as an error and the call does nothing, so callers need no null checks of their
 * own.
 */
package com.ralrevio.support.view;

import android.app.ActionBar;
import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import app.log.PrefixLogger;

/**
 * Utility class for consistent access to the
 * <ul>
 * <li>support.ActionBar if applicable or default Activity ActionBar</li>
 * <li>home button</li>
 * </ul>
 * which encapsulates the special cases into a single place.
 */
public class StdActionBarUtils {

    /**
     * Shared by every method; its messages name the method and which of activity, support bar or
     * platform bar was missing.
     */
    @NonNull
    private final static PrefixLogger LOG = new PrefixLogger("StdActionBarUtils");

    public static void hideActionBar(@Nullable Activity activity) {
        if (activity == null) {
            LOG.error("hideActionBar no activity");
            return;
        }

        // AppCompatActivity is tested first because such an activity keeps its bar in
        // getSupportActionBar; only other activities fall back to getActionBar.
        if (activity instanceof AppCompatActivity) {
            androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            } else {
                LOG.error("hideActionBar no supportActionBar");
            }
        } else {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            } else {
                LOG.error("hideActionBar no actionBar");
            }
        }
    }

    /**
     * Turns the home button's up arrow on or off and leaves its icon as it is.
     */
    public static void setDisplayHomeAsUpEnabled(@Nullable Activity activity, boolean showHomeAsUp) {
        if (activity == null) {
            LOG.error("setDisplayHomeAsUpEnabled no activity");
            return;
        }

        if (activity instanceof AppCompatActivity) {
            androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
            } else {
                LOG.error("setDisplayHomeAsUpEnabled no supportActionBar");
            }
        } else {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
            } else {
                LOG.error("setDisplayHomeAsUpEnabled no actionBar");
            }
        }
    }

    /**
     * Like setDisplayHomeAsUpEnabled, but also replaces the up icon with the drawable resource
     * homeAsUpIndicator. Both changes are made only if a bar is found, and the log messages reuse
     * the setDisplayHomeAsUpEnabled name.
     */
    public static void setDisplayHomeAsUpEnabledWithIndicator(@Nullable Activity activity, boolean showHomeAsUp,
            int homeAsUpIndicator) {
        if (activity == null) {
            LOG.error("setDisplayHomeAsUpEnabled no activity");
            return;
        }

        if (activity instanceof AppCompatActivity) {
            androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
                actionBar.setHomeAsUpIndicator(homeAsUpIndicator);
            } else {
                LOG.error("setDisplayHomeAsUpEnabled no supportActionBar");
            }
        } else {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
                actionBar.setHomeAsUpIndicator(homeAsUpIndicator);
            } else {
                LOG.error("setDisplayHomeAsUpEnabled no actionBar");
            }
        }
    }

    /**
     * titleId is a string resource id that the action bar resolves, not literal text.
     */
    public static void setTitle(@Nullable Activity activity, @StringRes int titleId) {
        if (activity == null) {
            LOG.error("setTitle no activity");
            return;
        }

        if (activity instanceof AppCompatActivity) {
            androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(titleId);
            } else {
                LOG.error("setTitle no supportActionBar");
            }
        } else {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(titleId);
            } else {
                LOG.error("setTitle no actionBar");
            }
        }
    }
}
