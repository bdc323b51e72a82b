/*
 * Callback that receives each ResponseMessage through its single onResponse method.
 */
package app.device;

public interface ResponseListener
{
  void onResponse(ResponseMessage msg);
}
