package com.ralrevio.crux.codecs;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kinds of ANT+ data page, told apart by the page number in byte 0 of the payload.
 */
public class CruxAntPageType {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DEVICE_SPECIFIC, COMMON, RESERVED, MANUFACTURER_SPECIFIC})
    public @interface CruxAntPageTypeEnum {}

    /** Pages 0x00 to 0x3F, also with the page change toggle bit 0x80 set. */
    public static final int DEVICE_SPECIFIC = 0;
    /** Pages 0x40 to 0x5F, shared by all device profiles. */
    public static final int COMMON = 1;
    /** Pages no profile uses. */
    public static final int RESERVED = 2;
    /** Pages 0xF0 to 0xFF. */
    public static final int MANUFACTURER_SPECIFIC = 3;

    @CruxAntPageTypeEnum
    public static int fromPageNumber(int pageNumber) {
        if (pageNumber >= 0xF0) {
            return MANUFACTURER_SPECIFIC;
        }
        int page = pageNumber & 0x7F;
        if (page < 0x40) {
            return DEVICE_SPECIFIC;
        }
        return page < 0x60 ? COMMON : RESERVED;
    }

    @NonNull public static String toString(int cruxAntPageType) {
        switch (cruxAntPageType) {
            case DEVICE_SPECIFIC:       return "DEVICE_SPECIFIC";
            case COMMON:                return "COMMON";
            case RESERVED:              return "RESERVED";
            case MANUFACTURER_SPECIFIC: return "MANUFACTURER_SPECIFIC";
        }
        Log2.reportAssertion(cruxAntPageType);
        return "ERR";
    }
}
