package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.BaseActivity;
import com.ralrevio.support.view.StdActionBarUtils;

/**
 * Lets the user pick one of the preconfigured pages of a display type. Hosts
 * DisplayPreCfgPageListFragment, which returns the picked page's JSON under
 * "SELECTED_PAGE_JSON_KEY" together with the caller's "extra" string, and finishes.
 */
public class DisplayPreCfgPageListActivity extends BaseActivity {

    @NonNull
    private static final String TAG = "DisplayPreCfgPageListActivity";
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    static final String EXTRA_TYPE = "DisplayConfigurationType";
    static final String EXTRA_EXTRA = "extra";

    /**
     * Starts the picker for a result. extra travels back unchanged in the result (the page index
     * to replace, or the popup trigger name).
     */
    public static void launch(@NonNull Activity activity, int configType, @Nullable String extra, int requestCode) {
        LOG.debug("launch", configType, extra, requestCode);
        Intent intent = new Intent(activity, DisplayPreCfgPageListActivity.class);
        intent.putExtra(EXTRA_TYPE, DisplayCfgType.typeName(configType));
        intent.putExtra(EXTRA_EXTRA, extra);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The display type the pages are offered for; the second type (1) when the intent has none. */
    @DisplayCfgType.DisplayCfgTypeDef
    public int getConfigurationType() {
        Intent intent = getIntent();
        return DisplayCfgType.parseType(intent == null ? null : intent.getStringExtra(EXTRA_TYPE));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StdActionBarUtils.setDisplayHomeAsUpEnabled(this, true);
        setTitle(R.string.display_cfg_edit_pages_title);
        // Nothing is picked until the user taps a page.
        setResult(Activity.RESULT_CANCELED);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DisplayPreCfgPageListFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
