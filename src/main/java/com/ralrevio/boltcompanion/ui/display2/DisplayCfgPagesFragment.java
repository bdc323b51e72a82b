/*
 * Shows the display configuration's pages as a list with a header row first and a reset footer
 * last, and lets the user enable, reorder, delete, add and open pages. Each user action changes
 * the shared CruxDisplayCfg from the base class and then calls commitCruxDisplayCfg. The editing
 * flag is set from the options menu and read in bind. It switches rows between normal mode (on/off
 * switch and action arrow) and edit mode (drag and delete handles). hasOtherActivePage guards both
 * disabling and deleting, so at least one enabled page with fields is kept.
 */
package com.ralrevio.boltcompanion.ui.display2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;

import app.env.NamedHandler;
import app.log.Log2;
import app.product.display.DisplayPages;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.BoltArgsFragment;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.display.CruxDisplayPageType;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;

public class DisplayCfgPagesFragment extends BaseDisplayCfgFragment {

    @NonNull
    private static final String TAG = "BCDisplayCfgEditorFragment_1_Pages";

    /**
     * Named with TAG and used only to post the delayed enable or disable from a row's switch.
     */
    @NonNull
    private final NamedHandler handler = new NamedHandler(TAG);
    @Nullable
    private MenuItem editMenuItem;
    @Nullable
    private MenuItem doneMenuItem;
    /**
     * Read by PageViewHolder.bind and changed only by the Edit and Done menu items; starts false,
     * matching the Done item being hidden when the menu is created.
     */
    private boolean editing = false;

    /**
     * @return true if another page (besides the candidate) is enabled and supports at least one field;
     * otherwise shows a message and returns false
     */
    private boolean hasOtherActivePage(@NonNull CruxDisplayPage candidate) {
        // Pages are matched by id, not by reference, so the candidate is skipped even if the
        // config holds a different instance with the same id. A page counts only if it is enabled
        // and its getMaxFields for the current bolt type is above zero. For example, an enabled
        // page with zero fields does not count. The dialog is a side effect, so callers only need
        // to check the result.
        for (CruxDisplayPage cfgPage : getCruxDisplayCfg().getPages()) {
            if (cfgPage.getId() != candidate.getId()) {
                int maxFields = cfgPage.getMaxFields(getBoltType());
                if ((maxFields > 0) && cfgPage.isEnabled()) {
                    return true;
                }
            }
        }
        Dialogs.showOkDialog(getHostActivity(), 0, "", getResString(R.string.workout_page_You_must_have_one_active));
        return false;
    }

