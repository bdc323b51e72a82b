/*
 * Callback interface that delivers one MessageData value to onMessage.
 */
package app.device;

public interface ClmMessageCallback {
  void onMessage(MessageData value);
}
