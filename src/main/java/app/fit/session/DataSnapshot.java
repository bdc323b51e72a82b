/*
 * Defines a point-in-time set of data values, looked up by data type through the inherited
 * provider methods, and tagged with a time, session and lap number and an active flag.
 * getDataTypes lists the types the snapshot holds, which lets a consumer such as
 * StdPeriodGen.addDataFrom copy each value. Matcher2 is a predicate for selecting snapshots.
 */
package app.fit.session;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderInstant;

import java.util.Set;

public interface DataSnapshot extends CruxDataTypeProviderInstant {

	// ===========================================================================================
	// Getters
	// ===========================================================================================
	
	long getTimeMs();
	
	int getSessionNum();
	
	int getLapNum();
	
	boolean isActive();

	// ===========================================================================================
	// DataTypeProviders
	// ===========================================================================================

	@NonNull
	Set<CruxDataType> getDataTypes();

	// ===========================================================================================
	// Matcher - match any snapshot that satisfies certain conditions
	// ===========================================================================================

	interface Matcher2 {

		/**
		 * Decides whether the given snapshot satisfies the matcher's condition for the given
		 * session number.
		 */
		boolean matches(int sessionNum, @NonNull DataSnapshot dataSnapshot);
	}
}
