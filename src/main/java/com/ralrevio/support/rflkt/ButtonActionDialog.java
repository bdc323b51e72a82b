/*
 * Shows a list dialog of actions that can be given to a remote button and passes the chosen one to
 * a callback. showActionPicker collects each non-hardware RemoteButton, leaving out the song
 * controls below API 19. It can append an unassign entry, and it shows the list through
 * Dialogs.showListDialog. When the user taps an item, that item's tag is cast back to a
 * RemoteButton and handed to the listener.
 */
package com.ralrevio.support.rflkt;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import com.ralrevio.support.view.Dialogs;
import com.ralrevio.boltcompanion.R;

class ButtonActionDialog {

    public interface ButtonActionListener {
        void onActionSelected(RemoteButton button);
    }

    /**
     * Only configType affects the label text. showUnassign decides whether the extra clearing
     * entry is added at the end of the list.
     */
    public static void showActionPicker(final Context context,
                                        final int configType,
                                        final boolean showUnassign,
                                        final ButtonActionListener listener) {
        List<Dialogs.DialogItem> actions = new ArrayList<>();

        // Hardware-bound actions are never offered, because those buttons cannot be reassigned.
        for (RemoteButton action : RemoteButton.values()) {
            // song controls are only offered on API 19 and later
            if (!action.isHardwareButton() &&
                    (!(action == RemoteButton.PLAY_PAUSE_SONG || action == RemoteButton.SKIP_SONG) || Build.VERSION.SDK_INT >= 19)) {
                actions.add(new Dialogs.DialogItem(
                        DisplayStrings.getButtonFunctionIcon(action),
                        DisplayStrings.getButtonFunctionName(context, action, configType),
                        action
                ));
            }
        }

        // The unassign entry carries a null tag, so picking it makes the listener receive null.
        // ButtonsFragment passes true only when the slot already holds an action.
        if (showUnassign) {
            actions.add(new Dialogs.DialogItem(
                    R.drawable.ic_action_remove,
                    context.getString(R.string.display_dlg_select_button_unassign),
                    null
            ));
        }

        Dialogs.showListDialog(context,
                0,
                R.string.display_dlg_select_button_title,
                actions,
                new Dialogs.ChoiceCallback() {
                    @Override
                    public void onItemSelected(int which) {
                        // The index which refers to the list built above. Its order must match the
                        // order the dialog displays.
                        RemoteButton selected = (RemoteButton) actions.get(which).getTag();
                        listener.onActionSelected(selected);
                    }
                });
    }
}
