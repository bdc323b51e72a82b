package app.sensor.processor;

import androidx.annotation.NonNull;

import app.averaging.MultiWindowAverager;
import app.log.PrefixLogger;

import com.ralrevio.crux.track.CruxDataType;

public class DataTypeUtil {

    /**
     * @param cruxDataTypes CruxDataTypes that will be recorded in this sampler.
     * @return a MultiWindowAverager with one window per data type's moving average period
     */
    public static MultiWindowAverager createSampler(@NonNull CruxDataType... cruxDataTypes) {
        final int sz = cruxDataTypes.length;
        final int[] window = new int[sz];

        // window[i] is the period for cruxDataTypes[i]; an empty argument list gives an empty
        // array.
        for (int i = 0; i < sz; i++) {
            final CruxDataType cruxDataType = cruxDataTypes[i];
            final int maPeriodMs = cruxDataType.getMaPeriodMs();
            // A -1 period is logged but still passed to the averager.
            if (maPeriodMs == -1) PrefixLogger.logStatic("Invalid cruxDataType " + cruxDataType);
            window[i] = maPeriodMs;
        }

        return MultiWindowAverager.ofMillis(window);
    }
}
