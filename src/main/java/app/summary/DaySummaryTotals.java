/*
 * Adds up per-activity values of one data type across stored day summaries. It can be limited to
 * today's summary and to chosen activity types.
 */
package app.summary;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cloud.DaySummaryDao;

import com.ralrevio.crux._247.Crux247ActivityType;
import com.ralrevio.crux._247.Crux247Utils;

import java.util.List;

public class DaySummaryTotals {

    public static double sumDays(@NonNull List<DaySummaryDao> daySummaries,
                                 int dataType,
                                 boolean today,
                                 int... activityTypes) {
        double sum = 0;

        for (DaySummaryDao daySummary : daySummaries) {
            // With today set, summaries for any other day are skipped; without it, every summary
            // counts.
            if (today && daySummary.getDayCode() != Crux247Utils.getDayCodeNow()) {
                continue;
            }

            sum += sumValues(daySummary, dataType, activityTypes);
        }

        return sum;
    }

    @SuppressLint("SwitchIntDef")
    public static double sumValues(@NonNull DaySummaryDao day,
                                   int dataType,
                                   @Nullable int... activityTypes) {
        double sum = 0;

        // No activity types, whether null or an empty varargs call, means every type in
        // Crux247ActivityType.VALUES.
        if (activityTypes == null || activityTypes.length <= 0) {
            activityTypes = Crux247ActivityType.VALUES;
        }

        for (int activityType : activityTypes) {
            float v;

            switch (dataType) {
                case 0:
                case 1:
                case 2:
                case 3:
                    v = day.getValue(activityType, dataType);
                    break;

                case 4:
                    // This data type is doubled, so a stored 3.5 adds 7.0.
                    v = day.getValue(activityType, dataType) * 2;
                    break;

                case 5:
                    v = day.getValue(activityType, dataType);
                    break;

                // An unlisted data type skips every activity, so its total is 0.
                default:
                    continue;
            }

            sum += v;
        }

        return sum;
    }
}
