/*
 * Edits one display page as a list with a title header, the page's data fields and, for some page
 * types, one extra row. The page is fetched lazily from the display config by the "pageId"
 * argument and cached in page until clearCruxDisplayCfg drops it. Row 0 is the header, and rows 1
 * up to the capped field count map to defn index row minus one. Any later row is the extra row.
 * Field deletes, reorders, the title and the map elevation toggle are changed on the page object
 * and written back through commitCruxDisplayCfg. Adding or replacing fields and choosing the extra
 * field are handed to the parent listener. The edit menu toggles editing, which rows read when
 * bound to show delete buttons in place of drag handles and actions.
 */
package com.ralrevio.boltcompanion.ui.display2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.env.NamedHandler;
import app.log.Log2;
import app.config2.StdCfgManager;
import app.product.display.DisplayPages;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.BoltArgsFragment;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.crux.utility.CruxDefnTypeUtils;
import com.ralrevio.support.view.StdRecyclerView;

/**
 * For editing a page.
 */
public class DisplayCfgPageEditorFragment extends BaseDisplayCfgFragment {
    @NonNull
    static final String PAGE_TAG = "BCDisplayCfgEditorFragment_2_Page";
    /**
     * Runs the delayed elevation-profile commit posted from ExtraViewHolder.
     */
    private final NamedHandler handler = new NamedHandler(PAGE_TAG);
    /**
     * Set in onCreate from the page and bolt type; it stays 0 when the page can't be found, so no
     * field rows are listed.
     */
    private int maxFields;
    private String maxFieldsHint;

    @Nullable
    private CruxDisplayPage page;
    /**
     * Last text typed in the header; it is null until the user edits, so commitPendingTitle leaves
     * the title alone until then.
     */
    private String pendingTitle = null;

    @Nullable
    private MenuItem editMenuItem;
    @Nullable
    private MenuItem doneMenuItem;
    /**
     * editing is toggled by the edit and done menu items. editable turns false once
     * onCreateOptionsMenu finds the page can't be edited, and rows then hide all controls and
     * ignore taps.
     */
    private boolean editing = false;
    private boolean editable = true;

    /**
     * Holds the workout type from StdCfgManager; it is passed to getLongName when naming fields.
     */
    private int units;

    /**
     * Stores the bolt args plus "pageId", which getPageId reads back.
     */
    @NonNull
    public static DisplayCfgPageEditorFragment newInstance(@NonNull String boltId,
                                                           int boltType,
                                                           int profileId,
                                                           int pageId) {
        DisplayCfgPageEditorFragment pf = new DisplayCfgPageEditorFragment();

        Bundle args = new Bundle();
        BoltArgsFragment.putBoltArgs(args, boltId, boltType, profileId);
        args.putInt("pageId", pageId);
        pf.setArguments(args);

        return pf;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

    @Override
    @DrawableRes
    protected int getMenuClosedIconRes() {
        return R.drawable.ic_add_white_48dp;
    }

    /**
     * The floating menu button adds fields by handing the page to the parent listener.
     */
    @Override
    protected void onMenuClicked() {
        handleAddFieldsClick();
    }

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int itemType) {
        final View v;
        switch (itemType) {
            // Any type other than HEADER or EXTRA gets a field row with a drag handle.
            default:
                v = LayoutInflater.from(context).inflate(R.layout.bc_display_cfg_editor_fragment_2_page_item, parent, false);
                return new DefnViewHolder(v, v.findViewById(R.id.bc_dcef2pi_drag));
            case ViewType.HEADER:
                v = LayoutInflater.from(context).inflate(R.layout.bc_display_cfg_editor_fragment_2_page_header, parent, false);
                return new HeaderViewHolder(v, null);
            case ViewType.EXTRA:
                // The extra row reuses the field layout with its top line made visible; bind hides
                // its drag handle.
                v = LayoutInflater.from(context).inflate(R.layout.bc_display_cfg_editor_fragment_2_page_item, parent, false);
                View topLine = v.findViewById(R.id.bc_dcef2pi_topview);
                topLine.setVisibility(View.VISIBLE);
                return new ExtraViewHolder(v, v.findViewById(R.id.bc_dcef2pi_drag));
        }
    }

