/*
 * Reports the result of a firmware push to a device whose type code is turned into a string by
 * CruxBoltType. The result is written under a plain key, a type-suffixed key, and foreground- or
 * background-prefixed keys, so it can be split along either dimension.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

public class ElemntFwuPushEvent extends StdAnalyticsEvent {

    public ElemntFwuPushEvent(int boltType,
                              @NonNull String result,
                              boolean isForeground) {
        super(Codes.CODE_ONE, "ElemntFwuPush");

        String boltTypeStr = CruxBoltType.toString(boltType);

        putProperty("ELEMNT", boltTypeStr);
        putProperty("Result", result);
        putProperty("Result" + "-" + boltTypeStr, result);

        String foregroundBackground = isForeground ? "Foreground" : "Background";

        // With a foreground push and type string T, this adds Foreground-Result and
        // Foreground-Result-T.
        putProperty(foregroundBackground + "-" + "Result", result);
        putProperty(foregroundBackground + "-" + "Result" + "-" + boltTypeStr, result);
    }

}
