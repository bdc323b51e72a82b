/*
 * Takes the free text entered after data type 54 is chosen. It sets the selected group's key to
 * type 54's data field, stores the upper-cased, trimmed text in the value element if there is one,
 * and then re-renders and saves the page.
 */
package com.ralrevio.support.rflkt;

import androidx.annotation.NonNull;

import com.ralrevio.support.view.Dialogs.TextInputCallback;

import app.display2.StringElement;

import java.util.Locale;

class TextEntryListener extends TextInputCallback {
                    final DataOptionListener dataOptionListener;

                    TextEntryListener(DataOptionListener dataOptionListener) {
                        this.dataOptionListener = dataOptionListener;
                    }

                    @Override
                    public void onSubmit(@NonNull String s) {
                        // The key is set before the valueElement null check, so the group is
                        // retyped to 54 even when it has no value element.
                        this.dataOptionListener.optionSelectListener.touchListener.selectedGroup.setKey(DisplayDataType.getDataField(54));
                        if (this.dataOptionListener.optionSelectListener.valueElement != null) {
                            StringElement stringElement = this.dataOptionListener.optionSelectListener.valueElement;
                            // Locale.US keeps the case conversion the same whatever the device
                            // locale is; for example " ab " becomes "AB".
                            String convertText = s.toUpperCase(Locale.US).trim();
                            stringElement.setValue(convertText);
                        }
                        this.dataOptionListener.optionSelectListener.touchListener.fragment.renderPage();
                        this.dataOptionListener.optionSelectListener.touchListener.fragment.saveDisplayPage();
                    }
                }
