/*
 * Callback that receives each DataMessage through its single onData method.
 */
package app.device;

public interface DataListener
{
  void onData(DataMessage msg);
}
