/*
 * Presents a fixed set of thirteen simulated sensors as the SIM transport. Enabling SIM through
 * updateConnectionStates starts a poller that reports all thirteen to the listener again on every
 * run, and disabling SIM stops it. The poller's running state is the only state: isAvailable
 * follows it, and setSupportedSensors lists the same thirteen devices only while it runs. Hardware
 * is always reported ready and the transport always enabled.
 */
package app.sensor.stub;

import android.content.Context;

import androidx.annotation.NonNull;

import app.env.RunnablePoller;
import hardware.connector.DeviceConstants;
import hardware.connector.DeviceStatus;
import app.discovery.DiscoveryResult;
import app.sensor.model.ConnectionParams;
import app.sim.BikePowerSimDevice;
import app.sim.FootpodSimDevice;
import app.sim.HeartRateSimDevice;
import app.sim.PioneerPowerSimDevice;
import app.sim.SimPowerSpdCadDevice;
import app.sim.SimRflktDevice;
import app.sim.SimRpmCrankDevice;
import app.sim.SimulatedCruxDi2Device;
import app.sim.SimulatedCruxHrDevice;
import app.sim.SimulatedCruxPowerDevice;
import app.sim.SimulatedCscDevice;
import app.sim.SpeedCadenceSimDevice;
import app.sim.TyrePressureSimDevice;
import app.sensor.connection.ConnectionManager;

import java.util.Map;
import java.util.Set;

public class SimStack extends ConnectionManager {

  /**
   * Sets the period between repeat discovery reports, one second.
   */
  private static final int DISCOVER_INTERVAL_MS = 1000;
  @NonNull
  private static final String TAG = "SIMStack";
  @NonNull
  private final RunnablePoller discoverPoller = RunnablePoller.create(DISCOVER_INTERVAL_MS,
      "SIMStack.Discover", new Runnable() {

        @Override
        public void run() {
          SimStack.this.listener.onDeviceFound(HeartRateSimDevice.HRM_INFO);
          SimStack.this.listener.onDeviceFound(SimulatedCruxHrDevice.DEVICE_INFO);
          SimStack.this.listener.onDeviceFound(SimRflktDevice.DEVICE_TYPE);
          SimStack.this.listener.onDeviceFound(FootpodSimDevice.FOOTPOD_INFO);
          SimStack.this.listener.onDeviceFound(SimRpmCrankDevice.DEVICE_TYPE);
          SimStack.this.listener.onDeviceFound(SimulatedCscDevice.DEVICE_INFO);
          SimStack.this.listener.onDeviceFound(SpeedCadenceSimDevice.DEVICE_INFO);
          SimStack.this.listener.onDeviceFound(BikePowerSimDevice.PWR_INFO);
          SimStack.this.listener.onDeviceFound(SimulatedCruxPowerDevice.DEVICE_INFO);
          SimStack.this.listener.onDeviceFound(SimPowerSpdCadDevice.DEVICE_TYPE);
          SimStack.this.listener.onDeviceFound(SimulatedCruxDi2Device.DEVICE_INFO);
          SimStack.this.listener.onDeviceFound(TyrePressureSimDevice.TYRE_DEVICE_INFO);
          SimStack.this.listener.onDeviceFound(PioneerPowerSimDevice.PIONEER_INFO);
        }
      });

  // IMPLEMENTATION - ConnectionManager

  public SimStack(@NonNull Context context, @NonNull
      ConnectionListener listener) {
    super(context, listener);
      }

  @NonNull
  private DiscoveryResult.DiscoveryStatus startSimDiscovery() {
    // A second start while the poller is running returns DISCOVERY_ALREADY_IN_PROGRESS and leaves
    // the poller as it is.
    if (!this.discoverPoller.isRunning()) {
      this.discoverPoller.start();
      return DiscoveryResult.DiscoveryStatus.SUCCESS;
    }
    return DiscoveryResult.DiscoveryStatus.DISCOVERY_ALREADY_IN_PROGRESS;
  }

  private void stopSimDiscovery() {
    // Called on every update that leaves SIM disabled, whether or not the poller is running.
    this.discoverPoller.stop();
  }

  @Override
  public void setSupportedSensors(@NonNull Set<ConnectionParams> devices) {
    // Nothing is added before discovery starts or after it stops. The thirteen entries are the
    // same devices the poller reports, in a different order.
    if (isAvailable()) {
      devices.add(HeartRateSimDevice.HRM_INFO);
      devices.add(SimulatedCruxHrDevice.DEVICE_INFO);
      devices.add(FootpodSimDevice.FOOTPOD_INFO);
      devices.add(SimRpmCrankDevice.DEVICE_TYPE);
      devices.add(SimulatedCscDevice.DEVICE_INFO);
      devices.add(SpeedCadenceSimDevice.DEVICE_INFO);
      devices.add(SimPowerSpdCadDevice.DEVICE_TYPE);
      devices.add(BikePowerSimDevice.PWR_INFO);
      devices.add(SimulatedCruxPowerDevice.DEVICE_INFO);
      devices.add(SimRflktDevice.DEVICE_TYPE);
      devices.add(SimulatedCruxDi2Device.DEVICE_INFO);
      devices.add(TyrePressureSimDevice.TYRE_DEVICE_INFO);
      devices.add(PioneerPowerSimDevice.PIONEER_INFO);
    }
  }

  @NonNull
  @Override
  public DeviceStatus.HardwareState getHardwareState() {
    // Fixed regardless of the device, just as isEnabled always returns true, so SIM never reports
    // not-ready or disabled.
    return DeviceStatus.HardwareState.HARDWARE_READY;
  }

  @NonNull
  @Override
  public DeviceConstants.Transport getTransport() {
    return DeviceConstants.Transport.SIM;
  }

  @Override
  public boolean isAvailable() {
    return this.discoverPoller.isRunning();
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public void updateConnectionStates(@NonNull Set<DeviceConstants.Transport> enabledTypes,
      @NonNull Map<DeviceConstants.Transport, DiscoveryResult.DiscoveryStatus> discoveredTypes) {
    // Only an enabled SIM records a status in discoveredTypes. The disabling branch leaves the map
    // unchanged.
    if (enabledTypes.contains(DeviceConstants.Transport.SIM)) {
      DiscoveryResult.DiscoveryStatus discoveryStatus = startSimDiscovery();
      discoveredTypes.put(DeviceConstants.Transport.SIM, discoveryStatus);
    } else {
      stopSimDiscovery();
    }
  }

  // END IMPLEMENTATION - ConnectionManager

  @NonNull
  @Override
  protected String logTag() {
    return TAG;
  }
}
