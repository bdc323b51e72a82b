package com.ralrevio.crux.processors;

/**
 * The core's relative effort: heart rate zone points over time (Edwards' zones of the reference
 * heart rate), one point a minute in the 50-60 % zone up to five a minute above 90 %. Riding
 * (hddMode) holds the heart rate lower for the same effort, so its zones sit 5 % lower.
 */
public final class CruxRelativeEffortCalc {

    private final double referenceBpm;
    private final boolean hddMode;
    private double points;

    public CruxRelativeEffortCalc(int referenceBpm, boolean hddMode) {
        this.referenceBpm = referenceBpm;
        this.hddMode = hddMode;
    }

    /**
     * @param heartrateBps the heart rate over the interval, in beats a second
     * @return the effort so far, rounded
     */
    public int add(long deltaMs, double heartrateBps) {
        if (referenceBpm > 0 && deltaMs > 0 && heartrateBps > 0) {
            double fraction = heartrateBps * 60.0 / referenceBpm + (hddMode ? 0.05 : 0.0);
            int zone = (int) Math.floor((fraction - 0.4) * 10.0);
            if (zone > 0) {
                points += Math.min(zone, 5) * deltaMs / 60_000.0;
            }
        }
        return (int) Math.round(points);
    }
}
