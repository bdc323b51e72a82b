/*
 * Wraps one partial wake lock, created lazily from the system PowerManager on the first acquire
 * and reused afterwards. Every method locks the private holder object. setHeld calls back into
 * isHeld, acquire and release while holding that lock, which works because Java monitors are
 * reentrant.
 */
package app.ant.queue;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

public class PartialWakeLock {
	@NonNull
	private final WakeLockHolder wakeLockHolder = new WakeLockHolder();
	@NonNull
	private final String wakeLockName;
	@NonNull
	private final String logTag;

	public PartialWakeLock(@NonNull String wakeLockName) {
		this.wakeLockName = wakeLockName;
		this.logTag = "PowerPartialWakeLock-" + this.wakeLockName;
	}

	// ensures lock is held or released depending on heldState
	public void setHeld(@NonNull Context context, boolean heldState) {
		synchronized (wakeLockHolder) {
			if (isHeld() == heldState) {
				Log2.verbose(logTag, "acquire", heldState, "nothing to do");
			} else {
				if (heldState) {
					acquire(context);
				} else {
					release();
				}
			}
		}
	}

	/**
	 * Acquires only when the lock is not already held, so the platform lock, which is
	 * reference-counted by default, never holds more than one count and a single release frees it.
	 * If PowerManager or newWakeLock is unavailable, the holder stays null and the next call tries
	 * again.
	 */
	public boolean acquire(@NonNull Context context) {
		synchronized (wakeLockHolder) {
			if (wakeLockHolder.wakeLock == null) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (powerManager == null) {
					Log2.error(logTag, "acquire no PowerManager");
					return false;
				}
				wakeLockHolder.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockName);
				if (wakeLockHolder.wakeLock == null) {
					Log2.error(logTag, "acquire newWakeLock FAILED");
					return false;
				}
			}
			if (wakeLockHolder.wakeLock.isHeld()) {
				Log2.verbose(logTag, "acquire already acquired");
				return true;
			}
			Log2.info(logTag, "acquire");
			wakeLockHolder.wakeLock.acquire();
			return true;
		}
	}

	public boolean isHeld() {
		synchronized (wakeLockHolder) {
			return wakeLockHolder.wakeLock != null && wakeLockHolder.wakeLock.isHeld();
		}
	}

	/**
	 * Releasing before any acquire, or twice in a row, only logs and returns.
	 */
	public void release() {
		synchronized (wakeLockHolder) {
			if (wakeLockHolder.wakeLock == null) {
				Log2.warn(logTag, "release never acquired");
				return;
			}
			if (!wakeLockHolder.wakeLock.isHeld()) {
				Log2.verbose(logTag, "release already released");
				return;
			}
			Log2.info(logTag, "release");
			wakeLockHolder.wakeLock.release();
		}
	}


	private static class WakeLockHolder {
		@Nullable
		PowerManager.WakeLock wakeLock;
	}

}
