/*
 * Turns readings from a grade sensor into GRADE values. Each onUpdate tick polls the sensor and
 * reports a sample only when its timestamp is newer than the last one reported. create answers
 * GRADE requests from that last sample.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.GradeSensor;
import app.fit.session.DataResults;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

public class GradeProcessor extends BaseProcessor {

    @NonNull
    private static final String TAG = "StdGradeProcessorGeneric";

    @NonNull
    private final GradeSensor gradeSource;

    @Nullable
    private GradeSensor.GradeState lastSample;

    public GradeProcessor(@NonNull ProcessorHost host, @NonNull GradeSensor gradeSource) {
        super(host);

        this.gradeSource = gradeSource;
    }

    private void updateGrade() {
        GradeSensor.GradeState state = gradeSource.getState();
        if (state == null)
            return;

        // A sample with an equal or older timestamp is dropped. For example, with the last sample
        // at 5000 ms, a state at 5000 ms or 4990 ms is not reported again.
        if (lastSample != null)
            if (state.getTimeMs() <= lastSample.getTimeMs())
                return; // Not newer than the last sample

        reportValue(CruxDataType.GRADE, state.getTimeMs(), state.getGrade().getValue());
        lastSample = state;
    }

    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);

        updateGrade();
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn of) {
        DataResults result = null;
        // Any data type other than GRADE leaves result null.
        switch (of.getCruxDataType()) {
            case GRADE:
                if (lastSample != null) {
                    result = DataResults.createFresh(of, lastSample.getTimeMs(), lastSample.getGrade().getValue());
                }
                break;
        }
        return result;
    }


    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }
}
