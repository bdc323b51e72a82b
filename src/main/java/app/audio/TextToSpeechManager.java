/*
 * Manages one TextToSpeech engine tied to the manager lifecycle: onStart3 creates the engine and
 * attaches a broadcast receiver, and onStop shuts down both. Speech requests arrive either through
 * direct calls to speak and stopSpeaking or as broadcast intents, which the receiver maps onto
 * those same methods. Each speak call takes transient audio focus on the music stream. The focus
 * is given back when the engine reports that an utterance is done or has failed, when speaking is
 * stopped, or when the engine is released. The engine and the AudioManager live together in
 * TtsState, and every read or write of them locks that object, because lifecycle calls, engine
 * callbacks and broadcasts can arrive on different threads.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import app.log.LogFormat;
import app.log.PrefixLogger;
import app.receiver.SimpleReceiver;
import app.units.TimeInstant;

import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.HashMap;

/**
 * Wrapper for Android native TextToSpeech
 * <p>
 * Gains audio focus on speak.
 */
public class TextToSpeechManager extends StdManager {

    /**
     * Both fields are set together in requestTts and cleared together in releaseTts, so the audio
     * manager is non-null exactly while an engine exists.
     */
    private static class TtsState {
        AudioManager  audioManager;
        TextToSpeech  tts; // Non null means is initialised
    }

    @NonNull
    private static final String TAG = "StdTextToSpeechManager";
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Filled on the first getInstance call from StdApp.getManager and reused after that.
     */
    @SuppressLint("StaticFieldLeak")
    private static TextToSpeechManager instance;

    @NonNull
    public static TextToSpeechManager getInstance() {
        if (instance == null)
            instance = StdApp.getManager(TextToSpeechManager.class);
        return instance;
    }

    private final TtsState ttsState = new TtsState();

