/*
 * On each update, reads the current heart rate and cadence through StdApp. On ticks divisible by
 * 5, it multiplies them by 60, truncates them to int and passes them to the RangeValidator. Which
 * validator method is called depends on which of the two values is present, and with neither,
 * nothing is passed. No data values are served through create.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.machine.RangeValidator;
import app.fit.session.DataResults;
import app.fit.session.DataResults.TimedValue;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;

public class StdFESensorInputProcessor extends BaseProcessor {

    private final static String NAME = "StdFESensorInputProcessor";

    /**
     * These instant definitions are resolved on every update, not only on the ticks that forward
     * values.
     */
    @NonNull
    private static final CruxDefn HEARTRATE_DEFN = CruxDefn.instant(CruxDataType.HEARTRATE);

    @NonNull
    private static final CruxDefn CADENCE_DEFN = CruxDefn.instant(CruxDataType.CADENCE);

    @NonNull
    private final RangeValidator sensorInput;

    public StdFESensorInputProcessor(@NonNull ProcessorHost host, @NonNull RangeValidator sensorInput) {
        super(host);
        this.sensorInput = sensorInput;
    }

    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);

        // The null checks below choose the branch according to which values are present.
        TimedValue hr = StdApp.resolveDefn(HEARTRATE_DEFN).asFresh(false);
        TimedValue cad = StdApp.resolveDefn(CADENCE_DEFN).asFresh(false);

        // every 5 ticks, forward heart rate and/or cadence scaled by 60
        if ((timeMs % 5) == 0) {
            if ((hr != null) && (cad != null)) {
                // Example: a value of 2.5 becomes 150, and because the cast truncates, 2.51 also
                // gives 150.
                int input1 = (int) (hr.getValue() * 60);
                int input2 = (int) (cad.getValue() * 60);
                sensorInput.isInRange(input1, input2);
            } else if (hr != null) {
                int input = (int) (hr.getValue() * 60);
                sensorInput.isValidPower(input);
            } else if (cad != null) {
                int input1 = (int) (cad.getValue() * 60);
                sensorInput.isValidHeartRate(input1);
            }
        }
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        return null;
    }

    @NonNull
    @Override
    protected String getName2() {
        return NAME;
    }

}
