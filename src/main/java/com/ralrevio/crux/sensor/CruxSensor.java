/*
 * Wraps one connected sensor around a decoding core, a CruxSensorCore kept in CruxPeers under a
 * long handle. Raw ANT or Bluetooth LE packets go to that core, which is handed this object so it
 * can answer through the putCruxResponse* methods with a CallbackId. One decoded reading arrives
 * as several puts in a row: the integer and long puts store the data type, up time and delta in
 * fields, and the matching double put builds an InstantPacket, DeltaPacket or RateAccumPacket for
 * the Parent. Sensor events and requests for a definition's value come through
 * putCruxResponseDouble4, and outgoing ANT or BLE data comes through putCruxResponseBytes. The
 * private lower-case methods carry out each public call on the core, taking the handle from
 * initCppObj as their first argument.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util2.KeyedMapImpl;
import hardware.connector.DeviceStatus;
import app.device.api.SpeedSensor;
import app.device.api.DeviceInfoKey;
import app.device.api.TrackControl;
import app.packet.Packet;
import com.app.device.packet.crux.DeltaPacket;
import com.app.device.packet.crux.InstantPacket;
import com.app.device.packet.crux.RateAccumPacket;
import battery.status.BatteryStatePacket;
import battery.status.BatteryPercentPacket;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.data_types.CruxBikeRadarTarget;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnValue;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.crux.track.CruxTrackCfg;
import com.ralrevio.crux.track.CruxWorkoutStateEventType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

/**
 * Holds the Crux wrapper for a connected sensor.
 */
public class CruxSensor extends CruxObject {

    private static final String TAG = "CruxSensor";

    /**
     * Given to the core when it is created and returned by getSensorId. It is fixed for the life
     * of the object.
     */
    private final int mSensorId;

    /**
     * Given to the core at creation, and passed again with every ANT packet in addPacketAnt.
     */
    private final int mAntSensorType;

    /**
     * Not final and visible in the package. The core receives only the getCObj handle that was
     * passed at construction.
     */
    @NonNull
    CruxTrackCfg mCruxTrackCfg;

    /**
     * Receives every packet, event and outgoing ANT or BLE request produced by the put callbacks.
     */
    @NonNull
    private final CruxSensor.Parent mParent;

    /**
     * This field and the ones below it gather the parts of one decoded reading: the integer and
     * long puts set them, and the matching double put reads them. None of them is ever cleared, so
     * each keeps its last value until its id is put again. A null here means the type code was
     * unknown to CruxDataType.fromCode or was never sent; ON_INSTANT_DATA_VALUE then logs an error
     * and drops the value.
     */
    @Nullable
    private CruxDataType mInstantDataType; // only valid during putCruxResponseDouble

    /**
     * Set by ON_INSTANT_DATA_UP_TIME_MS. An instant value that arrives without a new time is
     * stamped with the previous time.
     */
    private long mInstantUpTimeMs; // only valid during putCruxResponseDouble

    @Nullable
    private CruxDataType mAccumDataType; // only valid during putCruxResponseDouble

    /**
     * Set by ON_ACCUM_DATA_UP_TIME_MS and read when ON_ACCUM_DATA_VALUE builds the DeltaPacket.
     */
    private long mAccumUpTimeMs; // only valid during putCruxResponseDouble

    /**
     * Set by ON_ACCUM_DATA_DELTA_MS. It is the span that the accumulated value covers in the
     * DeltaPacket.
     */
    private long mAccumDeltaMs; // only valid during putCruxResponseDouble

    /**
     * This field and mRateAccumAccumDataType must both be non-null for
     * ON_RATE_ACCUM_DATA_ACCUM_VALUE to emit a packet.
     */
    @Nullable
    private CruxDataType mRateAccumRateDataType;// only valid during putCruxResponseDouble

    @Nullable
    private CruxDataType mRateAccumAccumDataType;// only valid during putCruxResponseDouble

    /**
     * Set by ON_RATE_ACCUM_DATA_UP_TIME_MS. It stamps the whole RateAccumPacket, not only its
     * rate.
     */
    private long mRateAccumRateUpTimeMs; // only valid during putCruxResponseDouble

    private long mRateAccumRateDeltaMs; // only valid during putCruxResponseDouble

    /**
     * Holds the rate from ON_RATE_ACCUM_DATA_RATE_VALUE until the accumulated value arrives. The
     * rate must be put first, or the packet carries the previous rate.
     */
    private double mRateAccumRateValue; // only valid during putCruxResponseDouble

