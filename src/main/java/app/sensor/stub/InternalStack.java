/*
 * Exposes the phone's built-in barometer, temperature, ambient-temperature and accelerometer
 * sensors as the INTERNAL transport. updateConnectionStates drives it. When INTERNAL is enabled,
 * startSensorDiscovery probes the SensorManager, fills the devices set and posts one onDeviceFound
 * per sensor to the main looper. When INTERNAL is disabled, stopSensorDiscovery clears the flag
 * and the set. Hardware state, isEnabled and setSupportedSensors are all read from that set, so
 * they reflect only the last discovery, while isAvailable follows the discovering flag.
 */
package app.sensor.stub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import app.env.NamedHandler;
import app.log.Log2;
import hardware.connector.DeviceConstants;
import hardware.connector.DeviceStatus;
import app.discovery.DiscoveryResult;
import app.sensor.model.AccelConnectionParams;
import app.sensor.model.BarometerConnectionParams;
import app.sensor.model.ConnectionParams;
import app.sensor.model.TempConnectionParams;
import app.sensor.connection.ConnectionManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InternalStack extends ConnectionManager {

  /**
   * Set only after a discovery that found at least one sensor. It blocks repeat probing until
   * stopSensorDiscovery clears it.
   */
  private boolean discovering;

  @NonNull
  private static final String TAG = "InternalStack";
  @NonNull
  private final Set<ConnectionParams> devices = new HashSet<>();
  @NonNull
  private final NamedHandler handler;

  public InternalStack(@NonNull Context context, @NonNull
      ConnectionListener listener) {
    super(context, listener);

    // Listener callbacks go through this main-looper handler instead of running on the caller's
    // thread.
    this.handler = NamedHandler.createOnMainLooper(TAG);
  }

  @SuppressLint("NewApi")
  private static String describeReportingMode(@NonNull Sensor sensor) {
    // Maps the platform reporting-mode codes 0 to 3 to names for logging. Any other value becomes
    // the fixed prefix followed by the number, so 7 gives a name ending in _7.
    int reportingMode = sensor.getReportingMode();
    switch (reportingMode) {
      case 0:
        return "CONTINUOUS";

      case 1:
        return "ON_CHANGE";

      case 2:
        return "ONE_SHOT";

      case 3:
        return "SPECIAL_TRIGGER";

      default:
        break;
    }
    return "UNKOWN_" + reportingMode;
  }

  @NonNull
  private DiscoveryResult.DiscoveryStatus startSensorDiscovery() {
    // A call made while discovering skips the probe entirely and returns
    // DISCOVERY_ALREADY_IN_PROGRESS without reposting any devices.
    if (!this.discovering) {
      this.devices.clear();

      Context ctx = getContext();
      SensorManager sensorMgr = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
      if (sensorMgr != null) {
        Sensor barometer = sensorMgr.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (barometer != null) {
          Log2.info(TAG, "startDiscovery BAROM name=", barometer.getName());
          Log2.info(TAG, "startDiscovery BAROM vendor=", barometer.getVendor());
          Log2.info(TAG, "startDiscovery BAROM version=", barometer.getVersion());
          Log2.info(TAG, "startDiscovery BAROM reporting=", describeReportingMode(barometer));
          // Each sensor that is found gets params with the normal sensor delay. Sensors the device
          // lacks are only logged.
          BarometerConnectionParams info = new BarometerConnectionParams(SensorManager.SENSOR_DELAY_NORMAL);
          this.devices.add(info);
        } else {
          Log2.info(TAG, "startDiscovery BAROM not found");
        }

        Sensor temperature = sensorMgr.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
        if (temperature != null) {
          Log2.info(TAG, "startDiscovery TEMP name=", temperature.getName());
          Log2.info(TAG, "startDiscovery TEMP vendor=", temperature.getVendor());
          Log2.info(TAG, "startDiscovery TEMP version=", temperature.getVersion());
          Log2.info(TAG, "startDiscovery TEMP reporting=", describeReportingMode(temperature));
          // Both temperature kinds use the same params class and are told apart by the sensor type
          // passed in.
          TempConnectionParams info = new TempConnectionParams(
              Sensor.TYPE_TEMPERATURE, SensorManager.SENSOR_DELAY_NORMAL);
          this.devices.add(info);
        } else {
          Log2.info(TAG, "startDiscovery TEMP not found");
        }

        Sensor ambTemperature = sensorMgr.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        if (ambTemperature != null) {
          Log2.info(TAG, "startDiscovery AMB-TEMP name=", ambTemperature.getName());
          Log2.info(TAG, "startDiscovery AMB-TEMP vendor=", ambTemperature.getVendor());
          Log2.info(TAG, "startDiscovery AMB-TEMP version=", ambTemperature.getVersion());
          Log2.info(TAG, "startDiscovery AMB-TEMP reporting=", describeReportingMode(ambTemperature));
          TempConnectionParams info = new TempConnectionParams(
              Sensor.TYPE_AMBIENT_TEMPERATURE, SensorManager.SENSOR_DELAY_NORMAL);
          this.devices.add(info);
        } else {
          Log2.info(TAG, "startDiscovery AMB-TEMP not found");
        }

        Sensor accel = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accel != null) {
          Log2.info(TAG, "startDiscovery ACCEL name=", accel.getName());
          Log2.info(TAG, "startDiscovery ACCEL vendor=", accel.getVendor());
          Log2.info(TAG, "startDiscovery ACCEL version=", accel.getVersion());
          Log2.info(TAG, "startDiscovery ACCEL reporting=", describeReportingMode(accel));
          AccelConnectionParams info = new AccelConnectionParams(
              SensorManager.SENSOR_DELAY_NORMAL);
          this.devices.add(info);
        } else {
          Log2.info(TAG, "startDiscovery ACCEL not found");
        }
      } else {
        Log2.warn(TAG, "startDiscovery SENSOR_SERVICE not found");
      }
      // With no sensors the flag stays false, so the next enabling call probes again instead of
      // reporting that discovery is already in progress.
      if (this.devices.isEmpty()) {
        Log2.error(TAG, "startDiscovery no sensors found");
        return DiscoveryResult.DiscoveryStatus.HARDWARE_NOT_SUPPORTED;
      }
      // The runnable reads the devices set when it runs, not when it is posted, so a stop that
      // clears the set first leaves nothing to report. A device with only a barometer and an
      // accelerometer gets two onDeviceFound calls.
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          for (ConnectionParams info : InternalStack.this.devices) {
            InternalStack.this.listener.onDeviceFound(info);
          }
        }
      });
      this.discovering = true;
      return DiscoveryResult.DiscoveryStatus.SUCCESS;
    }
    Log2.warn(TAG, "startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
    return DiscoveryResult.DiscoveryStatus.DISCOVERY_ALREADY_IN_PROGRESS;
  }

  private void stopSensorDiscovery() {
    Log2.info(TAG, "stopDiscovery");
    this.discovering = false;
    // After this, getHardwareState reports HARDWARE_NOT_SUPPORTED until the next successful
    // discovery.
    this.devices.clear();
  }

  // ----------------- IMPLEMENTATION - ConnectionManager ----------------------------------------

  @Override
  public void setSupportedSensors(@NonNull Set<ConnectionParams> devices) {
    // Adds into the caller's set instead of replacing it. Before any successful discovery nothing
    // is added.
    devices.addAll(this.devices);
  }

  @NonNull
  @Override
  public DeviceStatus.HardwareState getHardwareState() {
    // Derived from the last discovery, not from the hardware itself. Before the first discovery
    // this is HARDWARE_NOT_SUPPORTED, so isEnabled is false.
    return this.devices.isEmpty() ? DeviceStatus.HardwareState.HARDWARE_NOT_SUPPORTED : DeviceStatus.HardwareState.HARDWARE_READY;
  }

  @NonNull
  @Override
  public DeviceConstants.Transport getTransport() {
    return DeviceConstants.Transport.INTERNAL;
  }

  @Override
  public boolean isAvailable() {
    return this.discovering;
  }

  @Override
  public boolean isEnabled() {
    return getHardwareState().isReady();
  }

  @Override
  public void updateConnectionStates(@NonNull Set<DeviceConstants.Transport> enabledTypes,
      @NonNull Map<DeviceConstants.Transport, DiscoveryResult.DiscoveryStatus> discoveredTypes) {
    // Only an enabled INTERNAL transport records a status. The disabling branch records nothing
    // and runs the stop even when no discovery was running.
    if (enabledTypes.contains(DeviceConstants.Transport.INTERNAL)) {
      DiscoveryResult.DiscoveryStatus discoveryStatus = startSensorDiscovery();
      discoveredTypes.put(DeviceConstants.Transport.INTERNAL, discoveryStatus);
    } else {
      stopSensorDiscovery();
    }
  }

  // ----------------- END IMPLEMENTATION - ConnectionManager ------------------------------------

  @NonNull
  @Override
  protected String logTag() {
    return TAG;
  }
}
