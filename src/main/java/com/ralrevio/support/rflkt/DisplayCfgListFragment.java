/*
 * Shows the display configurations of one type as a list and lets the user add, copy, rename,
 * delete, select and edit them. The host activity supplies the configuration type and the workout
 * profile. onCreateView builds a ConfigStore from the type and a DisplayCfgListAdapter wired to
 * the listener field. Every change goes through the store and is followed by refreshList, which
 * rebuilds the adapter rows from the store and marks the profile's selected configuration. Editing
 * opens DisplayConfigEditActivity, and onResume refreshes the list again when the user comes back.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.display2.DisplayConfig;
import app.log.PrefixLogger;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.view.Dialogs;

public class DisplayCfgListFragment extends Fragment {

    /**
     * Debug output tagged with the fragment name; only onCreateView logs through it.
     */
    private static final PrefixLogger log = new PrefixLogger("DisplayCfgListFragment");

    /**
     * Created in onCreateView from the host's configuration type; refreshList and every dialog
     * callback read and change configurations through it, so none of them may run before the view
     * exists.
     */
    private ConfigStore configStore;

    private ListView listView;

    /**
     * Holds one row per configuration id; only refreshList fills it.
     */
    private DisplayCfgListAdapter adapter;

    /**
     * Casts the host to DisplayCfgListActivity, so the fragment must be attached to that activity.
     * The type value chooses the store built in onCreateView and is passed to the editor from
     * onEdit.
     */
    private int getConfigIndex() {
        DisplayCfgListActivity activity = (DisplayCfgListActivity) getActivity();
        return activity.getDisplayCfgType();
    }

    /**
     * The workout profile is the key under which the store keeps the selected configuration;
     * refreshList reads it, and onSelect and the new-config dialog write it.
     */
    private String getConfigName() {
        DisplayCfgListActivity activity = (DisplayCfgListActivity) getActivity();
        return activity.getWorkoutProfile();
    }

    private void showNewConfigDialog() {
        final Context context = getActivity();

        AlertDialog.Builder builder = Dialogs.createBuilder(context, 0, context.getString(
                R.string.display_dlg_new_title));

        // Prefilled and fully selected so that typing replaces the default name at once.
        final EditText etName = new EditText(context);
        etName.setText("New Config");
        etName.setHint(context.getString(R.string.display_dlg_new_hint));
        etName.selectAll();
        etName.requestFocus();
        TextView textView = Dialogs.createTextView(context, "Type");

        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);

        final RadioButton rbEmpty = new RadioButton(context);
        rbEmpty.setText("Empty");
        // Zero width with weight 1 on each button splits the row evenly between the two choices.
        rbEmpty.setLayoutParams(new RadioGroup.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        radioGroup.addView(rbEmpty);

        RadioButton rbDefault = new RadioButton(context);
        rbDefault.setText("Default");
        rbDefault.setLayoutParams(new RadioGroup.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        radioGroup.addView(rbDefault);

        // Empty is the preset choice; the check runs after both buttons have been added to the
        // group.
        radioGroup.check(rbEmpty.getId());

        View container = Dialogs.createContainer(
                context, R.string.display_dlg_new_desc, etName, textView, radioGroup);

        builder.setView(container);
        builder.setNegativeButton(context.getString(R.string.display_cfg_cancel), null);
        builder.setPositiveButton(context.getString(R.string.display_cfg_ok),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Trimmed before both checks and before creation, so "  Race " is
                        // validated and stored as "Race".
                        String newName = etName.getText().toString().trim();

                        // The empty-name test comes before the duplicate test; either failure
                        // shows a message and returns without creating anything.
                        if (newName.isEmpty()) {
                            Dialogs.showMessage(context, 0, R.string.display_dlg_err_empty_name_title,
                                    R.string.display_dlg_err_empty_name_desc);
                            return;
                        }

                        if (configStore.hasConfigurationName(newName)) {
                            Dialogs.showMessage(context, 0, R.string.display_dlg_err_name_exists_title,
                                    R.string.display_dlg_err_name_exists_desc);
                            return;
                        }
                        // True for an empty configuration, false when Default is chosen.
                        boolean createEmpty = rbEmpty.isChecked();

                        DisplayConfig displayConfig = configStore.createConfiguration(newName, createEmpty);

                        // The new configuration is saved, then selected for this profile by its id
                        // (an empty one has no pages, so the store refuses to select it), and
                        // opened for editing.
                        configStore.saveConfiguration(displayConfig);
                        configStore.setSelectedConfiguration(getConfigName(), displayConfig.getId());

                        DisplayConfigEditActivity.launch(getActivity(),
                                configStore.getType(),
                                displayConfig.getId());
                    }
                });

        final AlertDialog dialog = builder.create();

        dialog.show();

        // Keeps the soft keyboard up while the dialog is shown, so the prefilled name can be
        // edited straight away.
        final Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Rebuilds every row from the store instead of patching single rows, which is why it is called
     * after each change and on resume. A row is marked selected when its id equals the profile's
     * selected id. If the profile has no selection, selectedId is null, equals returns false for
     * every row, and no row is marked.
     */
    public void refreshList() {
        String selectedId = configStore.getSelectedConfigurationId(getConfigName());

        adapter.clear();
        for (String id : configStore.getConfigurationIds()) {
            boolean isValid = configStore.isConfigurationValid(id);
            boolean isSelected = id.equals(selectedId);
            adapter.addItem(id, true, isValid, isSelected, listener);
        }

        // Without this call the ListView keeps drawing the old rows.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the add action appears in the options menu and reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.display_cfg_list_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug("onCreateView");

        // Inflated without a parent; the fragment framework attaches the returned view itself.
        View rootView = inflater.inflate(
                R.layout.display_cfg_list_fragment,
                null);

        // The store and the adapter must exist before refreshList runs. The list is filled here
        // and then again in onResume.
        configStore = new ConfigStore(getConfigIndex(), getActivity());

        listView = (ListView) rootView.findViewById(R.id.dclf_listview);

        adapter = new DisplayCfgListAdapter(getActivity(), configStore, listener);

        listView.setAdapter(adapter);

        refreshList();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.display_cfg_list_action_add) {
            showNewConfigDialog();
            return true;
        }

        // Returning false lets other handlers process any item other than add.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the rows whenever the fragment returns, for example from
        // DisplayConfigEditActivity, so changes made there appear in the list.
        refreshList();
    }

    /**
     * Shared by the adapter and every row. Each callback receives the row item, and its label
     * holds the configuration id that is passed to the store.
     */
    private final DisplayCfgListAdapter.ItemActionListener listener = new DisplayCfgListAdapter.ItemActionListener() {

        @Override public void onDelete(DisplayCfgListAdapter.DisplayCfgListItem configItem) {
            Activity activity = getActivity();
            // Deletion happens only if the user confirms; answering no leaves the store untouched.
            final String id = configItem.getLabel();

            Dialogs.showConfirmDialog(activity, 0,
                    R.string.display_dlg_delete_title,
                    R.string.display_dlg_delete_desc,
                    R.string.display_cfg_yes,
                    R.string.display_cfg_no,
                    new Dialogs.ButtonCallback() {
                        @Override public void onPositive() {
                            configStore.removeConfigurationById(id);

                            refreshList();
                        }
                    });
        }

        @Override public void onCopy(DisplayCfgListAdapter.DisplayCfgListItem configItem) {
            final Context activity = getActivity();
            final String id = configItem.getLabel();
            final String name = configStore.getConfigurationName(id);

            // The proposed name is the source name plus " (copy)", so "Race" becomes "Race
            // (copy)". It goes through the same trim, empty and duplicate checks as a new name
            // before the copy is made.
            Dialogs.showTextInput(activity, 0,
                    R.string.display_dlg_copy_title,
                    R.string.display_dlg_copy_desc,
                    name + " (copy)",
                    R.string.display_dlg_copy_hint,
                    new Dialogs.TextInputCallback() {
                        @Override public void onSubmit(@NonNull String newName) {
                            newName = newName.trim();

                            if (newName.isEmpty()) {
                                Dialogs.showMessage(activity, 0,
                                        R.string.display_dlg_err_empty_name_title,
                                        R.string.display_dlg_err_empty_name_desc);
                                return;
                            }
                            if (configStore.hasConfigurationName(newName)) {
                                Dialogs.showMessage(activity, 0,
                                        R.string.display_dlg_err_name_exists_title,
                                        R.string.display_dlg_err_name_exists_desc);
                                return;
                            }

                            configStore.copyConfiguration(id, newName);

                            refreshList();
                        }
                    });
        }

        @Override public void onSelect(DisplayCfgListAdapter.DisplayCfgListItem configItem) {
            // Changes only the profile's selection; refreshing then moves the selected mark to
            // this row.
            configStore.setSelectedConfiguration(getConfigName(), configItem.getLabel());

            refreshList();
        }

        @Override public void onRename(DisplayCfgListAdapter.DisplayCfgListItem configItem) {
            final Context activity = getActivity();
            final String id = configItem.getLabel();
            final String name = configStore.getConfigurationName(id);

            Dialogs.showTextInput(activity, 0,
                    R.string.display_dlg_rename_title,
                    R.string.display_dlg_rename_desc,
                    name,
                    R.string.display_dlg_rename_hint,
                    new Dialogs.TextInputCallback() {
                        @Override public void onSubmit(@NonNull String newName) {
                            newName = newName.trim();

                            if (newName.isEmpty()) {
                                Dialogs.showMessage(activity, 0,
                                        R.string.display_dlg_err_empty_name_title,
                                        R.string.display_dlg_err_empty_name_desc);
                                return;
                            }
                            // The current name also counts as taken, so submitting it unchanged
                            // shows the name-exists message and nothing is renamed.
                            if (configStore.hasConfigurationName(newName)) {
                                Dialogs.showMessage(activity, 0,
                                        R.string.display_dlg_err_name_exists_title,
                                        R.string.display_dlg_err_name_exists_desc);
                                return;
                            }

                            configStore.setConfigurationName(id, newName);

                            refreshList();
                        }
                    });
        }

        @Override public void onEdit(DisplayCfgListAdapter.DisplayCfgListItem configItem) {
            // Opens the editor for the row's id, using the type taken from the host activity.
            DisplayConfigEditActivity.launch(getActivity(),
                    getConfigIndex(),
                    configItem.getLabel());
        }
    };

}
