// Stand-in for the ANT+ plugin SDK's AntPlusCommonPcc (not served; the phone has no ANT radio): controller base for devices that send the ANT+ common pages.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Controller base for ANT+ devices that send the common data pages. Without the plugins service
 * no event is delivered: subscriptions are not taken.
 */
public abstract class AntPlusCommonPcc extends AntPluginPcc {

    /** ANT+ common data pages, by page number. */
    public enum CommonDataPage {
        MANUFACTURER_IDENTIFICATION(80),
        PRODUCT_INFORMATION(81),
        BATTERY_STATUS(82),
        UNRECOGNIZED(-1);

        private final int pageNumber;

        CommonDataPage(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        /** The page with the given number, UNRECOGNIZED for any other. */
        public static CommonDataPage getValueFromInt(int pageNumber) {
            for (CommonDataPage page : values()) {
                if (page.pageNumber == pageNumber) {
                    return page;
                }
            }
            return UNRECOGNIZED;
        }
    }

    /** Receives battery status events. */
    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
               BigDecimal batteryVoltage, BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution,
               int numberOfBatteries, int batteryIdentifier);
    }

    /** Receives manufacturer identification events. */
    public interface IManufacturerIdentificationReceiver {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision, int manufacturerId,
               int modelNumber);
    }

    /** Receives product information events. */
    public interface IProductInformationReceiver {
        void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int mainSoftwareRevision,
               int supplementalSoftwareRevision, long serialNumber);
    }

    /** Receives the outcome of a request sent to the device. */
    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    /** Receives signal strength events. */
    public interface IRssiReceiver {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi);
    }

    protected AntPlusCommonPcc() {
    }

    /** Subscribes to battery status events: not served. */
    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
    }

    /** Subscribes to manufacturer identification events: not served. */
    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {
    }

    /** Subscribes to product information events: not served. */
    public void subscribeProductInformationEvent(IProductInformationReceiver receiver) {
    }

    /** Subscribes to signal strength events; false, as the service that would send them is not there. */
    public boolean subscribeRssiEvent(IRssiReceiver receiver) {
        return false;
    }
}
