/*
 * Reports GPS position-assist outcomes for a device type, either as a success flag or as a result
 * string. Both constructors write the value under plain, type-suffixed and foreground- or
 * background-prefixed keys, under the same event name.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

@SuppressWarnings("unused")
public class ElemntGpsPosAssistEvent extends StdAnalyticsEvent {

    /**
     * Same text as the literal the first constructor passes, so both constructors report under one
     * event name.
     */
    private static final String EVENT_NAME = "ElemntGpsPosAssist";

    /**
     * Boolean form: the flag is stored as its string form under the Success keys, and the type
     * string also goes under ELEMNT.
     */
    public ElemntGpsPosAssistEvent(int boltType,
                                   boolean isSuccessful,
                                   boolean isForeground) {
        super(Codes.CODE_ONE, "ElemntGpsPosAssist");
        String boltTypeStr = CruxBoltType.toString(boltType);

        putProperty("ELEMNT", boltTypeStr);
        putProperty("Success", isSuccessful);
        putProperty("Success" + "-" + boltTypeStr, isSuccessful);

        String foregroundBackground = isForeground ? "Foreground" : "Background";

        putProperty(foregroundBackground + "-" + "Success", isSuccessful);
        putProperty(foregroundBackground + "-" + "Success" + "-" + boltTypeStr, isSuccessful);
    }

    /**
     * String form: writes the Result keys only, with no ELEMNT property, so the type appears only
     * as a key suffix.
     */
    public ElemntGpsPosAssistEvent(int boltType,
                                   @NonNull String result,
                                   boolean isForeground) {
        super(Codes.CODE_ONE, EVENT_NAME);

        String boltTypeStr = CruxBoltType.toString(boltType);

        putProperty("Result", result);
        putProperty("Result" + "-" + boltTypeStr, result);

        String foregroundBackground = isForeground ? "Foreground" : "Background";

        putProperty(foregroundBackground + "-" + "Result", result);
        putProperty(foregroundBackground + "-" + "Result" + "-" + boltTypeStr, result);
    }

}
