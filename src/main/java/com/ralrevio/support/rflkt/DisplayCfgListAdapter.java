/*
 * Adapter that shows display configurations as rows, each with a radio button, an action button
 * and a warning indicator. Each DisplayCfgListItem holds its label, flags and action listener, and
 * binds itself to a row view. getView rebinds recycled views or inflates new ones through the
 * item. Radio selection and action-dialog choices are passed to the item's own ItemActionListener.
 * Row text comes from the adapter's ConfigStore, looked up by the item's label.
 */
package com.ralrevio.support.rflkt;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.Dialogs.ChoiceCallback;
import com.ralrevio.support.view.Dialogs.DialogItem;

/**
 * DisplayCfgListAdapter is used for rendering a list entries representing Display Configurations.
 */
class DisplayCfgListAdapter extends ArrayAdapter<DisplayCfgListAdapter.DisplayCfgListItem> {

    /**
     * Callbacks receive the item itself so the handler can read its label.
     */
    interface ItemActionListener {

        void onRename(DisplayCfgListItem displayConfigListItem);

        void onEdit(DisplayCfgListItem displayConfigListItem);

        void onCopy(DisplayCfgListItem displayConfigListItem);

        void onDelete(DisplayCfgListItem displayConfigListItem);

        void onSelect(DisplayCfgListItem displayConfigListItem);
    }

    /**
     * Non-static inner class so bindView can reach the adapter's labels store.
     */
    class DisplayCfgListItem {

        private final String label;
        private final ItemActionListener listener;
        private final boolean enabled;
        /**
         * Deletable rows get normal text and the action dialog; the others get italic text and a
         * copy-only button.
         */
        private final boolean deletable;
        private final boolean checked;

        /**
         * Note the argument order: deletable comes before enabled.
         */
        public DisplayCfgListItem(String label, boolean deletable, boolean enabled, boolean checked, ItemActionListener listener) {
            this.label = label;
            this.listener = listener;
            this.enabled = enabled;
            this.deletable = deletable;
            this.checked = checked;
        }

        public View createView(LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.display_cfg_listview_item, null);
            bindView(view);
            return view;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Every piece of row state is set on each call, because the view may be recycled from
         * another item.
         */
        public void bindView(View view) {
            final RadioButton radioButton = (RadioButton) view
                    .findViewById(R.id.dclvi_checkbox);
            radioButton.setText(labels.getConfigurationName(this.label));

            if (deletable) {
                radioButton.setTypeface(null, Typeface.NORMAL);
            } else {
                radioButton.setTypeface(null, Typeface.ITALIC);
            }

            // The old listener is removed before setChecked. Otherwise a recycled view's listener
            // from its previous item would fire and call onSelect for the wrong item.
            radioButton.setOnCheckedChangeListener(null);
            radioButton.setChecked(checked);
            radioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking is undone at once. The re-check fires this listener again with
                    // true, which then calls onSelect.
                    if (isChecked) {
                        listener.onSelect(DisplayCfgListItem.this);
                    } else {
                        radioButton.setChecked(true);
                    }
                }
            });

            ImageButton imageButton = (ImageButton) view.findViewById(R.id.dclvi_settings);
            if (deletable) {
                imageButton.setImageResource(R.drawable.ic_action_overflow);
                OnClickListener onClickListener = new OnClickListener() {


                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();

                        DialogItem rename = new DialogItem(R.drawable.ic_action_edit, context.getString(R.string.display_dlg_menu_cfg_list_rename));
                        DialogItem edit = new DialogItem(R.drawable.ic_action_settings, context.getString(R.string.display_dlg_menu_cfg_list_edit));
                        DialogItem delete = new DialogItem(R.drawable.ic_action_discard, context.getString(R.string.display_dlg_menu_cfg_list_delete));
                        DialogItem copy = new DialogItem(R.drawable.ic_action_copy, context.getString(R.string.display_dlg_menu_cfg_list_copy));
                        DialogItem[] items;

                        // Inside this branch deletable is true, so the four-item array is chosen.
                        items = deletable ? new DialogItem[]{rename, edit, copy, delete} : new DialogItem[]{copy};

                        // Final copy so the anonymous callback can capture the array.
                        final DialogItem[] finalItems = items;
                        Dialogs.showAdapterListDialog(v.getContext(), 0, R.string.display_dlg_menu_cfg_list_title, items,
                                new ChoiceCallback() {
                                    @Override
                                    public void onItemSelected(int which) {
                                        // Matches by the chosen DialogItem rather than by
                                        // position, so the action does not depend on array order;
                                        // for example, which = 3 picks delete.
                                        if (finalItems[which].equals(rename)) {
                                            listener.onRename(DisplayCfgListItem.this);
                                        } else if (finalItems[which].equals(delete)) {
                                            listener.onDelete(DisplayCfgListItem.this);
                                        } else if (finalItems[which].equals(edit)) {
                                            listener.onEdit(DisplayCfgListItem.this);
                                        } else if (finalItems[which].equals(copy)) {
                                            listener.onCopy(DisplayCfgListItem.this);
                                        } else {
                                            throw new AssertionError("Unexpected request option " + which);
                                        }
                                    }
                                });
                    }
                };
                imageButton.setOnClickListener(
                        onClickListener);
            } else {
                imageButton.setImageResource(R.drawable.ic_action_copy);
                imageButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCopy(DisplayCfgListItem.this);
                    }
                });
            }

            // Disabled rows show the warning view and block selection through the radio button.
            if (enabled) {
                view.findViewById(R.id.dclvi_warning).setVisibility(View.GONE);
                radioButton.setEnabled(true);
            } else {
                view.findViewById(R.id.dclvi_warning).setVisibility(View.VISIBLE);
                radioButton.setEnabled(false);
            }
        }
    }


    private final LayoutInflater inflater;

    /**
     * Used only to turn item labels into display names.
     */
    private final ConfigStore labels;

    public DisplayCfgListAdapter(Context context, ConfigStore labels, ItemActionListener listener) {
        // Resource id 0, because getView builds every row itself and never uses ArrayAdapter's
        // default inflation.
        super(context, 0);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.labels = labels;
    }

    /**
     * Items added through this method and insertItem are always marked deletable.
     */
    public void addItem(String label, boolean enabled, boolean valid, boolean checked, ItemActionListener listener) {
        add(new DisplayCfgListItem(label, true, enabled, checked, listener));
    }

    public void insertItem(String label, boolean enabled, boolean valid, boolean checked, ItemActionListener listener, int position) {
        insert(new DisplayCfgListItem(label, true, enabled, checked, listener), position);
    }

    /**
     * Rebinds the item to a recycled convertView; otherwise it inflates a new row through the
     * item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DisplayCfgListItem item = getItem(position);
        View view;
        if (convertView != null) {
            view = convertView;
            item.bindView(view);
        } else {
            view = item.createView(inflater);
        }

        return view;
    }
}