    /**
     * Answers ON_CRUX_DEFN_GET_VALUE requests. Until setCruxCapabilityCallback is called, each
     * such request is answered with state 4 and a zero value.
     */
    @Nullable
    private TrackControl.DefnResolver mCruxCapabilityCallback;

    /**
     * create_cpp_obj reads mSensorId and mAntSensorType, so both must be assigned before the
     * initCppObj call. The TAG parameter hides the class constant and is passed only to
     * create_cpp_obj.
     */
    public CruxSensor(@NonNull String TAG, int antSensorType, @NonNull CruxTrackCfg cruxTrackCfg,
              int sensorId, @NonNull Parent parent) {
        mAntSensorType = antSensorType;
        mCruxTrackCfg = cruxTrackCfg;
        mSensorId = sensorId;
        mParent = parent;
        initCppObj(create_cpp_obj(TAG, cruxTrackCfg.getCObj(), mSensorId, mAntSensorType));
    }

    /**
     * Hands the whole array to the core along with the stored ANT type. It returns the core's
     * result unchanged.
     */
    public int addPacketAnt(long timestampMs, @NonNull byte[] packet) {
        return add_packet_ant(mCppObj, mAntSensorType, timestampMs, packet, packet.length);
    }

    /**
     * Works like the ANT path, but passes the packet's index instead of the device type and
     * returns nothing.
     */
    public void addPacketBtle(long timestampMs, int packetIndex, @NonNull byte[] packet) {
        add_packet_btle(mCppObj, timestampMs, packetIndex, packet, packet.length);
    }

    @Nullable
    public TrackControl.DefnResolver getCruxCapabilityCallback() {
        return mCruxCapabilityCallback;
    }

    @NonNull
    public CruxTrackCfg getCruxTrackCfg() {
        return mCruxTrackCfg;
    }

    /**
     * No request id is answered here. With no callback it logs an error, otherwise it reports the
     * id through Log2.assertFail; both paths return 0.
     */
    @Override
    public double getJavaDouble(int requestId) {
        if (mCruxCapabilityCallback == null) {
            Log2.error(TAG, "getJavaDouble no callback requestId=", requestId);
            return 0;
        }

        Log2.assertFail(requestId);
        return 0;
    }

