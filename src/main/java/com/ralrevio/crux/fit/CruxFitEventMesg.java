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

    private native static int get_event_code(long mCppObj);

    private native static int get_event_type_code(long mCppObj);

    private native static int get_front_gear(long mCppObj);

    private native static int get_front_gear_num(long mCppObj);

    private native static int get_rear_gear(long mCppObj);

    private native static int get_rear_gear_num(long mCppObj);

    private native static int get_time_stamp(long mCppObj);

    private native static int get_timer_trigger(long mCppObj);

}
