/*
 * Reacts to a pick in the data-type list that OptionSelectListener builds, where each item's tag
 * holds a data-type number. Type 54 opens a text-input dialog whose TextEntryListener later sets
 * the key and text. Any other type rewrites the selected group's key at once and fills the value,
 * units and icon elements with that type's sample value, name and default icon. Both paths then
 * fall through to render and save. For type 54 this first render and save happens before any text
 * is entered, and TextEntryListener renders and saves again on submit.
 */
package com.ralrevio.support.rflkt;

import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.Dialogs.ChoiceCallback;
import com.ralrevio.support.view.Dialogs.DialogItem;
import com.ralrevio.support.view.Dialogs.TextInputCallback;

import app.log.Log2;

import java.util.List;

class DataOptionListener implements ChoiceCallback {
                final OptionSelectListener optionSelectListener;
                final List<DialogItem> options;
                /**
                 * The menu entry that opened this list; its icon and title are reused as the
                 * heading of the text dialog for type 54.
                 */
                final DialogItem item;

                DataOptionListener(OptionSelectListener optionSelectListener, List<DialogItem> options, DialogItem item) {
                    this.optionSelectListener = optionSelectListener;
                    this.options = options;
                    this.item = item;
                }

                @Override
                public void onItemSelected(int position) {
                    DialogItem option = options.get(position);
                    if (option != null) {
                        // The tag is cast to Integer and unboxed, so a null tag throws
                        // NullPointerException and a non-Integer tag throws ClassCastException.
                        int selType = ((Integer) option.getTag());
                        // type 54 takes free text from the user
                        if (selType == 54) {
                            TextInputCallback textEntryListener = new TextEntryListener(this);
                            Dialogs.showTextInput(this.optionSelectListener.activity, this.item.getIconResId(), this.item.resolveTitle(this.optionSelectListener.activity), "Enter plain text", "", "Enter plain text", textEntryListener);
                        } else {
                            // The key is rewritten before the elements are checked, so a group
                            // with none of the three elements still changes type.
                            this.optionSelectListener.touchListener.selectedGroup.setKey(DisplayDataType.getDataField(selType));
                            if (this.optionSelectListener.valueElement != null) {
                                String value = DisplayDataType.getSampleValue(selType);
                                if (value != null) {
                                    this.optionSelectListener.valueElement.setValue(value);
                                } else {
                                    Log2.error("DisplayPageEditFragment", "DisplayDataType getSampleValue is null for selType: " + selType);
                                    this.optionSelectListener.valueElement.setValue("");
                                }
                            }
                            if (this.optionSelectListener.unitsElement != null) {
                                // The name depends on the fragment's configuration type as well as
                                // on selType.
                                String name = DisplayStrings.getDeviceDataTypeName(this.optionSelectListener.activity, selType, this.optionSelectListener.touchListener.fragment.getDisplayCfgType());
                                this.optionSelectListener.unitsElement.setValue(name);
                            }
                            if (this.optionSelectListener.iconElement != null) {
                                String icon = DisplayDataType.getDefaultIconString(selType);
                                if (icon != null) {
                                    this.optionSelectListener.iconElement.setValue(icon);
                                } else {
                                    Log2.error("DisplayPageEditFragment", "DisplayDataType getDefaultIconString is null for selType: " + selType);
                                    this.optionSelectListener.iconElement.setValue("");
                                }
                            }
                        }
                    } else {
                        // A null entry stops here, with no render and no save.
                        Log2.error("DisplayPageEditFragment", "onOptionSelected type option is null for index: " + position);
                        return;
                    }
                    this.optionSelectListener.touchListener.fragment.renderPage();
                    this.optionSelectListener.touchListener.fragment.saveDisplayPage();
                }
            }
