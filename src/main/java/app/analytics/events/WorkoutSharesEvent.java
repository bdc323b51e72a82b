/*
 * Reports one workout share attempt, storing the share site's label, resolved with the given
 * Context, and the upload status key under fixed property names.
 */
package app.analytics.events;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteClient.UploadStatus;

public class WorkoutSharesEvent extends StdAnalyticsEvent {

    public WorkoutSharesEvent(@NonNull Context context,
                              @NonNull ShareSite shareSite,
                              @NonNull UploadStatus uploadStatus) {
        super(Codes.CODE_ZERO, "WorkoutShares");
        putProperty("ShareSiteType", shareSite.getLabel(context));
        putProperty("UploadResult", uploadStatus.getKey());
    }

}
