package segments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.units.TimePeriod;
import app.routes2.CrumbTrail;

import java.util.List;

/**
 * A segment whose crumbs are available through {@link CrumbTrail} once loaded.
 */
public interface Segment extends CrumbTrail {
    
    /**
     * Runs on a worker thread and must come before any crumb is read through CrumbTrail. The
     * result tells whether the segment has crumbs.
     */
    @WorkerThread
    boolean load2(@NonNull Context ctx);
    
    /**
     * Returns the time set for the given target, or 0 if none.
     */
    int getTargetTime(@NonNull SegmentTarget target);
    
    /**
     * Given a time determine the highest SegmentTarget achieved.
     */
    @Nullable SegmentTarget getAchievedTarget(@NonNull TimePeriod time);
    
    /**
     * Returns the name of the segment.
     */
    @NonNull String getName();
    
    /**
     * Returns the progress tracker for this segment.
     */
    @WorkerThread
    @NonNull SegmentProgressTracker getDataSource(@NonNull Context ctx);
    
    /**
     * Supported targets in best to worse order. {@link SegmentTarget#PR},
     * {@link SegmentTarget#KOM}
     */
    @NonNull List<SegmentTarget> getRankedTargets();
    
    /**
     * Provider plus the provider's own segment id. Implementations may derive the CrumbTrail id
     * from it.
     */
    @NonNull SegmentId getSegmentId();
    
    /**
     * Total distance of the segment.
     */
    double getDistance();
    
    /**
     * Highest ranked target, i.e {@link SegmentTarget#PR} or
     * {@link SegmentTarget#KOM}
     * 
     * @return null if no target time is set.
     */
    @Nullable SegmentTarget getBestTarget();
}
