/*
 * Handles a tap on a sensor row. A sensor already paired to any profile opens a bottom sheet, and
 * the choice is handled by MenuActionListener. An unpaired sensor is selected at once. Either way
 * the fragment's list is rebuilt afterwards.
 */
package app.sensor.ui;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorProfileManager;
import com.ralrevio.boltcompanion.R;
import app.ui.dialog.BottomSheetOptionsFragment;

import com.ralrevio.support.ui.common.FragmentHostActivity;
import com.ralrevio.support.ui.common.UIItemView;

import java.util.ArrayList;

class SensorItemMenuListener implements UIItemView.OnUIItemClickListener{

    final SensorSearchFragment fragment;
    final StdSensor sensor;

    SensorItemMenuListener(SensorSearchFragment frag, StdSensor s) {
        fragment = frag;
        sensor = s;
    }

    @Override
    public void onUIItemClick(@NonNull UIItemView view) {
        if (StdSensorProfileManager.getInstance().isPairedToAnyProfile(sensor)) {
            Activity activity = fragment.getHostActivity();
            // The bottom sheet needs the host's support fragment manager, so a host of any other
            // type only logs an error and returns, and the list is not reloaded.
            if (!(activity instanceof FragmentHostActivity)) {
                Log2.error("UISensorSearchFragment", "onItemPopulate activity not instance of UIFragmentActivity");
                return;
            }
            ArrayList<BottomSheetOptionsFragment.BottomSheetOption> array = new ArrayList<>();
            
            // Item shows as Saved
            if (sensor.getSensorType().isLegacyCompatible()) {
                // The Set up option (id 0) is offered only for legacy-compatible sensor types,
                // while Delete (id 1) is always offered, so the sheet has one or two entries.
                array.add(new BottomSheetOptionsFragment.BottomSheetOption(
                        R.drawable.ic_cogs, fragment.getStringRes(R.string.Set_up_sensor), 0));
            }
            array.add(new BottomSheetOptionsFragment.BottomSheetOption(
                    R.drawable.ic_blue_trash, fragment.getStringRes(R.string.Delete_sensor), 1));
            
            BottomSheetOptionsFragment.show(
                    ((FragmentHostActivity) activity).getSupportFragmentManager(), sensor.getModelName(), array, new MenuActionListener(SensorItemMenuListener.this));
        } else {
            fragment.selectSensor(sensor.getSensorId());
        }
        // This runs right after the sheet is shown, not after an option is chosen, so it reflects
        // state before any unpair.
        fragment.reloadItems();
    }
}
