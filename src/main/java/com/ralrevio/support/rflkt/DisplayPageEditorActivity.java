package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import app.display2.DisplayPage;
import app.log.PrefixLogger;
import com.ralrevio.support.managers.BaseActivity;
import com.ralrevio.support.view.StdActionBarUtils;

/**
 * Edits one page of a display configuration. The page travels as JSON; DisplayPageEditFragment
 * edits the copy held here and, after every edit, sets it as the result under
 * "EDITED_PAGE_JSON_KEY". Leaving without an edit returns RESULT_CANCELED.
 */
public class DisplayPageEditorActivity extends BaseActivity {

    @NonNull
    private static final String TAG = "DisplayPageEditorActivity";
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    static final String EXTRA_TYPE = "DisplayConfigurationType";
    static final String EXTRA_PAGE_JSON = "pageJson";

    @Nullable
    private DisplayPage page;

    /** Starts the editor for a result; nothing is started when the page can't be written as JSON. */
    public static void launch(@NonNull Activity activity, int configType, @NonNull DisplayPage page, int requestCode) {
        JSONObject json = page.toJson();
        if (json == null) {
            LOG.error("launch page toJson failed", page);
            return;
        }
        Intent intent = new Intent(activity, DisplayPageEditorActivity.class);
        intent.putExtra(EXTRA_TYPE, DisplayCfgType.typeName(configType));
        intent.putExtra(EXTRA_PAGE_JSON, json.toString());
        activity.startActivityForResult(intent, requestCode);
    }

    @DisplayCfgType.DisplayCfgTypeDef
    public int getConfigurationType() {
        Intent intent = getIntent();
        return DisplayCfgType.parseType(intent == null ? null : intent.getStringExtra(EXTRA_TYPE));
    }

    /** The page being edited; null only when the activity is finishing for lack of a page. */
    @Nullable
    public DisplayPage getPage() {
        return page;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the edited copy is taken from the saved state, so edits survive.
        String json = savedInstanceState != null ? savedInstanceState.getString(EXTRA_PAGE_JSON) : null;
        if (json == null && getIntent() != null) {
            json = getIntent().getStringExtra(EXTRA_PAGE_JSON);
        }
        page = json == null ? null : DisplayPage.fromJsonString(json);
        if (page == null) {
            LOG.error("onCreate no page to edit");
            finish();
            return;
        }
        StdActionBarUtils.setDisplayHomeAsUpEnabled(this, true);
        String comment = page.getComment();
        if (comment != null) {
            setTitle(comment.split("\n")[0]);
        }
        if (savedInstanceState == null) {
            setResult(Activity.RESULT_CANCELED);
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DisplayPageEditFragment())
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (page != null) {
            JSONObject json = page.toJson();
            if (json != null) {
                outState.putString(EXTRA_PAGE_JSON, json.toString());
            }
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
