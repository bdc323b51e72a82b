/*
 * A bottom sheet of calibration tips. showTips() creates a new sheet and shows it on the given
 * fragment manager under TAG, and the "got it" button dismisses it.
 */
package com.ralrevio.support.ui.sensor.powerpedals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

public class PedalsTipsFragment extends BottomSheetDialogFragment {

    @NonNull
    private static final String TAG = "UIPPCalibrationTips";

    public static void showTips(@NonNull FragmentManager manager) {
        final PedalsTipsFragment fragment = new PedalsTipsFragment();

        // Each call shows a new instance; it does not check whether a sheet with this tag is
        // already showing.
        fragment.show(manager, TAG);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_powerpedals_tips_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When there is no activity, the method returns before wiring the button.
        if (getActivity() == null) {
            Log2.error(TAG, "onViewCreated view is null");
            return;
        }


        view.findViewById(R.id.ui_pptf_gotit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
