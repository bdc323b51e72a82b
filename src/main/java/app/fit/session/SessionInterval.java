/*
 * Tracks one stretch of a lap, active when historical is true and paused otherwise. Its start is
 * aligned to 1000 ms by MathUtils. While open, its end follows the owner's current time;
 * setEndTimeMs and close freeze it. Each of the active and paused durations is either the whole
 * span or zero, depending on the flag.
 */
package app.fit.session;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.util2.MathUtils;

class SessionInterval {

	public interface IntervalSource extends app.fit.session.DataAvgMinMaxSet.Provider, TimeStamped {
	}

	@NonNull
	private static final String LOG_TAG_INTERVAL = "StdSessionInterval";

	@NonNull
	private final IntervalSource    owner;

	private final long              startTimeMs;
	private boolean                 open;
	private long                    endTimeMs;

	private final boolean           historical;

	SessionInterval(@NonNull IntervalSource owner, boolean historical, long timeMs) {
		this.open = true;

		this.owner = owner;
		this.startTimeMs = MathUtils.floorToMultipleLong(timeMs, 1000);
		this.historical = historical;
	}

	void close() {
		open = false;
	}

	public long getActiveMs() {
		return historical ? getElapsedMs() : 0;
	}

	public long getTotalMs() {
		return getElapsedMs();
	}

	public long getPausedMs() {
		return historical ? 0 : getElapsedMs();
	}

	// Details /////////////////////////////////////////////////////////////

	long getElapsedMs() {
		return getEndTimeMs() - getStartTimeMs();
	}

	@NonNull
	@Override
	public String toString() {
		return "StdSessionInterval []";
	}

	long getEndTimeMs() {
		// After close this returns endTimeMs, which stays 0 if close ran without setEndTimeMs
		// first.
		return open ? owner.getTimeMs() : endTimeMs;
	}

	public long getStartTimeMs() {
		return startTimeMs;
	}

	/**
	 * Only open intervals accept an end time, so callers must set it before close.
	 */
	void setEndTimeMs(long endTimeMs) {
		if (open) {
			this.endTimeMs = endTimeMs;
		} else {
			Log2.e(LOG_TAG_INTERVAL, "setEndTimeMs try to set end time of historical interval");
		}
	}

	boolean isHistorical() {
		return historical;
	}

}
