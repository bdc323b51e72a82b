/*
 * Callback interface that delivers one EntryData value to onEntry.
 */
package app.device;

public interface EntryCallback {
  void onEntry(EntryData value);
}
