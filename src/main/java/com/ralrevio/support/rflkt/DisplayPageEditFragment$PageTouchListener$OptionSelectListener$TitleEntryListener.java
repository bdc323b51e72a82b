/*
 * Writes the submitted title, upper-cased with Locale.US and trimmed, into the units element, then
 * re-renders and saves the page.
 */
package com.ralrevio.support.rflkt;

import androidx.annotation.NonNull;

import com.ralrevio.support.view.Dialogs.TextInputCallback;

import java.util.Locale;

class TitleEntryListener extends TextInputCallback {
                final OptionSelectListener optionSelectListener;

                TitleEntryListener(OptionSelectListener optionSelectListener) {
                    this.optionSelectListener = optionSelectListener;
                }

                @Override
                public void onSubmit(@NonNull String s) {
                    // There is no null check here; OptionSelectListener opens this dialog only
                    // when unitsElement is non-null.
                    this.optionSelectListener.unitsElement.setValue(s.toUpperCase(Locale.US).trim());
                    this.optionSelectListener.touchListener.fragment.renderPage();
                    this.optionSelectListener.touchListener.fragment.saveDisplayPage();
                }
            }
