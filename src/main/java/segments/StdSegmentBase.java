/*
 * Shared Segment implementation that takes its metadata and target times from a StdSegmentDao
 * record and its crumbs from a subclass's loadSegment. load2 must run on a worker thread before
 * size, getCrumb or getCrumbs. It caches the trail in the loaded field, and until then the crumb
 * accessors report an assertion and return empty defaults. All target queries go through
 * getTargetTime, which reads the record's stored PR and leader times.
 */
package segments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.log.Log2;
import app.env.ThreadChecker;
import app.units.GeoLocation;
import app.units.TimePeriod;
import app.util2.ListWrapper;
import app.routes2.CrumbId;
import app.routes2.CrumbTrail;
import app.routes2.RoutePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Segment implementation backed by DAO.
 */
public abstract class StdSegmentBase implements Segment {
    
    /**
     * Tests KOM first, then PR, using strict less-than and skipping non-positive (unset) times.
     * With KOM 300 s and PR 320 s: 290 s gives KOM, 310 s gives PR, 300 s gives PR because it only
     * ties KOM, and 330 s gives null.
     */
    public static @Nullable SegmentTarget achievedTarget(@NonNull TimePeriod time, int someKomSeconds, int somePrSeconds) {
        final double secondsTaken = time.toSeconds();
        if (someKomSeconds > 0 && secondsTaken < (double)someKomSeconds) {
            return SegmentTarget.KOM;
        } else if (somePrSeconds > 0 && secondsTaken < (double)somePrSeconds) {
            return SegmentTarget.PR;
        } else {
            return null;
        }
    }
    
    private final @NonNull StdSegmentDao dao;
    
    /**
     * Null until load2 calls loadSegment, and never cleared after that.
     */
    private @Nullable CrumbTrail loaded;

    /**
     * Constructor: Instantiated by {@link StdSegmentDao#createSegment()} function.
     */
    protected StdSegmentBase(final @NonNull StdSegmentDao dao) {
        this.dao = dao;
    }
    
    @Override
    public int size() {
        if (loaded != null) {
            return loaded.size();
        }
        
        Log2.reportAssertion("Forgot to call load()");
        return 0;
    }
    
    @WorkerThread
    @Override
    public boolean load2(@NonNull Context ctx) {
        ThreadChecker.assertNotOnMainThread();
        
        // Only the first call loads. Later calls return true without checking again, even if the
        // first load found zero crumbs and returned false.
        if (loaded == null) {
            final long t0 = TimePeriod.upTimeMs();
            loaded = loadSegment(ctx);
            int n = loaded.size();
            // Logs at info level when crumbs were found and at error level otherwise.
            Log2.infoOrError(getTag(), n > 0, "load", n, "crumbs took", TimePeriod.msSince(t0), "ms");
            return n > 0;
        }
        return true;
    }
    
    @Override
    public int getTargetTime(@NonNull SegmentTarget target) {
        return dao.getTargetTime(target);
    }
    
    /**
     * Given a time determine the highest SegmentTarget achieved.
     */
    @Override
    public @Nullable SegmentTarget getAchievedTarget(@NonNull TimePeriod time) {
        return achievedTarget(time, getTargetTime(SegmentTarget.KOM), getTargetTime(SegmentTarget.PR));
    }
    
    @Override
    public @NonNull String getName() {
        return dao.getName();
    }
    
    /**
     * Returns the country the segment is located in.
     */
    public @Nullable String getCountry() {
        return dao.getCountry();
    }
    
    protected @NonNull StdSegmentDao getDao() {
        return dao;
    }
    
    /**
     * Supported targets in best to worse order. {@link SegmentTarget#PR},
     * {@link SegmentTarget#KOM}
     */
    @Override
    public @NonNull List<SegmentTarget> getRankedTargets() {
        final List<SegmentTarget> rVal = new ArrayList<SegmentTarget>();
        // Iterates in enum declaration order, so PR comes before KOM. LAST always gets time 0 from
        // the DAO, so it is never included.
        for (SegmentTarget target : SegmentTarget.VALUES) {
            if (getTargetTime(target) > 0) {
                rVal.add(target);
            }
        }
        return rVal;
    }
    
    @Override
    public double getDistance() {
        return dao.getDistance();
    }
    
    @Override
    public @NonNull SegmentId getSegmentId() {
        return dao.getSegmentId();
    }
    
    @Override
    public @NonNull RoutePoint getCrumb(int i) {
        if (loaded != null) {
            return loaded.getCrumb(i);
        }
        
        Log2.reportAssertion("Forgot to call load()");
        // A point at latitude and longitude 0 keeps the result non-null before loading.
        return new RoutePoint(new GeoLocation(0.0, 0.0), true);
    }
    
    /**
     * State or province or equivalent if applicable.
     */
    @Nullable
    public String getState() {
        return dao.getState();
    }
    
    @Override
    public @Nullable SegmentTarget getBestTarget() {
        // Prefers PR over KOM, whereas getAchievedTarget tests KOM first.
        if (getTargetTime(SegmentTarget.PR) > 0) {
            return SegmentTarget.PR;
        }
        if (getTargetTime(SegmentTarget.KOM) > 0) {
            return SegmentTarget.KOM;
        }
        return null;
    }
    
    @Override
    public @NonNull CrumbId getId() {
        return CrumbId.forLocal(getSegmentId());
    }
    
    @Override
    public @NonNull ListWrapper<RoutePoint> getCrumbs() {
        if (loaded != null) {
            return loaded.getCrumbs();
        }
        
        Log2.reportAssertion("Forgot to call load()");
        return new ListWrapper<RoutePoint>();
    }
    
    @Override
    public String toString() {
        return "StdSegmentBase [ name=" + getName() + " id=" + getSegmentId() + " ]";
    }
    
    /**
     * Loads the crumb trail of this segment.
     */
    @WorkerThread
    protected abstract @NonNull CrumbTrail loadSegment(@NonNull Context ctx);
    
    protected abstract @NonNull String getTag();
}
