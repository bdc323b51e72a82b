/*
 * Read-only view of an identified trail of route points, accessed by position or as a whole list.
 */
package app.routes2;

import androidx.annotation.NonNull;

import app.util2.ListWrapper;

public interface CrumbTrail {

    public int size();

    @NonNull
    public RoutePoint getCrumb(int i);

    @NonNull
    public CrumbId getId();

    @NonNull
    public ListWrapper<RoutePoint> getCrumbs();
}
