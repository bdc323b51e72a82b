/*
 * Callback interface that receives each StatusEvent passed to onStatus.
 */
package app.device;

public interface StatusListener
{
    void onStatus(StatusEvent status);
}
