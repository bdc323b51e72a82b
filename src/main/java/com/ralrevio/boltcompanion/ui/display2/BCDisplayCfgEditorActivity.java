/*
 * Runs the editing of one device profile's display pages as a stack of fragments: the page list, a
 * page editor, and field selectors opened by category, sub-category or search. The selectors
 * report each tapped field here. The activity keeps the running selection in selectionPageId,
 * replacedDefn, selected and maxFields. It writes that selection into the page on every change,
 * stores the configuration through BoltCfgManager, and makes the open page screens reread it. A
 * selection starts with onAddFields or onReplaceDefn, and returnToPageEditor ends it by clearing
 * that state and popping back to the page editor.
 */
package com.ralrevio.boltcompanion.ui.display2;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.log.Log2;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the display configuration screens of one device profile: the page list, the page editor,
 * and the field selectors that choose the fields of a page.
 */
public class BCDisplayCfgEditorActivity extends BoltActivity implements BaseDisplayCfgFragment.DisplayCfgListener,
        BaseFieldSelectorFragment.FieldSelectorHost, DisplayCfgExtraFieldSelectorFragment.OnExtraFieldListener {

    @NonNull
    private static final String TAG = "BCDisplayCfgEditorActivity";

    @NonNull
    private static final String EXTRA_PROFILE_ID = "profileId";

    /**
     * Base tag of the selector screens; a category number or "-search" is appended, so each opened
     * selector gets its own tag.
     */
    @NonNull
    private static final String SELECTOR_TAG = "BCDisplayCfgFieldSelector";

    @NonNull
    private static final String PAGES_TAG = "BCDisplayCfgPages";

    /**
     * The page whose fields are being chosen, or -1 while no selection runs.
     */
    private int selectionPageId = -1;

    /**
     * Set when one field of the page is being replaced rather than fields added.
     */
    @Nullable
    private CruxDefnType replacedDefn;

    /**
     * The chosen fields in page order; getFieldIndex reports positions in this list.
     */
    @NonNull
    private final List<CruxDefnType> selected = new ArrayList<>();

    /**
     * Field limit of the page being edited, taken in startSelection and passed to every selector
     * opened during the selection.
     */
    private int maxFields;

    private boolean searchActive;

    public static void launch(@NonNull Context context, @NonNull BoltDevice bolt, int profileId) {
        Intent intent = new Intent(context, BCDisplayCfgEditorActivity.class);
        BoltActivity.populateIntent2(intent, bolt);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);
        context.startActivity(intent);
    }

    private int getProfileId() {
        return getStartIntent().getIntExtra(EXTRA_PROFILE_ID, 65535);
    }

    @Override
    @Nullable
    protected Fragment createInitialFragment() {
        return DisplayCfgPagesFragment.newInstance(getBoltId(), getBoltType(), getProfileId());
    }

    @Override
    @NonNull
    protected String getInitialTag() {
        return PAGES_TAG;
    }

    // Pages

    @Override
    public void editPage(@NonNull CruxDisplayPage page) {
        // PAGE_TAG is also the name that returnToPageEditor pops back to.
        showFragment(DisplayCfgPageEditorFragment.newInstance(getBoltId(), getBoltType(), getProfileId(), page.getId()),
                DisplayCfgPageEditorFragment.PAGE_TAG, true);
    }

    @Override
    public void onAddFields(@NonNull CruxDisplayPage page) {
        // startSelection clears selected, so the page's current fields are added only after it; in
        // the other order they would be wiped out again.
        startSelection(page, null);
        selected.addAll(page.getCruxDefnTypes());
    }

    @Override
    public void onReplaceDefn(@NonNull CruxDisplayPage page, @NonNull CruxDefnType defn) {
        startSelection(page, defn);
    }

    @Override
    public void onShowExtraFields(@NonNull CruxDisplayPage page) {
        showFragment(DisplayCfgExtraFieldSelectorFragment.newInstance(getBoltId(), getBoltType(), getProfileId(), page.getId()),
                DisplayCfgExtraFieldSelectorFragment.TAG, true);
    }

    @Override
    public void onExtraFieldSelected(@NonNull CruxDisplayCfg displayCfg) {
        // The extra field selector hands back a whole configuration, which is stored as it is
        // before going back.
        BoltCfgManager.getInstance2().setDisplayCfg(getBoltId(), getProfileId(), displayCfg);
        returnToPageEditor();
    }

    // Field selection

    private void startSelection(@NonNull CruxDisplayPage page, @Nullable CruxDefnType defn) {
        selectionPageId = page.getId();
        replacedDefn = defn;
        selected.clear();
        // For example, a page that allows 4 fields on this device type lets selectField hold at
        // most 4 fields while adding.
        maxFields = page.getMaxFields(getBoltType());
        showFragment(CategoryFieldSelectorFragment.newInstance(getBoltId(), getBoltType(), selectionPageId, getProfileId(), maxFields),
                SELECTOR_TAG, true);
    }

    @Override
    public void openCategory(int category, boolean hasSubCategories) {
        Fragment fragment = hasSubCategories
                ? SubCategoryFieldSelectorFragment.newInstance(category, getBoltId(), getBoltType(), selectionPageId, getProfileId(), maxFields)
                : FieldSelectorFragment.newInstance(getBoltId(), getBoltType(), getProfileId(), category, maxFields, selectionPageId);
        showFragment(fragment, SELECTOR_TAG + category, true);
    }

    /**
     * Example: while adding with 3 fields chosen this returns 3; with no selection running, or
     * while replacing, it returns -1.
     */
    @Override
    public int getSelectedCount() {
        // Replacing picks a single field, so no count is shown.
        return (selectionPageId != -1 && replacedDefn == null) ? selected.size() : -1;
    }

    @Override
    public void setSearchActive(boolean active) {
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, and that method reads
        // searchActive.
        searchActive = active;
        invalidateOptionsMenu();
    }

    /**
     * Adding: a tap selects the field, or takes it out again; the page follows at once. Replacing:
     * the field takes the place of the replaced one and the page editor shows again.
     */
    @Override
    public void selectField(@NonNull CruxDefnType defnType) {
        if (selectionPageId == -1) {
            Log2.error(TAG, "selectField no selection", defnType);
            return;
        }
        // The selection is cut down to the tapped field before applySelection, which inserts only
        // selected.get(0) when replacing.
        if (replacedDefn != null) {
            selected.clear();
            selected.add(defnType);
            applySelection();
            returnToPageEditor();
            return;
        }
        // A tapped field that is already chosen is removed. A new field is added only below the
        // limit: with maxFields 4 and 4 chosen, a fifth tap changes nothing, but applySelection
        // still runs.
        if (selected.contains(defnType)) {
            selected.remove(defnType);
        } else if (selected.size() < maxFields) {
            selected.add(defnType);
        }
        applySelection();
    }

    @Override
    public int getFieldIndex(@NonNull CruxDefnType defnType) {
        return selected.indexOf(defnType);
    }

    @Override
    public void clearPending() {
        // While adding, this empties the page; while replacing, it removes the replaced field
        // without putting another in its place.
        selected.clear();
        applySelection();
    }

    /**
     * Writes the selection into the page, stores the configuration and redraws the open screens.
     */
    private void applySelection() {
        BoltCfgManager cfgManager = BoltCfgManager.getInstance2();
        // The stored configuration is read afresh here rather than taken from a copy held by a
        // fragment.
        CruxDisplayCfg cfg = cfgManager.getDisplayCfg(getBoltId(), getProfileId(), getBoltType());
        CruxDisplayPage page = cfg.getPageWithId(selectionPageId);
        if (page == null) {
            Log2.error(TAG, "applySelection no page", selectionPageId);
            return;
        }
        if (replacedDefn != null) {
            // The index is taken before the removal, so the new field lands where the old one was
            // (index 2 stays 2). If the replaced field is not on the page, index is -1 and
            // Math.max puts the new field first.
            int index = page.indexOfDefnType(replacedDefn);
            page.removeDefn(replacedDefn);
            if (!selected.isEmpty()) {
                page.addDefn(selected.get(0), Math.max(index, 0));
            }
        } else {
            // Adding rebuilds the page from selected, so the page order follows the order of the
            // taps.
            page.removeAll();
            for (CruxDefnType defnType : selected) {
                page.addDefn(defnType);
            }
        }
        cfg.updatePage(page);
        cfgManager.setDisplayCfg(getBoltId(), getProfileId(), cfg);

        // Dropping the cached copies in the page editor and the page list makes their next read
        // take the configuration just stored.
        for (String tag : new String[]{DisplayCfgPageEditorFragment.PAGE_TAG, PAGES_TAG}) {
            Fragment fragment = getFragments().findFragmentByTag(tag);
            if (fragment instanceof BaseDisplayCfgFragment) {
                ((BaseDisplayCfgFragment) fragment).clearCruxDisplayCfg();
            }
        }
        Fragment top = getFragments().findFragmentById(getContainerId());
        if (top instanceof BaseFieldSelectorFragment) {
            ((BaseFieldSelectorFragment) top).onPendingDefnTypesChanged();
        }
    }

    private void returnToPageEditor() {
        // With the selection state reset, later selectField calls log an error and return until a
        // new selection starts.
        selectionPageId = -1;
        replacedDefn = null;
        selected.clear();
        // Flag 0 pops the screens above the PAGE_TAG entry and keeps the page editor itself.
        getFragments().popBackStack(DisplayCfgPageEditorFragment.PAGE_TAG, 0);
    }

    // Menu

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.bc_display_cfg_field_selector_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem search = menu.findItem(R.id.bc_dcfsa_search);
        if (search != null && searchActive) {
            search.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.bc_dcfsa_search) {
            // The search selector gets the current maxFields, so it shares the limit of the
            // running selection.
            showFragment(SearchFieldSelectorFragment.newInstance(getBoltId(), getBoltType(), getProfileId(), maxFields),
                    SELECTOR_TAG + "-search", true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
