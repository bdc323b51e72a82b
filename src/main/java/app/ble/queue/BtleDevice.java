/*
 * Wraps one Bluetooth LE GATT connection as a device whose features come from pluggable
 * characteristic helpers. A BtleGattStateMachine owns the link and reports back through
 * gattListener. When it lists the accepted characteristic handles, the listener disables every
 * helper except ConnectionHelper, then re-enables or creates the helpers those handles call for.
 * Incoming notifications and reads become Packets passed to onSensorDataReceived; when no Packet
 * is made, the raw bytes go to a CruxSensor, whose events flow back through cruxParent to
 * CruxHelperBase helpers. Helpers reach the device through the shared CommandContext, and one
 * exclusive session at a time can narrow which handles notify.
 */
package app.ble.queue;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.sensors.connector.device.driver.BaseDevice;
import app.ble.queue.adapter.CharacteristicTypes;
import app.util2.SafeList;
import app.json.FileUtils;
import app.discovery.DiscoveryCallback;
import app.discovery.DiscoveryResult;
import app.ant.queue.DeviceFeatures;
import app.firmware.FirmwareChecker;
import hardware.connector.DeviceStatus;
import hardware.connector.HardwareConnectorCfg;
import hardware.connector.DeviceConstants.Transport;
import app.log.Log2;
import app.log.LogFormat;
import app.packet.Packet;
import app.env.NamedHandler;
import app.units.TimePeriod;
import app.device.api.Capability;
import app.device.helper.XMotionHelper;
import app.device.helper.FcpHelperManager;
import app.bolt.share.device.BoltAngiHelper;
import app.bolt.share.device.BoltCfgHelper;
import app.bolt.share.device.SensorHelper;
import app.bolt.share.device.BoltFileHelper;
import app.bolt.share.device.BoltShareDevice;
import app.bolt.share.device.NotifHelper;
import app.bolt.share.device.WifiService;
import app.bolt.share.device.BoltWorkoutHelper;
import app.device.helper.FirmwareDebugHelper;
import app.crux.helpers.CapabilityHelper;
import app.crux.helpers.CruxHelperBase;
import app.crux.helpers.SpindownHelper;
import app.crux.helpers.TrainerHelper;
import app.device.helper.ActivityControlHelper;
import app.device.helper.ActivityDownloader;
import app.device.helper.BatteryHelper;
import app.device.helper.BikeMetricsManager;
import app.device.helper.CadenceHelper;
import app.device.helper.GenericGradeHelper;
import app.device.helper.CpmcpsHelper;
import app.device.helper.GenericPowerHelper;
import app.device.helper.GenericSpeedHelper;
import app.device.helper.HeartrateHelper;
import app.device.helper.CpmTrainerHelper;
import app.device.helper.HeadwindHelper;
import app.device.helper.NoopRequest;
import app.device.helper.MelnomexAdvancedHelper;
import app.device.helper.MelnomexBikeHelper;
import app.device.helper.MelnomexConfigHelper;
import app.device.helper.CalibrationStatusHelper;
import app.device.helper.PressureHelper;
import app.device.helper.SensorDiagnosticHelper;
import app.device.helper.SerialCheckHelper;
import app.device.helper.CharacteristicHelper;
import app.device.helper.DataResults;
import app.device.helper.ConnectionHelper;
import app.device.helper.RflktHelper;
import app.device.helper.RunSensorHub;
import app.device.helper.RunCalibHelper;
import app.device.helper.SpinDownAdvancedHelper;
import app.device.helper.DeviceTapHelper;
import app.device.helper.TemperatureHelper;
import app.device.helper.DeviceInfoHelper;
import app.device.helper.WccpHelper;
import app.fe.helper.FEStateNameHelper;
import app.fe.helper.FETypeHelper;
import app.fe.helper.FeControlHelper;
import app.fe.helper.FeMeasurementHelper;
import app.fe.helper.FeProgramNameHelper;
import app.fe.helper.FeSensorInputHelper;
import app.fe.helper.FeStateHelper;
import app.fe.helper.UserDataControlPointHelper;
import app.sensor.model.BtleConnectionParams;
import app.sensor.model.DeviceType;

