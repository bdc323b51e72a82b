/*
 * Reports a GPS position-assist download result under a plain Result key and again under one
 * prefixed with Foreground or Background, so one event gives both the total and the split.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

public class GpsPosAssistDownloadEvent extends StdAnalyticsEvent {

    public GpsPosAssistDownloadEvent(@NonNull String result,
                                     boolean isForeground) {
        super(Codes.CODE_ONE, "ElemntGpsPosAssistDownload");

        putProperty("Result", result);

        String foregroundBackground = isForeground ? "Foreground" : "Background";

        putProperty(foregroundBackground + "-" + "Result", result);
    }
}
