/*
 * Reuses the FieldSelectorFragment list as a live name search across every field of the page.
 * onCreate lets the parent gather allFields, then copies all non-null entries into fields. Each
 * query from onSearchQueryChanged filters them again by a case-insensitive substring of the long
 * name and refreshes the list. onResume and onPause tell the host when search is active and show
 * or hide the soft keyboard.
 */
package com.ralrevio.boltcompanion.ui.display2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.StdCfgManager;
import app.log.Log2;
import app.units.TimePeriod;
import app.util2.LocaleUtils;

import com.ralrevio.boltcompanion.ui.BoltArgsFragment;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.crux.utility.CruxDefnTypeUtils;

import java.util.Locale;

public class SearchFieldSelectorFragment extends FieldSelectorFragment {

    @NonNull
    static final String TAG = "BCDisplayCfgFieldSelectorFragment_4_Search";

    @NonNull
    public static SearchFieldSelectorFragment newInstance(@NonNull String boltId, int profileId, int profileIdToEdit, int maxFields) {
        SearchFieldSelectorFragment fragment = new SearchFieldSelectorFragment();

        Bundle args = new Bundle();
        BoltArgsFragment.putBoltArgs(args, boltId, profileId, profileIdToEdit);
        args.putInt("maxFields", maxFields);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Separate from the parent's private field of the same name, and set even when no unit is
     * found. filterFields matches names with this one, while rows bind with the parent's.
     */
    private int workoutType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workoutType = StdCfgManager.getInstance().getWorkoutType(getBoltId(), getProfileIdToEdit());
        // Replaces the fields the parent loaded for the category with the full list. This runs
        // before any rows exist, so no refresh is needed here.
        filterFields("");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tells the host search has ended whenever this screen leaves the foreground, matching the
        // true sent in onResume.
        getSelectorHost().setSearchActive(false);

        // Hide keyboard
        Activity activity = getActivity();
        if (activity == null) {
            Log2.e(TAG, "onPause activity is null");
            return;
        }
        // hideSoftInputFromWindow needs the window token of a focused view, so nothing is hidden
        // when no view has focus.
        View view = activity.getCurrentFocus();
        if (view == null) {
            Log2.e(TAG, "onPause view is null");
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            Log2.e(TAG, "onPause imm is null");
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        getSelectorHost().setSearchActive(true);

        // Show keyboard
        Activity activity = getActivity();
        if (activity == null) {
            Log2.e(TAG, "onResume activity is null");
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            Log2.e(TAG, "onResume imm is null");
            return;
        }
        imm.showSoftInput(activity.getCurrentFocus(), 0);
    }

    protected void filterFields(@NonNull String searchFilter) {
        long nowUptimeMs = TimePeriod.upTimeMs();

        Locale locale = LocaleUtils.getDefaultLocale();
        String searchFilterLC = searchFilter.toLowerCase(locale);
        fields.clear();

        // An empty filter shows every non-null field without building any names.
        boolean showAll = TextUtils.isEmpty(searchFilterLC);

        for (CruxDefnType defnType : allFields) {
            if (defnType != null) {
                if (showAll) {
                    fields.add(defnType);
                } else {
                    String fieldNameLC = CruxDefnTypeUtils.getLongName(defnType, workoutType).toLowerCase(locale);
                    // Both sides are lowercased with the same locale, so a filter "RATE" matches a
                    // long name "Heart Rate".
                    if (fieldNameLC.contains(searchFilterLC)) {
                        fields.add(defnType);
                    }
                }
            }
        }

        Log2.v(TAG, "onSearchFilterChanged took", TimePeriod.msSince(nowUptimeMs), "ms");
    }

    /**
     * Unlike the call in onCreate, this runs once rows exist, so updateListState follows the
     * filter.
     */
    public void onSearchQueryChanged(@NonNull String newFilter) {
        Log2.v(TAG, "onSearchFilterChanged", newFilter);
        filterFields(newFilter);
        updateListState();
    }

    //
    // BaseFieldSelectorFragment
    //

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }


}
