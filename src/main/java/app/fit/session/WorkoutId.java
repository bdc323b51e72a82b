/*
 * Identifies a workout by an app token and a workout number, with equality and hashing based on
 * both. It converts to and from a "token:number" string and round-trips through a Bundle stored
 * under prefixed keys. putInIntent and fromIntent wrap that bundle in an Intent extra whose key is
 * also used as the prefix.
 */
package app.fit.session;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.TypeConverter;

public class WorkoutId {

	@NonNull
	private final static String TAG = "StdWorkoutId";
	
	@NonNull
	private final String appToken;
	
	private final int workoutNum;
	
	public WorkoutId(@NonNull String appToken, int workoutNum) {
		this.appToken = appToken;
		this.workoutNum = workoutNum;
	}
	
	@Nullable
	public static WorkoutId fromBundle(@NonNull Bundle b, @NonNull String prefix) {
		// Keys are built from the prefix, so several ids can share one bundle without clashing.
		String appToken = b.getString(prefix + ".StdWorkoutId.appToken", null);
		if (appToken == null) {
			return null;
		}
		
		int summaryNum = b.getInt(prefix + ".StdWorkoutId.workoutNum", -1);
		// -1 is the missing marker, so an id whose workoutNum is -1 cannot be restored this way.
		if (summaryNum == -1) {
			return null;
		}
		
		return new WorkoutId(appToken, summaryNum);
	}
	
	@Nullable
	public static WorkoutId fromCloudSummaryToken(@NonNull String cloudToken) {
		// For example, "abc:42" gives token "abc" and number 42. A token that itself contains ':'
		// yields more than two parts and is rejected.
		String[] split = cloudToken.split(":");
		if (split.length != 2) {
			Log2.error(TAG, "fromCloudSummaryToken invalid cloudSummaryToken", cloudToken);
			return null;
		}
		
		Integer workoutId = TypeConverter.parseInteger(split[1]);
		
		// A non-numeric number part is logged and yields null.
		if (workoutId == null) {
			Log2.error(TAG, "fromCloudSummaryToken invalid cloudSummaryToken", cloudToken);
			return null;
		}

		return new WorkoutId(split[0], workoutId);
	}
	
	@Nullable
	public static WorkoutId fromIntent(@NonNull Intent intent, @NonNull String prefix) {
		// The extra's key doubles as the key prefix inside the bundle, matching how putInIntent
		// writes it.
		Bundle b = intent.getBundleExtra(prefix);
		return b == null ? null : fromBundle(b, prefix);
	}
	
	@NonNull
	public String getAppToken() {
		return appToken;
	}
	
	@NonNull
	public String toSummaryKey() {
		// Uses the same "token:number" form that fromCloudSummaryToken parses.
		return getAppToken() + ":" + getWorkoutNum();
	}
	
	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) {
			return true;
        }
		
		if (obj == null || WorkoutId.class != obj.getClass()) {
			return false;
		}
		WorkoutId that = (WorkoutId) obj;
		if (this.workoutNum != that.workoutNum) {
			return false;
		}
		if (this.appToken.equals(that.appToken)) {
			return true;
		}
		return false;
	}
	
	@NonNull
	public String getToken() {
		return appToken;
	}
	
	@androidx.annotation.AnyThread
	public int getWorkoutNum() {
		return workoutNum;
	}
	
	public boolean hasAppToken(@NonNull String appToken) {
		return this.appToken.equals(appToken);
	}
	
	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, so equal ids hash alike.
		return 31 * this.appToken.hashCode() + this.workoutNum;
	}

	public void saveToBundle(@NonNull Bundle b, @NonNull String prefix) {
		b.putString(prefix + ".StdWorkoutId.appToken", appToken);
		b.putInt(prefix + ".StdWorkoutId.workoutNum", workoutNum);
	}
	
	public void putInIntent(@NonNull Intent intent, @NonNull String key) {
		Bundle b = new Bundle();
		saveToBundle(b, key);
		// The bundle is stored under key, and the same key is used as its prefix, which fromIntent
		// relies on.
		intent.putExtra(key, b);
	}
	
	@NonNull
	@Override
	public String toString() {
		return appToken + ":" + workoutNum;
	}
}
