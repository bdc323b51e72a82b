/*
 * Wraps a native device info message: ANT+ device type, descriptor, device index, manufacturer and
 * timestamp. Each field is read through a private static helper on CruxFitMesgs; device type and
 * manufacturer each have two getters, one returning the raw number and one passing it through
 * CruxFitValid, which may return null.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public class CruxFitDeviceInfoMesg extends CruxObject implements ICruxFitDeviceInfoMesg {

    @NonNull
    private static final String TAG = "CruxFitDeviceInfoMesg";

    public CruxFitDeviceInfoMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    public int getAntPlusDeviceTypeCode() {
        // Raw code with no validity check; the short is widened to int, so any invalid code
        // reaches the caller as a plain number.
        return get_ant_plus_device_type(mCppObj);
    }

    @Override
    @Nullable
    public Short getAntplusDeviceType() {
        return CruxFitValid.uint8(get_ant_plus_device_type(mCppObj));
    }

    @Override
    @Nullable
    public String getDescriptor() {
        return get_descriptor(mCppObj);
    }

    @Override
    @Nullable
    public Short getDeviceIndex() {
        return CruxFitValid.uint8(get_device_index(mCppObj));
    }

    @Override
    @Nullable
    public Integer getManufacturer() {
        // Manufacturer is an unsigned 16-bit value, so it needs Integer: Java's short tops out at
        // 32767.
        return CruxFitValid.uint16(get_manufacturer(mCppObj));
    }

    @Override
    public int getManufacturerCode() {
        return get_manufacturer(mCppObj);
    }

    @Override
    public Long getTimeMs() {
        // The unsigned 32-bit timestamp is held in a long so values above 2^31 − 1 stay positive
        // before CruxFitValid converts them to milliseconds.
        return CruxFitValid.validTimestampToTimeMs(get_time_stamp(mCppObj));
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxFitDeviceInfoMesg.crux_free(mCppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    private static short get_ant_plus_device_type(long mCppObj) {
        // The device type field (1) holds the ANT+ device type.
        return (short) CruxFitMesgs.unsignedByNum(mCppObj, 1, 0, CruxFitValid.INVALID_UINT8);
    }

    private static String get_descriptor(long mCppObj) {
        return CruxFitMesgs.string(mCppObj, "descriptor");
    }

    private static int get_device_index(long mCppObj) {
        return CruxFitMesgs.u8(mCppObj, "device_index");
    }

    private static int get_manufacturer(long mCppObj) {
        return CruxFitMesgs.u16(mCppObj, "manufacturer");
    }

    private static long get_time_stamp(long mCppObj) {
        return CruxFitMesgs.u32(mCppObj, "timestamp");
    }
}
