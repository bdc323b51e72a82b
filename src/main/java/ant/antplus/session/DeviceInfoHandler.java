/*
 * Subscribes to device information events from an ANT+ plugin controller and republishes them as
 * separate packets through publishInfo. It subscribes only if the sensor type of its channel
 * supports device info. Common controllers then get the manufacturer identification and product
 * information listeners, and legacy controllers get the manufacturer-and-serial and
 * version-and-model listeners. Each listener splits one event into several packets, published one
 * after another in a fixed order from within the event callback.
 */
package ant.antplus.session;

import androidx.annotation.NonNull;

import ant.devices.AntSensorType;
import app.device.api.Capability;
import app.log.Log2;
import app.ble.deviceinfo.FirmwareRevisionPacket;
import app.ble.deviceinfo.HardwareRevisionPacket;
import app.ble.deviceinfo.ManufacturerNamePacket;
import app.ble.deviceinfo.ModelNumberPacket;
import app.ble.deviceinfo.SerialNumberPacket;
import app.ble.deviceinfo.SoftwareRevisionPacket;
import app.packet.Packet;
import device.packets.ManufacturerIdPacket;

import com.ralrevio.crux.fit.CruxFitManufacturer;

import java.util.EnumSet;

/** Device info delegate for AntPlus implementation. */
public abstract class DeviceInfoHandler {
    /**
     * Sensor type value checked against the DeviceInfo capability before any subscription is made.
     */
    private final int channel;

    protected DeviceInfoHandler(int channel) {
        this.channel = channel;
    }

    /**
     * Register for device info updates.
     *
     * @param pcc plugin controller
     */
    void subscribeDeviceInfo(@NonNull com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc pcc) {
        // When the capability is missing nothing is subscribed, so publishInfo is never called for
        // this handler.
        if (AntSensorType.supports(channel, Capability.CapabilityType.DeviceInfo)) {
            if (pcc instanceof com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc) {
                Log2.debug(getTag(), ">> PCC AntPlusCommonPcc registerForDeviceInfoUpdates");
                com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc commonPcc = (com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc) pcc;
                commonPcc.subscribeManufacturerIdentificationEvent(commonListener);
                commonPcc.subscribeProductInformationEvent(productListener);
            } else if (pcc instanceof com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc) {
                Log2.debug(getTag(), ">> PCC AntPlusLegacyCommonPcc registerForDeviceInfoUpdates");
                com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc legacyPcc = (com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc) pcc;
                legacyPcc.subscribeManufacturerAndSerialEvent(manufacturerListener);
                legacyPcc.subscribeVersionAndModelEvent(versionListener);
            } else {
                // Controllers that are neither common nor legacy get no listeners.
                Log2.error(getTag(), "registerForDeviceInfoUpdates unexpected class", pcc.getClass().getSimpleName());
            }
        } else {
            Log2.debug(getTag(), "registerForDeviceInfoUpdates battery not supported for", channel);
        }
    }

    /** @return the tag for instances of this class */
    @NonNull
    protected abstract String getTag();

    /**
     * Device info update.
     *
     * @param packet packet to publish
     */
    protected abstract void publishInfo(@NonNull Packet packet);

    /**
     * Listener fields are built once per handler, so every controller subscribed through this
     * handler receives the same receiver objects.
     */
    @NonNull
    private final com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IManufacturerIdentificationReceiver commonListener =
            new com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IManufacturerIdentificationReceiver() {
                @Override
                public void onNewManufacturerIdentification(
                        final long timestampNs,
                        final EnumSet<com.dsi.ant.plugins.antplus.pcc.defines.EventFlag> flags,
                        final int hardwareVersion,
                        final int manufacturerId,
                        final int modelNumber) {
                    Log2.verbose(getTag(), "<< PCC onNewManufacturerIdentification hw=" + hardwareVersion,
                            "manufacturer=" + CruxFitManufacturer.toString(manufacturerId),
                            "model=" + modelNumber);

                    // One event yields three packets, in this order: combined manufacturer,
                    // hardware revision, model number.
                    publishInfo(new ManufacturerIdPacket(hardwareVersion, manufacturerId, modelNumber));
                    publishInfo(new HardwareRevisionPacket(hardwareVersion));
                    publishInfo(new ModelNumberPacket(modelNumber));
                }
            };

