/*
 * Callback interface whose onSummary takes a PhysioEventListener argument.
 */
package app.device;

public interface SummaryListener
{
    void onSummary(PhysioEventListener summary);
}
