/*
 * Accumulates speed samples into a running fourth-power mean. After each addSample call it
 * recomputes the normalized speed, that speed's ratio to the fixed threshold, and a stress score
 * that grows with elapsed time.
 */
package app.fit.session;

public class LoadTracker {

    public static final int MS_PER_SEC = 1000;

    private final int thresholdValue;

    /**
     * The -1 values mark that no sample has arrived yet, and hasValues checks for this. Once
     * addSample runs, all three hold computed values.
     */
    private double normalizedSpeed = -1;
    private double intensityFactor = -1;
    private double stressScore = -1;

    private double sumFourthPower = 0;
    private double sampleCount = 0;

    private long elapsedMs = 0;

    public LoadTracker(int thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    public void addSample(double speedKph, boolean isPaused) {

        double fourthPower = Math.pow(speedKph, 4);

        sumFourthPower += fourthPower;
        ++sampleCount;

        double avgFourthPower = sumFourthPower / sampleCount;

        // The fourth root of the mean fourth power weights fast samples more heavily than a plain
        // average. For example, samples of 10 and 20 give 16.0 here, while their plain mean is 15.
        normalizedSpeed = Math.pow(avgFourthPower, 1 / 4d);

        intensityFactor = normalizedSpeed / (double) thresholdValue;

        if (isPaused) {
            elapsedMs += 30 * MS_PER_SEC;
        } else {
            elapsedMs += MS_PER_SEC;
        }

        // For one sample at 10 kph with threshold 20, the intensity is 0.5 and elapsedMs is 1000,
        // so the score is 1000 * 0.25 / 36000, or about 0.0069.
        stressScore = (elapsedMs * Math.pow(intensityFactor, 2)) / 36000.0;
    }

    public long getElapsedMs() {
        return elapsedMs;
    }

    public double getThresholdValue() {
        return thresholdValue;
    }

    public double getIntensityFactor() {
        return intensityFactor;
    }

    public double getNormalizedSpeed() {
        return normalizedSpeed;
    }

    public double getStressScore() {
        return stressScore;
    }

    boolean hasValues() {
        return ((normalizedSpeed != -1) && (intensityFactor != -1) && (stressScore != -1));
    }
}
