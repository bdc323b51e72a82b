/*
 * Identifies a breadcrumb trail by one of two keys, either a local segment id or a route id, and
 * moves that identity in and out of an Intent. Each factory sets one key and leaves the other
 * null. Because equals and hashCode compare both keys, a local id and a route id never compare
 * equal.
 */
package app.routes2;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.route.CruxRouteId;

import segments.SegmentId;

public class CrumbId {

    @Nullable
    private final SegmentId localId;

    @Nullable
    private final CruxRouteId routeId;

    private CrumbId(@Nullable SegmentId localId, @Nullable CruxRouteId routeId) {
        this.localId = localId;
        this.routeId = routeId;
    }

    @NonNull
    public static CrumbId forRoute(@NonNull CruxRouteId routeId) {
        return new CrumbId(null, routeId);
    }

    /**
     * The local id is tried first, so an intent carrying both keys yields a local id; null means
     * neither key was found.
     */
    @Nullable
    public static CrumbId fromIntent(@NonNull Intent intent) {
        SegmentId localId = SegmentId.fromIntent(intent);
        if (localId != null) {
            return forLocal(localId);
        }

        CruxRouteId cruxRouteId = CruxRouteId.fromIntent(intent, "cruxRouteId");
        if (cruxRouteId != null) {
            return forRoute(cruxRouteId);
        }

        return null;
    }

    @NonNull
    public static CrumbId forLocal(@NonNull SegmentId localId) {
        return new CrumbId(localId, null);
    }

    @Nullable
    public CruxRouteId getRouteId() {
        return routeId;
    }

    @Nullable
    public SegmentId getLocalId() {
        return localId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes instead of using instanceof keeps a subclass instance from equaling a
        // plain CrumbId.
        if (o == null || !CrumbId.class.equals(o.getClass())) return false;
        CrumbId stdCrumbId = (CrumbId) o;
        if (localId != null ? !localId.equals(stdCrumbId.localId) : stdCrumbId.localId != null)
            return false;
        return routeId != null ? routeId.equals(stdCrumbId.routeId) : stdCrumbId.routeId == null;
    }

    /**
     * Writes only the key that is set, preferring the local id, which is the same order fromIntent
     * reads them back. The route id goes under the same cruxRouteId extra that fromIntent looks
     * up.
     */
    public void populateIntent(@NonNull Intent intent) {
        if (localId != null) {
            localId.putInto(intent);
        } else if (routeId != null) {
            routeId.populateIntent(intent, "cruxRouteId");
        }
    }

    @Override
    public int hashCode() {
        int result = (localId != null ? localId.hashCode() : 0);
        result = 31 * result + ((routeId != null) ? routeId.hashCode() : 0);
        return result;
    }

    @Override
    @NonNull
    public String toString() {
        return "StdCrumbId [" + localId +" "+ routeId + "]";
    }
}
