/*
 * Runs BLE sensor discovery. A scanner created in the constructor feeds scan results through
 * scanCallback into onDiscoveryResult, which keeps the discovered set in DiscoveryState and queues
 * found, RSSI-changed and lost notices to the listener through a DiscoveryHelper on the main
 * looper. A poller pauses and restarts the scan, drops devices not heard from for
 * DEVICE_LOST_MILLIS and, behind feature flags, reports already connected GATT devices. Every
 * access to DiscoveryState is synchronized on that object, and a non-null helper is what marks
 * discovery as running. updateConnectionStates starts or stops discovery, and an adapter receiver
 * stops it and republishes the hardware state.
 */
package stack.btle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.env.NamedHandler;
import app.env.RunnablePoller;
import app.log.Log2;
import app.util2.LocaleUtils;
import hardware.connector.DeviceConstants;
import hardware.connector.DeviceStatus;
import app.discovery.DiscoveryCallback;
import app.discovery.DiscoveryResult;
import app.discovery.DiscoveryResult.DiscoveryStatus;
import app.ant.queue.DeviceFeatures;
import sensor.connection.SensorConnection;
import app.sensor.model.BtleConnectionParams;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.sensors.connector.device.driver.BaseDevice;
import app.ble.queue.BtleDevice;
import app.ble.queue.adapter.AdapterStateReceiver;
import app.ble.queue.adapter.WriteRequest;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.ble.queue.adapter.BluetoothState;
import app.ble.queue.adapter.BtleAdvData;
import app.ble.queue.adapter.GattConnection;
import app.ble.queue.adapter.ScanResultListener;
import app.sensor.connection.ConnectionManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Connection manager for BTLE sensors: scans for devices and keeps track of the ones found.
 */
public class BtleStack extends ConnectionManager {

  @NonNull
  private static final String TAG = "BTLEStack";
  /**
   * Serves as both the lock and the state for discovery. Every read or write of its fields happens
   * inside synchronized (discovery).
   */
  @NonNull
  private final DiscoveryState discovery = new DiscoveryState();

  @NonNull
  private final ScanResultListener scanCallback = new ScanResultListener() {

    @Override
    public void onDeviceFound(@NonNull WriteRequest device, @NonNull DeviceConstants.DeviceType sensorType, @NonNull
        String name, int rssi, @Nullable BtleAdvData advData) {
      onDiscoveryResult(device, sensorType, name, rssi, advData);
    }
  };

  // scanning is stopped at poll count SLEEPING_STATE and restarted IDLE_STATE polls later
  private static final long SLEEPING_STATE = 18;
  private static final long IDLE_STATE = 2;
  // bcs if discoverable device has not been seen for X seconds then consider it lost
  private static final long DEVICE_LOST_MILLIS = 20000;
  private static final int POLLS_PER_REFRESH = 15;

  @NonNull
  private final RunnablePoller discoveryPoller = RunnablePoller.create(1000,
      "BTLEStack.Discovery", new Runnable() {

        @Override
        public void run() {
          synchronized (discovery) {
            // A poll that arrives after stopDiscovery has cleared the helper does nothing, because
            // clearing the helper and stopping the poller are separate steps.
            if (discovery.helper == null) {
              Log2.error(TAG, "onDiscoveryPoll unexpected poll while NOT discovering");
              return;
            }

            // pause the scan periodically, then restart it and begin counting again
            long count = discoveryPoller.getCount();
            // Example cycle: at count 18 the scan stops, and at count 20 it restarts and the count
            // is reset, so each cycle ends with a two-poll pause. Device pruning below still runs
            // while the scan is paused.
            if (count == SLEEPING_STATE) {
              Log2.info(TAG, "onDiscoveryPoll discovery sleeping");
              scanner.stopDiscovery();

            } else if (count == SLEEPING_STATE + IDLE_STATE) {
              DiscoveryStatus discoveryStatus = scanner.startDiscovery();
              Log2.infoOrError(TAG, discoveryStatus.isOk(), "onDiscoveryPoll startDiscovery", discoveryStatus);
              discoveryPoller.reset();
            }

            Iterator<BtleConnectionParams> it = discovery.devices.iterator();
            while (it.hasNext()) {
              BtleConnectionParams next = it.next();
              // A device whose last RSSI is at least DEVICE_LOST_MILLIS old has its RSSI zeroed,
              // is removed from both sets and gets onDeviceLost queued. Removing through the
              // iterator avoids a concurrent-modification failure mid-loop.
              if (next.getRssiAge() >= DEVICE_LOST_MILLIS) {
                Log2.warn(TAG, "onDiscoveryPoll discovered device lost", next);
                next.setRssi(0);
                it.remove();
                discovery.newDevices.remove(next);
                discovery.helper.removeDevice(next);
              }
            }

            // every POLLS_PER_REFRESH polls, report devices that are already connected
            if (DeviceFeatures.isFeatureEnabled(24)
                || DeviceFeatures.isFeatureEnabled(16)) {
              discovery.pollCount += 1;
              if (discovery.pollCount >= POLLS_PER_REFRESH) {
                discovery.pollCount = 0;

                // Each connected GATT device goes through reportConnectedDevice, which filters it
                // and feeds the survivors into onDiscoveryResult. The discovery lock is already
                // held here, and Java monitors are reentrant.
                for (WriteRequest device : BluetoothAdapterFactory.getAdapter().getConnectedGattDevices(
                    context)) {
                  reportConnectedDevice(device);
                }
              }
            }
          }
        }
      }
  );