import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class BtleDevice extends BaseDevice {
    private static volatile boolean dfuInProgress = false;
    /**
     * The single host object handed to every helper created in this class. Through it, helpers get
     * the packet size, the connection state, other helpers and the listener. It is a field
     * initializer, so it exists before connect or discovery registers any helper.
     */
    @NonNull
    private final CommandContext helperContext = new CommandContext();
    /**
     * Built once in the constructor from a fixed prefix plus the device name with spaces removed.
     * getName also returns it, so it serves as this device's name as well as its log tag.
     */
    @NonNull
    private final String logTag;
    /**
     * The same params object passed to the constructor. getDeviceConfig returns it, and
     * releaseExclusiveMode uses it to look up the device kind.
     */
    @NonNull
    private final BtleConnectionParams deviceConfig;
    /**
     * Owns the GATT link and its command queue. Every read, write, notification change, RSSI read
     * and disconnect in this class is forwarded to it.
     */
    @NonNull
    private final BtleGattStateMachine gattClient;
    /**
     * Serves as both the lock and the holder of the current exclusive session. Both exclusive-mode
     * methods synchronize on it, so checking the owner and changing it happen as one step.
     */
    @NonNull
    private final ExclusiveState exclusiveState = new ExclusiveState();
    /**
     * Receives every callback from gattClient. As a field initializer it is built before the
     * constructor body creates gattClient, and it only reads fields such as cruxSensor,
     * ftmsEnabled and forceCruxPower when a callback actually fires.
     */
    @NonNull
    private final BtleGattStateMachine.StateMachineHost gattListener = new BtleGattStateMachine.StateMachineHost() {
        // True only when an FcpHelperManager is registered and reports a legacy device. With no
        // such helper, packets from handle 10851 are built as non-legacy CPMM packets.
        private boolean isLegacyCpmm() {
            FcpHelperManager firmwareHelper = (FcpHelperManager) getHelper(FcpHelperManager.class);
            return (firmwareHelper != null) && firmwareHelper.isLegacyCpmmDevice();
        }

        @SuppressWarnings("IncorrectNumberOfArgsInFormattedString")
        @Override
        public void onConnectionFailed(@NonNull DeviceStatus.BtleError err) {
            // The error is logged and passed straight to the device listener. No retry and no
            // state change happen here.
            Log2.warn(logTag, "<< BTLEGattSM onSensorConnectionError", err);
            getListener().onNotify(BtleDevice.this, err);
        }

        @Override
        @NonNull
        public DeviceType getDeviceModel() {
            // Reports the device kind taken from the base class's getConnection.
            return getConnection();
        }

        @Override
        public @NonNull
        Context getContext() {
            return BtleDevice.this.getContext();
        }

        @Override
        @NonNull
        public DiscoveryResult startDiscovery(@NonNull DiscoveryCallback discoveryCallback) {
            // Discovery is delegated to the device listener as a BTLE session, and whatever result
            // the listener produces is returned unchanged.
            return getListener().createSession(discoveryCallback, Transport.BTLE);
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryCallback discoveryCallback) {
            // Ending discovery is reported to the listener by handing it the callback through
            // onEvent.
            getListener().onEvent(discoveryCallback);
        }

        @Override
        public boolean isDiscoveryEnabled() {
            // Discovery counts as enabled exactly when the listener says it supports the BTLE
            // transport.
            return getListener().supports(Transport.BTLE);
        }

        @Override
        public void onConnectedTick(long timeMs) {
            // The tick's own timeMs argument is not used. The Crux sensor is polled with the
            // current uptime instead, the same clock dispatchPacket uses to stamp raw Crux input.
            cruxSensor.onPoll(TimePeriod.upTimeMs());
        }

        @SuppressWarnings("IncorrectNumberOfArgsInFormattedString")
        @Override
        @WorkerThread
        public void onNotification(int handle, @NonNull byte[] value) {
            // Notifications take the same route as successful characteristic reads, through
            // dispatchPacket.
            dispatchPacket(handle, value);
        }


        @SuppressWarnings("IncorrectNumberOfArgsInFormattedString")
        @Override
        public void onStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
            Log2.debug(logTag, "<< BTLEGattSM onDeviceConnectionStateChanged", connectionState);
            // Forwards to the outer onConnectionStateChanged, which updates the base class first
            // and then the Crux sensor.
            BtleDevice.this.onConnectionStateChanged(connectionState);
        }

        @SuppressWarnings("IncorrectNumberOfArgsInFormattedString")
        @Override
        public void onRssiRead(int rssi) {
            Log2.debug(logTag, "<< BTLEGattSM onReadRemoteRssi", rssi);
            // The reading is stored on the connection params before ConnectionHelper sees it, so
            // anything that reads the params during onRssi already gets the new value.
            BtleDevice.this.getParams().setRssi(rssi);
            // ConnectionHelper may be absent, for example before connect has registered it. In
            // that case only the params are updated.
            ConnectionHelper connectionHelper = (ConnectionHelper) getHelper(ConnectionHelper.class);
            if (connectionHelper != null) {
                connectionHelper.onRssi(rssi);
            }
        }

        @Override
        public void onNotificationSet(boolean info, int value) {
        }

        @Override
        @WorkerThread
        public void onCharacteristicRead(boolean status, int characteristicHandle, @Nullable byte[] value) {
            // Failed reads and reads with no data are logged and dropped. Helpers and the Crux
            // sensor therefore only ever see successful, non-null read values.
            if (!status) {
                Log2.verbose(logTag, "<< BTLEGattSM onCharacteristicRead", CharacteristicTypes.toName(characteristicHandle), "FAILED");
                return;
            }
            if (value == null) {
                Log2.error(logTag, "<< BTLEGattSM onCharacteristicRead", CharacteristicTypes.toName(characteristicHandle), "no data");
                return;
            }
            dispatchPacket(characteristicHandle, value);
        }

        @WorkerThread
        public void onPacket(@NonNull Packet packet) {
            // Hands a parsed packet to the base class. Both gattListener and cruxParent end in
            // this same onSensorDataReceived call.
            onSensorDataReceived(packet);
        }

        @SuppressWarnings("IncorrectNumberOfArgsInFormattedString")
        public void onCharacteristicsDiscovered(@NonNull Set<Integer> acceptedHandles) {
            Log2.debug(logTag, "<< BTLEGattSM onCharacteristicsDiscovered", acceptedHandles.size());
            Context context = getContext();
            Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helperClass2Helper = copyHelpers();

            // Every helper except ConnectionHelper is disabled first. A helper whose
            // characteristic no longer appears among the accepted handles therefore stays disabled
            // after this pass, while ConnectionHelper stays enabled whatever handles arrive.
            for (CharacteristicHelper characteristicHelper : helperClass2Helper.values()) {
                if (!(characteristicHelper instanceof ConnectionHelper)) {
                    characteristicHelper.disable();
                }
            }

            // RflktHelper needs both its data handle and its control handle. With only one of
            // them, nothing is created or enabled and a warning is logged.
            boolean foundRflktData = acceptedHandles.contains(57350);
            boolean foundRflktControl = acceptedHandles.contains(57351);
            if (foundRflktData && foundRflktControl) {
                CharacteristicHelper existingRflkt = helperClass2Helper.get(RflktHelper.class);
                if (existingRflkt != null) {
                    Log2.info(logTag, "onCharacteristicsDiscovered special RFLKT helper already exists");
                    existingRflkt.enable();
                } else {
                    Log2.info(logTag, "onCharacteristicsDiscovered special RFLKT helper created");
                    RflktHelper rflktHelper = new RflktHelper(helperContext, context);
                    registerHelper(rflktHelper);
                }
            } else if (foundRflktData || foundRflktControl) {
                Log2.warn(logTag, "onCharacteristicsDiscovered insufficient characteristics for RFLKT", foundRflktData, foundRflktControl);
            }

            // Any one of the three battery handles is enough to enable or create BatteryHelper.
            // Unlike most helpers here, a new BatteryHelper also receives gattClient directly.
            boolean foundBatteryLevel = acceptedHandles.contains(10777);
            boolean foundBatteryStatus = acceptedHandles.contains(10779);
            boolean foundBatteryStatusNotify = acceptedHandles.contains(10778);
            if (foundBatteryLevel || foundBatteryStatus || foundBatteryStatusNotify) {
                CharacteristicHelper existingBattery = helperClass2Helper.get(BatteryHelper.class);
                if (existingBattery != null) {
                    Log2.info(logTag, "onCharacteristicsDiscovered special battery helper already exists");
                    existingBattery.enable();
                } else {
                    Log2.info(logTag, "onCharacteristicsDiscovered special battery helper created");
                    BatteryHelper batteryHelper = new BatteryHelper(helperContext, gattClient);
                    registerHelper(batteryHelper);
                }
            }


            // DeviceInfoHelper is enabled or created on every discovery, whatever handles were
            // accepted. A new one gets the params id as its device name and this device as an
            // argument.
            CharacteristicHelper existingDevInfo = helperClass2Helper.get(DeviceInfoHelper.class);
            if (existingDevInfo != null) {
                Log2.info(logTag, "onCharacteristicsDiscovered special device info helper already exists");
                existingDevInfo.enable();
            } else {
                Log2.info(logTag, "onCharacteristicsDiscovered special device info helper created");
                String deviceName = getParams().getId();
                DeviceInfoHelper devInfoHelper = new DeviceInfoHelper(getContext(), deviceName, helperContext, BtleDevice.this);
                registerHelper(devInfoHelper);
            }

            // DFU Characteristics check
            boolean foundDfuControl = acceptedHandles.contains(5425);
            // Gen-3 firmware update needs both handles plus an FcpHelperManager that is already
            // registered, looked up live through getFirmwareHelper. Without one, the listener is
            // told BTLE_UNEXPECTED_DFU_DEVICE. If only one of the pair is present, it is logged as
            // an error and otherwise ignored.
            boolean foundDfuPacket = acceptedHandles.contains(5426);
            if (foundDfuControl && foundDfuPacket) {
                FcpHelperManager firmwareHelper = getFirmwareHelper();
                if (firmwareHelper != null) {
                    firmwareHelper.setDfuCharacteristicsRcvdGen3();
                } else {
                    Log2.error(logTag, "onCharacteristicsDiscovered nordic dfu characteristics received, but no firmware helper found");
                    getListener().onNotify(BtleDevice.this, DeviceStatus.BtleError.BTLE_UNEXPECTED_DFU_DEVICE);
                }
            } else if ((foundDfuControl || foundDfuPacket)) {
                Log2.error(logTag, "onCharacteristicsDiscovered only one nordic dfu characteristic received", foundDfuControl, foundDfuPacket);
            }

            // Firmware transfer
            boolean foundFcpControl = acceptedHandles.contains(57392);
            // For the gen-4 pair, an existing FcpHelperManager is told the characteristics
            // arrived. Otherwise a new one is created with true as its second argument and
            // registered, with no further call made on it here. A lone handle is only logged.
            boolean foundFcpPacket = acceptedHandles.contains(57391);
            if (foundFcpPacket && foundFcpControl) {
                FcpHelperManager firmwareHelper = getFirmwareHelper();
                if (firmwareHelper != null) {
                    firmwareHelper.setDfuCharacteristicsRcvdGen4();
                } else {
                    firmwareHelper = new FcpHelperManager(getContext(), true, helperContext);
                    registerHelper(firmwareHelper);
                }
            } else if (foundFcpControl || foundFcpPacket) {
                Log2.error(logTag, "onCharacteristicsDiscovered only one acme dfu characteristic received", foundFcpControl, foundFcpPacket);
            }

            // Firmware Debug Characteristics check
            boolean foundFirmwareDebugRX = acceptedHandles.contains(57346);
            // Both debug handles must be present to enable or create FirmwareDebugHelper. If only
            // one is present, nothing is logged.
            boolean foundFirmwareDebugTX = acceptedHandles.contains(57348);
            if (foundFirmwareDebugRX && foundFirmwareDebugTX) {
                CharacteristicHelper existingFwDbg = helperClass2Helper.get(FirmwareDebugHelper.class);
                if (existingFwDbg != null) {
                    Log2.info(logTag, "onCharacteristicsDiscovered special FD_Helper already exists");
                    existingFwDbg.enable();
                } else {
                    Log2.info(logTag, "onCharacteristicsDiscovered special FD_Helper created");
                    FirmwareDebugHelper fwDebugHelper = new FirmwareDebugHelper(helperContext);
                    registerHelper(fwDebugHelper);
                }
            }

            // The per-handle pass. Each accepted handle can enable or create one or more helpers,
            // and handles not listed fall to default and do nothing. Some helpers hang off more
            // than one handle, such as HeartrateHelper via 10807 and 57373, so every case repeats
            // its own check against the copyHelpers map.
            for (Integer handle : acceptedHandles) {

                switch (handle) {
                    case 10807: {
                        CharacteristicHelper existing = helperClass2Helper.get(HeartrateHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            HeartrateHelper heartrateHelper = new HeartrateHelper(helperContext);
                            registerHelper(heartrateHelper);
                        }
                        break;
                    }
                    case 10835: {
                        CharacteristicHelper existing = helperClass2Helper.get(RunSensorHub.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            RunSensorHub runSensorHub = new RunSensorHub(helperContext);
                            registerHelper(runSensorHub);
                        }
                        break;
                    }
                    case 10843: {
                        CharacteristicHelper existing = helperClass2Helper.get(NoopRequest.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            NoopRequest noopRequest = new NoopRequest(helperContext);
                            registerHelper(noopRequest);
                        }
                        break;
                    }
                    case 10851: {
                        CharacteristicHelper existing = helperClass2Helper.get(BikeMetricsManager.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            BikeMetricsManager bikeMetricsManager = new BikeMetricsManager(helperContext);
                            registerHelper(bikeMetricsManager);
                        }
                        break;
                    }
                    case 10854: {
                        CharacteristicHelper existing = helperClass2Helper.get(CpmcpsHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            CpmcpsHelper cpmcpsHelper = new CpmcpsHelper(helperContext);
                            registerHelper(cpmcpsHelper);
                        }
                        break;
                    }
                    // decoded by the Crux sensor
                    case 10904:
                    // These handles get no helper. Their bytes reach the CruxSensor only when
                    // dispatchPacket ends up without a Packet for them.
                    case 10956:
                    case 10962:
                    case 10966:
                    case 10968:
                    case 10969:
                    case 10970:
                        Log2.verbose(logTag, "onCharacteristicsDiscovered leaving for Crux", handle);
                        break;
                    // This value is also the debug RX handle checked above. Here it creates an
                    // FcpHelperManager with false as its second argument when the copyHelpers map
                    // holds none.
                    case 57346: {
                        CharacteristicHelper existing = helperClass2Helper.get(FcpHelperManager.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            FcpHelperManager fcpHelperManager = new FcpHelperManager(context, false, helperContext);
                            registerHelper(fcpHelperManager);
                        }
                        break;
                    }
                    // One handle brings up five helpers: trainer, spin-down, calibration status,
                    // config and serial check. Each is checked and then enabled or created on its
                    // own, in this order.
                    case 57349: {
                        CharacteristicHelper existing = helperClass2Helper.get(CpmTrainerHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            CpmTrainerHelper cpmTrainerHelper = new CpmTrainerHelper(helperContext, context);
                            registerHelper(cpmTrainerHelper);
                        }

                        existing = helperClass2Helper.get(SpinDownAdvancedHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            SpinDownAdvancedHelper spinDownAdvancedHelper = new SpinDownAdvancedHelper(helperContext);
                            registerHelper(spinDownAdvancedHelper);
                        }

                        existing = helperClass2Helper.get(CalibrationStatusHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            CalibrationStatusHelper calibrationStatusHelper = new CalibrationStatusHelper(helperContext);
                            registerHelper(calibrationStatusHelper);
                        }

                        existing = helperClass2Helper.get(MelnomexConfigHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            MelnomexConfigHelper melnomexConfigHelper = new MelnomexConfigHelper(helperContext);
                            registerHelper(melnomexConfigHelper);
                        }

                        existing = helperClass2Helper.get(SerialCheckHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            SerialCheckHelper serialCheckHelper = new SerialCheckHelper(helperContext);
                            registerHelper(serialCheckHelper);
                        }
                        break;
                    }
                    case 57353: {
                        CharacteristicHelper existing = helperClass2Helper.get(WccpHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            WccpHelper wccpHelper = new WccpHelper(helperContext);
                            registerHelper(wccpHelper);
                        }
                        break;
                    }
                    case 57355: {
                        // Pressure and temperature helpers share this one handle, and each is
                        // checked separately.
                        CharacteristicHelper existing = helperClass2Helper.get(PressureHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            PressureHelper pressureHelper = new PressureHelper(helperContext);
                            registerHelper(pressureHelper);
                        }
                        existing = helperClass2Helper.get(TemperatureHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            TemperatureHelper temperatureHelper = new TemperatureHelper(helperContext);
                            registerHelper(temperatureHelper);
                        }

                        break;
                    }
                    // Either of these two handles enables or creates the same three helpers:
                    // DataResults, DeviceTapHelper and XMotionHelper.
                    case 57358:
                    case 57360: {
                        CharacteristicHelper existing = helperClass2Helper.get(DataResults.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            DataResults runMotionHelper = new DataResults(context, helperContext);
                            registerHelper(runMotionHelper);
                        }

                        existing = helperClass2Helper.get(DeviceTapHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            DeviceTapHelper deviceTapHelper = new DeviceTapHelper(helperContext);
                            registerHelper(deviceTapHelper);
                        }

                        existing = helperClass2Helper.get(XMotionHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            XMotionHelper xmotionHelper = new XMotionHelper(helperContext);
                            registerHelper(xmotionHelper);
                        }
                        break;
                    }
                    // Activity download, run calibration and activity control all hang off this
                    // single handle.
                    case 57361: {
                        CharacteristicHelper existing = helperClass2Helper.get(ActivityDownloader.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            ActivityDownloader activityDownloader = new ActivityDownloader(helperContext);
                            registerHelper(activityDownloader);
                        }

                        existing = helperClass2Helper.get(RunCalibHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            RunCalibHelper runCalibHelper = new RunCalibHelper(context, helperContext);
                            registerHelper(runCalibHelper);
                        }

                        existing = helperClass2Helper.get(ActivityControlHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            ActivityControlHelper activityControlHelper = new ActivityControlHelper(helperContext);
                            registerHelper(activityControlHelper);
                        }
                        break;
                    }
                    case 57366: {
                        CharacteristicHelper existing = helperClass2Helper.get(FeSensorInputHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            FeSensorInputHelper feSensorInputHelper = new FeSensorInputHelper(helperContext);
                            registerHelper(feSensorInputHelper);
                        }
                        break;
                    }
                    case 57368: {
                        CharacteristicHelper existing = helperClass2Helper.get(WifiService.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            WifiService wifiService = new WifiService(helperContext);
                            registerHelper(wifiService);
                        }
                        break;
                    }
                    case 57369: {
                        CharacteristicHelper existing = helperClass2Helper.get(BoltCfgHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            BoltCfgHelper writeHelper = new BoltCfgHelper(helperContext);
                            registerHelper(writeHelper);
                        }
                        break;
                    }
                    case 57370: {
                        CharacteristicHelper existing = helperClass2Helper.get(BoltShareDevice.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            BoltShareDevice boltShareDevice = new BoltShareDevice(helperContext);
                            registerHelper(boltShareDevice);
                        }
                        break;
                    }
                    case 57371: {
                        CharacteristicHelper existing = helperClass2Helper.get(FeControlHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            FeControlHelper feControlHelper = new FeControlHelper(helperContext);
                            registerHelper(feControlHelper);
                        }
                        break;
                    }
                    case 57372: {
                        CharacteristicHelper existing = helperClass2Helper.get(BoltWorkoutHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            BoltWorkoutHelper boltWorkoutTrans = new BoltWorkoutHelper(helperContext);
                            registerHelper(boltWorkoutTrans);
                        }
                        break;
                    }
                    // One handle covers the machine-measurement helper plus heart rate, speed,
                    // power, cadence and grade helpers. Each is enabled if present in the map,
                    // otherwise created.
                    case 57373: {
                        CharacteristicHelper existing = helperClass2Helper.get(FeMeasurementHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            FeMeasurementHelper feMeasurementHelper = new FeMeasurementHelper(helperContext);
                            registerHelper(feMeasurementHelper);
                        }

                        existing = helperClass2Helper.get(HeartrateHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            HeartrateHelper heartrateHelper = new HeartrateHelper(helperContext);
                            registerHelper(heartrateHelper);
                        }

                        existing = helperClass2Helper.get(GenericSpeedHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            GenericSpeedHelper genericSpeedHelper = new GenericSpeedHelper(helperContext);
                            registerHelper(genericSpeedHelper);
                        }

                        existing = helperClass2Helper.get(GenericPowerHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            GenericPowerHelper genericPowerHelper = new GenericPowerHelper(helperContext);
                            registerHelper(genericPowerHelper);
                        }

                        existing = helperClass2Helper.get(CadenceHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            CadenceHelper cadenceHelper = new CadenceHelper(helperContext);
                            registerHelper(cadenceHelper);
                        }

                        existing = helperClass2Helper.get(GenericGradeHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            GenericGradeHelper gradeHelper = new GenericGradeHelper(helperContext);
                            registerHelper(gradeHelper);
                        }
                        break;
                    }
                    case 57374: {
                        CharacteristicHelper existing = helperClass2Helper.get(FeStateHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            FeStateHelper feStateHelper = new FeStateHelper(helperContext);
                            registerHelper(feStateHelper);
                        }
                        break;
                    }
                    case 57375: {
                        CharacteristicHelper existing = helperClass2Helper.get(FETypeHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            FETypeHelper feTypeHelper = new FETypeHelper(helperContext);
                            registerHelper(feTypeHelper);
                        }
                        break;
                    }
                    case 57376: {
                        CharacteristicHelper existing = helperClass2Helper.get(FEStateNameHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            FEStateNameHelper feStateNameHelper = new FEStateNameHelper(helperContext);
                            registerHelper(feStateNameHelper);
                        }
                        break;
                    }
                    case 57378: {
                        CharacteristicHelper existing = helperClass2Helper.get(NotifHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            NotifHelper notifHelper = new NotifHelper(helperContext);
                            registerHelper(notifHelper);
                        }

                        // BoltAngiHelper is handled only while DeviceFeatures reports feature 24
                        // enabled. NotifHelper above is handled whatever the feature state.
                        if (DeviceFeatures.isFeatureEnabled(24)) {
                            existing = helperClass2Helper.get(BoltAngiHelper.class);
                            if (existing != null) {
                                existing.enable();
                            } else {
                                BoltAngiHelper boltAngiHelper = new BoltAngiHelper(helperContext);
                                registerHelper(boltAngiHelper);
                            }
                        }
                        break;
                    }
                    case 57379: {
                        CharacteristicHelper existing = helperClass2Helper.get(SensorHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            SensorHelper boltDataHelper = new SensorHelper(helperContext);
                            registerHelper(boltDataHelper);
                        }
                        break;
                    }
                    case 57380: {
                        CharacteristicHelper existing = helperClass2Helper.get(FeProgramNameHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            FeProgramNameHelper feProgramNameHelper = new FeProgramNameHelper(helperContext);
                            registerHelper(feProgramNameHelper);
                        }
                        break;
                    }
                    case 57384: {
                        CharacteristicHelper existing = helperClass2Helper.get(UserDataControlPointHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            UserDataControlPointHelper userDataControlPointHelper = new UserDataControlPointHelper(helperContext);
                            registerHelper(userDataControlPointHelper);
                        }
                        break;
                    }
                    case 57398: {
                        CharacteristicHelper existing = helperClass2Helper.get(BoltFileHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            BoltFileHelper boltFileHelper = new BoltFileHelper(helperContext);
                            registerHelper(boltFileHelper);
                        }
                        break;
                    }
                    case 57399: {
                        CharacteristicHelper existing = helperClass2Helper.get(MelnomexAdvancedHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            MelnomexAdvancedHelper melnomexAdvancedHelper = new MelnomexAdvancedHelper(helperContext);
                            registerHelper(melnomexAdvancedHelper);
                        }
                        break;
                    }
                    case 57400: {
                        CharacteristicHelper existing = helperClass2Helper.get(HeadwindHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            HeadwindHelper headwindHelper = new HeadwindHelper(helperContext);
                            registerHelper(headwindHelper);
                        }
                        break;
                    }
                    case 57401: {
                        CharacteristicHelper existing = helperClass2Helper.get(MelnomexBikeHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            MelnomexBikeHelper melnomexBikeHelper = new MelnomexBikeHelper(helperContext);
                            registerHelper(melnomexBikeHelper);
                        }
                        break;
                    }
                    case 57403: {
                        CharacteristicHelper existing = helperClass2Helper.get(SensorDiagnosticHelper.class);
                        if (existing != null) {
                            existing.enable();
                        } else {
                            SensorDiagnosticHelper sensorDiagnosticHelper = new SensorDiagnosticHelper(helperContext);
                            registerHelper(sensorDiagnosticHelper);
                        }
                        break;
                    }
                    // Unlisted handles create nothing. Their data can still reach the Crux sensor
                    // through dispatchPacket.
                    default:
                        break;
                }
            }

        }

        @SuppressWarnings("IncorrectNumberOfArgsInFormattedString")
        @WorkerThread
        private void dispatchPacket(int charHandle, @NonNull byte[] value) {
            // Zero-length values are dropped before any parsing, so the packet builders and the
            // Crux sensor never see an empty array.
            if (value.length == 0) {
                Log2.warn(logTag, "<< BTLEGattSM 0 length packet", CharacteristicTypes.toName(charHandle));
                return;
            }

            Packet packet = null;

            if (charHandle == 10851) {
                // This handle alone uses the CPMM builder, with the legacy flag taken from the
                // registered FcpHelperManager. The two flags force a null packet so the Crux
                // sensor decodes it.
                packet = forceCruxPower || dfuInProgress
                        ? null
                        : Packet.createCpmmPacket(value, isLegacyCpmm());
            } else {
                packet = Packet.createPacket(charHandle, value);
            }

            // With ftmsEnabled false, fitness-machine handles are dropped after the packet is
            // built. Neither onPacket nor the Crux sensor receives them.
            if (CharacteristicTypes.isFitnessMachine(charHandle) && !ftmsEnabled) {
                return;
            }
            Log2.verbose(logTag, "<< BTLEGattSM", packet, LogFormat.bytesPreview(value));
            // A null packet means no parsed form was produced, so the raw bytes are fed to the
            // Crux sensor stamped with the current uptime.
            if (packet != null) {
                onPacket(packet);
            } else {
                long timeMs = TimePeriod.upTimeMs();
                cruxSensor.addPacketBtle(timeMs, charHandle, value);
            }
        }

    };

    /**
     * Decodes whatever reaches it as raw bytes. Built in the constructor right after gattClient,
     * and fed connection states, periodic polls and raw packets from this class.
     */
    @NonNull
    private final CruxSensor cruxSensor;
    /**
     * Lets the CruxSensor talk back. Its events fan out to helpers, its read and write requests go
     * onto gattClient's queue, and its packets join the same onSensorDataReceived path as parsed
     * GATT data.
     */
    @NonNull
    private final CruxSensor.Parent cruxParent = new CruxSensor.Parent() {
        // Gives each Crux write its own sequence number, starting at 0 and rising by one per
        // write. The atomic increment keeps numbers distinct even when writes come from several
        // threads.
        @NonNull
        final AtomicInteger sequence = new AtomicInteger(0);

        @Override
        public void onCruxEvent(int type, int data, @Nullable Object extra) {
            // Hands the event to dispatchCruxEvent, which forwards it to helpers and may add
            // fitness helpers.
            dispatchCruxEvent(type, data, extra);
        }

        // Nothing is sent on this path; the bytes are only logged.
        @Override
        public void onSendAntAckData(@NonNull byte[] bytes, int i) {
            // unexpected
            Log2.error(logTag, "onSendAntAckData unexpected", LogFormat.bytesPreview(bytes), i);
        }

        @Override
        public boolean onSendBtleReadData(int characteristicHandle) {
            // True means the read was queued, not that it completed. The value comes back later
            // through onCharacteristicRead.
            return queueBtleRead(characteristicHandle).isOk();
        }

        @Override
        public boolean onSendBtleWriteData(int characteristicHandle, @NonNull byte[] data) {
            // Each write goes out with opType 319 and the next sequence number. The boolean
            // reports only whether gattClient accepted it into the queue.
            return queueBtleWrite(characteristicHandle, data, 319, sequence.getAndIncrement()).isOk();
        }

        @Override
        public void onPacket(@NonNull Packet packet) {
            onSensorDataReceived(packet);
        }
    };

    // COnfig params
    private final boolean ftmsEnabled = FileUtils.isSdRootFile("cfg_enableFtms");
    /**
     * This flag and ftmsEnabled are each read once per instance through FileUtils.isSdRootFile
     * while the object is built, so later changes are not seen by an existing device. ftmsEnabled
     * gates fitness-machine packets and the trainer and spin-down helpers; forceCruxPower sends
     * handle 10851 to Crux.
     */
    private final boolean forceCruxPower = FileUtils.isSdRootFile("cfg_BTLEDevice_ForceCruxPower");



    /**
     * Builds the GATT state machine and the Crux sensor from the params. For a fixed set of device
     * kinds it then asks for a large MTU when the hardware config reports support. Nothing
     * connects here; connect starts the link.
     */
    @SuppressWarnings("SameParameterValue")
    @SuppressLint({"SdCardPath"})
    public BtleDevice(@NonNull Context context,
                      @NonNull BtleConnectionParams params,
                      @NonNull CruxTrackCfg cruxTrackCfg,
                      int cruxSensorFlags,
                      @NonNull DeviceListener listener) {
        super(context, params, listener);
        String deviceName = params.getDeviceName2();
        // Example: for the name "Bike 12 A" the tag becomes "BTLEDevice-Bike12A". replaceAll
        // removes every space, not only leading or trailing ones.
        logTag = "BTLEDevice-" + deviceName.replaceAll(" ", "");
        deviceConfig = params;

        HardwareConnectorCfg hardwareConnectorCfg = new HardwareConnectorCfg(context);
        // gattListener already exists here because field initializers run before this body. The
        // state machine gets it together with the platform device and the name.
        gattClient = new BtleGattStateMachine(gattListener, hardwareConnectorCfg, params.getDevice(), deviceName);
        // cruxParent is passed in so the sensor can queue GATT reads and writes and report events
        // back through this device. The flags and track config are passed as given.
        cruxSensor = new CruxSensor(deviceName, 65535, cruxTrackCfg, cruxSensorFlags, cruxParent);

        DeviceType deviceType = params.getDeviceKind();

        boolean optimalMtu;

        // Only the listed device kinds consider a large MTU. For them it is requested only when
        // isLargeMtuSupported is true; every other kind just logs.
        switch (deviceType) {
            case WAHOO_ELEMNT_ROAM:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_BOLT2:
            case WAHOO_ELEMNT_RIVAL:
            case WAHOO_ELEMNT:
                optimalMtu = hardwareConnectorCfg.isLargeMtuSupported();
                Log2.verbose(logTag, "BTLEDevice isBtleLargeMtuSupported=" + optimalMtu);

                if (optimalMtu) {
                    gattClient.requestLargeMtu();
                }
                break;
            default:
                Log2.verbose(logTag, "BTLEDevice no MTU required");
                break;

        }
    }

    /**
     * Each Crux event goes to every registered CruxHelperBase. A state event then adds a fitness
     * helper after the loop, so a helper added this way does not receive the event that created
     * it.
     */
    private void dispatchCruxEvent(int type, int data, @Nullable Object extra) {
        for (CharacteristicHelper helper : helpers.values()) {
            if (helper instanceof CruxHelperBase) {
                CruxHelperBase b = (CruxHelperBase) helper;
                b.onCruxEvent(type, data, extra);
            }
        }
        // state change events carry the new Crux state
        if (type == 4) {
            addFitnessHelper(data);
        }
    }

    /**
     * State 0 adds a TrainerHelper and state 1 a SpindownHelper, both only while ftmsEnabled is
     * true. Other states do nothing. No existing helper is looked up first, so each such event
     * registers a fresh instance bound to cruxSensor.
     */
    private void addFitnessHelper(int msg) {
        switch (msg) {
            case 0:
                if (ftmsEnabled) {
                    TrainerHelper trainerHelper = new TrainerHelper(cruxSensor, helperContext);
                    registerHelper(trainerHelper);
                }
                break;
            case 1:
                if (ftmsEnabled) {
                    SpindownHelper spindownHelper = new SpindownHelper(cruxSensor, helperContext);
                    registerHelper(spindownHelper);
                }
                break;
        }
    }



    /**
     * Sets the process-wide flag that dispatchPacket reads for every BtleDevice.
     */
    public static void setDfuInProgress(boolean dfuInProgress) {
        BtleDevice.dfuInProgress = dfuInProgress;
    }

    /**
     * True means only that an RSSI read was queued. The reading itself arrives later in
     * onRssiRead.
     */
    private boolean readRssi() {
        return gattClient.readRssi();
    }

    @Override
    public void connect() {
        Log2.info(logTag, "init");
        gattClient.connect();

        ConnectionHelper connectionHelper = new ConnectionHelper(helperContext);
        registerHelper(connectionHelper);
        connectionHelper.refreshConnection();

        registerHelper(new CapabilityHelper(cruxSensor, helperContext));
    }

    @Override
    protected void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
        // The base class is updated first, then the Crux sensor. Every state the GATT state
        // machine reports reaches both.
        super.onConnectionStateChanged(connectionState);
        cruxSensor.setConnectionState(connectionState);
    }

    /**
     * Returns whatever int gattClient gives back after removing the queued commands of that packet
     * type.
     */
    public int clearCommandsByType(int packetType) {
        Log2.info(logTag, "clearCmdsWithPacketType", packetType);
        return gattClient.clearCommandsByType(packetType);
    }

    /**
     * True while gattClient still holds a queued command of this packet type.
     */
    public boolean hasPendingRequest(int packetType) {
        return gattClient.hasQueuedCommand(packetType);
    }


    /**
     * Package-private accessor for the params kept at construction.
     */
    @NonNull
    BtleConnectionParams getDeviceConfig() {
        return deviceConfig;
    }

    /**
     * Null when no FcpHelperManager is registered; otherwise the helper's firmware cache is
     * returned.
     */
    @Nullable
    public FirmwareChecker getFirmwareUpdateStatus() {
        FcpHelperManager firmwareHelper = getFirmwareHelper();
        return firmwareHelper != null ? firmwareHelper.getFirmwareCache() : null;
    }

    /**
     * Looks up the live helper map on every call, so the result changes as discovery and connect
     * register helpers.
     */
    @Nullable
    public FcpHelperManager getFirmwareHelper() {
        return (FcpHelperManager) getHelper(FcpHelperManager.class);
    }

    /**
     * Answered by asking gattClient whether a command is queued under this handle, the same query
     * hasPendingRequest makes with a packet type.
     */
    public boolean isNotificationEnabled(int charHandle) {
        return gattClient.hasQueuedCommand(charHandle);
    }

    /**
     * Only queues the read. The value arrives later in onCharacteristicRead and goes through
     * dispatchPacket.
     */
    @NonNull
    public QueueResult queueBtleRead(int charHandle) {
        return gattClient.readCharacteristic(charHandle);
    }

    /**
     * Enable is passed to setupNotification as 1 and disable as 2.
     */
    @NonNull
    public QueueResult queueSetNotification(int charHandle, boolean enable) {
        return gattClient.setupNotification(charHandle, (enable ? 1 : 2));
    }

    /**
     * Forwards the write as given. The caller chooses opType and sequenceNo, whereas cruxParent
     * always uses 319 and its own counter.
     */
    @NonNull
    public QueueResult queueBtleWrite(int charHandle, @NonNull byte[] data, int opType, int sequenceNo) {
        return gattClient.writeCharacteristic(charHandle, data, opType, sequenceNo);
    }

    /**
     * Only the session that holds exclusive mode can end it. Any other id, or no current owner,
     * returns false and changes nothing. The owner is cleared under the lock, then notifications
     * are reset outside it. Returns true even if some queue calls fail, since failures are only
     * logged.
     */
    public boolean releaseExclusiveMode(@NonNull String sessionId) {
        synchronized (exclusiveState) {
            if (exclusiveState.exclusiveOwner == null || !exclusiveState.exclusiveOwner.equals(sessionId)) {
                return false;
            }
            Log2.info(logTag, "releaseExclusiveMode", sessionId);
            exclusiveState.exclusiveOwner = null;
        }
        DeviceType deviceType = getDeviceConfig().getDeviceKind();

        Set<Integer> handles = gattClient.getCharacteristicHandles();

        // All disables are queued before any enable. Example: with handles A and B where only A is
        // valid for the device kind, B is disabled and then A is enabled.
        for (int handle : handles) {
            if (!CharacteristicTypes.isValidFor(handle, deviceType)) {
                boolean disabled;
                disabled = queueSetNotification(handle, false).isOk();
                Log2.verboseOrError(logTag, disabled, "releaseExclusiveMode queueSetNotif", handle, "DISABLE", (disabled ? "OK" : "FAILED"));
            }
        }

        for (int handle : handles) {
            if (CharacteristicTypes.isValidFor(handle, deviceType)) {
                boolean enabled = queueSetNotification(handle, true).isOk();
                Log2.verboseOrError(logTag, enabled, "releaseExclusiveMode queueSetNotif", handle, "ENABLE", (enabled ? "OK" : "FAILED"));
            }
        }
        return true;
    }

    /**
     * Claims exclusive mode for a session. The same session asking again gets true with no
     * notification changes, and any other session gets false while one holds it. On a fresh claim,
     * notifications are switched off on every handle outside doNotDisableRawHandles and then on
     * for the kept ones. Returns true even if some queueing fails.
     */
    public boolean requestExclusiveMode(String sessionId, @NonNull Integer... doNotDisableRawHandles) {
        synchronized (exclusiveState) {
            if (exclusiveState.exclusiveOwner != null) {
                if (exclusiveState.exclusiveOwner.equals(sessionId)) {
                    Log2.warn(logTag, "requestExclusiveMode", sessionId, "already exclusive");
                    return true;
                }
                Log2.error(logTag, "requestExclusiveMode cannot enter", sessionId, "busy with", exclusiveState.exclusiveOwner);
                return false;
            }
            Log2.info(logTag, "requestExclusiveMode", sessionId);
            exclusiveState.exclusiveOwner = sessionId;
        }
        // Example: keeping 10807 and 57373 on a device whose handles are 10807, 57373 and 10777
        // disables 10777, then enables 10807 and 57373. Kept handles that gattClient does not
        // report are left untouched.
        List<Integer> doNotDisableList = new SafeList<>(doNotDisableRawHandles);

        Set<Integer> handles = gattClient.getCharacteristicHandles();

        for (int handle : handles) {
            if (!doNotDisableList.contains(handle)) {
                boolean disabled = queueSetNotification(handle, false).isOk();
                Log2.verboseOrError(logTag, disabled, "requestExclusiveMode queueSetNotif", handle, "DISABLE", (disabled ? "OK" : "FAILED"));
            }
        }

        for (int handle : handles) {
            if (doNotDisableList.contains(handle)) {
                boolean enabled = queueSetNotification(handle, true).isOk();
                Log2.verboseOrError(logTag, enabled, "requestExclusiveMode queueSetNotif", handle, "ENABLE", (enabled ? "OK" : "FAILED"));
            }
        }

        return true;
    }

    public void setCharChangeImminent(@NonNull String tag) {
        Log2.info(logTag, "setCharChangeImminent", tag);
        // Forwards the tag to gattClient after logging it.
        gattClient.setCharChangeImminent(tag);
    }

    public int getMaxPacketSize() {
        // Taken straight from gattClient. CommandContext.getMaxPacketSize also ends here.
        return gattClient.getMaxPacketSize();
    }

    public boolean isConnected() {
        // Connection status comes from gattClient, not from the base class.
        return gattClient.isConnected();
    }

    @Override
    public void setDeviceName(@NonNull String name) {
        Log2.info(logTag, "interrupt", name);
        gattClient.interrupt(name);
    }


    @Override
    @NonNull
    protected String getName() {
        // Returns the log tag, which already holds the prefix and the space-free device name.
        return logTag;
    }

    @Override
    public void disconnect() {
        boolean delayDisconnect = false;

        FcpHelperManager firmwareHelper = getFirmwareHelper();
        boolean firmwareUpgradeInProgress = firmwareHelper != null && firmwareHelper.isCounting();
        if (firmwareUpgradeInProgress) {
            Log2.warn(logTag, "disconnect firmware upgrade in progress, cancel and delay disconnect");
            firmwareHelper.resetCounter();
            delayDisconnect = true;
        }

        RflktHelper rflktHelper = (RflktHelper) getHelper(RflktHelper.class);
        if (rflktHelper != null) {
            rflktHelper.clearUpdateQueue();
        }

        WccpHelper wccpHelper;

        DeviceType deviceType = getConnection();
        // The assignment inside the condition only runs when the device kind matches, so other
        // kinds skip the helper lookup.
        if (deviceType == DeviceType.TIMEX_M054 && (wccpHelper = (WccpHelper) getHelper(WccpHelper.class)) != null) {
            Log2.warn(logTag, "disconnect device is timex, send shutdown and delay disconnect");
            wccpHelper.sendShutdown();
            delayDisconnect = true;
        }

        Log2.info(logTag, "disconnect delayDisconnect=", delayDisconnect);

        if (delayDisconnect) {
            Log2.info(logTag, "disconnect delaying disconnect");
            // Posted on a new main-looper handler that this class does not keep.
            // gattClient.disconnect therefore runs 10000 ms later with nothing here able to cancel
            // it.
            NamedHandler.createOnMainLooper("BTLEDevice-delayDisconnect").postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log2.info(logTag, "disconnect delay complete");
                            gattClient.disconnect();
                        }
                    }, 10000L);
        } else {
            Log2.info(logTag, "disconnect");
            gattClient.disconnect();
        }
    }

    @NonNull
    @Override
    public DeviceStatus.ConnectionState getConnectionState() {
        // Taken from gattClient, which tracks the live link state.
        return gattClient.getConnectionState();
    }

    @Override
    @NonNull
    protected CharacteristicHelper.Host getSensorSource() {
        // Returns the same host object every helper created here receives.
        return helperContext;
    }

    /**
     * Mutable holder, so the lock object can stay final while its owner changes. A null owner
     * means no exclusive session.
     */
    private static class ExclusiveState {
        @Nullable
        String exclusiveOwner = null;
    }

    /**
     * One object that satisfies every host interface the helpers need. Each method forwards to
     * this device, its gattClient or its listener. It is a non-static inner class so it can reach
     * the outer instance's fields.
     */
    private class CommandContext implements CharacteristicHelper.Host, FcpHelperManager.HelperCallbacks, ConnectionHelper.ConnectionConfig, BoltAngiHelper.BoltHelperProvider, NotifHelper.ServiceProvider, BoltWorkoutHelper.Host, BoltCfgHelper.Host, BoltFileHelper.BoltFileHost {

        @Override
        public int getMaxPacketSize() {
            return BtleDevice.this.getMaxPacketSize();
        }

        @NonNull
        @Override
        public DeviceType getConnection() {
            return BtleDevice.this.getConnection();
        }

        @Override
        public CharacteristicHelper getHelper(Class<? extends CharacteristicHelper> clazz) {
            return BtleDevice.this.getHelper(clazz);
        }

        @Override
        public void onFirmwareUpgradeRequired(@NonNull String displayName, @NonNull String serialAndVersion) {
            // The display name and the serial-and-version string go to the listener's onMessage,
            // with this device as the source.
            getListener().onMessage(BtleDevice.this, displayName, serialAndVersion);
        }

        @Override
        public Capability findHelper(@NonNull Capability.CapabilityType capabilityType) {
            // Capability lookups are answered by the base class's findHelper.
            return BtleDevice.this.findHelper(capabilityType);
        }

        @Override
        public int getMaxPacketSize(boolean srcToDest) {
            // Gives the packet size for one direction straight from gattClient, unlike the
            // no-argument version, which goes through BtleDevice.getMaxPacketSize.
            return gattClient.getPacketSize(srcToDest);
        }

        @Override
        public boolean isHostScanning() {
            // Returns whether an RSSI read was queued, not whether anything is scanning. The
            // reading arrives later through onRssiRead and is passed on to ConnectionHelper.
            BtleDevice device = BtleDevice.this;
            return device.readRssi();
        }

        @Override
        public void setMaxPacketSize(int connectionEventDelayMs) {
            // The int argument, despite its delay-style name, is passed unchanged to
            // gattClient.setValidatedMaxPacketSize.
            gattClient.setValidatedMaxPacketSize(connectionEventDelayMs);
        }

        @Override
        public boolean isConnected() {
            return BtleDevice.this.isConnected();
        }

        @NonNull
        @Override
        public BtleDevice getCommandChannel() {
            // Returns the outer device so helpers can queue reads, writes and notification changes
            // on it directly.
            return BtleDevice.this;
        }

        @Override
        public void onCapabilityRegistered(@NonNull Capability.CapabilityType capabilityType) {
            // Each newly registered capability is reported to the listener along with this device.
            getListener().onCapabilityChanged(BtleDevice.this, capabilityType);
        }
    }
}
