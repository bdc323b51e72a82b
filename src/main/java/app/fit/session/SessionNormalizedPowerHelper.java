/*
 * Turns raw cycling power samples into training-load figures. Samples taken while active go to an
 * interpolator, which emits values at regular steps. Each interpolated value is rounded and added
 * to a 30-second moving average, and once that average is ready it is passed to onSample and to
 * LoadTracker, which computes normalized power, intensity factor and stress score. An optional CSV
 * file gets one row per interpolated value. An inactive sample clears the averaging window and the
 * interpolator, but not the LoadTracker totals.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.MovingAverage;
import app.log.CsvWriter;
import app.log.Log2;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.utility.CruxInterpolator;

import java.io.File;
import java.io.IOException;

/**
 * Class to help using cycling power to calculate train stress score.
 */

public class SessionNormalizedPowerHelper {

    private static final String TAG = "StdSessionNormalizedPowerHelper";

    @NonNull  private final LoadTracker metrics;
    /**
     * Window of 30000 ms, the 30-second power average that is fed to the load figures.
     */
    @NonNull  private final MovingAverage powerWindow = new MovingAverage(30000);
    @Nullable private final CsvWriter csvWriter;

    private long timeMs;
    /**
     * The value -1 marks "not ready". It stays -1 until the moving-average window fills, and it is
     * also what gets written to the CSV until then.
     */
    private double avgPower = -1;
    private double lastPower = -1;
    /**
     * Set to true again after each inactive sample, so LoadTracker and onSample can tell when a
     * new active stretch begins.
     */
    private boolean firstSample = true;

    @NonNull private final CruxInterpolator interpolator = new CruxInterpolator(1000, 20000) {
        @Override
        protected void onInterpolatedValue(long timeMs, double watts, double uncertainty) {
            // Watts are rounded before averaging. For example, 249.6 becomes 250 and 249.4 becomes
            // 249.
            int iwatts = (int) Math.round(watts);
            powerWindow.addSample(timeMs, iwatts);
            avgPower = powerWindow.getIfReady(CruxAvgType.AVG, -1);

            if (avgPower >= 0) {
                // This passes the timestamp of the last raw sample, not the interpolated timeMs of
                // this callback.
                onSample(SessionNormalizedPowerHelper.this.timeMs, avgPower, firstSample);
                metrics.addSample(avgPower, firstSample);
                firstSample = false;
            }

            // A row is written for every interpolated value, even before the average is ready.
            writeCsvRow();
        }
    };

    public SessionNormalizedPowerHelper(int ftp) {
        this(ftp, null);
    }

    public SessionNormalizedPowerHelper(int ftp, @Nullable File csvFile) {
        if (csvFile != null) {
            // If the file cannot be opened, openCsv returns null and CSV output is simply turned
            // off.
            this.csvWriter = openCsv(csvFile);
        } else {
            this.csvWriter = null;
        }
        this.metrics = new LoadTracker(ftp);
    }

    @Nullable
    private CsvWriter openCsv(@NonNull File file) {
        Log2.v(TAG, "initCsv", file);

        // Columns are declared here by name. writeCsvRow later sets values by these same names, so
        // the two lists must stay in step.
        CsvWriter.Builder csvBuilder = new CsvWriter.Builder(file, true);

        csvBuilder.addValue("timeMs");
        csvBuilder.addValue("activeMs");
        csvBuilder.addValue("pwr");
        csvBuilder.addValue("pwrMa30Sec");
        csvBuilder.addValue("np");
        csvBuilder.addValue("tss");
        csvBuilder.addValue("if");
        csvBuilder.addValue("ftp");

        try {
            return csvBuilder.build();
        } catch (IOException e) {
            Log2.ex(TAG, "initCsv IOException", e);
            e.printStackTrace();
        }

        return null;
    }

    private void writeCsvRow() {
        if (csvWriter == null) {
            return;
        }

        csvWriter.setValue("timeMs", timeMs);
        csvWriter.setValue("pwr", lastPower);
        csvWriter.setValue("pwrMa30Sec", avgPower);
        csvWriter.setValue("np", metrics.getNormalizedSpeed());
        csvWriter.setValue("tss", metrics.getStressScore());
        csvWriter.setValue("if", metrics.getIntensityFactor());
        csvWriter.setValue("ftp", metrics.getThresholdValue());

        // Each row is flushed at once, so the file stays current if the process ends without
        // close.
        csvWriter.flush();
    }

    public void addSample(long timeMs, boolean active, double watts) {
        // A pause drops the partial 30-second window and the interpolation state, so power from
        // before the pause is never averaged with power after it.
        if (! active) {
            powerWindow.clear();
            interpolator.reset();
            firstSample = true;
            return;
        }

        this.timeMs = timeMs;
        this.lastPower = watts;
        interpolator.add(timeMs, watts);
    }

    public void close() {
        if (csvWriter != null) {
            csvWriter.close();
        }
    }

    // Metrics accessors

    public long getElapsedMs() {
        return metrics.getElapsedMs();
    }

    public double getIntensityFactor() {
        return metrics.getIntensityFactor();
    }

    public double getNormalizedPower() {
        return metrics.getNormalizedSpeed();
    }

    public double getTrainingStressScore() {
        return metrics.getStressScore();
    }

    public boolean isReady() {
        return metrics.hasValues();
    }

    /**
     * Callback - called for every interpolated interval once the moving average is ready.
     *
     * @param timeMs - the timeMs of the last added sample
     * @param pwr30Sec - 30 sec moving avg. power at this timeMs
     * @param firstSample - true if this is th first sample
     */
    protected void onSample(long timeMs, double pwr30Sec, boolean firstSample) {
        // override me
    }

}
