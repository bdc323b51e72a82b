/*
 * Callback that receives each ErrorMessage through its single onError method.
 */
package app.device;

public interface ErrorListener
{
  void onError(ErrorMessage msg);
}
