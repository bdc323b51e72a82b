/*
 * Deletes a workout profile after checks and a confirmation. A profile for which
 * isProfileReferencedByPms is true, or the last remaining profile, is refused with an OK dialog.
 * Otherwise an OK/Cancel dialog shows the profile name, and only the positive button removes the
 * profile and notifies the optional callback.
 */
package app.ui.profile.list;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.view.Dialogs;

import app.config2.StdCfgManager;
import com.ralrevio.boltcompanion.R;

public class ProfileUserRequest {

    public interface Callback {
        void onProfileDeleted();
    }

    @NonNull
    private static final String TAG = "UIProfileUserRequest";

    public static void deleteProfile(@NonNull Context context, @Nullable String workoutId, int profileId) {
        // Runs the same checks and dialogs with no callback, so the caller is not told when the
        // delete happens.
        confirmDeleteProfile(context, workoutId, profileId, null);
    }

    public static void confirmDeleteProfile(@NonNull Context context, @Nullable String workoutId, int profileId, @Nullable Callback callback) {
        if (StdCfgManager.getInstance().isProfileReferencedByPms(workoutId, profileId)) {
            Dialogs.showOkDialog(context,
                    0,
                    null,
                    R.string.rnnr_multisport_profile_Link_integrity);
            return;
        }

        // Only let you delete if 1 or more profiles will remain
        int profileCount = StdCfgManager.getInstance().getProfileIds(workoutId, false, false).size();
        // With 2 profiles the count is 2 and deletion goes on, leaving 1; with 1 the user only
        // gets the notice.
        if (profileCount <= 1) {
            Dialogs.showOkDialog(context,
                    0,
                    null,
                    R.string.You_must_have_atleast_1_workout_profile);
            return;
        }

        String profileName = StdCfgManager.getInstance().getProfileName(workoutId, profileId);

        Dialogs.showOkCancelDialog(context,
                0,
                R.string.rnnr_multisport_profile_Delete_profile,
                profileName,
                new Dialogs.ButtonCallback() {
                    @Override
                    protected void onPositive() {
                        // Runs only when the user confirms; cancelling leaves the profile and
                        // skips the callback.
                        StdCfgManager.getInstance().removeAppProfile(workoutId, profileId);
                        if (callback != null) {
                            callback.onProfileDeleted();
                        }
                    }
                });
    }

}
