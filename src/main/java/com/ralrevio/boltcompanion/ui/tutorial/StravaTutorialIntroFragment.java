/*
 * Shows the first page of the Strava tutorial, position INTRODUCING in BCStravaTutorialActivity's
 * pager, from a fixed layout. Its one button moves the host pager on to TUT_1.
 */
package com.ralrevio.boltcompanion.ui.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;

public class StravaTutorialIntroFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCStravaTutorialIntroFragment";

    /**
     * The cast assumes this fragment sits in BCStravaTutorialActivity, whose pager adapter is the
     * only place shown that creates it.
     */
    private BCStravaTutorialActivity getStravaActivity() {
        return (BCStravaTutorialActivity) getHostActivity();
    }

    @Override
    protected @NonNull
    String getLogTag() {
        return TAG;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        int layoutId = R.layout.bc_strava_tutorial_intro_fragment;

        View view = inflater.inflate(layoutId, container, false);

        // This button is the page's only way forward, and it always goes to TUT_1 with animation.
        View button = findView(view, R.id.bc_fsti_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStravaActivity().showPage(BCStravaTutorialActivity.StravaPageTypes.TUT_1);
            }
        });

        return view;
    }
}
