/*
 * Callback that receives each ValueMessage through its single onValue method.
 */
package app.device;

public interface ValueListener
{
  void onValue(ValueMessage msg);
}
