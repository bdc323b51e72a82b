/*
 * Handles the choice made in a saved sensor's bottom-sheet menu. Option 0 asks the fragment to
 * select the sensor; any other id unpairs the sensor's device from all profiles.
 */
package app.sensor.ui;

import app.sensor.std.StdSensorProfileManager;
import app.ui.dialog.BottomSheetOptionsFragment;

class MenuActionListener implements BottomSheetOptionsFragment.OptionSelectedListener {

    final SensorItemMenuListener listener;

    MenuActionListener(SensorItemMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOptionSelected(int id) {
        switch (id) {
            case 0:
                // Configure
                listener.fragment.selectSensor(listener.sensor.getSensorId());
                break;
            // This is the default branch rather than case 1, so any unexpected id also unpairs.
            default:
                // Unpair
                StdSensorProfileManager.getInstance().unpairAll(listener.sensor.getDeviceParams());
                break;
        }
    }

}
