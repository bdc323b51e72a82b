/*
 * Reports the result of pulling workouts from a device, storing the type string, the result, and
 * both joined by a dash so that pairs can be counted directly.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

public class ElemntWorkoutPullEvent extends StdAnalyticsEvent {

    public ElemntWorkoutPullEvent(int boltType,
                                  @NonNull String result) {
        super(Codes.CODE_ONE, "ElemntWorkoutPull");

        String boltTypeStr = CruxBoltType.toString(boltType);

        putProperty("ELEMNT", boltTypeStr);
        putProperty("Result", result);
        // For example, type string T with result R stores "T-R".
        putProperty("ELEMNT" + "-" + "Result", boltTypeStr + "-" + result);
    }

}
