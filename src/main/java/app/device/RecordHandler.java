/*
 * Declares one callback that receives a single DeviceInfoMesg per call.
 */
package app.device;

public interface RecordHandler {

  void handle(DeviceInfoMesg dr);
}
