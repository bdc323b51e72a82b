/*
 * Callback that receives each ListMessage through its single onList method.
 */
package app.device;

public interface ListListener
{
  void onList(ListMessage msg);
}