    @NonNull
    public static DisplayCfgPagesFragment newInstance(@NonNull String adbDeviceSerial, int registeredDeviceId, int boltType) {
        DisplayCfgPagesFragment fragment = new DisplayCfgPagesFragment();
        Bundle args = new Bundle();
        BoltArgsFragment.putBoltArgs(args, adbDeviceSerial, registeredDeviceId, boltType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getPageSize() {
        // Returns 0 for the base class's page size; this list's size comes from getItemCount.
        return 0;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onMenuClicked() {
        // The base class's menu button opens the add-page dialog here; its icon comes from
        // getMenuClosedIconRes.
        onAddPageClicked();
    }

    @StringRes
    public static int getPageDescriptionResId(int pageTypeOrdinal) {
        // Maps a page type ordinal to a subtitle string; 0 means no subtitle, and bind then hides
        // the second line. Ordinals outside the listed cases are reported as an assertion but
        // still return 0, so an unknown page type shows without a subtitle instead of failing.
        switch (pageTypeOrdinal) {
            case 8:
                return R.string.displaycfg_Settings_strava_item;
            case 11:
            case 17:
                return R.string.Visible_when_a_cadence_sensor_is_present;
            case 12:
            case 13:
                return R.string.Visible_when_a_heart_rate_sensor_is_present;
            case 1:
            case 18:
            case 23:
                return R.string.Visible_after_first_lap;
            case 4:
                return R.string.Visible_when_MELNOMEX_is_moving;
            case 28:
            case 29:
                return R.string.Visible_automatically_when_in_multisport_mode;
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 9:
            case 10:
            case 14:
            case 15:
            case 16:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
                return 0;
            default:
                Log2.reportAssertion(pageTypeOrdinal);
                return 0;
        }
    }

    /**
     * One row per CruxDisplayPage. The secondary view passed in is the drag handle, and the row,
     * action and delete views all send clicks to onClick. The page field holds whichever page the
     * holder was last bound to.
     */
    private class PageViewHolder extends StdRecyclerView.ItemHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        final TextView line1Text;
        final TextView line2Text;
        final SwitchCompat switchView;
        final View actionView;
        final View deleteView;
        final View dragView;
        @Nullable
        CruxDisplayPage page = null;

        public PageViewHolder(@NonNull View itemView, @Nullable View secondaryView) {
            super(itemView, secondaryView);

            line1Text = itemView.findViewById(R.id.bc_dcef1pi_line1);
            line2Text = itemView.findViewById(R.id.bc_dcef1pi_line2);
            switchView = itemView.findViewById(R.id.bc_dcef1pi_switch);
            actionView = itemView.findViewById(R.id.bc_dcef1pi_action);
            deleteView = itemView.findViewById(R.id.bc_dcef1pi_delete);

            dragView = secondaryView;

            actionView.setOnClickListener(this);
            deleteView.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        void bind(@NonNull CruxDisplayPage page) {
            this.page = page;

            final int pageType = page.getPageType();
            final String title = DisplayPages.getPageTitle(getHostActivity(), page);
            final int descriptionResId = getPageDescriptionResId(pageType);

            line1Text.setText(title);

            if (descriptionResId != 0) {
                line2Text.setText(descriptionResId);
                line2Text.setVisibility(View.VISIBLE);
            } else {
                line2Text.setVisibility(View.GONE);
            }

            // The listener is removed first so that setting the switch to the page's stored state
            // below does not trigger onCheckedChanged. Otherwise a rebind would schedule
            // setPageEnabled and commit the config again.
            switchView.setOnCheckedChangeListener(null);

            // INVISIBLE rather than GONE keeps the row's layout space, so rows line up whether or
            // not a page can be disabled or deleted.
            if (CruxDisplayPageType.canDisable(pageType)) {
                if (!editing) {
                    switchView.setVisibility(View.VISIBLE);
                    boolean enabled = page.isEnabled();
                    if (switchView.isChecked() != enabled) {
                        switchView.setChecked(enabled);
                    }
                    switchView.setOnCheckedChangeListener(this);
                } else {
                    switchView.setVisibility(View.INVISIBLE);
                }
            } else {
                switchView.setVisibility(View.INVISIBLE);
            }

            if (CruxDisplayPageType.canDelete(pageType)) {
                deleteView.setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
            } else {
                deleteView.setVisibility(View.INVISIBLE);
            }

            dragView.setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
            // The action arrow shows only outside edit mode and only for pages that hold at least
            // one field on this bolt type.
            actionView.setVisibility(page.getMaxFields(getBoltType()) == 0 || editing ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            if (page == null) {
                Log2.error(TAG, "onCheckedChanged no page");
                return;
            }

            // Turning off the last active page is refused by setting the switch back on. Because
            // the listener is attached at this point, that call comes back here with isChecked
            // true and schedules enabling the page again.
            if (!isChecked && !hasOtherActivePage(page)) {
                switchView.setChecked(true);
            } else {
                // The page is copied into a final local because the holder may be rebound to
                // another page before the 200 ms delay ends.
                final CruxDisplayPage toggledPage = page;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPageEnabled(toggledPage, isChecked);
                    }
                }, 200);
            }
        }

        @Override
        public void onClick(@NonNull View v) {
            // Pages with zero fields ignore every click, including a click on the delete view.
            // Both the action view and a tap on the row itself open the page editor.
            if (page == null) {
                Log2.error(TAG, "onClick no page");
            } else if (page.getMaxFields(getBoltType()) == 0) {
                Log2.debug(TAG, "onClick page no fields");

            } else if (v.equals(actionView) || v.equals(getContentView())) {
                onPageClicked(page);

            } else if (v.equals(deleteView)) {
                onDeletePageClicked(page);
            }
        }
    }

    /**
     * Footer row; its reset view asks for confirmation before resetting the whole configuration.
     */
    private class ResetViewHolder extends StdRecyclerView.ItemHolder implements View.OnClickListener {

        final View resetView;

        public ResetViewHolder(@NonNull View itemView, @Nullable View secondaryView) {
            super(itemView, secondaryView);
            resetView = itemView.findViewById(R.id.bc_dcef1pf_reset);

            resetView.setOnClickListener(this);
        }

        @Override
        public void onClick(@NonNull View v) {
            onResetPagesClicked();
        }
    }

    private static class ViewTypes {
        /**
         * TYPE_ITEM must stay 0 because bindViewHolder compares the view type with the literal 0.
         */
        static final int TYPE_ITEM = 0;
        static final int TYPE_FOOTER = 1;
        static final int TYPE_HEADER = 2;
    }

    private void onAddPageClicked() {
        Log2.verbose(TAG, "onAddPageClicked");
        // The activity can be null when the fragment is not attached, so the dialog is skipped and
        // an error is logged.
        final Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "onAddPageClicked activity null");
        } else {
            Dialogs.showTextInputWithType(activity, 0, R.string.displaycfg_Name_this_page, null, R.string.Custom, null,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, new Dialogs.TextInputCallback() {
                        @Override
                        protected void onSubmit(@NonNull String input) {
                            int boltType = getBoltType();
                            // The new page's type comes from DisplayPages.clampPageType for this
                            // bolt type. It is added with a custom title, enabled, and passed to
                            // the parent's editor before the config is updated and committed.
                            int pageTypeOrdinal = DisplayPages.clampPageType(boltType);
                            CruxDisplayCfg cfg = getCruxDisplayCfg();
                            CruxDisplayPage page = cfg.addDefaultPage(pageTypeOrdinal, boltType, 0);
                            page.setCustomTitle(input);
                            page.setEnabled(true);
                            getParentListener().editPage(page);
                            cfg.updatePage(page);
                            commitCruxDisplayCfg();
                        }
                    });

        }
    }

    private void onDeletePageClicked(@NonNull final CruxDisplayPage page) {
        Log2.verbose(TAG, "onDeletePageClicked", page);
        // Deleting follows the same rule as disabling: if no other active page exists, the dialog
        // from hasOtherActivePage is shown and no confirmation follows.
        if (hasOtherActivePage(page)) {
            Dialogs.showOkCancelDialog(getHostActivity(), 0, R.string.DELETE_PAGE, R.string.are_you_sure_del_page,
                    new Dialogs.ButtonCallback() {
                        @Override
                        protected void onPositive() {
                            getCruxDisplayCfg().removePage(page);
                            commitCruxDisplayCfg();
                        }
                    });
        }
    }

    private void setPageEnabled(@NonNull CruxDisplayPage page, boolean enabled) {
        Log2.verbose(TAG, "onEnablePageClicked", page, enabled);
        // Runs from the handler 200 ms after a switch change, so the page object may be one the
        // list has since rebound away from. It is written back by id through updatePage.
        page.setEnabled(enabled);
        getCruxDisplayCfg().updatePage(page);
        commitCruxDisplayCfg();
    }

    private void onPageClicked(@NonNull CruxDisplayPage page) {
        Log2.verbose(TAG, "onPageClicked", page);
        getParentListener().editPage(page);
    }

    private void onResetPagesClicked() {
        Log2.verbose(TAG, "onResetPagesClicked");

        Dialogs.showConfirmDialog(getHostActivity(), 0, null, R.string.Are_you_sure_you_would_like_to_reset_more,
                R.string.RESET, R.string.Cancel, new Dialogs.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        Log2.info(TAG, "onConfirmation resetCruxDisplayCfg");
                        resetCruxDisplayCfg();
                    }
                });
    }

    @Override
    protected int getItemViewType(int position) {
        // Position 0 is the header, the last position is the footer, and positions in between are
        // pages. For example, with 3 pages the count is 5: positions 1 to 3 are pages and 4 is the
        // footer. With no pages the count is 2, giving only the header and the footer.
        int count = getItemCount();
        if (position == 0) {
            return ViewTypes.TYPE_HEADER;
        } else if (position < (count - 1)) {
            return ViewTypes.TYPE_ITEM;
        } else {
            return ViewTypes.TYPE_FOOTER;
        }
    }

    // ------------------------------------------------------------------------------------------
    // RECYCLERVIEW ADAPTER
    // ------------------------------------------------------------------------------------------

    @Override
    protected int getItemCount() {
        // The extra 2 are the header and footer rows; page index = adapter position - 1.
        return getCruxDisplayCfg().getPageCount() + 2;
    }

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater li = LayoutInflater.from(context);

        if (viewType == ViewTypes.TYPE_HEADER) {
            View view = li.inflate(R.layout.bc_display_cfg_editor_fragment_1_pages_header, viewGroup, false);
            // The header uses a plain ItemHolder with no drag view and no listeners, so it has
            // nothing to bind.
            return new StdRecyclerView.ItemHolder(view, null);

        } else if (viewType == ViewTypes.TYPE_FOOTER) {
            View view = li.inflate(R.layout.bc_display_cfg_editor_fragment_1_pages_footer, viewGroup, false);
            return new ResetViewHolder(view, null);

        } else {
            View view = li.inflate(R.layout.bc_display_cfg_editor_fragment_1_pages_item, viewGroup, false);
            // The drag handle is passed as the holder's secondary view; bind shows it only in edit
            // mode.
            View dragView = view.findViewById(R.id.bc_dcef1pi_drag);
            return new PageViewHolder(view, dragView);
        }
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        // Only page rows are bound; the header and footer have no per-position data.
        if (viewType == 0) {
            CruxDisplayCfg cfg = getCruxDisplayCfg();
            int index = position - 1;
            CruxDisplayPage page = cfg.getPageAtIndex(index);
            // getPageAtIndex can return null for an index with no page; the row then keeps
            // whatever it showed before and an error is logged.
            if (page == null) {
                Log2.error(TAG, "onItemPopulate no page", index);
            } else {
                PageViewHolder viewHolder2 = (PageViewHolder) viewHolder;
                viewHolder2.bind(page);
            }
        }
    }

    @Override
    protected void onItemMoved(int fromPosition, int toPosition) {
        Log2.verbose(TAG, "onItemMoved", fromPosition, toPosition);
        // Both adapter positions are moved past the header row before calling movePage. For
        // example, dragging the row at position 2 to position 1 calls movePage(1, 0). The error
        // log shows the converted index.
        fromPosition = fromPosition - 1;

        if (getCruxDisplayCfg().movePage(fromPosition, toPosition - 1)) {
            commitCruxDisplayCfg();
        } else {
            Log2.error(TAG, "onItemMoved failed", fromPosition);
        }
    }

    // ------------------------------------------------------------------------------------------
    // FRAGMENT LIFECYCLE
    // ------------------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Log2.verbose(TAG, "onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.bc_display_cfg_editor_fragment_1_pages, menu);

        editMenuItem = menu.findItem(R.id.bc_dcef1p_edit);
        doneMenuItem = menu.findItem(R.id.bc_dcef1p_done);

        // The Done item starts hidden because editing starts false; the Edit and Done handlers
        // below keep exactly one of the two visible.
        doneMenuItem.setVisible(false);

        applyAppBarTitle(R.string.CUSTOMIZE_PAGES);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log2.verbose(TAG, "onOptionsItemSelected", item);

        switch (item.getItemId()) {
            case R.id.bc_dcef1p_edit:
                // The flag is set before updateListState so rows bound afterwards use the new
                // mode. The add button is hidden while editing and shown again on Done.
                editing = true;
                editMenuItem.setVisible(false);
                doneMenuItem.setVisible(true);
                setMenuButtonVisible(false, true);
                updateListState();
                return true;

            case R.id.bc_dcef1p_done:
                editing = false;
                editMenuItem.setVisible(true);
                doneMenuItem.setVisible(false);
                setMenuButtonVisible(true, true);
                updateListState();
                return true;

            default:
                // Other items, such as the app bar's up button, return false while the fragment
                // back stack has entries, leaving them to other handlers. Otherwise the host
                // activity's back action is triggered.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    return false;
                } else {
                    getHostActivity().onBackPressed();
                }
                return true;
        }
    }

    @DrawableRes
    @Override
    protected int getMenuClosedIconRes() {
        // Add icon for the base class's menu button; pressing it reaches onMenuClicked, which
        // opens the add-page dialog.
        return R.drawable.ic_add_white_48dp;
    }

}