    /**
     * Position 0 is the header and positions past the shown fields (defns capped at maxFields) are
     * the extra row. With 3 defns, positions 1 to 3 are fields and 4 is the extra row. Before the
     * page is loaded, everything but the header counts as a field.
     */
    @Override
    protected int getItemViewType(int itemPos) {
        if (itemPos == 0) return ViewType.HEADER;

        if (page != null) {
            if (itemPos > Math.min(page.getDefnCount(), maxFields)) return ViewType.EXTRA;
        }
        return ViewType.FIELD;
    }

    @Override
    protected void onItemMoved(int from, int to) {
        // Adapter positions include the header, so they are shifted to defn indices: dragging from
        // position 2 to position 4 removes defn 1 and inserts it at index 3.
        final int fromIndex = toDefnIndex(from);
        final int toIndex = toDefnIndex(to);

        Log2.verbose(PAGE_TAG, "onItemMoved", fromIndex, toIndex);
        final CruxDisplayPage page = getCurrentPage();
        if (page == null) {
            Log2.error(PAGE_TAG, "onItemMoved no page");
            return;
        }

        // The defn is taken out before it is inserted, so toIndex counts the list without it; if
        // no defn is at fromIndex, nothing changes and nothing is committed.
        final CruxDefnType pageElement = page.removeDefn(fromIndex);
        if (pageElement == null) {
            Log2.error(PAGE_TAG, "onItemMoved no defn", fromIndex);
            return;
        }

        page.addDefn(pageElement, toIndex);
        commitCruxDisplayCfg();
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind();
        } else if (holder instanceof ExtraViewHolder) {
            ((ExtraViewHolder) holder).bind(toDefnIndex(position));
        } else {
            // A field holder can get a position past the defn count, for instance when
            // getItemViewType saw no page and typed every row as FIELD. Pedal monitor and map
            // pages skip the bind. Other pages still bind, and DefnViewHolder.bind logs the
            // missing defn and leaves the row as it was.
            if (page != null && position > page.getDefnCount()) {
                if (isPedalMonitorPage()) {
                    // a position past the fields is the extra row, not a defn
                    Log2.debug(PAGE_TAG, " onItemPopulate isPedalMonitor");
                } else if (isMapPage()) {
                    Log2.debug(PAGE_TAG, " onItemPopulate isMap");
                } else {
                    ((DefnViewHolder) holder).bind(toDefnIndex(position));
                }
            } else {
                ((DefnViewHolder) holder).bind(toDefnIndex(position));
            }
        }
    }

    @Override
    protected void commitCruxDisplayCfg() {
        // The cached page is written into the config first so the base commit carries the latest
        // edits; with no page, only the base commit runs.
        if (page != null) {
            CruxDisplayCfg cruxDisplayCfg = getCruxDisplayCfg();
            cruxDisplayCfg.updatePage(page);
        }
        super.commitCruxDisplayCfg();
    }

    @Override
    protected int getItemCount() {
        // Counts the fields capped at maxFields, one extra row for a pedal monitor page, one for a
        // map page when the primary bolt supports feature 25, and the header. A pedal monitor page
        // with 3 defns and maxFields 4 gives 3 + 1 + 1 = 5 rows.
        int count = 0;
        final CruxDisplayPage page = getCurrentPage();
        if (page != null) {
            count += (Math.min(page.getDefnCount(), maxFields));
        }
        if (isPedalMonitorPage()) {
            count +=1;
        }
        // The map page's elevation row is only counted when a primary bolt is known and supports
        // the feature; otherwise a map page lists just the header and its fields.
        BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (isMapPage() && bolt != null && bolt.isFeatureSupported(25)) {
            count +=1;
        }
        count++; // header
        return count;
    }

    @Override
    protected void clearCruxDisplayCfg() {
        // Dropping the cached page makes getCurrentPage read it from the config again on next use.
        super.clearCruxDisplayCfg();
        page = null;
    }


    /**
     *@param itemPos index in list adapter
     * @return index in CruxDisplay defn
     */
    private static int toDefnIndex(int itemPos) {
        return itemPos - 1 /* header */;
    }




    @Override
    protected boolean isHeaderDividerEnabled() {
        // A count of 1 means only the header is listed.
        return getItemCount() != 1; // its own line if there are some fields
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return PAGE_TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        final CruxDisplayPage page = getCurrentPage();
        if (page != null) {
            // The limit depends on the bolt type as well as the page, and the hint gets it in
            // place of "{1}"; a limit of 4 puts 4 into the hint shown under the header.
            maxFields = page.getMaxFields(getBoltType());
            maxFieldsHint = getStringRes(R.string.Rank_X_data_fields_from_most_to_least_important);
            maxFieldsHint = maxFieldsHint.replace("{1}", "" + maxFields);
            // An empty page goes straight to adding fields.
            if (page.getDefnCount() == 0) {
                getParentListener().onAddFields(page);
            }
        }
        units = StdCfgManager.getInstance().getWorkoutType(getBoltId(), getProfileIdToEdit());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Log2.verbose(PAGE_TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clears items from earlier menus so only this page's items show.
        menu.clear();

        final CruxDisplayPage page = getCurrentPage();
        if (page != null) {
            String title = DisplayPages.getPageTitle(getHostActivity(), page);
            applyAppBarTitle(title);

            boolean isEditable = page.canEdit();
            // A page that can't be edited gets no edit or done items and hides the menu button;
            // editMenuItem and doneMenuItem then stay null and editable turns false.
            if (!isEditable) {
                setMenuButtonVisible(false, false);
                editable = false;
                return;
            }
        }
        //display edit icons
        menuInflater.inflate(R.menu.bc_display_cfg_editor_fragment_2_page, menu);
        editMenuItem = menu.findItem(R.id.bc_dcef2p_edit);
        doneMenuItem = menu.findItem(R.id.bc_dcef2p_done);
        // Done shows only while editing.
        doneMenuItem.setVisible(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log2.verbose(PAGE_TAG, "onOptionsItemSelected", item);
        switch (item.getItemId()) {
            case R.id.bc_dcef2p_edit: {
                // Entering edit mode swaps edit for done and hides the add button; rows read
                // editing when they are bound after updateListState.
                editing = true;
                editMenuItem.setVisible(false);
                doneMenuItem.setVisible(true);
                setMenuButtonVisible(false, true);
                updateListState();
                return true;
            }
            case R.id.bc_dcef2p_done: {
                editing = false;
                editMenuItem.setVisible(true);
                doneMenuItem.setVisible(false);
                setMenuButtonVisible(true, true);
                updateListState();
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves a typed title that was never followed by a loss of focus.
        commitPendingTitle();
    }

    @Nullable
    private CruxDisplayPage getCurrentPage() {
        if (page == null) {
            CruxDisplayCfg cruxDisplayCfg = getCruxDisplayCfg();
            int pageId = getPageId();
            page = cruxDisplayCfg.getPageWithId(pageId);
        }
        return page;
    }

    private int getPageId() {
        Bundle args = getArgumentsOrNew();
        return args.getInt("pageId");
    }

    private void commitPendingTitle() {
        Log2.verbose(PAGE_TAG, "checkCommitPendingValues");
        final CruxDisplayPage page = getCurrentPage();
        if (page == null) return;

        // Only a title the user typed is saved, as a custom title; pendingTitle is not cleared, so
        // later calls write the same title again.
        if (pendingTitle != null) {
            page.setCustomTitle(pendingTitle);
            commitCruxDisplayCfg();
        }
    }

    /**
     * These read the cached field without loading it, so they return false until getCurrentPage
     * has run.
     */
    public boolean isPedalMonitorPage() {
        if (page == null) return false;
        switch (page.getPageType()) {
            case 25: return true;
            default: return false;
        }
    }

    public boolean isMapPage() {
        if (page == null) return false;
        switch (page.getPageType()) {
            case 3: return true;
            default: return false;
        }
    }

    public boolean isSegmentPage() {
        if (page == null) return false;
        switch (page.getPageType()) {
            case 8: return true;
            default: return false;
        }
    }

    private void handleAddFieldsClick() {
        Log2.verbose(PAGE_TAG, "onAddFieldsClicked");

        final CruxDisplayPage page = getCurrentPage();
        if (page == null) {
            Log2.error(PAGE_TAG, "onAddFieldsClicked no page");
            return;
        }
        getParentListener().onAddFields(page);
    }
    /**
     * Reached from the pedal monitor extra row; the parent listener gets the page to choose its
     * extra field.
     */
    private void handleShowExtraClick() {
        Log2.verbose(PAGE_TAG, "onShowExtraClicked");

        final CruxDisplayPage page = getCurrentPage();
        if (page == null) {
            Log2.error(PAGE_TAG, "onShowExtraClicked no page");
            return;
        }
        getParentListener().onShowExtraFields(page);
    }

    private void handleDeleteDefnClick(@NonNull CruxDefnType defn) {
        Log2.verbose(PAGE_TAG, "onDeleteDefnClicked", defn);

        final CruxDisplayPage page = getCurrentPage();
        if (page == null) {
            Log2.error(PAGE_TAG, "onDeleteDefnClicked no page");
            return;
        }

        // Commits and refreshes only when the defn was actually on the page.
        if (page.removeDefn(defn)) {
            commitCruxDisplayCfg();
            updateListState();
        }
    }

    private void handleReplaceDefnClick(@NonNull CruxDefnType defn) {
        Log2.verbose(PAGE_TAG, "onReplaceDefnClicked", defn);

        final CruxDisplayPage page = getCurrentPage();
        if (page == null) {
            Log2.error(PAGE_TAG, "onReplaceDefnClicked no page");
            return;
        }

        // The parent listener gets both the page and the defn to be swapped.
        getParentListener().onReplaceDefn(page, defn);
    }

    /**
     * Binds a field row to the defn at its index and routes taps to replace or delete.
     */
    private class DefnViewHolder extends StdRecyclerView.ItemHolder implements View.OnClickListener {
        @Nullable CruxDefnType defn;
        boolean enabled = true;

        final TextView title;
        final View actionView;
        final View deleteView;
        final View dragHandle;

        DefnViewHolder(@NonNull View itemView, @Nullable View dragHandle) {
            super(itemView, dragHandle);

            this.title = itemView.findViewById(R.id.bc_dcef2pi_name);
            this.actionView = itemView.findViewById(R.id.bc_dcef2pi_action);
            this.deleteView = itemView.findViewById(R.id.bc_dcef2pi_delete);
            this.dragHandle = dragHandle;

            actionView.setOnClickListener(this);
            deleteView.setOnClickListener(this);
            itemView.setOnClickListener(this);
            // Segment pages pass false, in line with bind locking an active-duration field at
            // index 0; if the page isn't loaded yet, isSegmentPage reports false.
            setDropFirstItemAllowed(!isSegmentPage());

        }

        void bind(int index) {
            final CruxDisplayPage page = getCurrentPage();
            if (page == null) {
                Log2.error(PAGE_TAG, "refreshView no page", index);
                return;
            }
            defn = page.getDefn(index);
            if (defn == null) {
                Log2.error(PAGE_TAG, "refreshView no defn", index);
                return;
            }
            // Reset on every bind because holders are recycled; a row that was locked must be
            // enabled again when it shows another defn.
            enabled = true;
            boolean isSegment = isSegmentPage();
            if (isSegment) {
                if (defn == CruxDefnType.SEGMENT_DURATION_ACTIVE && index == 0) {
                    // the leading active duration field of a segment page is fixed
                    enabled = false;
                }
            }

            final String text = CruxDefnTypeUtils.getLongName(defn, units);
            title.setText(text);
            // In edit mode only the delete button shows; otherwise the drag handle and replace
            // action show. A non-editable page or a locked field hides all three.
            deleteView.setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
            dragHandle.setVisibility(editing ? View.INVISIBLE : View.VISIBLE);
            actionView.setVisibility(editing ? View.INVISIBLE : View.VISIBLE);
            if (!editable || !enabled) {
                actionView.setVisibility(View.INVISIBLE);
                deleteView.setVisibility(View.INVISIBLE);
                dragHandle.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public void onClick(View view) {
            if (defn == null) {
                Log2.error(PAGE_TAG, "onClick no defn");
                return;
            }
            // Taps on locked fields or on non-editable pages do nothing.
            if (!editable || !enabled) {
                return;
            }
            // Tapping either the action or the row itself replaces the field.
            if (view.equals(actionView) || view.equals(getContentView())) {
                handleReplaceDefnClick(defn);
            } else if (view.equals(deleteView)) {
                handleDeleteDefnClick(defn);
            }

        }

    }

    /**
     * For a map page the extra row shows an elevation profile switch; for a pedal monitor page it
     * shows the selected graph type and opens the extra field choice on tap.
     */
    private class ExtraViewHolder extends StdRecyclerView.ItemHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        @Nullable final TextView title;
        @Nullable final View actionView;
        @Nullable final View deleteView;
        @Nullable final SwitchCompat toggle;
        @Nullable final View dragHandle;

        ExtraViewHolder(@NonNull View itemView, @Nullable View dragHandle) {
            super(itemView, dragHandle);
            title = itemView.findViewById(R.id.bc_dcef2pi_name);
            actionView = itemView.findViewById(R.id.bc_dcef2pi_action);
            deleteView = itemView.findViewById(R.id.bc_dcef2pi_delete);
            toggle = itemView.findViewById(R.id.bc_dcef2pi_switch);
            this.dragHandle = dragHandle;

            actionView.setOnClickListener(this);
            deleteView.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @SuppressLint("SwitchIntDef")
        void bind(int index) {
            final CruxDisplayPage page = getCurrentPage();
            if (page == null) {
                Log2.error(PAGE_TAG, "refreshView in ExtraHolder no page", index);
                return;
            }
            Log2.debug(PAGE_TAG, "refreshView in ExtraHolder");
            switch (page.getPageType()) {
                case 3: { // map
                    title.setText(R.string.page_cfg_Show_Elevation_Profile);
                    deleteView.setVisibility(View.INVISIBLE);
                    dragHandle.setVisibility(View.INVISIBLE);
                    actionView.setVisibility(View.INVISIBLE);
                    toggle.setVisibility(View.VISIBLE);
                    // Detaches the listener while the stored state is set, so that binding doesn't
                    // fire onCheckedChanged and post a commit.
                    toggle.setOnCheckedChangeListener(null);
                    toggle.setChecked(page.getMapShowElevationProfile());
                    toggle.setOnCheckedChangeListener(this);
                    break;
                }
                case 25:{ // pedal monitor
                    int title = DisplayPages.getDefinitionNameRes(page.getCruxPedalMonitorGraphType());
                    this.title.setText(title);
                    deleteView.setVisibility(View.INVISIBLE);
                    dragHandle.setVisibility(View.INVISIBLE);
                    actionView.setVisibility(View.VISIBLE);
                    toggle.setVisibility(View.INVISIBLE);
                    break;
                }
                default: {
                    Log2.error(PAGE_TAG, "refreshView no extra field associated with this page");
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Log2.debug(PAGE_TAG, "onCheckedChanged");
            if (page == null) {
                Log2.error(PAGE_TAG, "onCheckedChanged no page");
                return;
            }
            // The change is applied and committed 200 ms later on handler; the runnable uses the
            // page field as it stands when it runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    page.setMapShowElevationProfile(isChecked);
                    commitCruxDisplayCfg();
                }
            }, 200L);

        }

        @Override
        public void onClick(View view) {
            Log2.debug(PAGE_TAG, "onClick");
            // Taps on the row or on its action both go to the parent listener's extra field
            // choice.
            if (view.equals(actionView) || view.equals(getContentView())) {
                handleShowExtraClick();
            }
        }
    }

    /**
     * Shows the page title for editing and the field limit hint. Typed text is kept in
     * pendingTitle and committed when the edit loses focus.
     */
    private class HeaderViewHolder extends StdRecyclerView.ItemHolder implements TextWatcher, View.OnFocusChangeListener {
        final EditText nameEdit;
        final TextView line1View;

        HeaderViewHolder(@NonNull View itemView, @Nullable View dragHandle) {
            super(itemView, dragHandle);
            nameEdit = itemView.findViewById(R.id.bc_dcef2ph_name);
            line1View = itemView.findViewById(R.id.bc_dcef2ph_line1);

            itemView.setClickable(true);
            itemView.setFocusableInTouchMode(true);
            nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        void bind() {
            final CruxDisplayPage page = getCurrentPage();
            if (page == null) {
                Log2.error(PAGE_TAG, "refreshView no page");
                return;
            }
            String title = DisplayPages.getPageTitle(getHostActivity(), page);

            // Without this, showing the current title would fill pendingTitle and later save that
            // title as a custom one.
            nameEdit.removeTextChangedListener(this); // prevent callback when setting initial text
            nameEdit.setText(title);
            nameEdit.addTextChangedListener(this);
            nameEdit.setOnFocusChangeListener(this);

            boolean isEditable = page.canEdit();
            nameEdit.setEnabled(isEditable);
            line1View.setText(maxFieldsHint);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // When the title edit loses focus, its text also becomes the app bar title before the
            // pending title is committed.
            if (v.equals(nameEdit) && !hasFocus) {
                String title = nameEdit.getText().toString();
                applyAppBarTitle(title);
            }
            if (!hasFocus) {
                commitPendingTitle();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
            // Each change overwrites pendingTitle; nothing is saved until focus is lost or onStop
            // runs.
            pendingTitle = s.toString();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

    }

    /**
     * Row types returned by getItemViewType and switched on in createViewHolder.
     */
    private static class ViewType {
        static final int HEADER = 0;
        static final int FIELD = 1;
        static final int EXTRA = 2;
    }
}
