/*
 * Draws one of PAGE_COUNT tutorial pages, choosing its layout from the "pageIndex" argument set by
 * newInstance. Its single button asks the host activity, through RwgpsTutorialHost, to show the
 * next page, or to finish on the last page.
 */
package com.ralrevio.boltcompanion.ui.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

public class RwgpsTbtTutorialFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCRwgpsTbtTutorialFragment";

    /**
     * Used both as the host pager's page count and to find the last page. The layout switch covers
     * indexes 0 to 4, so raising this number also needs new cases there.
     */
    static final int PAGE_COUNT = 5;

    /**
     * Lets a page drive navigation without knowing the concrete activity;
     * BCRwgpsTbtTutorialActivity implements it.
     */
    interface RwgpsTutorialHost {
        void showPage(int pageIndex);

        void finish();
    }

    @NonNull
    static RwgpsTbtTutorialFragment newInstance(int pageIndex) {
        RwgpsTbtTutorialFragment rwgpsTbtTutorialFragment = new RwgpsTbtTutorialFragment();

        Bundle args = new Bundle();
        args.putInt("pageIndex", pageIndex);
        rwgpsTbtTutorialFragment.setArguments(args);

        return rwgpsTbtTutorialFragment;
    }

    @NonNull
    private RwgpsTutorialHost getTutorialHost() {
        Activity parent = getActivity();
        if (parent instanceof RwgpsTutorialHost) {
            return (RwgpsTutorialHost) parent;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new RwgpsTutorialHost() {
                @Override
                public void showPage(int pageIndex) {
                }

                @Override
                public void finish() {
                }
            };
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // With no arguments, or no "pageIndex", this falls back to page 0.
        final int pageIndex = getArgumentsOrNew().getInt("pageIndex", 0);

        Log2.verbose(TAG, "onCreateView pageIndex=", pageIndex);

        // The first page's layout is the default, so an index outside 0 to 4 still inflates a
        // page.
        int layoutId = R.layout.bc_rwgps_tbt_tutorial_1_fragment;
        switch (pageIndex) {
            case 0:
                layoutId = R.layout.bc_rwgps_tbt_tutorial_1_fragment;
                break;
            case 1:
                layoutId = R.layout.bc_rwgps_tbt_tutorial_2_fragment;
                break;
            case 2:
                layoutId = R.layout.bc_rwgps_tbt_tutorial_3_fragment;
                break;
            case 3:
                layoutId = R.layout.bc_rwgps_tbt_tutorial_4_fragment;
                break;
            case 4:
                layoutId = R.layout.bc_rwgps_tbt_tutorial_5_fragment;
                break;
        }

        View view = inflater.inflate(layoutId, container, false);

        UIButton button = (UIButton) findView(view, R.id.bc_rttif_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With PAGE_COUNT 5, index 4 finishes the tutorial. Indexes 0 to 3 move to the
                // next index, for example 2 goes to 3.
                if (pageIndex >= PAGE_COUNT - 1) {
                    getTutorialHost().finish();
                } else {
                    getTutorialHost().showPage(pageIndex + 1);
                }
            }
        });

        return view;
    }
}
