/*
 * Applies an icon picked from the icon list. The item's tag is an icon index, which Icons.iconData
 * turns into the string stored in the icon element; the page is then re-rendered and saved.
 */
package com.ralrevio.support.rflkt;

import com.ralrevio.support.view.Dialogs.ChoiceCallback;
import com.ralrevio.support.view.Dialogs.DialogItem;

import app.display2.Icons;
import app.log.Log2;

import java.util.List;

class IconOptionListener implements ChoiceCallback {
                final OptionSelectListener optionSelectListener;
                final List<DialogItem> options;

                IconOptionListener(OptionSelectListener optionSelectListener, List<DialogItem> options) {
                    this.optionSelectListener = optionSelectListener;
                    this.options = options;
                }

                @Override
                public void onItemSelected(int position) {
                    DialogItem option = options.get(position);
                    // A null entry is ignored without logging, and nothing is rendered or saved.
                    if (option != null) {
                        String iconData = Icons.iconData((Integer) option.getTag());
                        // A null encoding is logged and replaced by an empty string, so the icon
                        // element is cleared rather than left unchanged.
                        if (iconData == null) {
                            Log2.error("DisplayPageEditFragment", "DisplayIconEnum DisplayIcon.encode is null for icon:" + option);
                            iconData = "";
                        }
                        // If there is no icon element, render and save still run, with the page
                        // unchanged.
                        if (this.optionSelectListener.iconElement != null) {
                            this.optionSelectListener.iconElement.setValue(iconData);
                        }
                        this.optionSelectListener.touchListener.fragment.renderPage();
                        this.optionSelectListener.touchListener.fragment.saveDisplayPage();
                    }
                }
            }
