package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Device type and manufacturer each come twice: as a nullable box for a missing value and as a
 * plain int code.
 */
public interface ICruxFitDeviceInfoMesg extends ICruxFitMesg {

    /** AntPlusDeviceType code of the ant/ble+ device. Unscaled 0-255. Units: n/a. */
    @Nullable Short getAntplusDeviceType();

    /** AntPlusDeviceType code of the ant/ble+ device. Unscaled 0-255. Units: n/a. */
    int getAntPlusDeviceTypeCode();

    /** Use to fill hardware_version field of device_info messages */
    @Nullable String getDescriptor();

    /** Used to distinguish identical devices. Unscaled 0-255. Units: n/a. */
    @Nullable Short getDeviceIndex();

    /** Manufacturer code of the device (Messages are only valid if manufacturer==wahoo_fitness). */
    @Nullable Integer getManufacturer();

    /** Manufacturer code of the device (Messages are only valid if manufacturer==wahoo_fitness). */
    int getManufacturerCode();

    /**
     * Time in milliseconds; null when the message has no timestamp.
     */
    @Nullable Long getTimeMs();
}
