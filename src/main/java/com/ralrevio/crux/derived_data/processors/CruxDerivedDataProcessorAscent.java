/*
 * Wraps an ascent calculator held in CruxPeers and turns each timed elevation and speed sample
 * into grade, vertical speed, elapsed time, and ascent and descent deltas. The constructor
 * registers a CruxAscentCalc and stores its handle. calculate reads the handle through cObj(), and
 * onDestroyCppObj frees it. While CSV logging is on, calculate writes the inputs and outputs of
 * each sample as one row through setCsvCell.
 */
package com.ralrevio.crux.derived_data.processors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.CsvWriter;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;

import java.io.File;
import java.io.IOException;

public class CruxDerivedDataProcessorAscent extends CruxObject {

    @NonNull
    private static final String TAG = "CruxDerivedDataProcessorAscent";

    // -------------------------------------------------------------------------------------------

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    // -------------------------------------------------------------------------------------------

    public static class CruxDerivedDataProcessorAscentResult {

        /**
         * Values from one calculate call. deltaMs is the third result slot truncated to a long, so
         * 1500.9 becomes 1500.
         */
        private final long deltaMs;

        private final double deltaAscentM;

        private final double deltaDescentM;

        public double getDeltaAscentM() {
            return deltaAscentM;
        }

        public double getDeltaDescentM() {
            return deltaDescentM;
        }

        public long getDeltaMs() {
            return deltaMs;
        }

        private final double gradeDeg;

        public double getGradeDeg() {
            return gradeDeg;
        }

        private final double vertSpeedMps;

        public double getVertSpeedMps() {
            return vertSpeedMps;
        }

        private CruxDerivedDataProcessorAscentResult(long deltaMs, double deltaAscentM, double deltaDescentM, double gradeDeg, double vertSpeedMps) {
            this.gradeDeg = gradeDeg;
            this.vertSpeedMps = vertSpeedMps;
            this.deltaMs = deltaMs;
            this.deltaAscentM = deltaAscentM;
            this.deltaDescentM = deltaDescentM;
        }
    }

    // -------------------------------------------------------------------------------------------

    @Nullable
    private CsvWriter mCsv;

    /**
     * Does nothing unless logging has started. Only the last cell of a row passes writeRow, so
     * mCsv.flush() runs once per sample, after every column for that sample is set.
     */
    private void setCsvCell(@NonNull String key, @NonNull Object val, boolean writeRow) {
        if (mCsv == null) {
            return;
        }
        mCsv.setValue(key, val);
        if (writeRow) {
            mCsv.flush();
        }
    }

    // -------------------------------------------------------------------------------------------

    public void startCsvLogging(@NonNull File csvFile) {
        // A second start while logging is on keeps the current writer and ignores the new file.
        if (mCsv != null) {
            return;
        }

        CsvWriter.Builder builder = new CsvWriter.Builder(csvFile, true);

        // Each key that calculate passes to setCsvCell has a column here.
        builder.addValue("timeMs");
        builder.addValue("elevationM");
        builder.addValue("speedMps");
        builder.addValue("distanceM");

        builder.addValue("result");
        builder.addValue("gradeDeg");
        builder.addValue("deltaAscentM");
        builder.addValue("deltaDescentM");
        builder.addValue("vertSpeedMps");

        // If the file cannot be opened, the stack trace is printed and mCsv stays null, so logging
        // quietly stays off.
        try {
            mCsv = builder.build();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopCsvLogging() {
        if (mCsv == null) {
            return;
        }
        mCsv.close();
        mCsv = null;
    }

    // -------------------------------------------------------------------------------------------

    public CruxDerivedDataProcessorAscent() {
        // Without the loaded library, no calculator is created and initCppObj is not called.
        if (CruxObject.checkLoadCrux()) {
            initCppObj(create_c_obj());
        }
    }

    // -------------------------------------------------------------------------------------------

    private long cObj() {
        return mCppObj;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        if (CruxObject.checkLoadCrux()) {
            destroy_c_obj(cObj());
        }
    }

    // -------------------------------------------------------------------------------------------

    @Nullable
    public CruxDerivedDataProcessorAscentResult calculate(long timeMs, double elevationM, double speedMps) {
        setCsvCell("timeMs", timeMs, false);
        setCsvCell("elevationM", elevationM, false);
        setCsvCell("speedMps", speedMps, false);

        //    0       grade
        //    1       vert_speed
        //    2       delta_ms
        //    3       delta_ascent
        //    4       delta_descent
        final double[] res = calculate_elevation(cObj(), timeMs, elevationM, speedMps);
        // A null array, for example when the handle no longer resolves to a CruxAscentCalc, ends
        // the row with an error marker in the result column and yields null.
        if (res == null) {
            setCsvCell("result", "error-in-crux_processor_elevation", true);
            return null;
        }

        // res must hold at least five values for these reads.
        final double gradeDeg = res[0];
        final double vertSpeedMps = res[1];
        final long deltaMs = (long) res[2];
        final double deltaAscentM = res[3];
        final double deltaDescentM = res[4];

        setCsvCell("gradeDeg", gradeDeg, false);
        setCsvCell("deltaAscentM", deltaAscentM, false);
        setCsvCell("deltaDescentM", deltaDescentM, false);
        // vertSpeedMps is the last cell, so it alone passes true and completes the row.
        setCsvCell("vertSpeedMps", vertSpeedMps, true);

        return new CruxDerivedDataProcessorAscentResult(deltaMs, deltaAscentM, deltaDescentM, gradeDeg, vertSpeedMps);
    }

    // -------------------------------------------------------------------------------------------
    // NATIVE
    // -------------------------------------------------------------------------------------------

    private static long create_c_obj() {
        // Stores a new calculator in CruxPeers and returns its handle, which becomes mCppObj.
        return CruxPeers.put(new CruxAscentCalc());
    }

    private static void destroy_c_obj(long cppObj) {
        CruxPeers.free(cppObj);
    }

    private static double[] calculate_elevation(long cppObj, long timeMs, double elevationM, double speedMps) {
        CruxAscentCalc calc = CruxPeers.get(cppObj, CruxAscentCalc.class);
        return (calc != null) ? calc.calculate(timeMs, elevationM, speedMps) : null;
    }
}
