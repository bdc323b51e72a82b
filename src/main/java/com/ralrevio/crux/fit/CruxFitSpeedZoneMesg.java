/*
 * Reads one speed zone entry from a native message handle: a scaled upper bound, an index and a
 * name, each looked up by field name through CruxFitMesgs.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

class CruxFitSpeedZoneMesg extends CruxObject implements ICruxFitSpeedZoneMesg {
	@NonNull
	private static final String TAG = "CruxFitSpeedZoneMesg";

	public CruxFitSpeedZoneMesg(long cppObj) {
		initCppObj(cppObj);
	}

	@Override
	protected void onDestroyCppObj(long cppObj) {
		crux_free(mCppObj);
	}

	@Override
	public Float getHighValue() {
		// The upper bound is in thousandths: raw 12500 gives 12.5, and INVALID_UINT16 gives null.
		return CruxFitValid.uint16(get_high_value(mCppObj), 1000, 0);
	}

	@Override
	public Integer getMessageIndex() {
		// Returned unscaled, and null when the raw value equals INVALID_UINT16.
		return CruxFitValid.uint16(get_message_index(mCppObj));
	}

	@Override
	public String getName() {
		return get_name(mCppObj);
	}

	@NonNull
	@Override
	protected String TAG() {
		return TAG;
	}

	// Native method declarations
	private static int get_high_value(long cppObj) {
	    return CruxFitMesgs.u16(cppObj, "high_value");
	}
	private static int get_message_index(long cppObj) {
	    return CruxFitMesgs.u16(cppObj, "message_index");
	}
	private static String get_name(long cppObj) {
	    return CruxFitMesgs.string(cppObj, "name");
	}
}
