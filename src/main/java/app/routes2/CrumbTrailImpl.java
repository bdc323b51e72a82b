/*
 * Holds a trail id and its route points wrapped in a ListWrapper, and answers every CrumbTrail
 * query from those two fields.
 */
package app.routes2;

import androidx.annotation.NonNull;

import app.util2.ListWrapper;

import java.util.List;

public class CrumbTrailImpl implements CrumbTrail {
    @NonNull
    private final CrumbId trailId;

    @NonNull
    private final ListWrapper<RoutePoint> crumbs;

    public CrumbTrailImpl(@NonNull CrumbId trailId, @NonNull List<RoutePoint> crumbs) {
        this.trailId = trailId;
        // The wrapper is built once here, and getCrumbs returns this same instance on every call.
        this.crumbs = new ListWrapper<>(crumbs);
    }

    @Override
    public int size() {
        return crumbs.size();
    }

    @NonNull
    @Override
    public RoutePoint getCrumb(int i) {
        return crumbs.getNonNullAt(i);
    }

    @NonNull
    @Override
    public CrumbId getId() {
        return trailId;
    }

    @NonNull
    @Override
    public ListWrapper<RoutePoint> getCrumbs() {
        return crumbs;
    }
}
