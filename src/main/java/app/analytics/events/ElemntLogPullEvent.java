/*
 * Reports the result of a log pull from a device, with the type code turned into a string by
 * CruxBoltType. The result is written under plain, type-suffixed and foreground- or
 * background-prefixed keys, so it can be broken down either way.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

public class ElemntLogPullEvent extends StdAnalyticsEvent {

    public ElemntLogPullEvent(int boltType,
                              @NonNull String result,
                              boolean isForeground) {
        super(Codes.CODE_ONE, "ElemntLogPull");

        String boltTypeStr = CruxBoltType.toString(boltType);

        putProperty("ELEMNT", boltTypeStr);
        putProperty("Result", result);
        putProperty("Result" + "-" + boltTypeStr, result);

        // With a background pull and type string T, this adds Background-Result and
        // Background-Result-T.
        String foregroundBackground = isForeground ? "Foreground" : "Background";

        putProperty(foregroundBackground + "-" + "Result", result);
        putProperty(foregroundBackground + "-" + "Result" + "-" + boltTypeStr, result);
    }

}
