package app.system;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import app.log.Log2;

/**
 * Helper to acquire/release a screen WakeLock.
 */
public class WakeLockHelper {

    /**
     * There is one lock for the whole process, with no counting. Repeated acquire calls share it,
     * and the first release frees it.
     */
    private static PowerManager.WakeLock wakeLock = null;

    @NonNull
    private static final String TAG = "BPowerWakeLock";

    /**
     * Acquire a PowerManager WakeLock that will ensure the device remains awake until {@link #release()} is invoked.
     * 
     * @param caller the caller.
     * 
     * @see PowerManager.WakeLock#acquire()
     * @see #release()
     */
    public static void acquire(@NonNull Context caller) {
        if (wakeLock == null) {
            Log2.info(TAG, "acquire acquiring PowerManager WakeLock");
            PowerManager powerManager = (PowerManager) caller.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // Screen-bright level plus ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock
                // is acquired.
                @SuppressWarnings("deprecation")
                int levelAndFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                
                wakeLock = powerManager.newWakeLock(levelAndFlags, "BSystemManager");
                // A null lock leaves the field null, so a later acquire tries again.
                if (wakeLock != null) {
                    // Acquired without a timeout, so it is held until release() is called.
                    wakeLock.acquire();
                } else {
                    Log2.error(TAG, "acquire newWakeLock FAILED");
                }
            } else {
                Log2.error(TAG, "acquire no PowerManager");
            }
        } else {
            Log2.info(TAG, "acquire already acquired");
        }
    }

    /**
     * Release a PowerManager WakeLock acquired by a previous invocation to {@link #acquire(Context)}.
     * 
     * @see #acquire(Context)
     * @see PowerManager.WakeLock#release()
     */
    public static void release() {
        if (wakeLock != null) {
            Log2.info(TAG, "release releasing PowerManager WakeLock");
            wakeLock.release();
            // Clearing the field lets the next acquire create a fresh lock and makes a second
            // release a no-op.
            wakeLock = null;
        } else {
            Log2.info(TAG, "release already released");
        }
    }
    
}
