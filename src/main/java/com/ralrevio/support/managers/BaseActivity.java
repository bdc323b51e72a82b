package com.ralrevio.support.managers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.env.Poller;
import app.helpers.PermissionHelper;
import app.log.Log2;
import app.log.LogFormat;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.view.Dialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities. Starting any of them starts the app's managers (StdApp); it keeps
 * the list of started activities, ticks onTimerTick every second while resumed, asks for runtime
 * permissions, shows short messages and can put an edit field into the app bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final int TIMER_PERIOD_MS = 1000;

    private static final int FIRST_PERMISSION_REQUEST_CODE = 0x6000;

    /**
     * Log tags of the started activities, in the order they started.
     */
    @NonNull
    private static final List<String> activeActivities = new ArrayList<>();

    private int nextPermissionRequestCode = FIRST_PERMISSION_REQUEST_CODE;

    @NonNull
    private final SparseArray<PermissionRequest> pendingPermissions = new SparseArray<>();

    @NonNull
    private final Poller timer = new Poller(TIMER_PERIOD_MS, Looper.getMainLooper(), getClass().getSimpleName() + "-Timer") {
        @Override
        protected void onPoll() {
            onTimerTick();
        }
    };

    @Nullable
    private EditText appBarEditText;

    /**
     * The log tags of the activities that are started, oldest first; empty when none is.
     */
    @NonNull
    public static String[] getActiveActivities() {
        synchronized (activeActivities) {
            return activeActivities.toArray(new String[0]);
        }
    }

    @NonNull
    protected abstract String getLogTag();

    //
    // Hooks
    //

    /**
     * Called every second while the activity is resumed.
     */
    @UiThread
    protected void onTimerTick() {
    }

    /**
     * When true, back on the last screen of the task asks before leaving the app.
     */
    protected boolean isExitConfirmEnabled() {
        return false;
    }

    /**
     * True for hosts that show bottom tabs.
     */
    protected boolean isBottomTabsEnabled() {
        return false;
    }

    /**
     * The edit field that showAppBarEditText puts into the app bar; null for none.
     */
    @Nullable
    protected EditText createAppBarEditText() {
        return null;
    }

    /**
     * Called with the text of the app bar edit field each time it changes.
     */
    protected void onAppBarTextChanged(@NonNull String text) {
    }

    //
    // Getters
    //

    @NonNull
    public Intent getLaunchIntent() {
        return getIntent();
    }

    @NonNull
    public Intent getStartIntent() {
        return getLaunchIntent();
    }

    @NonNull
    public FragmentManager getFragments() {
        return getFragmentManager();
    }

    @NonNull
    public FragmentManager getStdFragmentManager() {
        return getFragments();
    }

    /**
     * This activity while it is neither finishing nor destroyed, else null.
     */
    @Nullable
    public Activity getActiveActivity() {
        if (isFinishing() || isDestroyed()) {
            return null;
        }
        return this;
    }

    @NonNull
    public Activity getActivity2() {
        return this;
    }

    @NonNull
    public Activity getActivity() {
        return this;
    }

    /**
     * The view with this id in the content view, typed as the caller expects.
     */
    @Nullable
    public <T extends View> T findView(@IdRes int id) {
        return findViewById(id);
    }

    @NonNull
    public Context getAppContext() {
        return getApplicationContext();
    }

    //
    // Messages and app bar
    //

    /**
     * @param textOrId a String or a string resource id
     */
    public void showShortToast(@NonNull Object textOrId) {
        Toast.makeText(this, LogFormat.toCharSequence(this, textOrId), Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(@NonNull Object textOrId) {
        Toast.makeText(this, LogFormat.toCharSequence(this, textOrId), Toast.LENGTH_LONG).show();
    }

    /**
     * A literal title wins over a resource. A zero resource or home icon leaves the current one in
     * place.
     */
    public void setAppBarTitle(@Nullable String title, @StringRes int titleRes, @DrawableRes int homeRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            Log2.error(getLogTag(), "setAppBarTitle no action bar");
            return;
        }
        if (title != null) {
            actionBar.setTitle(title);
        } else if (titleRes != 0) {
            actionBar.setTitle(titleRes);
        }
        if (homeRes != 0) {
            actionBar.setHomeAsUpIndicator(homeRes);
        }
    }

    /**
     * Shows the field from createAppBarEditText in place of the app bar title.
     *
     * @param text    the text to put in, or null to keep the current text
     * @param hintRes the hint, or 0 for none
     */
    public void showAppBarEditText(@Nullable String text, @StringRes int hintRes) {
        if (appBarEditText == null) {
            appBarEditText = createAppBarEditText();
            if (appBarEditText == null) {
                Log2.error(getLogTag(), "showAppBarEditText no edit text");
                return;
            }
            appBarEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onAppBarTextChanged(s.toString());
                }
            });
        }
        if (hintRes != 0) {
            appBarEditText.setHint(hintRes);
        }
        if (text != null) {
            appBarEditText.setText(text);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(appBarEditText);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    public void hideAppBarEditText() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    //
    // Permissions
    //

    /**
     * Runs request.onPermitted at once when the permission is granted; otherwise asks the user and
     * runs the matching hook when the answer arrives.
     */
    public void requestPermission(@NonNull PermissionRequest request) {
        String permission = request.getPermission();
        if (PermissionHelper.hasPermissions(this, permission) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            request.onResult(true);
            return;
        }
        int requestCode = nextPermissionRequestCode++;
        pendingPermissions.put(requestCode, request);
        Log2.info(getLogTag(), "requestPermission", permission, requestCode);
        PermissionHelper.requestPermission(this, permission, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest request = pendingPermissions.get(requestCode);
        if (request == null) {
            return;
        }
        pendingPermissions.remove(requestCode);
        // An empty result means the request was interrupted: it counts as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= (result == PackageManager.PERMISSION_GRANTED);
        }
        Log2.info(getLogTag(), "onRequestPermissionsResult", request.getPermission(), granted);
        request.onResult(granted);
    }

    //
    // Lifecycle
    //

    @Override
    @CallSuper
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.verbose(getLogTag(), "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    @CallSuper
    protected void onStart() {
        super.onStart();
        StdApp.start(getLogTag());
        synchronized (activeActivities) {
            activeActivities.add(getLogTag());
        }
        StdApp.resetIdleTime(true);
    }

    @Override
    @CallSuper
    protected void onResume() {
        super.onResume();
        timer.start();
    }

    @Override
    @CallSuper
    protected void onPause() {
        timer.stop();
        super.onPause();
    }

    @Override
    @CallSuper
    protected void onStop() {
        synchronized (activeActivities) {
            activeActivities.remove(getLogTag());
        }
        super.onStop();
    }

    /**
     * Any touch or key press counts as use, so the app does not time out while used.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        StdApp.resetIdleTime(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isExitConfirmEnabled() && isTaskRoot() && getFragments().getBackStackEntryCount() == 0) {
            Dialogs.showConfirmDialog(this, 0, null, R.string.EXIT, android.R.string.ok, android.R.string.cancel,
                    new Dialogs.ButtonCallback() {
                        @Override
                        protected void onPositive() {
                            BaseActivity.super.onBackPressed();
                        }
                    });
            return;
        }
        super.onBackPressed();
    }
}
