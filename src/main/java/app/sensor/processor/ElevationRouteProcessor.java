/*
 * Feeds route-derived elevation and grade into the ascent handling and publishes them under both
 * the plain and the _ROUTE data types. onRouteSample is the entry point: it passes elevation to
 * the inherited onElevation, stores grade and reports GRADE and GRADE_ROUTE, while grade from
 * onGradeSample is ignored. Ascent and descent go out under whichever of ASCENT and ASCENT_ROUTE
 * are enabled, and create serves grade from the stored result.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.fit.session.DataResults;
import app.sensor.processor.BaseProcessor.ProcessorHost;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

import static com.ralrevio.crux.track.CruxDataType.*;
import static com.ralrevio.crux.track.CruxDefn.instant;

/**
 * Handles ROUTE ELEVATION ASCENT DataTypes.
 *
 * Note publishes ELEVATION, ELEVATION_ROUTE, ASCENT, ASCENT_ROUTE, DESCENT, DESCENT_ROUTE, GRADE, GRADE_ROUTE.
 */
public class ElevationRouteProcessor extends AscentProcessor {

    @NonNull
    private static final String TAG = "StdElevationProcessorRoute";

    @NonNull
    private static final CruxDefn defnGradeRoute = instant(GRADE_ROUTE);

    /**
     * Last route grade; null until the first onRouteSample, and create reports waiting until then.
     */
    @Nullable
    private DataResults routeGrade = null;

    public ElevationRouteProcessor(@NonNull ProcessorHost host) {
        super(host, ELEVATION_ROUTE, GRADE_ROUTE, VERT_SPEED_ROUTE);
    }

    @Override
    protected void onElevationSample(long timestampMs, long uptimeMs, double elevationM) {
        reportValue(ELEVATION, timestampMs, elevationM);
        reportValue(ELEVATION_ROUTE, timestampMs, elevationM);
    }

    @Override
    protected void onGradeSample(long timestampMs, double gradePct) {
        // Grade is published from onRouteSample instead
    }

    @Override
    protected void onAscentSample(long timestampMs, long uptimeMs, double ascentM, double descentM) {
        // Publish over ascent sensors depending on which types are enabled
        if (isEnabled(ASCENT)) {
            // uptimeMs fills both time arguments of publishRate.
            publishRate(ASCENT, timestampMs, uptimeMs, uptimeMs, ascentM);
            publishRate(DESCENT, timestampMs, uptimeMs, uptimeMs, descentM);
        }
        if (isEnabled(ASCENT_ROUTE)) {
            publishRate(ASCENT_ROUTE, timestampMs, uptimeMs, uptimeMs, ascentM);
            publishRate(DESCENT_ROUTE, timestampMs, uptimeMs, uptimeMs, descentM);
        }
    }

    public final void onRouteSample(long timestampMs, double elevationM, double gradePct) {
        onElevation(timestampMs, elevationM);

        routeGrade = DataResults.createFresh(defnGradeRoute, timestampMs, gradePct);

        reportValue(GRADE, timestampMs, gradePct);
        reportValue(GRADE_ROUTE, timestampMs, gradePct);
    }

    @Override
    public @Nullable DataResults create(@NonNull CruxDefn defn) {
        CruxDataType cruxDataType = defn.getCruxDataType();

        switch (cruxDataType) {
            case GRADE:
            case GRADE_ROUTE:
                // The stored result carries the GRADE_ROUTE definition and is returned for GRADE
                // requests too.
                return routeGrade != null ?
                        routeGrade : DataResults.createWaiting(defn);
        }

        return super.create(defn);
    }

    @Override
    protected @NonNull String getName2() {
        return TAG;
    }
}