    /**
     * Focus changes are only logged; losing focus does not pause or stop speech.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    LOG.info("<< OnAudioFocusChangeListener onAudioFocusChange AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    LOG.info("<< OnAudioFocusChangeListener onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    LOG.info("<< OnAudioFocusChangeListener onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    LOG.info("<< OnAudioFocusChangeListener onAudioFocusChange AUDIOFOCUS_GAIN");
                    break;
            }
        }
    };

    public TextToSpeechManager(@NonNull Context ctx) {
        super(ctx);
    }

    /**
     * Does nothing when no audio manager is held, before requestTts or after releaseTts. Any
     * exception is logged and swallowed, so a focus failure cannot break stopping or releasing.
     */
    private void releaseAudioFocus() {
        LOG.info("releaseAudioFocus");
        try {
            synchronized (ttsState) {
                if (ttsState.audioManager != null) {
                    ttsState.audioManager.abandonAudioFocus(audioFocusListener);
                }
            }
        } catch (Exception ex) {
            LOG.error("releaseAudioFocus Exception", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * A second call after release only logs an error. The engine is stopped before it is shut down
     * so that queued speech is dropped first.
     */
    private void releaseTts() {
        synchronized (ttsState) {
            if (ttsState.tts == null) {
                LOG.error("releaseTts already released");
                return;
            }

            LOG.info("releaseTts");

            ttsState.tts.stop();
            ttsState.tts.shutdown();

            // Must run before audioManager is set to null below, otherwise releaseAudioFocus would
            // find no manager and focus would stay held. The lock is re-entrant, so the nested
            // synchronized block in releaseAudioFocus does not deadlock.
            releaseAudioFocus();

            ttsState.tts = null;
            ttsState.audioManager = null;
        }
    }

    /**
     * Transient focus on the music stream. It is given back on onDone, onError or stopSpeaking.
     */
    private void requestAudioFocus() {
        LOG.info("requestAudioFocus");
        try {
            synchronized (ttsState) {
                if (ttsState.audioManager != null) {
                    ttsState.audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            }
        } catch (Exception ex) {
            LOG.error("requestAudioFocus Exception", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Engine construction returns at once and initialisation finishes later in onInit, so speak
     * can find a non-null engine that is not yet ready. A second call while an engine exists only
     * logs an error.
     */
    private void requestTts() {
        synchronized (ttsState) {
            if (ttsState.tts != null) {
                LOG.error("requestTts already initialised");
                return;
            }

            LOG.info("requestTts");

            final Context context = getAppContext();

            ttsState.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            ttsState.tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    final boolean success = status == TextToSpeech.SUCCESS;
                    LOG.infoOrError(success, "<< OnInitListener onInit", LogFormat.okOrFailed(success));

                    synchronized (ttsState) {
                        // onInit can arrive after releaseTts has already cleared the engine; in
                        // that case no listener is attached.
                        if (ttsState.tts == null)
                            return;

                        // The progress listener is attached whether init succeeded or failed; the
                        // status only decides how the outcome is logged.
                        ttsState.tts.setOnUtteranceProgressListener(utteranceListener);
                    }
                }
            });
        }
    }

    /**
     * The engine is created before the receiver is attached, so broadcast speak requests find a
     * non-null engine from the start.
     */
    @CallSuper
    @Override
    protected void onStart3() {
        LOG.info("onStart");
        requestTts();
        receiver.attach(getAppContext());
    }

    @CallSuper
    @Override
    protected void onStop() {
        LOG.info("onStop");
        // Releases the engine and its audio focus first, then stops listening for broadcast
        // requests.
        releaseTts();
        receiver.detach();
    }

    /**
     * Speak
     *
     * @param msg to speak
     * @param clearQueue if true, speak immediately (interrupt current queue)
     */
    public void speak(@NonNull Object msg, boolean clearQueue) {
        final String text = LogFormat.toText(getAppContext(), msg);
        final TextToSpeech tts;

        // The engine reference is copied under the lock, and the rest of the call runs without
        // holding it.
        synchronized (ttsState) {
            tts = ttsState.tts;
        }

        if (tts == null) {
            LOG.error("speak not initialised", text, clearQueue);
            return;
        }

        LOG.info("speak", text, clearQueue);
        // Focus is taken for every utterance, including ones only added to the queue. It is
        // released by the progress listener on done or error.
        requestAudioFocus();

        // Request notification of onDone/onError
        final String audioUid = "Acme" + TimeInstant.currentMillis();
        HashMap<String, String> h = new HashMap<>();
        h.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, audioUid);

        // When clearQueue is true, QUEUE_FLUSH drops anything pending and speaks at once; when it
        // is false, QUEUE_ADD appends to the queue. Success means the engine accepted the request,
        // not that speech has finished.
        final boolean success = tts.speak(text, !clearQueue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, h) == TextToSpeech.SUCCESS;

        LOG.infoOrError(success, "speak", LogFormat.okOrFailed(success), text, clearQueue);
    }

    /**
     * Stops the current and queued speech and gives focus back under the lock; before start or
     * after stop it only logs an error.
     */
    public void stopSpeaking() {
        synchronized (ttsState) {
            if (ttsState.tts == null) {
                LOG.error("stopSpeaking not initialised");
                return;
            }

            LOG.info("stopSpeaking");
            ttsState.tts.stop();
            releaseAudioFocus();
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Every utterance that completes or fails returns audio focus; onStart only logs.
     */
    @NonNull
    private final UtteranceProgressListener utteranceListener = new UtteranceProgressListener() {
        @Override
        public void onDone(String utteranceId) {
            LOG.info("<< UtteranceProgressListener onDone", utteranceId);
            releaseAudioFocus();
        }

        @Override
        public void onError(String utteranceId) {
            LOG.error("<< UtteranceProgressListener onError", utteranceId);
            releaseAudioFocus();
        }

        @Override
        public void onStart(String utteranceId) {
            LOG.info("<< UtteranceProgressListener onStart", utteranceId);
        }
    };

    /**
     * Maps three broadcast actions onto the manager: SPEAK queues the "msg" extra, SPEAK_HI
     * flushes the queue and speaks the extra at once, and STOP_SPEAKING calls stopSpeaking.
     */
    @NonNull
    private final SimpleReceiver receiver = new SimpleReceiver() {

        static final String PACKAGE_PREFIX = "com.ralrevio.support.audio.StdTextToSpeechManager.";

        private static final String ACTION_SPEAK = PACKAGE_PREFIX + "SPEAK";

        private static final String ACTION_SPEAK_HI = PACKAGE_PREFIX + "SPEAK_HI";

        private static final String ACTION_STOP_SPEAKING = PACKAGE_PREFIX + "STOP_SPEAKING";

        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(ACTION_SPEAK);
            intentFilter.addAction(ACTION_SPEAK_HI);
            intentFilter.addAction(ACTION_STOP_SPEAKING);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent data) {
            LOG.warn("onReceive", action);
            switch (action) {
                case ACTION_SPEAK: {
                    final String msg = data.getStringExtra("msg");
                    // An intent without a "msg" string extra is ignored.
                    if (msg != null) {
                        speak(msg, false);
                    }
                    break;
                }
                case ACTION_SPEAK_HI: {
                    final String msg = data.getStringExtra("msg");
                    if (msg != null) {
                        speak(msg, true);
                    }
                    break;
                }
                case ACTION_STOP_SPEAKING:
                    // Qualified with the outer class so the call goes to the manager's method
                    // rather than to a member of the anonymous receiver.
                    TextToSpeechManager.this.stopSpeaking();
                    break;
            }
        }
    };

}