    @NonNull
    private final com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IProductInformationReceiver productListener =
            new com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IProductInformationReceiver() {
                @Override
                public void onNewProductInformation(
                        final long timestampNs,
                        final EnumSet<com.dsi.ant.plugins.antplus.pcc.defines.EventFlag> flags,
                        final int swRevisionMajor,
                        final int swRevisionMinor,
                        final long serialNumber) {
                    // The minor revision is appended only when it is between 0 and 254; negative
                    // values and 0xFF are left out. For example, major 3 with minor 12 gives
                    // "3.12", while minor 255 gives "3".
                    StringBuilder swBuilder = new StringBuilder(Integer.toString(swRevisionMajor));
                    if (swRevisionMinor >= 0 && swRevisionMinor < 0xFF) {
                        swBuilder.append('.').append(swRevisionMinor);
                    }

                    Log2.verbose(getTag(), "<< PCC onNewProductInformation sw=" + swBuilder,
                            "serial=" + serialNumber);

                    // The same text goes out as both firmware and software revision, followed by
                    // the serial number as a long.
                    String swRevision = swBuilder.toString();
                    publishInfo(new FirmwareRevisionPacket(swRevision));
                    publishInfo(new SoftwareRevisionPacket(swRevision));
                    publishInfo(new SerialNumberPacket(serialNumber));
                }
            };

    /**
     * Listener for legacy controllers. Together with versionListener it covers the manufacturer,
     * serial, hardware, software and model fields that the common listeners report.
     */
    private final com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver manufacturerListener =
            new com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {
                @Override
                public void onNewManufacturerAndSerial(
                        long timestampNs,
                        EnumSet<com.dsi.ant.plugins.antplus.pcc.defines.EventFlag> flags,
                        final int manufacturerId,
                        final int serialNumber) {
                    // The name comes from a manufacturer lookup by id. The serial here is an int,
                    // unlike the long serial of the common product event.
                    String manufacturer = CruxFitManufacturer.getKey(manufacturerId);
                    Log2.verbose(getTag(), "<< PCC onNewManufacturerAndSerial manufacturer=" + manufacturer,
                            "serial=" + serialNumber);
                    publishInfo(new ManufacturerNamePacket(manufacturer));
                    publishInfo(new SerialNumberPacket(serialNumber));
                }
            };

    @NonNull
    private final com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc.IVersionAndModelReceiver versionListener =
            new com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {
                @Override
                public void onNewVersionAndModel(
                        long timestampNs,
                        EnumSet<com.dsi.ant.plugins.antplus.pcc.defines.EventFlag> flags,
                        final int hardwareVersion,
                        final int softwareVersion,
                        final int modelNumber) {
                    // The legacy event has a single software version number with no minor part, so
                    // the string is just that integer; for example 7 gives "7". It is published as
                    // both firmware and software revision.
                    String swRevision = Integer.toString(softwareVersion);

                    Log2.verbose(getTag(),
                            "<< PCC onNewVersionAndModel hw=" + hardwareVersion,
                            "sw=" + swRevision,
                            "model=" + modelNumber);

                    // Four packets per event, in this order: hardware revision, firmware,
                    // software, model number.
                    publishInfo(new HardwareRevisionPacket(hardwareVersion));
                    publishInfo(new FirmwareRevisionPacket(swRevision));
                    publishInfo(new SoftwareRevisionPacket(swRevision));
                    publishInfo(new ModelNumberPacket(modelNumber));
                }
            };

}