  @NonNull
  private final GattConnection scanner;

  private static class DiscoveryState {

    @Nullable
    DiscoveryHelper helper;
    @NonNull
    final Set<BtleConnectionParams> devices = new HashSet<>();
    @NonNull
    final Set<BtleConnectionParams> newDevices = new HashSet<>();
    /**
     * Starting at 15 means the first eligible poll already refreshes connected devices: 15 becomes
     * 16, which reaches the threshold and resets to 0. stopDiscovery restores this value for the
     * next session.
     */
    int pollCount = POLLS_PER_REFRESH;
  }

  public BtleStack(@NonNull Context context, @NonNull ConnectionListener connectionListener) {
    super(context, connectionListener);
    adapterStateListener.attach(context);

    this.scanner = BluetoothAdapterFactory.getAdapter().createScanner(context, scanCallback);
  }

  private void reportConnectedDevice(WriteRequest device) {
    int deviceType = device.getType();
    // Only LE devices with a name that maps to a DeviceType whose isElemnt() is true get through.
    // Any failed check returns silently.
    if (deviceType != BluetoothDevice.DEVICE_TYPE_LE) {
      return;
    }
    String deviceName = device.getName();
    if (deviceName == null) {
      return;
    }
    // filter other BTLE devices by name
    DeviceType sensorType = DeviceType.fromDeviceName(device.getName());
    if (sensorType == null) {
      return;
    }
    if (!sensorType.isElemnt()) {
      return;
    }
    DeviceConstants.DeviceType sensor = sensorType.getSensorType();
    // Connected devices enter discovery with RSSI 0 and null advertising data, so an existing
    // match keeps its earlier advertising data.
    int btleRssi = 0;
    Log2.trace(TAG, "onConnectedDeviceResult", deviceName, device, sensor, sensorType);
    onDiscoveryResult(device, sensor, deviceName, btleRssi, null);
  }

