/*
 * Handles the first edit menu for a touched group and opens the second dialog that matches the
 * choice. The data choice builds a list of data types, each with an icon and a name, for
 * DataOptionListener. The icon choice builds an icon list for IconOptionListener. The title choice
 * opens text input prefilled with the units text, handled by TitleEntryListener. The captured
 * elements, and the touch listener whose selectedGroup the child listeners rekey, are shared with
 * those child listeners through this object's fields.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.graphics.Bitmap;

import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.Dialogs.ChoiceCallback;
import com.ralrevio.support.view.Dialogs.DialogItem;
import com.ralrevio.support.view.Dialogs.TextInputCallback;

import app.display2.BitmapElement;
import app.display2.Icons;
import app.display2.StringElement;
import app.log.Log2;

import java.util.ArrayList;
import java.util.List;

class OptionSelectListener implements ChoiceCallback {
            /**
             * Gives the child listeners access to selectedGroup and to the fragment for rendering
             * and saving.
             */
            final PageTouchListener touchListener;
            final List<DialogItem> options;
            final Activity activity;
            /**
             * Any of the three elements may be null; PageTouchListener offers an option only when
             * its element was found.
             */
            final StringElement valueElement;
            final StringElement unitsElement;
            final BitmapElement iconElement;

            OptionSelectListener(PageTouchListener touchListener, List<DialogItem> options, Activity activity,
                                 StringElement valueElement, StringElement unitsElement, BitmapElement iconElement) {
                this.touchListener = touchListener;
                this.options = options;
                this.activity = activity;
                this.valueElement = valueElement;
                this.unitsElement = unitsElement;
                this.iconElement = iconElement;
            }

            @Override
            public void onItemSelected(int position) {
                DialogItem option = options.get(position);
                if (option != null) {
                    // Choices are matched with equals against the fragment's shared constants,
                    // which are the same instances PageTouchListener put in the menu.
                    if (option.equals(DisplayPageEditFragment.DATA_OPTION)) {
                        List<DialogItem> typeOptions = new ArrayList<>();
                        int[] dataTypes = DisplayDataType.DATA;
                        for (int type : dataTypes) {
                            // type 44 is left out of the choices
                            if (type == 44) continue;
                            int resourceId = DisplayDataType.getIcon(type);
                            Bitmap iconBitmap = this.touchListener.getIconBitmap(resourceId);
                            // If any data type has no icon bitmap, the whole data dialog is
                            // abandoned after logging. The icon list below instead just skips that
                            // entry.
                            if (iconBitmap != null) {
                                typeOptions.add(new DialogItem(iconBitmap, DisplayStrings.getDataTypeName(this.activity, type), type));
                            } else {
                                Log2.error("DisplayPageEditFragment", "onTouch getIconBitmap iconBitmap is null for type:" + type);
                                return;
                            }
                        }
                        // The chosen option is passed along so the type 54 text dialog can reuse
                        // its icon and title.
                        ChoiceCallback typeOptionListener = new DataOptionListener(this, typeOptions, option);
                        Dialogs.showListDialog(this.activity, option.getIconResId(), option.resolveTitle(this.activity), typeOptions, typeOptionListener);
                    } else if (option.equals(DisplayPageEditFragment.ICON_OPTION)) {
                        List<DialogItem> iconOptions = new ArrayList<>();
                        // Icons with no bitmap are left out without logging, so this list can end
                        // up empty.
                        for (int icon : Icons.ICON_INDICES) {
                            Bitmap iconBitmap = this.touchListener.getIconBitmap(icon);
                            if (iconBitmap != null) {
                                String name = DisplayStrings.getIconName(this.activity, icon);
                                iconOptions.add(new DialogItem(iconBitmap, name, icon));
                            }
                        }
                        ChoiceCallback iconOptionListener = new IconOptionListener(this, iconOptions);
                        Dialogs.showListDialog(this.activity, option.getIconResId(), option.resolveTitle(this.activity), iconOptions, iconOptionListener);
                    } else if (option.equals(DisplayPageEditFragment.TITLE_OPTION)) {
                        // Without a units element the title choice does nothing, which keeps
                        // TitleEntryListener from writing to a null element.
                        if (this.unitsElement != null) {
                            TextInputCallback textEntryListener = new TitleEntryListener(this);
                            Dialogs.showTextInput(this.activity, option.getIconResId(), option.resolveTitle(this.activity), "Change title", unitsElement.getValue(), "Enter title", textEntryListener);
                        }
                    }
                } else {
                    // A null entry is only logged, and no second dialog opens.
                    Log2.error("DisplayPageEditFragment", "onTouch onOptionListener onOptionSelected option is null for index: " + position);
                }
            }
        }
