/*
 * Keeps a manager in one of three states (foreground, background or pre-background) and turns
 * start and stop calls into state changes with entry and exit hooks. Each state is an object whose
 * handleEvent decides the next state. transitionTo swaps the state atomically, then sends
 * STATE_EXIT to the old state and STATE_ENTRY to the new one. A new manager begins in
 * pre-background with a 5 second delay, after which a posted GO_TO_BACKGROUND moves it to
 * background unless a start arrives first. Starting moves it to foreground, and stopping from
 * foreground returns it to pre-background for getPreBackgroundDelay seconds.
 */
package com.ralrevio.support.managers;

import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.env.NamedHandler;
import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicReference;

public abstract class StdStateManager extends StdManager {

    /**
     * Null only until the constructor's first transition; getCurrentState relies on that.
     */
    @NonNull
    private final AtomicReference<BaseState> state = new AtomicReference<>(null);

    protected StdStateManager(@NonNull Context context) {
        super(context);
        // Runs during construction, so getLogTag is called before the subclass constructor body
        // has run.
        transitionTo(new PreBackgroundState(5));
    }

    @NonNull
    private BaseState getCurrentState() {
        return state.get();
    }

    /**
     * The exit event runs after the new state is already current, so anything called from
     * STATE_EXIT sees the new state through getCurrentState. For example, going from foreground to
     * pre-background runs onExitForeground first, then the pre-background state posts its delayed
     * GO_TO_BACKGROUND.
     */
    private void transitionTo(@NonNull BaseState newState) {
        final BaseState prevState = this.state.getAndSet(newState);
        Log2.debug(getLogTag(), "gotoState", prevState, ">>", newState);
        if (prevState != null) {
            prevState.handleEvent(ManagerEvent.STATE_EXIT);
        }
        newState.handleEvent(ManagerEvent.STATE_ENTRY);
    }

    //
    // StdManager
    //

    @CallSuper
    @Override
    protected final void onStart3() {
        getCurrentState().handleEvent(ManagerEvent.MANAGER_START);
    }

    @CallSuper
    @Override
    protected final void onStop() {
        getCurrentState().handleEvent(ManagerEvent.MANAGER_STOP);
    }

    //
    // PUBLIC API
    //

    protected int getCurrentStateId() {
        return getCurrentState().getStateId();
    }

    /**
     * In pre-background this moves to background at once; in foreground it is logged as
     * unexpected; in background it is ignored.
     */
    protected final void goToBackground() {
        Log2.verbose(getLogTag(), "goToBackground");
        getCurrentState().handleEvent(ManagerEvent.GO_TO_BACKGROUND);
    }

    //
    // SUBCLASS HOOKS
    //

    protected abstract void onEnterForeground();

    protected abstract void onExitForeground();

    protected abstract void onEnterBackground();

    protected abstract void onExitBackground();

    /**
     * Seconds, multiplied by 1000 when posted; it is used after each stop from foreground, not for
     * the initial state.
     */
    protected int getPreBackgroundDelay() {
        return 1; // auto transition to background state after 1 second
    }

    //
    // INTERNAL
    //

    static class ManagerEvent {
        /**
         * Event codes sent to the current state; STATE_EXIT and STATE_ENTRY come only from
         * transitionTo.
         */
        final static int MANAGER_START = 0;
        final static int MANAGER_STOP = 1;
        final static int STATE_EXIT = 2;
        final static int STATE_ENTRY = 3;
        final static int GO_TO_BACKGROUND = 4;

        /**
         * Used in unexpected-event logs; values outside the set print as UNKNOWN_ followed by the
         * number.
         */
        @NonNull
        static String nameOf(@ManagerEventDef int value) {
            switch (value) {
                case GO_TO_BACKGROUND:
                    return "GO_TO_BACKGROUND";
                case MANAGER_START:
                    return "MANAGER_START";
                case MANAGER_STOP:
                    return "MANAGER_STOP";
                case STATE_ENTRY:
                    return "STATE_ENTRY";
                case STATE_EXIT:
                    return "STATE_EXIT";
                default:
                    return "UNKNOWN_" + value;
            }
        }

        @IntDef({MANAGER_START, MANAGER_STOP, STATE_EXIT, STATE_ENTRY, GO_TO_BACKGROUND})
        @Retention(RetentionPolicy.SOURCE)
        public @interface ManagerEventDef {
        }
    }

    /**
     * State ids returned by getCurrentStateId.
     */
    public static class ManagerStates {
        public final static int FOREGROUND = 0;
        public final static int BACKGROUND = 1;
        public final static int PRE_BACKGROUND = 2;

