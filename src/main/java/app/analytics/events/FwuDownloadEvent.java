/*
 * Reports a firmware download result under a plain Result key and again under a key prefixed with
 * Foreground or Background, so one event gives both the total and the split by app state.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

public class FwuDownloadEvent extends StdAnalyticsEvent {

    public FwuDownloadEvent(@NonNull String result,
                            boolean isForeground) {
        super(Codes.CODE_ONE, "ElemntFwuDownload");

        putProperty("Result", result);

        String foregroundBackground = isForeground ? "Foreground" : "Background";

        putProperty(foregroundBackground + "-" + "Result", result);
    }

}
