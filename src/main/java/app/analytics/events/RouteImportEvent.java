/*
 * Reports a route import under one event name. The result is either given up front, or the event
 * starts empty and setImportFileExtension adds the extension later, replacing any extension set
 * before.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

public class RouteImportEvent extends StdAnalyticsEvent {

    public RouteImportEvent(@NonNull String result) {
        super(Codes.CODE_ONE, "BCRouteImport");
        putProperty("Result", result);
    }

    public RouteImportEvent() {
        super(Codes.CODE_ONE, "BCRouteImport");
    }

    public void setImportFileExtension(@NonNull String fileExtension) {
        putProperty("ImportFileExtension", fileExtension);
    }
}
