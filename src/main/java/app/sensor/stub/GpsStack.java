/*
 * Reports the platform GPS location provider as a connection transport that never offers sensors.
 * The static queryHardwareState does the lookup, so callers without an instance can use it, and
 * getHardwareState and isEnabled both go through it with the context held by the base class.
 */
package app.sensor.stub;

import android.content.Context;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import app.log.Log2;
import hardware.connector.DeviceConstants;
import hardware.connector.DeviceStatus;
import app.discovery.DiscoveryResult;
import app.sensor.model.ConnectionParams;
import app.sensor.connection.ConnectionManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GpsStack extends ConnectionManager {

  @NonNull
  private static final String TAG = "GPSStack";

  public GpsStack(@NonNull Context context, @NonNull ConnectionManager.ConnectionListener listener) {
    super(context, listener);
  }

  // IMPLEMENTATION - ConnectionManager

  @Override
  public void setSupportedSensors(@NonNull Set<ConnectionParams> devices) {
  }

  @NonNull
  @SuppressWarnings("MissingPermission")
  public static DeviceStatus.HardwareState queryHardwareState(@NonNull Context context) {
    // A context with no location service yields HARDWARE_NOT_SUPPORTED instead of dereferencing
    // null.
    LocationManager mgr = (LocationManager) context.getSystemService(
        Context.LOCATION_SERVICE);
    if (mgr == null) {
      return DeviceStatus.HardwareState.HARDWARE_NOT_SUPPORTED;
    }

    List<String> providers = null;
    // If listing the providers throws, providers stays null and the method falls through to
    // HARDWARE_NOT_SUPPORTED.
    try {
      providers = mgr.getAllProviders();
    } catch (Exception e) {
      Log2.error(TAG, "getHardwareState Exception", e);
      e.printStackTrace();
    }
    boolean has_gps = providers != null && providers.contains(LocationManager.GPS_PROVIDER);
    if (has_gps) {
      // This check is the only thing that separates an installed but switched-off GPS
      // (NOT_ENABLED) from a ready one. It sits outside the try, so any exception it throws
      // reaches the caller.
      boolean enabled = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
      if (enabled) {
        return DeviceStatus.HardwareState.HARDWARE_READY;
      }
      return DeviceStatus.HardwareState.HARDWARE_NOT_ENABLED;
    }

    return DeviceStatus.HardwareState.HARDWARE_NOT_SUPPORTED;
  }

  @NonNull
  @Override
  public DeviceStatus.HardwareState getHardwareState() {
    Context context = getContext();
    return queryHardwareState(context);
  }

  @NonNull
  @Override
  public DeviceConstants.Transport getTransport() {
    return DeviceConstants.Transport.GPS;
  }

  @Override
  public boolean isEnabled() {
    DeviceStatus.HardwareState state = getHardwareState();
    return state.isReady();
  }

  @Override
  public boolean isAvailable() {
    // Always false, and setSupportedSensors adds nothing, so this transport never offers sensors.
    return false;
  }

  @Override
  public void updateConnectionStates(@NonNull Set<DeviceConstants.Transport> enabledTypes,
      @NonNull Map<DeviceConstants.Transport, DiscoveryResult.DiscoveryStatus> discoveredTypes) {
    // Records GPS discovery as SUCCESS on every call, whether or not GPS is in enabledTypes, and
    // starts nothing.
    discoveredTypes.put(DeviceConstants.Transport.GPS, DiscoveryResult.DiscoveryStatus.SUCCESS);
  }

  // END - IMPLEMENTATION - ConnectionManager

  @NonNull
  @Override
  protected String logTag() {
    return TAG;
  }
}