        @NonNull
        public static String nameOf(@ManagerStateDef int value) {
            switch (value) {
                case FOREGROUND:
                    return "FOREGROUND";
                case BACKGROUND:
                    return "BACKGROUND";
                case PRE_BACKGROUND:
                    return "PRE_BACKGROUND";
                default:
                    return "UNKNOWN_" + value;
            }
        }

        @IntDef({FOREGROUND, BACKGROUND, PRE_BACKGROUND})
        @Retention(RetentionPolicy.SOURCE)
        public @interface ManagerStateDef {
        }
    }

    private abstract class BaseState {

        abstract void handleEvent(@ManagerEvent.ManagerEventDef int event);

        abstract int getStateId();

        @NonNull
        public abstract String toString();

        /**
         * Logs an error naming the event and the state; it does not change the state.
         */
        void onUnhandledEvent(@ManagerEvent.ManagerEventDef int event) {
            Log2.errorUnexpected(getLogTag(), "handleEvent unexpected", ManagerEvent.nameOf(event), "in", this);
        }
    }

    private class PreBackgroundState extends BaseState {

        /**
         * Each pre-background state owns its own handler, so clearing it on exit cancels only this
         * state's pending timer.
         */
        @NonNull
        final NamedHandler handler = new NamedHandler(getLogTag());

        final int delaySeconds;

        PreBackgroundState(int delaySec) {
            this.delaySeconds = delaySec;
        }

        @Override
        void handleEvent(@ManagerEvent.ManagerEventDef int event) {
            switch (event) {
                case ManagerEvent.MANAGER_START:
                    transitionTo(new ForegroundState());
                    break;
                // A stop that arrives without a start is logged as unexpected but still moves the
                // manager to background.
                case ManagerEvent.MANAGER_STOP:
                    onUnhandledEvent(event);
                    transitionTo(new BackgroundState());
                    break;
                case ManagerEvent.STATE_ENTRY:
                    // Posts delaySeconds times 1000 ms, e.g. 1 second becomes 1000 ms; the event
                    // goes to getCurrentState rather than to this object.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getCurrentState().handleEvent(ManagerEvent.GO_TO_BACKGROUND);
                        }
                    }, delaySeconds * 1000);
                    break;
                case ManagerEvent.STATE_EXIT:
                    // Cancels the timer, so a start before the delay ends leaves no stray
                    // GO_TO_BACKGROUND behind.
                    handler.removeCallbacksAndMessages(null);
                    break;
                case ManagerEvent.GO_TO_BACKGROUND:
                    transitionTo(new BackgroundState());
                    break;
            }
        }

        @Override
        int getStateId() {
            return ManagerStates.PRE_BACKGROUND;
        }

        @NonNull
        @Override
        public String toString() {
            return "PreBackground";
        }
    }

    private class ForegroundState extends BaseState {

        @Override
        void handleEvent(@ManagerEvent.ManagerEventDef int event) {
            switch (event) {
                case ManagerEvent.MANAGER_START:
                    onUnhandledEvent(event);
                    break;
                // Stopping from foreground waits getPreBackgroundDelay seconds (1 by default)
                // before onEnterBackground; a start during that wait returns to foreground without
                // ever entering background.
                case ManagerEvent.MANAGER_STOP:
                    transitionTo(new PreBackgroundState(getPreBackgroundDelay()));
                    break;
                case ManagerEvent.STATE_ENTRY:
                    onEnterForeground();
                    break;
                case ManagerEvent.STATE_EXIT:
                    onExitForeground();
                    break;
                case ManagerEvent.GO_TO_BACKGROUND:
                    onUnhandledEvent(event);
                    break;
            }
        }

        @Override
        int getStateId() {
            return ManagerStates.FOREGROUND;
        }

        @NonNull
        @Override
        public String toString() {
            return "Foreground";
        }

    }

    private class BackgroundState extends BaseState {

        private BackgroundState() {
        }

        @Override
        void handleEvent(@ManagerEvent.ManagerEventDef int event) {
            // GO_TO_BACKGROUND has no case here, so it is ignored without logging.
            switch (event) {
                case ManagerEvent.MANAGER_START:
                    transitionTo(new ForegroundState());
                    break;
                case ManagerEvent.MANAGER_STOP:
                    onUnhandledEvent(event);
                    break;
                case ManagerEvent.STATE_ENTRY:
                    onEnterBackground();
                    break;
                case ManagerEvent.STATE_EXIT:
                    onExitBackground();
                    break;
            }
        }

        @Override
        int getStateId() {
            return ManagerStates.BACKGROUND;
        }

        @NonNull
        @Override
        public String toString() {
            return "Background";
        }
    }
}
