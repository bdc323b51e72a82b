package com.ralrevio.support.managers;

import android.app.Fragment;

import androidx.annotation.NonNull;

import com.ralrevio.support.ui.common.FragmentHostActivity;

/**
 * Fragment host for the test and tool screens: a FragmentHostActivity that pushes pages from the
 * right and pops them by tag.
 */
public abstract class StdFragmentActivity extends FragmentHostActivity {

    protected void addFragmentSlideFromRight(@NonNull Fragment fragment, @NonNull String tag, boolean addToBackStack) {
        addFragmentSlideLeft(fragment, tag, addToBackStack);
    }

    protected void popFragment(@NonNull String tag) {
        popFragmentByTag(tag);
    }
}
