/*
 * Simulates a hardware media button press by sending a key-down and then a key-up event through
 * the system AudioManager, so the app currently handling media keys toggles playback or skips to
 * the next track. Both senders check isSupported first, and on older API levels they only log an
 * error and return false.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;

import app.log.PrefixLogger;

public class MusicControl {

    private static final PrefixLogger log = new PrefixLogger("MusicControl");

    /**
     * AudioManager.dispatchMediaKeyEvent, used by both senders, exists only from API level 19 on.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean sendPlayPause(Context context) {
        if (isSupported()) {
            log.info("sendPlayPause");
            final AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The press is stamped one millisecond in the past so that the key-up, one millisecond
            // later, is not in the future: an uptime of 1000 gives a down time of 999 and an up
            // time of 1000.
            long eventtime = SystemClock.uptimeMillis() - 1;

            final KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
            mAudioManager.dispatchMediaKeyEvent(downEvent);
            // The key-up must come after the key-down and carry the same key code for the pair to
            // read as a single press.
            eventtime++;

            final KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
            mAudioManager.dispatchMediaKeyEvent(upEvent);

            return true;
        } else {
            log.error("sendPlayPause not available on SDK 18 or below");
            return false;
        }
    }

    public static boolean sendSkip(Context context) {
        if (isSupported()) {
            log.info("sendSkip");
            final AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            long eventtime = SystemClock.uptimeMillis() - 1;

            final KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
            mAudioManager.dispatchMediaKeyEvent(downEvent);
            eventtime++;

            final KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
            mAudioManager.dispatchMediaKeyEvent(upEvent);

            return true;
        } else {
            log.error("sendSkip not available on SDK 18 or below");
            return false;
        }
    }
}
