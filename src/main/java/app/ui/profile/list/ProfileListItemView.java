/*
 * One row of a profile list. In bind it shows the profile's name and the icon for its workout
 * type, both read from StdCfgManager, and it reports row taps and delete taps with the bound
 * workout id and profile id to a Listener. Edit mode swaps the row's constraints for those of a
 * second layout with an animated transition. In edit mode row taps are ignored, while the delete
 * button keeps reporting.
 */
package app.ui.profile.list;

import android.content.Context;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.ralrevio.crux.track.CruxWorkoutTypeUtils;

import app.config2.StdCfgManager;
import com.ralrevio.boltcompanion.R;

public class ProfileListItemView extends FrameLayout {

    public interface Listener {

        void onItemClick(@Nullable String workoutId, int profileId);

        void onItemDelete(@Nullable String workoutId, int profileId);

        void onProfileMoved(int profileId);
    }

    /**
     * Starts false to match the standard layout inflated in init; bind compares against it to
     * decide whether to swap constraints.
     */
    private boolean editMode = false;

    private ConstraintLayout rootLayout;

    private View dragView;

    private TextView titleView;

    private ImageView iconView;

    /**
     * Set by bind and read by the click handlers, so taps before the first bind report 0 and a
     * null workout id.
     */
    private int profileId;

    @Nullable
    private String workoutId;

    private Listener listener;

    public ProfileListItemView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public ProfileListItemView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileListItemView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.ui_profile_list_item_std, this, true);
        // The inflated layout is attached to this view, so its root is the first child and is the
        // layout the constraint sets are applied to.
        rootLayout = (ConstraintLayout) getChildAt(0);

        titleView = findViewById(R.id.ui_pi_title);
        iconView = findViewById(R.id.ui_pi_icon);
        dragView = findViewById(R.id.ui_pi_drag);

        findViewById(R.id.ui_pi_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemDelete(workoutId, profileId);
                }
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps are forwarded only outside edit mode.
                if (!editMode) {
                    if (listener != null) {
                        listener.onItemClick(workoutId, profileId);
                    }
                }
            }
        });
    }

    public void bind(@Nullable String workoutId, int profileId, boolean editMode) {
        this.workoutId = workoutId;
        this.profileId = profileId;

        StdCfgManager cfgManager = StdCfgManager.getInstance();

        String profileName = cfgManager.getProfileName(this.workoutId, profileId);
        titleView.setText(profileName);

        int profileType = cfgManager.getWorkoutType(this.workoutId, profileId);

        int iconId = CruxWorkoutTypeUtils.getIconId(profileType);

        iconView.setImageResource(iconId);

        // Constraints are rebuilt only when the mode changes, so binding a reused row in the same
        // mode keeps its layout and runs no animation.
        if (this.editMode != editMode) {
            this.editMode = editMode;

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(getContext(), this.editMode ? R.layout.ui_profile_list_item_edit : R.layout.ui_profile_list_item_std);

            // Must come before applyTo so the change to the new constraints is animated instead of
            // jumping.
            TransitionManager.beginDelayedTransition(this.rootLayout);

            constraintSet.applyTo(rootLayout);

            if ((dragView != null) && this.editMode && (this.workoutId == null)) {
                // In edit mode the drag view is hidden when there is no workout id
                dragView.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    public ProfileListItemView setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returned so the list can use it as this row's drag handle.
     */
    @NonNull
    public View getDragView() {
        return dragView;
    }

}
