/*
 * Shows a two-line cloud sync summary. Each constructor inflates a fixed layout into this view and
 * caches the container, title and failed-count views. setStatus then writes the uploaded and
 * queued counts on the first line. When any uploads failed it also shows the failed line in a
 * taller container; otherwise it hides that line and shrinks the container.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.boltcompanion.R;

@SuppressWarnings("WeakerAccess")
public class CloudSyncStatusView extends ConstraintLayout {

    //Constraint Views
    @Nullable
    private ConstraintLayout container;
    @Nullable
    private TextView titleView;
    @Nullable
    private TextView failedCountView;

    public CloudSyncStatusView(@NonNull Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public CloudSyncStatusView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public CloudSyncStatusView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    private void initViews(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // The layout is attached to this view, so the findViewById calls below can find its
        // children.
        LayoutInflater.from(context).inflate(R.layout.ui_history_cloud_sync_status, this, true);
        container = findViewById(R.id.ui_hcs_layout);
        titleView = findViewById(R.id.ui_hcs_title);
        failedCountView = findViewById(R.id.ui_hcs_total_cloud_push_failed);
    }

    /**
     * Example: totalQueued 5, totalUploaded 3 and failedUploads 0 give a title formatted with 3
     * and then 5, a hidden failed line and the shorter container height.
     */
    public void setStatus(int totalQueued, int totalUploaded, int failedUploads) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        //set the first line
        final String title = String.format(context.getString(R.string.cloud_WORKOUT_SYNC_STATUS), totalUploaded, totalQueued);
        titleView.setText(title);

        //set the second line, the failed workout uploads, and manage visibility
        final boolean showFailed = failedUploads > 0;
        final ViewGroup.LayoutParams lp = container.getLayoutParams();
        final Resources resources = getResources();

        // With no layout params yet, or no resources, the height and the failed line are left as
        // they were; only the title is updated.
        if (lp != null && resources != null) {
            if (showFailed) {
                lp.height = (int) resources.getDimension(R.dimen.ui_cs_of_item_height);
                final String failed = String.format(context.getString(R.string.cloud_Local_workout_not_in_cloud), failedUploads);
                failedCountView.setText(failed);
                failedCountView.setVisibility(VISIBLE);
            } else {
                lp.height = (int) resources.getDimension(R.dimen.ui_ht_summary_card_subheight1);
                failedCountView.setVisibility(GONE);
            }
            // Reassigning the params makes the container lay out again with the new height;
            // changing the field on lp alone does not request a new layout.
            container.setLayoutParams(lp);
        }
    }

}
