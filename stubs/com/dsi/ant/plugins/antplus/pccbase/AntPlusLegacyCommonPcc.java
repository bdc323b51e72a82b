// Stand-in for the ANT+ plugin SDK's AntPlusLegacyCommonPcc (not served; the phone has no ANT radio): controller base for older ANT+ devices without the common pages.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/**
 * Controller base for older ANT+ devices that report manufacturer and version in their own pages.
 * Without the plugins service no event is delivered: subscriptions are not taken.
 */
public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {

    /** Receives manufacturer and serial number events. */
    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerId, int serialNumber);
    }

    /** Receives version and model events. */
    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion,
               int modelNumber);
    }

    protected AntPlusLegacyCommonPcc() {
    }

    /** Subscribes to manufacturer and serial number events: not served. */
    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
    }

    /** Subscribes to signal strength events: not served. */
    public void subscribeRssiEvent(AntPlusCommonPcc.IRssiReceiver receiver) {
    }

    /** Subscribes to version and model events: not served. */
    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
    }
}
