/*
 * Wraps a native sport message and returns its sport and sub sport as raw enum codes from
 * CruxFitMesgs.enumCode. No sentinel mapping is applied.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

public class CruxFitSportMesg extends CruxObject implements ICruxFitSportMesg {
	@NonNull
	private static final String TAG = "CruxFitSportMesg";

	public CruxFitSportMesg(long cppObj) {
		initCppObj(cppObj);
	}

	@Override
	protected void onDestroyCppObj(long cppObj) {
		crux_free(mCppObj);
	}

	@Override
	public int getSportCode() {
		return get_sport(mCppObj);
	}

	@Override
	public int getSubSportCode() {
		return get_sub_sport(mCppObj);
	}

	@NonNull
	@Override
	protected String TAG() {
		return TAG;
	}

	@NonNull
	@Override
	public String toString() {
		// Codes are printed as is: sport 2 with sub sport 6 prints as CruxFitSportMesg [2-6].
		return "CruxFitSportMesg [" + getSportCode() + "-" + getSubSportCode() + "]";
	}

	// Native method declarations
	private static int get_sport(long cppObj) {
	    return CruxFitMesgs.enumCode(cppObj, "sport");
	}
	private static int get_sub_sport(long cppObj) {
	    return CruxFitMesgs.enumCode(cppObj, "sub_sport");
	}
}
