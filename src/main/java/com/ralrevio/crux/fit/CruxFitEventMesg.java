package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

/**
 * Wraps a native event message: event codes, gear positions, timestamp and timer trigger.
 */
public class CruxFitEventMesg extends CruxObject implements ICruxFitEventMesg {

    @NonNull
    private static final String TAG = "CruxFitEventMesg";

    public CruxFitEventMesg(long cppObj) {
        initCppObj(cppObj);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    @Nullable
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        // This message has no developer fields, so this always returns null.
        return null;
    }



    @Override
    public int getEventCode() {
        // Event, event type and timer trigger codes are returned raw, with no validity check.
        return get_event_code(mCppObj);
    }

    @Override
    public int getEventTypeCode() {
        return get_event_type_code(mCppObj);
    }

    @Override
    @Nullable
    public Short getFrontGear() {
        // Gear fields use FIT's uint8z type, where 0 rather than 255 marks an unset value. The
        // same applies to all four gear getters.
        return CruxFitValid.uint8z(get_front_gear(mCppObj));
    }

    @Override
    @Nullable
    public Short getFrontGearNum() {
        return CruxFitValid.uint8z(get_front_gear_num(mCppObj));
    }

    @Override
    @Nullable
    public Short getRearGear() {
        return CruxFitValid.uint8z(get_rear_gear(mCppObj));
    }

    @Override
    @Nullable
    public Short getRearGearNum() {
        return CruxFitValid.uint8z(get_rear_gear_num(mCppObj));
    }


    @Override
    public Long getTimeMs() {
        // Unlike the other messages, this native timestamp is declared as int, and it is widened
        // before conversion.
        return CruxFitValid.validTimestampToTimeMs(get_time_stamp(mCppObj));
    }

    @Override
    public int getTimerTriggerCode() {
        return get_timer_trigger(mCppObj);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxFitEventMesg.crux_free(mCppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    private static int get_event_code(long mCppObj) {
        return CruxFitMesgs.enumCode(mCppObj, "event");
    }

    private static int get_event_type_code(long mCppObj) {
        return CruxFitMesgs.enumCode(mCppObj, "event_type");
    }

    private static int get_front_gear(long mCppObj) {
        // Gear events (42, 43) pack the gears into their data field: rear gear count, rear gear,
        // front gear count, front gear, a byte each from the low end; 0 means none (uint8z).
        long value = CruxFitMesgs.unsignedByNum(mCppObj, 10, 0, CruxFitValid.INVALID_UINT8);
        if (value == CruxFitValid.INVALID_UINT8) {
            int event = CruxFitMesgs.enumCode(mCppObj, "event");
            long data = CruxFitMesgs.unsignedByNum(mCppObj, 3, 0, CruxFitValid.INVALID_UINT32);
            value = ((event == 42 || event == 43) && data != CruxFitValid.INVALID_UINT32) ? (data >> 24) & 0xFF : 0;
        }
        return (int) value;
    }

    private static int get_front_gear_num(long mCppObj) {
        // Gear events (42, 43) pack the gears into their data field: rear gear count, rear gear,
        // front gear count, front gear, a byte each from the low end; 0 means none (uint8z).
        long value = CruxFitMesgs.unsignedByNum(mCppObj, 9, 0, CruxFitValid.INVALID_UINT8);
        if (value == CruxFitValid.INVALID_UINT8) {
            int event = CruxFitMesgs.enumCode(mCppObj, "event");
            long data = CruxFitMesgs.unsignedByNum(mCppObj, 3, 0, CruxFitValid.INVALID_UINT32);
            value = ((event == 42 || event == 43) && data != CruxFitValid.INVALID_UINT32) ? (data >> 16) & 0xFF : 0;
        }
        return (int) value;
    }

    private static int get_rear_gear(long mCppObj) {
        // Gear events (42, 43) pack the gears into their data field: rear gear count, rear gear,
        // front gear count, front gear, a byte each from the low end; 0 means none (uint8z).
        long value = CruxFitMesgs.unsignedByNum(mCppObj, 12, 0, CruxFitValid.INVALID_UINT8);
        if (value == CruxFitValid.INVALID_UINT8) {
            int event = CruxFitMesgs.enumCode(mCppObj, "event");
            long data = CruxFitMesgs.unsignedByNum(mCppObj, 3, 0, CruxFitValid.INVALID_UINT32);
            value = ((event == 42 || event == 43) && data != CruxFitValid.INVALID_UINT32) ? (data >> 8) & 0xFF : 0;
        }
        return (int) value;
    }

    private static int get_rear_gear_num(long mCppObj) {
        // Gear events (42, 43) pack the gears into their data field: rear gear count, rear gear,
        // front gear count, front gear, a byte each from the low end; 0 means none (uint8z).
        long value = CruxFitMesgs.unsignedByNum(mCppObj, 11, 0, CruxFitValid.INVALID_UINT8);
        if (value == CruxFitValid.INVALID_UINT8) {
            int event = CruxFitMesgs.enumCode(mCppObj, "event");
            long data = CruxFitMesgs.unsignedByNum(mCppObj, 3, 0, CruxFitValid.INVALID_UINT32);
            value = ((event == 42 || event == 43) && data != CruxFitValid.INVALID_UINT32) ? (data >> 0) & 0xFF : 0;
        }
        return (int) value;
    }

    private static int get_time_stamp(long mCppObj) {
        return (int) CruxFitMesgs.u32(mCppObj, "timestamp");
    }

    private static int get_timer_trigger(long mCppObj) {
        // Timer events (event 0) hold the trigger in their data field.
        if (CruxFitMesgs.enumCode(mCppObj, "event") != 0) {
            return CruxFitValid.INVALID_ENUM;
        }
        return (int) CruxFitMesgs.unsignedByNum(mCppObj, 3, 0, CruxFitValid.INVALID_ENUM);
    }

}
