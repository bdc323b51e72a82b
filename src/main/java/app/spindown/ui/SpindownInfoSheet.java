/*
 * Shows a bottom sheet built from a fixed layout whose one button closes it. The show() call
 * creates the sheet and displays it, and onViewCreated wires the button. If the fragment has no
 * activity at that point, it logs an error and the button gets no listener.
 */
package app.spindown.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SpindownInfoSheet extends BottomSheetDialogFragment {

    @NonNull
    private static final String TAG = "UISpindownInfoSheetFrag";

    /**
     * Each call adds a new instance under the same tag, and nothing checks whether a sheet is
     * already showing.
     */
    public static void show(@NonNull FragmentManager fragmentManager) {
        new SpindownInfoSheet().show(fragmentManager, TAG);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_spindown_infosheet_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button listener is attached only past this guard, so without an activity the button
        // does nothing.
        if (getActivity() == null) {
            Log2.error(TAG, "onViewCreated view is null");
            return;
        }

        view.findViewById(R.id.ui_sdisf_gotit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
