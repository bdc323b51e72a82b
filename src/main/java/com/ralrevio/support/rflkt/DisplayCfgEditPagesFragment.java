/*
 * Shows a display configuration's pages as an editable list and writes the user's edits back to
 * that configuration. onCreateView takes the configuration from the base fragment and passes it to
 * a DisplayPageAdapter together with a PageMenuListener. The listener turns taps on pages and
 * buttons into dialogs and editor launches. Editor activities report back through
 * onActivityResult, while dialog choices are applied directly by nested callbacks. Every change
 * mutates the shared displayConfig, saves it and tells the adapter to redraw. displayConfig is
 * assigned in onCreateView, so the listeners and the result handling depend on the view having
 * been created first.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.rflkt.DisplayPageAdapter;
import com.ralrevio.support.rflkt.DisplayPageAdapter.PageActionListener;
import com.ralrevio.support.rflkt.ButtonActionDialog;
import com.ralrevio.support.rflkt.RemoteButton;
import com.ralrevio.support.rflkt.DisplayPreCfgPageListActivity;
import com.ralrevio.support.rflkt.DisplayPageEditorActivity;
import app.display2.DisplayConfig;
import app.display2.DisplayPage;
import app.log.PrefixLogger;

import java.util.ArrayList;
import java.util.List;

public class DisplayCfgEditPagesFragment extends DisplayConfigFragment {

    private static final String TAG = "DisplayCfgEditFragmentPages";
    static final PrefixLogger LOG = new PrefixLogger("DisplayCfgEditFragmentPages");

    /**
     * Request codes for the two activities this fragment launches; onActivityResult tells their
     * results apart by these values.
     */
    public static final int REQUEST_EDIT_PAGE = 543;
    public static final int REQUEST_NEW_PAGE = 455;

    DisplayPageAdapter pageAdapter;
    DisplayConfig displayConfig;
    @NonNull
    private final PageActionListener pageActionListener = new PageMenuListener(this);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_NEW_PAGE:
                if (resultCode == Activity.RESULT_OK) {

                    // The page picked from the preconfigured list comes back as a JSON string.
                    String txt = data.getStringExtra("SELECTED_PAGE_JSON_KEY");
                    LOG.info("onActivityResult DISPLAY_NEW_PAGE_REQUEST_CODE OK");
                    DisplayPage displayPage = DisplayPage.fromJsonString(txt);
                    // The "extra" string is the page index passed when an existing page is being
                    // replaced through the select option; the add menu passes null. For example
                    // "3" removes the page at 3 and inserts the chosen page at 3, keeping its
                    // position; without it the page is appended.
                    String page_index_str = data.getStringExtra("extra");
                    if (page_index_str != null) {
                        int page_index = Integer.parseInt(page_index_str);
                        displayConfig.removePageAt(page_index);
                        displayConfig.insertPage(displayPage, page_index);
                    } else {
                        displayConfig.addPage(displayPage);
                    }
                    // The adapter reads its pages live from displayConfig, so this call is what
                    // makes the list redraw with the change.
                    pageAdapter.notifyDataSetChanged();
                    saveConfiguration();

                } else {
                    LOG.info("onActivityResult DISPLAY_NEW_PAGE_REQUEST_CODE cancelled");
                }
                break;
            // Edited pages come back from DisplayPageEditorActivity as JSON.
            case REQUEST_EDIT_PAGE:
                if (resultCode == Activity.RESULT_OK) {
                    String json = data.getStringExtra("EDITED_PAGE_JSON_KEY");
                    LOG.info("onActivityResult DISPLAY_PAGE_EDIT_REQUEST_CODE OK");

                    DisplayPage page = DisplayPage.fromJsonString(json);
                    if (page != null) {
                        // The edited page carries its own index, so it replaces the page at that
                        // same position.
                        int index = page.getPageIndex();
                        displayConfig.removePageAt(index);
                        displayConfig.insertPage(page, index);

                        pageAdapter.notifyDataSetChanged();
                        saveConfiguration();

                    } else {
                        // If parsing fails, the configuration is left untouched and nothing is
                        // saved.
                        LOG.error("onActivityResult DisplayPage.fromJson() FAILED", json);
                    }
                } else {
                    LOG.info("onActivityResult DISPLAY_PAGE_EDIT_REQUEST_CODE cancelled");
                }
                break;
            default:
                LOG.warn("onActivityResult unexpected result");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the add-page action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.display_cfg_edit_menu_pages, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be set before the adapter is built and before any listener callback runs, because
        // they all read this field.
        displayConfig = getConfiguration();

        View view = inflater.inflate(R.layout.display_cfg_edit_fragment_pages, null);
        ListView listView = view.findViewById(R.id.dcefp_listview);
        // The empty view is shown in place of the list whenever the adapter reports no visible
        // pages.
        listView.setEmptyView(view.findViewById(R.id.dcefp_empty));
        pageAdapter = new DisplayPageAdapter(inflater.getContext(), displayConfig, getConfigType(), pageActionListener);
        listView.setAdapter(pageAdapter);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.display_cfg_edit_menu_pages_action_add) {
            // Passes a null index, so the result handler appends the chosen page instead of
            // replacing one.
            DisplayPreCfgPageListActivity.launch(getActivity(), getConfigType(), null, REQUEST_NEW_PAGE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles button clicks and page clicks coming from the page list.
     */
    class PageMenuListener implements PageActionListener {

        /**
         * The option items are built once and kept, so PageOptionsCallback can match a chosen item
         * by comparing it against these same objects.
         */
        final DisplayCfgEditPagesFragment fragment;
        final Dialogs.DialogItem deleteOption;
        final Dialogs.DialogItem editOption;
        final Dialogs.DialogItem moveUpOption;
        final Dialogs.DialogItem moveDownOption;
        final Dialogs.DialogItem selectOption;

        PageMenuListener(DisplayCfgEditPagesFragment fragment) {
            this.fragment = fragment;
            deleteOption = new Dialogs.DialogItem(R.drawable.ic_action_discard, R.string.display_dlg_set_page_option_delete);
            editOption = new Dialogs.DialogItem(R.drawable.ic_action_settings, R.string.display_dlg_set_page_option_edit);
            moveDownOption = new Dialogs.DialogItem(R.drawable.ic_action_expand, R.string.display_dlg_set_page_option_down);
            moveUpOption = new Dialogs.DialogItem(R.drawable.ic_action_collapse, R.string.display_dlg_set_page_option_up);
            selectOption = new Dialogs.DialogItem(R.drawable.ic_action_favorite, R.string.display_dlg_set_page_option_select);
        }

        @Override
        public void onButtonClick(DisplayPage page, int index) {

            // Pages that are not editable get an explanatory message instead of the action picker.
            if (!page.isEditable()) {
                Dialogs.showMessage(fragment.getActivity(), 0, R.string.display_dlg_page_no_edit_title, R.string.display_dlg_page_no_edit_desc);
                return;
            }

            // The configuration-wide action at this button index is checked first. If it maps to a
            // hardware button, the slot is locked and cannot be overridden on the page.
            RemoteButton button = RemoteButton.fromName(fragment.getConfiguration().getButtons().getAction(index));
            if (button != null && button.isHardwareButton()) {

                Dialogs.showMessage(fragment.getActivity(), 0, R.string.display_dlg_locked_button_title, R.string.display_dlg_locked_button_desc);
                return;
            }

            // trigger the ButtonActionDialog
            boolean hasButton = page.getButtons().getAction(index) != null;
            // hasButton tells the picker whether the page already overrides this slot or only
            // inherits the configuration's action.
            int configType = fragment.getConfigType();
            EditPageCallback editPageCallback = new EditPageCallback(this, page, index);
            ButtonActionDialog.showActionPicker(fragment.getActivity(), configType, hasButton, editPageCallback);
        }

        // Show the options dialog for a page
        @Override
        public void onPageLongClick(final DisplayPage page) {

            if (!page.isEditable()) {
                Dialogs.showMessage(fragment.getActivity(), 0, R.string.display_dlg_page_no_edit_title, R.string.display_dlg_page_no_edit_desc);
                return;
            }

            // Order matters: the dialog reports a position, and PageOptionsCallback looks that
            // position up in this same list.
            final List<Dialogs.DialogItem> items = new ArrayList<>();

            items.add(selectOption);
            items.add(editOption);
            items.add(deleteOption);


            List<DisplayPage> visiblePages = fragment.displayConfig.getVisiblePages();

            // The move options depend on the page's position among the visible pages. With three
            // visible pages, the first gets only down, the last gets only up, and the middle page
            // gets both. A single page gets neither.
            if (visiblePages.size() > 1) {
                int pageIndex = visiblePages.indexOf(page);

                if (pageIndex >= 0) {
                    if (pageIndex > 0) items.add(moveUpOption);
                    if (pageIndex < visiblePages.size() - 1) items.add(moveDownOption);

                } else {
                    LOG.error("onPageClicked page not found in configuration");
                }

            } else {
                LOG.verbose("onPageClicked not enough pages to warrant adding 'move' options");
            }

            Dialogs.showListDialog(fragment.getActivity(), 0, R.string.display_dlg_set_page_title, items, new PageOptionsCallback(this, items, page));
        }

        /**
         * Applies the option picked in the page dialog. It keeps the item list the dialog was
         * shown with, so a position can be mapped back to an option.
         */
        class PageOptionsCallback implements Dialogs.ChoiceCallback {
            final PageMenuListener menu;
            final List<Dialogs.DialogItem> options;
            final DisplayPage page;

            PageOptionsCallback(PageMenuListener menu, List<Dialogs.DialogItem> items, DisplayPage page) {
                this.menu = menu;
                this.options = items;
                this.page = page;
            }

            @Override
            public void onItemSelected(int index) {
                Dialogs.DialogItem option = options.get(index);

                if (option.equals(menu.selectOption)) {
                    // Passes this page's index as text, so the result handler replaces this page
                    // with the chosen one.
                    DisplayPreCfgPageListActivity.launch(menu.fragment.getActivity(), menu.fragment.getConfigType(), "" + page.getPageIndex(), REQUEST_NEW_PAGE);
                }


                else if (option.equals(menu.editOption)) {
                    DisplayPageEditorActivity.launch(menu.fragment.getActivity(), menu.fragment.getConfigType(), page, REQUEST_EDIT_PAGE);

                } else if (option.equals(menu.deleteOption)) {
                    Dialogs.showConfirmDialog(menu.fragment.getActivity(), option.getIconResId(),
                            R.string.display_dlg_del_page_title, R.string.display_dlg_del_page_desc,
                            R.string.display_cfg_yes, R.string.display_cfg_no,
                            new DeletePageCallback(this));

                } else if (option.equals(menu.moveUpOption)) {
                    // The page is taken out and reinserted one position before its own page index,
                    // then the configuration is saved and the list redrawn.
                    menu.fragment.displayConfig.removePage(page);
                    menu.fragment.displayConfig.insertPage(page, page.getPageIndex() - 1);
                    menu.fragment.saveConfiguration();
                    menu.fragment.pageAdapter.notifyDataSetChanged();

                } else if (option.equals(menu.moveDownOption)) {
                    menu.fragment.displayConfig.removePage(page);
                    menu.fragment.displayConfig.insertPage(page, page.getPageIndex() + 1);
                    menu.fragment.saveConfiguration();
                    menu.fragment.pageAdapter.notifyDataSetChanged();

                } else {
                    // Reached only if the list held an item that is none of the five kept options.
                    throw new AssertionError("Unexpected option index " + index);
                }
            }

            /**
             * Removes the page only after the user confirms in the dialog.
             */
            class DeletePageCallback extends Dialogs.ButtonCallback {

                final PageOptionsCallback options;

                DeletePageCallback(PageOptionsCallback options) {
                    this.options = options;
                }

                @Override
                public void onPositive() {
                    options.menu.fragment.displayConfig.removePage(options.page);
                    options.menu.fragment.saveConfiguration();
                    options.menu.fragment.pageAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Receives the action picked for one button slot of one page.
         */
        class EditPageCallback implements ButtonActionDialog.ButtonActionListener {
            final PageMenuListener menu;
            final DisplayPage page;
            final int index;

            EditPageCallback(PageMenuListener menu, DisplayPage page, int index) {
                this.menu = menu;
                this.page = page;
                this.index = index;
            }

            @Override
            public void onActionSelected(RemoteButton button) {
                if (button != null) {
                    page.getButtons().setAction(index, button.toString());
                } else {
                    // A null choice clears the page's own action, so the adapter falls back to the
                    // configuration-wide action for that slot.
                    page.getButtons().setAction(index, null);
                }
                menu.fragment.saveConfiguration();
                menu.fragment.pageAdapter.notifyDataSetChanged();
            }
        }
    }
}
