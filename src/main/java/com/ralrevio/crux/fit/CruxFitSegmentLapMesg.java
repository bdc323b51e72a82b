/*
 * Exposes one segment lap record held by a native handle. Each getter reads a named field through
 * CruxFitMesgs and maps FIT invalid sentinels to null. The start time is turned into Unix
 * milliseconds and the timer time into seconds.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public class CruxFitSegmentLapMesg extends CruxObject implements ICruxFitSegmentLapMesg {
	@NonNull
	private static final String TAG = "CruxFitSegmentLapMesg";

	public CruxFitSegmentLapMesg(long cppObj) {
		initCppObj(cppObj);
	}

	@Override
	protected void onDestroyCppObj(long cppObj) {
		crux_free(mCppObj);
	}

	@Override
	@Nullable
	public String getName() {
		return get_name(mCppObj);
	}
	@Override
	@Nullable
	public Long getStartTimeMs() {
		// FIT seconds become Unix milliseconds: raw 1000 gives 1000 * 1000 + DATE_TIME_OFFSET =
		// 631066600000, and a raw value equal to INVALID_DATE_TIME gives null.
		return CruxFitValid.validTimestampToTimeMs(get_start_time(mCppObj));
	}
	@Override
	@Nullable
	public Float getTotalTimerTime() {
		// The raw field is in milliseconds and is divided by 1000, so raw 90500 reads as 90.5
		// seconds.
		return CruxFitValid.uint32(get_total_timer(mCppObj), 1000);
	}
	@Override
	@Nullable
	public String getUuid() {
		return get_uuid(mCppObj);
	}

	@NonNull
	@Override
	protected String TAG() {
		return TAG;
	}

	private static String get_name(long cppObj) {
	    return CruxFitMesgs.string(cppObj, "name");
	}
	private static long get_start_time(long cppObj) {
	    return CruxFitMesgs.u32(cppObj, "start_time");
	}
	private static long get_total_timer(long cppObj) {
	    return CruxFitMesgs.u32(cppObj, "total_timer_time");
	}
	private static String get_uuid(long cppObj) {
	    return CruxFitMesgs.string(cppObj, "uuid");
	}
}