  @NonNull
  private DiscoveryStatus startDiscoveryInternal() {
    // The hardware state decides the result first, and only a ready adapter reaches the scanner.
    DeviceStatus.HardwareState hardwareState = getHardwareState();
    Log2.infoOrError(TAG, hardwareState.isReady(), "startDiscovery", hardwareState);

    DiscoveryStatus discoveryState;
    switch (hardwareState) {
      case HARDWARE_READY:
        synchronized (this.discovery) {
          // The already-running check and the later helper assignment take the lock separately, so
          // the scanner start in between runs without holding it.
          if (this.discovery.helper != null) {
            Log2.verbose(TAG, "startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
            return DiscoveryStatus.DISCOVERY_ALREADY_IN_PROGRESS;
          }
        }
        discoveryState = this.scanner.startDiscovery();
        if (discoveryState.isOk()) {
          Log2.info(TAG, "startDiscoveryInternal OK");
          synchronized (this.discovery) {
            // The sets are cleared only after the scanner starts successfully, so a failed start
            // keeps the previous session's data.
            this.discovery.devices.clear();
            this.discovery.newDevices.clear();

            this.discovery.helper = new DiscoveryHelper(this.listener);
            // preload already discovered & connected devices
            for (SensorConnection sensor : getConnections()) {
              boolean isConnected = sensor.isConnected();
              if (isConnected) {
                ConnectionParams params = sensor.getInfo();
                this.discovery.helper.addDevice(params);
                this.discovery.devices.add((BtleConnectionParams) params);
              }
            }
          }
          // With feature 15 enabled the poller never starts, so there are no scan pauses, no
          // lost-device pruning and no connected-device refresh.
          if (!DeviceFeatures.isFeatureEnabled(15)) {
            this.discoveryPoller.start();
          }
        } else {
          Log2.error(TAG, "startDiscoveryInternal FAILED");
        }
        break;
      case HARDWARE_NOT_ENABLED:
        discoveryState = DiscoveryStatus.HARDWARE_NOT_ENABLED;
        break;
      case HARDWARE_NOT_SUPPORTED:
        discoveryState = DiscoveryStatus.HARDWARE_NOT_SUPPORTED;
        break;
      default:
        discoveryState = DiscoveryStatus.FAILED;
        // Any other hardware state returns FAILED and raises an assertion report instead of
        // throwing.
        Log2.reportAssertion("startDiscoveryInternal unexpected enum constant " + hardwareState);
        break;
    }
    return discoveryState;
  }

  @NonNull
  private final AdapterStateReceiver adapterStateListener = new AdapterStateReceiver() {
    @Override
    protected void onAdapterStateChanged(int state, int oldState) {
      Log2.debug(TAG, "<< BluetoothIntentListener onBluetoothAdapterStateChanged",
          BluetoothState.stateName(oldState), "to", BluetoothState.stateName(state));
      switch (state) {
        // adapter is being disabled
        case 1:
          // Discovery stops first, then each BTLE device connection has the message passed to
          // setDeviceName.
          stopDiscovery();
          interruptAll("BTLEStack BluetoothAdapter.DISABLING");
          break;
        default:
          break;
      }
      // The listener receives the current hardware state after every adapter change, including
      // after the stop above.
      listener.onConfigChanged(BtleStack.this, getHardwareState());
    }
  };

  private void stopDiscovery() {
    boolean wasDiscovering;
    synchronized (this.discovery) {
      // Reading and clearing the helper in one locked step means only one concurrent caller sees
      // wasDiscovering as true and stops the scanner.
      wasDiscovering = (this.discovery.helper != null);
      this.discovery.helper = null;
      this.discovery.pollCount = POLLS_PER_REFRESH;
    }
    if (wasDiscovering) {
      Log2.info(TAG, "stopDiscovery");
      scanner.stopDiscovery();
    } else {
      Log2.info(TAG, "stopDiscovery already stopped");
    }
    // Stopped unconditionally, which also covers a session that never started the poller.
    this.discoveryPoller.stop();
  }

  // IMPLEMENTATION - ConnmectionManager

  @Override
  public void setSupportedSensors(@NonNull Set<ConnectionParams> devices) {
    // Still returns the last session's devices after discovery stops, because stopDiscovery does
    // not clear the set.
    synchronized (this.discovery) {
      // return all discovered devices
      devices.addAll(this.discovery.devices);
    }
  }

  @NonNull
  @Override
  public DeviceStatus.HardwareState getHardwareState() {
    int state = BluetoothAdapterFactory.getAdapter().getBluetoothHardwareStatus(context);
    switch (state) {
      case 1:
        return DeviceStatus.HardwareState.HARDWARE_READY;

      case 2:
        return DeviceStatus.HardwareState.HARDWARE_NOT_ENABLED;

      case 0:
      case 3:
      case 4:
        return DeviceStatus.HardwareState.HARDWARE_NOT_SUPPORTED;
      default:
        // Unknown codes are reported and then treated the same as the not-supported codes.
        Log2.reportUnexpectedValue(state);
        return DeviceStatus.HardwareState.HARDWARE_NOT_SUPPORTED;
    }
  }

  @NonNull
  @Override
  public DeviceConstants.Transport getTransport() {
    return DeviceConstants.Transport.BTLE;
  }

  @Override
  public boolean isAvailable() {
    synchronized (this.discovery) {
      return this.discovery.helper != null;
    }
  }

  @Override
  public boolean isEnabled() {
    return getHardwareState().isReady();
  }

  @Override
  public void updateConnectionStates(@NonNull Set<DeviceConstants.Transport> enabledTypes,
      @NonNull Map<DeviceConstants.Transport, DiscoveryResult.DiscoveryStatus> discoveredTypes) {
    if (enabledTypes.contains(DeviceConstants.Transport.BTLE)) {
      DiscoveryStatus discoverStatus = startDiscoveryInternal();
      discoveredTypes.put(DeviceConstants.Transport.BTLE, discoverStatus);
    } else {
      stopDiscovery();
    }
  }

  @Override
  public void shutdown() {
    Log2.info(TAG, "shutdown");
    // The base shutdown runs first. The adapter receiver is then detached so no further adapter
    // events call stopDiscovery, and discovery stops last.
    super.shutdown();
    this.adapterStateListener.detach();
    stopDiscovery();
  }

  public void interruptAll(@NonNull String msg) {
    Log2.info(TAG, "interuptAll", msg);
    // Only connections whose device is a BtleDevice are touched, and each gets the message through
    // setDeviceName.
    for (SensorConnection link : getConnections()) {
      BaseDevice device = link.getDevice();
      if (device instanceof BtleDevice) {
        device.setDeviceName(msg);
      }
    }
  }

  // END - ConnmectionManager

  // Discoverer

  /**
   * Listener callback when a new device is found.
   *
   * <p>If the device was already found only the latest RSSI is passed thru to listeners.
   */
  protected void onDiscoveryResult(@NonNull WriteRequest device, @NonNull DeviceConstants.DeviceType sensorType, @NonNull
      String name, int rssi, @Nullable BtleAdvData advData) {
    synchronized (this.discovery) {
      if (this.discovery.helper == null) {
        Log2.warn(TAG, "onDiscoveryResult rcvd while not discovering");
        return;
      }
      // A match needs the same Bluetooth address, compared case-insensitively, and the same name
      // on both WriteRequest objects. Two null names count as equal.
      BtleConnectionParams match = null;
      // Scans the devices linearly for each result, and the first match wins.
      for (BtleConnectionParams params : this.discovery.devices) {
        WriteRequest params_device = params.getDevice();
        String paramsName = device.getName();
        String params_deviceName = params_device.getName();
        if (Objects.equals(device.getBtAddress().toLowerCase(LocaleUtils.FALLBACK_LOCALE),
                params_device.getBtAddress().toLowerCase(LocaleUtils.FALLBACK_LOCALE))
            && Objects.equals(paramsName, params_deviceName)) {
          match = params;
          break;
        }
      }

      // A known device gets its RSSI updated, its advertising data replaced only when new data
      // arrived, and an RSSI-change notice queued. An unknown device is built from the caller's
      // name and queued as found.
      if (match != null) {
        Log2.verbose(TAG, "onDiscoveryResult device already found", match);
        match.setRssi(rssi);
        if (advData != null) {
          match.setAdvertisingData(advData);
        }
        this.discovery.helper.updateDevice(match);
      } else {
        BtleConnectionParams newDevice = new BtleConnectionParams(
            name, device, sensorType);
        newDevice.setRssi(rssi);
        Log2.info(TAG, "onDiscoveryResult new device found", newDevice);
        this.discovery.devices.add(newDevice);
        this.discovery.helper.addDevice(newDevice);
        this.discovery.newDevices.add(newDevice);
      }
    }
  }

  private static class DiscoveryHelper {

    @NonNull
    private final DiscoveryCallback listener;
    @NonNull
    private final NamedHandler handler;

    public DiscoveryHelper(@NonNull DiscoveryCallback discoveryListener) {
      this.listener = discoveryListener;
      this.handler = NamedHandler.createOnMainLooper("DiscoveryHelper");
    }

    public void addDevice(final ConnectionParams device) {
      // Null is rejected before posting, so the error surfaces at the caller rather than later on
      // the main looper.
      if (device == null) {
        throw new IllegalArgumentException();
      }

      // Callbacks run later on the main looper in post order, outside the discovery lock that
      // callers hold.
      handler.post(new Runnable() {
        @Override
        public void run() {
          listener.onDeviceFound(device);
        }
      });
    }

    public void removeDevice(@NonNull final ConnectionParams device) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          listener.onDeviceLost(device);
        }
      });
    }

    public void updateDevice(@NonNull BtleConnectionParams device) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The RSSI is read when the runnable runs, so a setRssi that happens before then is the
          // value the listener sees.
          listener.onDeviceRssiChanged(device, device.getRssi());
        }
      });
    }
  }

  // END Discoverer

  @NonNull
  @Override
  protected String logTag() {
    return TAG;
  }
}
