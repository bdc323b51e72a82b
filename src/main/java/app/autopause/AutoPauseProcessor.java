/*
 * Base for per-channel auto-pause detectors. Each keeps a tri-state moving verdict, where null
 * means unknown; subclass poll calls update it and the manager reads it. The threshold is fetched
 * from a SpeedSource on each use rather than stored, so a changed setting reaches existing
 * processors.
 */
package app.autopause;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import app.units.Speed;

import java.text.DecimalFormat;

public abstract class AutoPauseProcessor {

    public interface SpeedSource {
        float getSpeed();
    }

    private static final DecimalFormat speedFormat = new DecimalFormat("0.0");

    private static boolean equal(@Nullable Object o1, @Nullable Object o2) {
        if (o1 == null) return o2 == null;
        return o1.equals(o2);
    }

    @NonNull
    protected static String formatKph(double mps) {
        return speedFormat.format(Speed.mpsToKilometersPerHour(mps)) + "kph";
    }

    @NonNull
    private final SpeedSource manager;

    private Boolean moving;

    public AutoPauseProcessor(@NonNull SpeedSource manager) {
        this.manager = manager;
    }

    @NonNull
    protected SpeedSource getManager() {
        return manager;
    }

    /**
     * While the verdict is null, isMoving and isNotMoving both return false, so callers can tell
     * unknown apart from either definite state.
     */
    public boolean isMoving() {
        return moving != null && moving;
    }

    /**
     * Returns the stored verdict when it is known, and the given fallback while it is null.
     */
    protected boolean movingOr(boolean moving) {
        return this.moving != null ? this.moving : moving;
    }

    public boolean isNotMoving() {
        return moving != null && !moving;
    }

    /**
     * Logs only on a real change, so repeated polls with the same verdict stay quiet.
     */
    protected void setMoving(@Nullable Boolean m, @NonNull String why) {
        if (!equal(this.moving, m)) {
            getLog().info("setMoving", m, why);
            moving = m;
        }
    }

    @NonNull
    protected abstract PrefixLogger getLog();

    public abstract void poll(long sec);
}