    public int getSensorId() {
        return mSensorId;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * Read through get_value_double; see CruxSensorGetValueId for the ids that give values other
     * than 0.
     */
    public double getValueDouble(int sensorGetValueId) {
        return get_value_double(mCppObj, sensorGetValueId);
    }

    /**
     * Truncates the double from get_value_double, so a RADAR_DEVICE_STATE of 1.0 gives 1.
     */
    public int getValueInt(int sensorGetValueId) {
        return get_value_int(mCppObj, sensorGetValueId);
    }

    /**
     * Returns the core's manualZeroOffset field as it stands.
     */
    public int manualzero_getManualZeroCalibrationResult() {
        return get_manual_zero_calibration_result(mCppObj);
    }

    /**
     * A null timestamp is replaced with the current up time. The boolean returned is the core's
     * answer to startManualZero.
     */
    public boolean manualzero_sendStartManualZeroCalibration(@Nullable Long timestampMs) {
        if (timestampMs == null) {
            timestampMs = TimePeriod.upTimeMs();
        }
        return send_start_manual_zero_calibration(mCppObj, timestampMs);
    }

    /**
     * Uses wall-clock time from TimeInstant, whereas the other calls use TimePeriod up time.
     */
    public void moxy_handleWorkoutEventChanged(int workoutEvent) {
        moxy_on_workout_event_changed(mCppObj, TimeInstant.currentMillis(), workoutEvent);
    }

    public void moxy_setUtcTime() {
        moxy_set_utc_time_ms(mCppObj, TimeInstant.currentMillis());
    }

    /**
     * Inform the sensor that time has passed.
     */
    public void onPoll() {
        on_poll(mCppObj, TimePeriod.upTimeMs());
    }

    /**
     * The caller supplies the up time. It must be on the same clock as the up time stored by
     * spindown_startSpindown, because on_poll subtracts one from the other.
     */
    public void onPoll(long upTimeMs) {
        on_poll(mCppObj, upTimeMs);
    }

    /**
     * Clears the core's last wheel and crank readings whatever the value of sensorCfg.
     */
    public void onSensorCfgChanged(int sensorCfg) {
        on_sensor_cfg_changed(mCppObj, sensorCfg);
    }

    /**
     * Stamped with the current up time. In the handler, only a STARTED event changes the core.
     */
    public void onWorkoutStateChanged(int oldState, int newState, int event) {
        on_workout_state_changed(mCppObj, TimePeriod.upTimeMs(), oldState, newState, event);
    }

    /**
     * Both ANT ids forward the data to onSendAntAckData, with event 0 for acknowledged data and 1
     * for broadcast data. Every other id, including other CallbackIds, is taken as a BLE index: a
     * non-empty array means a write and an empty one means a read. The Parent's boolean results
     * are dropped, and 0 is always returned.
     */
    @Override
    public int putCruxResponseBytes(int requestId, @Nullable String debugMsg, @NonNull byte[] data) {
        switch (requestId) {
            case CruxSensor.CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA:
                mParent.onSendAntAckData(data, 0);
                break;
            case CruxSensor.CallbackId.ON_SENSOR_SEND_ANT_BROADCAST_DATA:
                mParent.onSendAntAckData(data, 1);
                break;
            default:
                if (data.length > 0) { // write
                    mParent.onSendBtleWriteData(requestId, data);
                } else { // read
                    mParent.onSendBtleReadData(requestId);
                }
                break;
        }
        return 0;
    }

    @Override
    public int putCruxResponseDouble(int requestId, @Nullable String debugMsg, double value) {
        switch (requestId) {
            case CallbackId.ON_INSTANT_DATA_VALUE: {
                if (mInstantDataType == null) {
                    Log2.error(TAG, "putCruxResponseDouble mInstantDataType is null");
                } else {
                    mParent.onPacket(new InstantPacket(mInstantDataType, mInstantUpTimeMs, value));
                }
                return 0;
            }
            case CallbackId.ON_ACCUM_DATA_VALUE: {
                if (mAccumDataType == null) {
                    Log2.error(TAG, "putCruxResponseDouble mAccumDataType is null");
                } else {
                    mParent.onPacket(new DeltaPacket(mAccumDataType, mAccumUpTimeMs, mAccumDeltaMs, value));
                }
                return 0;
            }
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE: {
                // The rate is only stored here; the packet is built when the accumulated value
                // follows.
                mRateAccumRateValue = value;
                return 0;
            }
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE: {
                if (mRateAccumRateDataType == null) {
                    Log2.error(TAG, "putCruxResponseDouble mRateAccumRateDataType is null");
                } else if (mRateAccumAccumDataType == null) {
                    Log2.error(TAG, "putCruxResponseDouble mRateAccumAccumDataType is null");
                } else {
                    // The packet takes the up time and delta put under the rate-accum ids, the
                    // stored rate, and this call's value as the accumulated value.
                    mParent.onPacket(new RateAccumPacket(mRateAccumRateUpTimeMs, mRateAccumRateDataType,
                            mRateAccumAccumDataType, mRateAccumRateValue, value, mRateAccumRateDeltaMs));
                }
                return 0;
            }
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE:
            case CallbackId.ON_INSTANT_DATA_UP_TIME_MS:
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE:
            case CallbackId.ON_ACCUM_DATA_DELTA_MS:
            case CallbackId.ON_ACCUM_DATA_UP_TIME_MS:
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE:
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE:
            case CallbackId.ON_RATE_ACCUM_DATA_UP_TIME_MS:
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS:
            case CallbackId.ON_SENSOR_EVENT_COMPLETE:
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA:
            case CallbackId.ON_SENSOR_SEND_ANT_BROADCAST_DATA:
            case CallbackId.ON_CRUX_DEFN_GET_VALUE:
                // these are not put using _double
                Log2.assertFail(requestId);
                return 0;
        }

        // An id that is not a CallbackId falls through to here and is ignored without any report.
        return 0;
    }

    @Override
    public int putCruxResponseDouble4(int requestId, double value1, double value2, double value3, double value4) {
        switch (requestId) {
            case CallbackId.ON_CRUX_DEFN_GET_VALUE: {
                int cruxDataTypeCode = (int) value1;
                int cruxAvgTypeCode = (int) value2;
                int cruxPeriodTypeCode = (int) value3;
                int periodValue = (int) value4;
                // Every path here answers the core through set_crux_defn_value. With no callback,
                // or with an unknown data type, the answer is state 4, up time 0 and value 0.
                if (mCruxCapabilityCallback == null) {
                    Log2.error(TAG, "onGetCruxDefnValue no callback");
                    set_crux_defn_value(mCppObj, 4, 0L, 0.0F);
                    return 0;
                }
                CruxDataType cruxDataType = CruxDataType.fromCode(cruxDataTypeCode);
                if (cruxDataType == null) {
                    Log2.error(TAG, "onGetCruxDefnValue bad cruxDataType", cruxDataTypeCode);
                    set_crux_defn_value(mCppObj, 4, 0L, 0.0F);
                    return 0;
                }
                // An unknown period code drops both the period and the averaging, so the
                // definition names only the data type. The average code is decoded only when a
                // period is present.
                CruxPeriodType cruxPeriodType = CruxPeriodType.fromCode(cruxPeriodTypeCode);
                CruxDefn cruxDefn;
                if (cruxPeriodType != null) {
                    CruxPeriodDefn cruxPeriodDefn = new CruxPeriodDefn(cruxPeriodType, periodValue);
                    cruxDefn = new CruxDefn(cruxDataType, null, CruxAvgType.fromCode(cruxAvgTypeCode),
                            cruxPeriodDefn, null);
                } else {
                    cruxDefn = new CruxDefn(cruxDataType, null, null, null, null);
                }
                // The resolver's state, up time and value are passed back. The value comes from
                // getValue(0.0) and is narrowed to float.
                CruxDefnValue cruxDefnValue = mCruxCapabilityCallback.resolve(cruxDefn);
                set_crux_defn_value(mCppObj, cruxDefnValue.getState(), cruxDefnValue.getUpTimeMs(),
                        (float) cruxDefnValue.getValue(0.0));
                return 0;
            }
            // value1 is the event type and value2 is its first argument. The plain types listed
            // first reach onCruxEvent with a null second argument, and unlisted types are dropped.
            case CallbackId.ON_SENSOR_EVENT_COMPLETE: {
                int eventType = (int) value1;
                switch (eventType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                        mParent.onCruxEvent(eventType, (int) value2, null);
                        return 0;
                    case 6: {
                        // arg 1 carries a single value, args 0 and 2 carry a keyed value
                        int arg1 = (int) value2;
                        // An arg1 of 1 carries a battery percent in value4, so 80.0 gives
                        // BatteryPercentPacket(80). Any arg1 other than 0, 1 or 2 is ignored.
                        if (arg1 == 1) {
                            mParent.onPacket(new BatteryPercentPacket((int) value4));
                            return 0;
                        }
                        if (arg1 != 0 && arg1 != 2) {
                            return 0;
                        }
                        int keyCode = (int) value3;
                        // keyCode 15 selects packet type 1 and every other key selects type 0. The
                        // DeviceInfoKey is always built with 0 as its second part.
                        int packetType = keyCode == 15 ? 1 : 0;
                        DeviceInfoKey componentKey = new DeviceInfoKey(keyCode, 0);
                        HashMap stateMap = new HashMap<>();
                        HashMap valueMap = new HashMap<>();
                        // An arg1 of 2 puts value4 as a float into the value map. An arg1 of 0
                        // decodes value4 into a BatteryLevel in the state map. Either way the
                        // packet carries one entry and one empty map.
                        if (arg1 == 2) {
                            valueMap.put(componentKey, (float) value4);
                        } else {
                            stateMap.put(componentKey, SpeedSensor.BatteryLevel.fromCode((int) value4));
                        }
                        mParent.onPacket(new BatteryStatePacket(packetType, new KeyedMapImpl<>(stateMap),
                                new KeyedMapImpl<>(valueMap)));
                        return 0;
                    }
                    case 9: {
                        // Only an arg1 of 0 is passed on, with value3 as the second argument.
                        int arg1 = (int) value2;
                        if (arg1 != 0) {
                            return 0;
                        }
                        mParent.onCruxEvent(eventType, arg1, (int) value3);
                        return 0;
                    }
                    case 12: {
                        int arg1 = (int) value2;
                        // An arg1 from 0 to 3 is passed on with value3 as the second argument; any
                        // other arg1 is dropped.
                        if (arg1 != 0 && arg1 != 1 && arg1 != 2 && arg1 != 3) {
                            return 0;
                        }
                        mParent.onCruxEvent(eventType, arg1, (int) value3);
                        return 0;
                    }
                }
                // Event types not listed above end here without any report.
                return 0;
            }
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE:
            case CallbackId.ON_INSTANT_DATA_UP_TIME_MS:
            case CallbackId.ON_INSTANT_DATA_VALUE:
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE:
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE:
            case CallbackId.ON_RATE_ACCUM_DATA_UP_TIME_MS:
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS:
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE:
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE:
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE:
            case CallbackId.ON_ACCUM_DATA_UP_TIME_MS:
            case CallbackId.ON_ACCUM_DATA_DELTA_MS:
            case CallbackId.ON_ACCUM_DATA_VALUE:
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA:
            case CallbackId.ON_SENSOR_SEND_ANT_BROADCAST_DATA:
                // these are not put using _double4
                Log2.assertFail(requestId);
                return 0;
        }

        return 0;
    }

    @Override
    public int putCruxResponseInteger(int requestId, @Nullable String debugMsg, int value) {
        switch (requestId) {
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE: {
                mInstantDataType = CruxDataType.fromCode(value);
                return 0;
            }
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE: {
                mAccumDataType = CruxDataType.fromCode(value);
                return 0;
            }
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE: {
                mRateAccumRateDataType = CruxDataType.fromCode(value);
                return 0;
            }
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE: {
                mRateAccumAccumDataType = CruxDataType.fromCode(value);
                return 0;
            }
            case CallbackId.ON_INSTANT_DATA_UP_TIME_MS:
            case CallbackId.ON_INSTANT_DATA_VALUE:
            case CallbackId.ON_ACCUM_DATA_UP_TIME_MS:
            case CallbackId.ON_ACCUM_DATA_DELTA_MS:
            case CallbackId.ON_ACCUM_DATA_VALUE:
            case CallbackId.ON_RATE_ACCUM_DATA_UP_TIME_MS:
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS:
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE:
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE:
            case CallbackId.ON_SENSOR_EVENT_COMPLETE:
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA:
            case CallbackId.ON_SENSOR_SEND_ANT_BROADCAST_DATA:
            case CallbackId.ON_CRUX_DEFN_GET_VALUE:
                // these are not put using _integer
                Log2.assertFail(requestId);
                return 0;
        }

        return 0;
    }

    @Override
    public int putCruxResponseLong(int requestId, @Nullable String debugMsg, long value) {
        switch (requestId) {
            case CallbackId.ON_INSTANT_DATA_UP_TIME_MS: {
                mInstantUpTimeMs = value;
                return 0;
            }
            case CallbackId.ON_ACCUM_DATA_UP_TIME_MS: {
                mAccumUpTimeMs = value;
                return 0;
            }
            case CallbackId.ON_ACCUM_DATA_DELTA_MS: {
                mAccumDeltaMs = value;
                return 0;
            }
            case CallbackId.ON_RATE_ACCUM_DATA_UP_TIME_MS: {
                mRateAccumRateUpTimeMs = value;
                return 0;
            }
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS: {
                mRateAccumRateDeltaMs = value;
                return 0;
            }
            case CallbackId.ON_INSTANT_DATA_VALUE:
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE:
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE:
            case CallbackId.ON_ACCUM_DATA_VALUE:
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE:
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE:
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE:
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE:
            case CallbackId.ON_SENSOR_EVENT_COMPLETE:
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA:
            case CallbackId.ON_SENSOR_SEND_ANT_BROADCAST_DATA:
            case CallbackId.ON_CRUX_DEFN_GET_VALUE:
                // these are not put using _long
                Log2.assertFail(requestId);
                return 0;
        }

        return 0;
    }

    @Override
    public int putCruxResponseVoid(int requestId, @Nullable String debugMsg) {
        switch (requestId) {
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE:
            case CallbackId.ON_INSTANT_DATA_UP_TIME_MS:
            case CallbackId.ON_INSTANT_DATA_VALUE:
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE:
            case CallbackId.ON_ACCUM_DATA_UP_TIME_MS:
            case CallbackId.ON_ACCUM_DATA_DELTA_MS:
            case CallbackId.ON_ACCUM_DATA_VALUE:
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE:
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE:
            case CallbackId.ON_RATE_ACCUM_DATA_UP_TIME_MS:
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS:
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE:
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE:
            case CallbackId.ON_SENSOR_EVENT_COMPLETE:
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA:
            case CallbackId.ON_SENSOR_SEND_ANT_BROADCAST_DATA:
            case CallbackId.ON_CRUX_DEFN_GET_VALUE:
                Log2.assertFail(requestId);
                return 0;
        }

        return 0;
    }

    public void radar_deregisterWakeLock(@NonNull String wakeLock) {
        radar_deregister_wake_lock(mCppObj, wakeLock);
    }

    /**
     * A handle of 0 from the core means there is no target at that index, and gives null. Any
     * other handle is wrapped in a new CruxBikeRadarTarget on each call.
     */
    @Nullable
    public CruxBikeRadarTarget radar_getBikeRadarTarget(int index) {
        long cppObj = radar_clone_target(mCppObj, index);
        if (cppObj != 0) {
            return new CruxBikeRadarTarget(cppObj);
        } else {
            return null;
        }
    }

    public void radar_registerWakeLock(@NonNull String wakeLock) {
        radar_register_wake_lock(mCppObj, wakeLock);
    }


    /**
     * Sets the core's shutdown flag, after which RADAR_DEVICE_STATE reads 0.
     */
    public void radar_requestShutdown() {
        radar_request_shutdown(mCppObj);
    }

    /**
     * Passes the state's code. set_connection_state raises an event only when the code differs
     * from the last one stored.
     */
    public void setConnectionState(@NonNull DeviceStatus.ConnectionState connectionState) {
        set_connection_state(mCppObj, TimePeriod.upTimeMs(), connectionState.getCode());
    }

    public void setCruxCapabilityCallback(@NonNull TrackControl.DefnResolver cruxCapabilityCallback) {
        mCruxCapabilityCallback = cruxCapabilityCallback;
    }

    public boolean spindown_abortSpindown() {
        return spindown_abort_spindown(mCppObj);
    }

    public float spindown_getTargetSpeedMps() {
        return spindown_get_target_speed_mps(mCppObj);
    }

    public boolean spindown_isInProgress() {
        return spindown_is_spindown_in_progress(mCppObj);
    }

    /**
     * The start is stamped with the current up time, which on_poll later measures against
     * SPINDOWN_TIMEOUT_MS.
     */
    public boolean spindown_startSpindown() {
        return spindown_send_start_spindown(mCppObj, TimePeriod.upTimeMs());
    }

    /**
     * Values given through trainer_setValue are only stored in the core's map; the boolean
     * returned is the core's result from applyTrainerValues.
     */
    public boolean trainer_applyValues() {
        return trainer_apply_values(mCppObj, TimePeriod.upTimeMs());
    }

    /**
     * Returns 0 for an id that was never set.
     */
    public float trainer_getValue(int trainerSetValueId) {
        return trainer_get_value(mCppObj, trainerSetValueId);
    }

    /**
     * Stores the value under its id, replacing any earlier one, and always returns true.
     */
    public boolean trainer_setValue(int trainerSetValueId, float trainerSetValueDouble) {
        return trainer_set_value(mCppObj, trainerSetValueId, trainerSetValueDouble);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    //////////////////////////////
    // Native Methods
    //////////////////////////////

    private double get_value_double(long sensor, int sensorGetValueId) {
        CruxSensorCore core = CruxSensorCore.of(sensor);
        // RADAR_DEVICE_STATE reads 0 after a shutdown request. Otherwise it reads 1 if the core
        // lists the RADAR capability and 0 if not. Every other id, including
        // NUMBER_TRAVEL_ASSIST_LEVELS_SUPPORTED, reads 0.
        switch (sensorGetValueId) {
            case CruxSensorGetValueId.RADAR_DEVICE_STATE:
                return core.radarShutdown ? 0 : core.capabilities.contains(CruxSensorCapabilityType.RADAR) ? 1 : 0;
            case CruxSensorGetValueId.RADAR_ERROR_CODE:
            case CruxSensorGetValueId.RADAR_ERROR_LEVEL:
                return 0;
            default:
                return 0;
        }
    }

    private int get_value_int(long sensor, int sensorGetValueId) {
        return (int) get_value_double(sensor, sensorGetValueId);
    }

    private int add_packet_ant(long sensor, int deviceType, long upTimeMs, @NonNull byte[] packet, int packetLn) {
        // The core gets this sensor so it can report what it decodes through the put methods.
        return CruxSensorCore.of(sensor).addPacketAnt(this, deviceType, upTimeMs, packet, packetLn);
    }

    private void add_packet_btle(long sensor, long upTimeMs, int packetIndex, @NonNull byte[] packet, int packetLn) {
        CruxSensorCore.of(sensor).addPacketBtle(this, upTimeMs, packetIndex, packet, packetLn);
    }

    private void moxy_set_utc_time_ms(long sensor, long utcMs) {
        // The core's decoders keep no clock of their own, so the time changes nothing.
    }

    private void moxy_on_workout_event_changed(long sensor, long utcMs, int workoutEvent) {
        // The core's decoders read the same whether a workout runs or not.
    }

    private void on_workout_state_changed(long sensor, long upTimeMs, int oldState, int newState, int event) {
        // CruxCapabilityProcessor hands on the old state, the new one and the event's type, in that order.
        // A workout's start makes the heart rate's calories again from the profile, as HeartrateProcessor does.
        if (event == CruxWorkoutStateEventType.STARTED) CruxSensorCore.of(sensor).heartRateCalories = null;
    }

    private void on_poll(long sensor, long upTimeMs) {
        // A spin down the trainer has not finished in time has failed.
        CruxSensorCore core = CruxSensorCore.of(sensor);
        // The test is strict, so exactly SPINDOWN_TIMEOUT_MS after the start has not yet timed
        // out. The flag is cleared before the event is raised, so a later poll does not report it
        // again. The event goes through putCruxResponseDouble4 as ON_SENSOR_EVENT_COMPLETE with
        // argument 2.
        if (core.spindownInProgress && upTimeMs - core.spindownStartMs > CruxSensorCore.SPINDOWN_TIMEOUT_MS) {
            core.spindownInProgress = false;
            putCruxResponseDouble4(CallbackId.ON_SENSOR_EVENT_COMPLETE, CruxSensorEventType.SPINDOWN, 2, 0, 0);
        }
    }

    private void on_sensor_cfg_changed(long sensor, int sensorCfg) {
        // A changed setting clears the counters, so the next reading starts afresh.
        CruxSensorCore core = CruxSensorCore.of(sensor);
        core.lastWheel = null;
        core.lastCrank = null;
    }

    private void radar_request_shutdown(long sensor) {
        CruxSensorCore.of(sensor).radarShutdown = true;
    }

    private void radar_deregister_wake_lock(long cppObj, @NonNull String wakeLock) {
        // Nothing in the core waits on the radar's wake locks.
    }

    private void radar_register_wake_lock(long cppObj, @NonNull String wakeLock) {
        // Nothing in the core waits on the radar's wake locks.
    }

    private long radar_clone_target(long sensor, int index) {
        return CruxSensorCore.of(sensor).cloneRadarTarget(index);
    }

    private boolean spindown_send_start_spindown(long cppObj, long upTimeMs) {
        // The start time is stored before startSpindown runs, so any later poll measures from this
        // call.
        CruxSensorCore.of(cppObj).spindownStartMs = upTimeMs;
        return CruxSensorCore.of(cppObj).startSpindown(this);
    }

    private float spindown_get_target_speed_mps(long cppObj) {
        return CruxSensorCore.of(cppObj).spindownTargetMps;
    }

    private boolean spindown_abort_spindown(long cppObj) {
        return CruxSensorCore.of(cppObj).abortSpindown(this);
    }

    private boolean spindown_is_spindown_in_progress(long cppObj) {
        return CruxSensorCore.of(cppObj).spindownInProgress;
    }

    private int get_manual_zero_calibration_result(long sensor) {
        return CruxSensorCore.of(sensor).manualZeroOffset;
    }

    private boolean send_start_manual_zero_calibration(long sensor, long upTimeMs) {
        return CruxSensorCore.of(sensor).startManualZero(this);
    }

    private float trainer_get_value(long trainer, int trainerSetValueId) {
        Float value = CruxSensorCore.of(trainer).trainerValues.get(trainerSetValueId);
        return value != null ? value : 0f;
    }

    private boolean trainer_set_value(long trainer, int trainerSetValueId, float trainerSetValueDouble) {
        CruxSensorCore.of(trainer).trainerValues.put(trainerSetValueId, trainerSetValueDouble);
        return true;
    }

    private boolean trainer_apply_values(long trainer, long upTimeMs) {
        return CruxSensorCore.of(trainer).applyTrainerValues(this);
    }

    private long create_cpp_obj(@NonNull String TAG, long cruxTrackCfg, int sensorId, int deviceType) {
        // The TAG is not kept. The long returned is the CruxPeers key that every CruxSensorCore.of
        // call looks up.
        return com.ralrevio.crux.CruxPeers.put(new CruxSensorCore(cruxTrackCfg, sensorId, deviceType));
    }

    private void destroy_cpp_obj(long sensorCfg) {
        // Called from onDestroyCppObj to release the CruxPeers entry for the handle.
        com.ralrevio.crux.CruxPeers.free(sensorCfg);
    }

    private void set_crux_defn_value(long sensor, int state, long lastRxUpTimeMs, float value) {
        // The answer to an ON_CRUX_DEFN_GET_VALUE request; the core's decoders make none.
    }

    private void set_connection_state(long sensor, long upTimeMs, int connectionState) {
        CruxSensorCore core = CruxSensorCore.of(sensor);
        // A repeated state is dropped, so setting the same state twice raises one event. A change
        // raises ON_SENSOR_EVENT_COMPLETE with the state's code as the first argument.
        if (core.connectionState == connectionState) return;
        core.connectionState = connectionState;
        putCruxResponseDouble4(CallbackId.ON_SENSOR_EVENT_COMPLETE, CruxSensorEventType.CONNECTION_STATE_CHANGED, connectionState, 0, 0);
    }

    ///////////////////////////////
    // Inner Types
    ///////////////////////////////

    public static interface Parent {

        /**
         * eventType and arg1 come from the first two doubles of ON_SENSOR_EVENT_COMPLETE. arg2 is
         * null for the plain types, and is the int from value3 for types 9 and 12.
         */
        void onCruxEvent(int eventType, int arg1, @Nullable Object arg2);

        void onPacket(@NonNull Packet packet);

        /**
         * event is 0 for acknowledged data and 1 for broadcast data; both kinds come through this
         * one method.
         */
        void onSendAntAckData(@NonNull byte[] data, int event);

        /**
         * index is the request id itself. CruxSensor does not use the returned boolean.
         */
        boolean onSendBtleReadData(int index);

        boolean onSendBtleWriteData(int index, @NonNull byte[] data);

    }

    /**
     * Callback ids that Cpp can use to send data to java + callbacks.
     */
    static class CallbackId {
        /**
         * Ids are grouped by packet kind, with gaps between the groups, and each id is handled by
         * the put method marked beside it. The numeric and void puts list the other ids under
         * Log2.assertFail. putCruxResponseBytes instead sends any id except the two ANT ids as BLE
         * data.
         */
        final static int ON_INSTANT_DATA_DATA_TYPE = 1;         // put using _integer
        final static int ON_INSTANT_DATA_UP_TIME_MS = 2;        // put using _long
        final static int ON_INSTANT_DATA_VALUE = 3;             // put using _double

        final static int ON_ACCUM_DATA_DATA_TYPE = 21;          // put using _integer
        final static int ON_ACCUM_DATA_UP_TIME_MS = 22;         // put using _long
        final static int ON_ACCUM_DATA_DELTA_MS = 23;           // put using _long
        final static int ON_ACCUM_DATA_VALUE = 24;              // put using _double

        final static int ON_RATE_ACCUM_DATA_RATE_DATA_TYPE = 11; // put using _integer
        final static int ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE = 12;// put using _integer
        final static int ON_RATE_ACCUM_DATA_UP_TIME_MS = 13;     // put using _long
        final static int ON_RATE_ACCUM_DATA_DELTA_MS = 14;       // put using _long
        final static int ON_RATE_ACCUM_DATA_RATE_VALUE = 15;     // put using _double
        final static int ON_RATE_ACCUM_DATA_ACCUM_VALUE = 16;    // put using _double

        final static int ON_SENSOR_EVENT_COMPLETE = 31;          // put using _double4
        final static int ON_SENSOR_SEND_ANT_ACK_DATA = 32;       // put using _bytes
        final static int ON_SENSOR_SEND_ANT_BROADCAST_DATA = 33; // put using _bytes

        final static int ON_CRUX_DEFN_GET_VALUE = 35;                // put using _double4

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ON_INSTANT_DATA_DATA_TYPE, ON_INSTANT_DATA_UP_TIME_MS, ON_INSTANT_DATA_VALUE,
                ON_ACCUM_DATA_DATA_TYPE, ON_ACCUM_DATA_UP_TIME_MS, ON_ACCUM_DATA_DELTA_MS, ON_ACCUM_DATA_VALUE,
                ON_RATE_ACCUM_DATA_RATE_DATA_TYPE, ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE, ON_RATE_ACCUM_DATA_UP_TIME_MS,
                ON_RATE_ACCUM_DATA_DELTA_MS, ON_RATE_ACCUM_DATA_RATE_VALUE, ON_RATE_ACCUM_DATA_ACCUM_VALUE, ON_SENSOR_EVENT_COMPLETE,
                ON_SENSOR_SEND_ANT_ACK_DATA, ON_SENSOR_SEND_ANT_BROADCAST_DATA, ON_CRUX_DEFN_GET_VALUE})
        @interface CallbackIdEnum {
        }

    }

    /**
     * Ids read by getValueDouble and getValueInt. Only RADAR_DEVICE_STATE can read other than 0 in
     * get_value_double.
     */
    public static class CruxSensorGetValueId {
        public static final int RADAR_DEVICE_STATE = 0;
        public static final int RADAR_ERROR_CODE = 1;
        public static final int RADAR_ERROR_LEVEL = 2;

        public static final int NUMBER_TRAVEL_ASSIST_LEVELS_SUPPORTED = 3;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({RADAR_DEVICE_STATE, RADAR_ERROR_CODE, RADAR_ERROR_LEVEL, NUMBER_TRAVEL_ASSIST_LEVELS_SUPPORTED,
        })
        @interface CruxSensorGetValueIdEnum {
        }

    }

}
