/*
 * Callback interface that receives each AlertEvent passed to onAlert.
 */
package app.device;

public interface AlertListener
{
    void onAlert(AlertEvent alert);
}
