package app.device;

/**
 * Receives each SplitSummary that a FitMesgBroadcaster passes on.
 */
public interface SplitSummaryListener {
    void onSplitSummary(SplitSummary mesg);
}
