/*
 * Lists one popup slot for each sample workout event, built from the hidden pages of the current
 * display configuration that carry a matching "trigger" custom value, and lets the user assign,
 * edit or unassign the page in each slot. rebuildPages matches configuration pages to events and
 * fills empty slots with placeholder pages marked with "trigger_unassigned". The click listener
 * branches on that marker to open either the pre-configured page picker or a select/edit/remove
 * dialog. Picker and editor results come back through onActivityResult, where the configuration is
 * changed, the list rebuilt and the configuration saved. onCreateView must create the adapter
 * before the first rebuildPages, because rebuildPages writes into it.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import app.display2.DisplayConfig;
import app.display2.DisplayPage;
import app.log.PrefixLogger;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.Dialogs.ChoiceCallback;
import com.ralrevio.support.view.Dialogs.DialogItem;

import java.util.ArrayList;
import java.util.List;

public class DisplayCfgEditPopupsFragment extends DisplayConfigFragment {

    private static final String TAG = "DisplayCfgEditFragmentPopups";

    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Request code for the pre-configured page picker; onActivityResult uses it to tell picker
     * results from editor results.
     */
    protected static final int REQUEST_CODE_NEW_POPUP = 234;

    /**
     * Request code for the page editor, handled in the second branch of onActivityResult.
     */
    protected static final int REQUEST_CODE_EDIT_POPUP = 235;

    private DisplayCfgPopupsAdapter adapter;
    
    private ListView listView;
    
    /**
     * Reused list of slot pages: cleared at the start of each rebuild, then handed to the adapter.
     */
    private final List<DisplayPage> popups = new ArrayList<>();
    
    private final OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final DisplayPage page = adapter.getItem(position);
    
            // Placeholder pages from rebuildPages keep a non-null "trigger_unassigned", while
            // assigned pages have it set to null, so an empty slot goes straight to the picker.
            if (page.getCustom("trigger_unassigned") != null) {
                DisplayPreCfgPageListActivity.launch(getActivity(), getConfigType(), page.getCustom("trigger"), REQUEST_CODE_NEW_POPUP);
            } else {
                // These indexes must match the order of the options array below; reordering one
                // without the other makes the switch run the wrong action.
                final int OPT_SELECT = 0;
                final int OPT_EDIT = 1;
                final int OPT_REMOVE = 2;
    
                final DialogItem[] options = {
                        new DialogItem(R.drawable.ic_action_favorite, R.string.display_dlg_set_popup_option_select),
                        new DialogItem(R.drawable.ic_action_settings, R.string.display_dlg_set_popup_option_edit),
                        new DialogItem(R.drawable.ic_action_remove, R.string.display_dlg_set_popup_option_unassign),
                        };
                Dialogs.showAdapterListDialog(getActivity(), 0, R.string.display_dlg_set_popup_title , options, new ChoiceCallback() {
                    @Override
                    public void onItemSelected(int which) {
                        final DisplayConfig displayConfig = getConfiguration();
                        final ConfigStore dataStore = getConfigStore();
                        
                        switch (which) {
                        case OPT_SELECT:
                            DisplayPreCfgPageListActivity.launch(getActivity(), getConfigType(), page.getCustom("trigger"), REQUEST_CODE_NEW_POPUP);
                            break;
                        case OPT_EDIT:
                            DisplayPageEditorActivity.launch(getActivity(), getConfigType(), 
                                                             page, REQUEST_CODE_EDIT_POPUP);
                            break;
                        case OPT_REMOVE:
                            // Removes the assigned page by its own page index, saves, then
                            // rebuilds so the slot shows a placeholder again.
                            displayConfig.removePageAt(page.getPageIndex());
                            dataStore.saveConfiguration(displayConfig);
                            rebuildPages();
                            break;
                        default:
                            // Reached only if the dialog reports an index outside 0 to 2.
                            throw new AssertionError("Unexpected option index " + which);
                        }
                    }
                });
            }
        }
    };

    /**
     * Builds one list entry for each sample event, in the order of WorkoutEvent.VALUES. A visible
     * page carrying the event's trigger loses its trigger, and so does every hidden match after
     * the first. This leaves at most one popup page for each event. For example, if two hidden
     * pages are both tagged with the same event name, the first one is kept and the second has its
     * "trigger" set to null.
     */
    public void rebuildPages() {
        final DisplayConfig displayConfig = getConfiguration();
        LOG.d("rebuildAllPagesAndBitmaps", displayConfig.getPageCount(), "pages");

        popups.clear();
        
        // Decoded once per rebuild and shared by every placeholder page made below.
        final Bitmap placeholderBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_action_new);
        
        for (int trigger : WorkoutEvent.VALUES) {
            String triggerStr = WorkoutEvent.toName(trigger);
            // Only sample events get a slot; every other event is skipped.
            if (!WorkoutEvent.isSampleEvent(trigger))
                continue;
            
            DisplayPage matchingPage = null;
            for (DisplayPage page : displayConfig.getPages()) {
                if (!triggerStr.equals(page.getCustom("trigger")))
                    continue;
                if (!page.isHidden()) {
                    LOG.e("rebuildAllPagesAndBitmaps visible page found with trigger", trigger, "Cleaning");
                    page.putCustom("trigger", null);
                    continue;
                }
                if (matchingPage != null) {
                    LOG.e("rebuildAllPagesAndBitmaps multiple pages found with trigger", trigger, "Cleaning");
                    page.putCustom("trigger", null);
                    continue;
                }
                // The comment becomes the bold first line of the row text in
                // DisplayCfgPopupsAdapter.
                page.setComment(DisplayStrings.getTriggerName(getActivity(), trigger));
                matchingPage = page;
            }
            if (matchingPage != null) {
                // Clears the marker so the click listener treats this slot as assigned.
                matchingPage.putCustom("trigger_unassigned", null);
                popups.add(matchingPage);
            } else {
                // The placeholder is never added to the configuration; it exists only in the list.
                // Setting its background lets the adapter show it directly, because the adapter
                // renders only pages with no background.
                DisplayPage page = new DisplayPage();
                page.setBackground(placeholderBitmap);
                page.putCustom("trigger", triggerStr);
                page.setComment(DisplayStrings.getTriggerName(getActivity(), trigger));
                page.putCustom("trigger_unassigned", triggerStr);
                popups.add(page);
            }
        }
        // Replaces the adapter contents with the freshly built slots.
        adapter.replaceItems(popups);
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final DisplayConfig displayConfig = getConfiguration();
        final ConfigStore dataStore = getConfigStore();
        
        switch (requestCode) {
        
        // Replaces whatever hidden page is assigned to the returned trigger name with the page
        // chosen in the picker.
        case REQUEST_CODE_NEW_POPUP:
            if (resultCode == Activity.RESULT_OK) {
                String extra = data.getStringExtra("extra");
                // Matches are collected first and removed in a second loop, so the page collection
                // is not changed while the for-each loop walks it.
                List<DisplayPage> oldPages = new ArrayList<>();
                for (DisplayPage page : displayConfig.getPages()) {
                    if (!page.isHidden())
                        continue;
                    if (!extra.equals(page.getCustom("trigger")))
                        continue;
                    oldPages.add(page);
                }
                for (DisplayPage oldPage : oldPages) {
                    displayConfig.removePage(oldPage);
                }
                
                String json = data.getStringExtra("SELECTED_PAGE_JSON_KEY");
                LOG.i("onActivityResult DISPLAY_NEW_POPUP_REQUEST_CODE OK");
                final DisplayPage newPage = DisplayPage.fromJsonString(json);
                newPage.putCustom("trigger", extra);
                // The new page must be hidden, because rebuildPages strips the trigger from
                // visible pages.
                newPage.setHidden(true);
                displayConfig.addPage(newPage);
                // Rebuilding before saving means any trigger cleanup done by rebuildPages is
                // included in the saved configuration.
                rebuildPages();
                dataStore.saveConfiguration(displayConfig);
            } else {
                LOG.i("onActivityResult DISPLAY_NEW_POPUP_REQUEST_CODE CANCELLED");
            }
            break;
            
        // The edited page carries its own index, so it is removed and reinserted at the same
        // position and the page order is kept.
        case REQUEST_CODE_EDIT_POPUP:
            if (resultCode == Activity.RESULT_OK) {
                String json = data.getStringExtra("EDITED_PAGE_JSON_KEY");
                LOG.i("onActivityResult DISPLAY_EDIT_POPUP_REQUEST_CODE OK");
    
                final DisplayPage editedPage = DisplayPage.fromJsonString(json);
                int editedPageIndex = editedPage.getPageIndex();
    
                displayConfig.removePageAt(editedPageIndex);
                displayConfig.insertPage(editedPage, editedPageIndex);
                rebuildPages();
                dataStore.saveConfiguration(displayConfig);
            } else {
                LOG.i("onActivityResult DISPLAY_EDIT_POPUP_REQUEST_CODE cancelled");
            }
            break;
            
            
        default:
            break;
        }
    }

    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.display_cfg_edit_fragment_notif, null);
        listView = (ListView) view.findViewById(R.id.dcefn_listview);
        
        // Popup rows put the text before the preview image.
        adapter = new DisplayCfgPopupsAdapter(inflater.getContext(), true, getConfigType());
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // Runs last, because rebuildPages needs the adapter created above.
        rebuildPages();

        return view;
    }

}
