/*
 * Lets the user see and change the action bound to each physical remote button in the
 * configuration being edited. onCreateView finds five Buttons and attaches one shared click
 * listener to them, or disables them all for Timex types. It hides the center button for RFLKT and
 * Timex, then fills them all through updateButtons. updateButtons writes each view's button flag
 * into its tag, and the listener uses that tag to show either a locked-button message or the
 * action picker. A chosen action is written into the host activity's shared DisplayConfig, saved
 * through its ConfigStore at once, and the buttons are redrawn.
 */
package com.ralrevio.support.rflkt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import app.display2.ButtonConfig;
import app.display2.DisplayConfig;
import app.log.PrefixLogger;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.boltcompanion.R;

public class ButtonsFragment extends DisplayConfigFragment {

    private Button topLeftButton;
    private Button topRightButton;
    private Button bottomLeftButton;
    private Button bottomRightButton;
    private Button centerButton;

    /**
     * One listener serves all five views. The only thing that tells them apart is the integer tag
     * set in updateButtons.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // This is the button flag stored as the view's tag, for example 2 for top left or 16
            // for center.
            final int buttonFlag = (Integer) v.getTag();
            final DisplayConfig config = getConfiguration();
            // rb is null when the slot has no action or its name does not resolve. In that case
            // the picker gets no unassign entry.
            RemoteButton rb = RemoteButton.fromName(config.getButtons().getAction(buttonFlag));
            final int configType = getConfigType();
            // Actions bound to hardware cannot be changed here, so only an explanation is shown.
            if (rb != null && rb.isHardwareButton()) {
                Dialogs.showMessage(getActivity(),
                        0,
                        R.string.display_dlg_locked_button_title,
                        R.string.display_dlg_locked_button_desc);
            } else {
                ButtonActionDialog.showActionPicker(v.getContext(), configType, rb != null, new ButtonActionDialog.ButtonActionListener() {
                    @Override
                    public void onActionSelected(RemoteButton selected) {
                        // A null selection means the unassign entry was picked, and the slot is
                        // cleared.
                        if (selected != null) {
                            config.getButtons().setAction(buttonFlag, selected.toString());
                        } else {
                            config.getButtons().setAction(buttonFlag, null);
                        }
                        // The configuration is saved on every pick rather than on exit.
                        // updateButtons then refreshes the labels and icons from the updated
                        // config.
                        getConfigStore().saveConfiguration(config);
                        updateButtons();
                    }
                });
            }
        }
    };

    /**
     * Maps screen positions to button flags and redraws each button's label, icon and tag. Top
     * left reads flag 2, top right 1 and center 16, and the bottom pair depends on the type. For
     * type 0 or 1, bottom left reads flag 8 and bottom right flag 4. For type 2, bottom left reads
     * 4 and bottom right 8.
     */
    private void updateButtons() {
        DisplayConfig config = getConfiguration();
        int type = getConfigType();
        int bottomLeftCode = 4;
        int bottomRightCode = 8;
        // the bottom button flags are swapped except on type 2
        switch (type) {
            case 0:
            case 1:
                bottomLeftCode = 8;
                bottomRightCode = 4;
                break;
            case 2:
                break;
            default:
                // Unknown types are logged and then treated like types 0 and 1.
                PrefixLogger.logStatic(type);
                bottomLeftCode = 8;
                bottomRightCode = 4;
                break;
        }

        ButtonConfig buttons = config.getButtons();
        RemoteButton topLeftRb = RemoteButton.fromName(buttons.getAction(2));
        RemoteButton topRightRb = RemoteButton.fromName(buttons.getAction(1));
        RemoteButton bottomLeftRb = RemoteButton.fromName(buttons.getAction(bottomLeftCode));
        RemoteButton bottomRightRb = RemoteButton.fromName(buttons.getAction(bottomRightCode));
        RemoteButton centerRb = RemoteButton.fromName(buttons.getAction(16));

        topLeftButton.setText(DisplayStrings.getButtonFunctionName(getActivity(), topLeftRb, type));
        // The icon goes on the side facing the screen edge: left here, right for the right-hand
        // buttons and top for the center one.
        topLeftButton.setCompoundDrawablesWithIntrinsicBounds(DisplayStrings.getButtonFunctionIcon(topLeftRb), 0, 0, 0);
        topLeftButton.setTag(2);
        topLeftButton.setTag(2);

        topRightButton.setText(DisplayStrings.getButtonFunctionName(getActivity(), topRightRb, type));
        topRightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, DisplayStrings.getButtonFunctionIcon(topRightRb), 0);
        topRightButton.setTag(1);

        bottomLeftButton.setText(DisplayStrings.getButtonFunctionName(getActivity(), bottomLeftRb, type));
        bottomLeftButton.setCompoundDrawablesWithIntrinsicBounds(DisplayStrings.getButtonFunctionIcon(bottomLeftRb), 0, 0, 0);
        // The tag uses the same type-dependent flag that was read for display, so a click edits
        // the slot the button shows.
        bottomLeftButton.setTag(bottomLeftCode);

        bottomRightButton.setText(DisplayStrings.getButtonFunctionName(getActivity(), bottomRightRb, type));
        bottomRightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, DisplayStrings.getButtonFunctionIcon(bottomRightRb), 0);
        bottomRightButton.setTag(bottomRightCode);

        centerButton.setText(DisplayStrings.getButtonFunctionName(getActivity(), centerRb, type));
        centerButton.setCompoundDrawablesWithIntrinsicBounds(0, DisplayStrings.getButtonFunctionIcon(centerRb), 0, 0);
        centerButton.setTag(16);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, and the fragment returns it as its view.
        View cfv = inflater.inflate(R.layout.display_cfg_edit_fragment_buttons, null);

        topLeftButton = (Button) cfv.findViewById(R.id.dcefb_topleft);
        topRightButton = (Button) cfv.findViewById(R.id.dcefb_topright);
        bottomLeftButton = (Button) cfv.findViewById(R.id.dcefb_bottomleft);
        bottomRightButton = (Button) cfv.findViewById(R.id.dcefb_bottomright);
        centerButton = (Button) cfv.findViewById(R.id.dcefb_center);

        int type = getConfigType();

        // On Timex types the buttons only display their actions and cannot be clicked.
        if (DisplayCfgType.isTimex(type)) {
            topLeftButton.setEnabled(false);
            topRightButton.setEnabled(false);
            bottomLeftButton.setEnabled(false);
            bottomRightButton.setEnabled(false);
            centerButton.setEnabled(false);
        } else {
            topLeftButton.setOnClickListener(buttonClickListener);
            topRightButton.setOnClickListener(buttonClickListener);
            bottomLeftButton.setOnClickListener(buttonClickListener);
            bottomRightButton.setOnClickListener(buttonClickListener);
            centerButton.setOnClickListener(buttonClickListener);
        }

        ImageView dcefb_image = (ImageView) cfv.findViewById(R.id.dcefb_image);
        dcefb_image.setImageBitmap(getBackgroundBitmap());

        // RFLKT and Timex devices have no center button, so its view is hidden. Its text and tag
        // are still set by updateButtons.
        boolean noCenterButton = DisplayCfgType.isRflkt(type) || DisplayCfgType.isTimex(type);
        if (noCenterButton) {
            centerButton.setVisibility(View.GONE);
        }

        // This must run after the views are found, because it sets the tags the click listener
        // depends on.
        updateButtons();

        return cfv;
    }
}
