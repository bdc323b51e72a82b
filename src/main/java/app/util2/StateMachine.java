package app.util2;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.env.Poller;
import app.log.Log2;

/**
 * A StateMachine template class.
 *
 * 1. Add States and Events.
 * 2. The current state gets STATE_EXIT before it is left.
 * 3. Transition to new state.
 * 4. The new state gets STATE_ENTRY before the transition finishes.
 *
 */
public class StateMachine {

    private final @NonNull StateHolder stateHolder;

    /**
     * The elapsed seconds are a long, so they are boxed as Long; the POLL handler casts params[0]
     * back to Long.
     */
    private final @NonNull Poller ticker = new Poller(1000, "StateMachineTemplate") {
        @Override
        protected void onPoll() {
            long sec = ticker.getElapsedSeconds();
            dispatch(Events.POLL, sec);
        }
    };

    public StateMachine() {
        stateHolder = new StateHolder();
    }

    private @NonNull String getTag() {
        // Every read or write of the current state holds this lock. Handlers call transitionTo
        // while dispatch already holds it, which works because the lock is reentrant.
        synchronized (stateHolder) {
            return "StateMachineTemplate-" + stateHolder.state;
        }
    }

    private boolean dispatch(@Events.EventType int event, @NonNull Object... params) {
        synchronized (stateHolder) {
            return stateHolder.state.handleEvent(event, params);
        }
    }

    private boolean transitionTo(@NonNull State nextState_, @NonNull String reason) {
        synchronized (stateHolder) {
            // The old state gets STATE_EXIT before the swap and the new state gets STATE_ENTRY
            // after it, so each handler sees only its own exit or entry.
            Log2.info(getTag(), "setState " + stateHolder.state + " to " + nextState_ + " because " + reason);
            // exit current
            stateHolder.state.handleEvent(Events.STATE_EXIT);

            // set state
            stateHolder.state = nextState_;

            // enter next
            stateHolder.state.handleEvent(Events.STATE_ENTRY);

            // We poll only if in a polling state.
            if (nextState_.isTerminal()) {
                // Start polling
                ticker.restart();
            } else {
                // Stop polling
                ticker.stop();
            }
            // Always returns true, so a transition counts as a handled event.
            return true;
        }
    }

    /**
     * A public method to send an external-event to the state machine.
     * The current state can handle, ignore, or report the given event if it is un-handled.
     */
    public boolean doSomething1(@NonNull String param1, long param2) {
        Log2.infoValues(getTag(), "doSomething1", param1, param2);
        // The order of the arguments matters: PollingState casts params[0] to String and params[1]
        // to Long.
        return dispatch(Events.EVENT_ONE, param1, param2);
    }

    public boolean doSomething2() {
        Log2.info(getTag(), "doSomething2");
        return dispatch(Events.EVENT_TWO);
    }

    static class Events {
        /**
         * The values must stay distinct because they are used as switch cases.
         */
        static final int STATE_ENTRY = 0;
        static final int STATE_EXIT = 1;
        static final int POLL = 2;
        static final int EVENT_ONE = 3;
        static final int EVENT_TWO = 4;

        static @NonNull String eventName(@EventType int event) {
            switch (event) {
                case STATE_ENTRY:
                    return "STATE_ENTRY";
                case STATE_EXIT:
                    return "STATE_EXIT";
                case EVENT_ONE:
                    return "EVENT1";
                case EVENT_TWO:
                    return "EVENT2";
                case POLL:
                    return "POLL";
                default:
                    // An unknown value is reported and named "UNKNOWN_" plus the number rather
                    // than throwing.
                    Log2.reportAssertion(event);
                    return "UNKNOWN_" + event;
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface EventType {
        }
    }

    /**
     * Holds a variable that references the current State, as the 'state holder'.
     */
    private class StateHolder {
        /**
         * The machine always starts in IdleState, where the ticker is not running.
         */
        @NonNull State state = new IdleState();
    }

    /**
     * An abstract State class, with the ability to handle events.
     */
    private abstract class State {
        abstract boolean handleEvent(@Events.EventType int event, @NonNull Object... params);
        abstract boolean isTerminal();
        @Override
        abstract public @NonNull String toString();

        /**
         * Returns true, so an ignored event still counts as handled; unexpectedEvent returns
         * false, and that return value goes back to the caller of dispatch.
         */
        boolean ignoreEvent(@Events.EventType int event) {
            Log2.infoValue(getTag(), "handleEvent ignore", Events.eventName(event));
            return true;
        }
        boolean unexpectedEvent(@Events.EventType int event) {
            Log2.infoValue(getTag(), "handleEvent unexpected", Events.eventName(event));
            return false;
        }
    }

    /**
     * IdleState - waiting for a command from user.
     */
    private class IdleState extends State {

        @Override
        boolean isTerminal() {
            return false;
        }
        @Override
        public @NonNull String toString() {
            return "State1";
        }

        @Override
        boolean handleEvent(@Events.EventType int event, @NonNull Object... params) {
            switch (event) {
                case Events.STATE_ENTRY:
                    return ignoreEvent(event);
                case Events.STATE_EXIT:
                    return ignoreEvent(event);
                case Events.EVENT_ONE:
                    // Entering PollingState restarts the ticker because its isTerminal() is true.
                    return transitionTo(new PollingState(), "EVENT1");
                case Events.EVENT_TWO:
                    return ignoreEvent(event);
                case Events.POLL:
                    // The ticker is stopped whenever a state whose isTerminal() is false is
                    // entered, so a POLL here is reported.
                    return unexpectedEvent(event);
            }
            // Reached only for event values that have no case above.
            Log2.reportAssertion("Unhandled event " + Events.eventName(event) + "in state" + this);
            return false;
        }
    }

    /**
     * PollingState - polls until a new command from the user or a timeout.
     */
    private class PollingState extends State {

        @Override
        boolean isTerminal() {
            return true;
        }
        @Override
        public @NonNull String toString() {
            return "State2";
        }

        @Override
        boolean handleEvent(@Events.EventType int event, @NonNull Object... params) {
            switch (event) {
                case Events.STATE_ENTRY:
                    return ignoreEvent(event);
                case Events.STATE_EXIT:
                    return ignoreEvent(event);
                case Events.EVENT_ONE:
                    // These casts rely on the arguments passed by doSomething1.
                    String param1 = (String)params[0];
                    Long param2 = (Long)params[1];
                    Log2.errorValues(getTag(), "handleEvent", event, param1, param2);
                    // Go back to idle on a new command from the user
                    return transitionTo(new IdleState(), "EVENT1");
                case Events.EVENT_TWO:
                    // Not expected in this state.
                    return unexpectedEvent(event);
                case Events.POLL:
                    Long sec = (Long)params[0];
                    // The timeout fires on the first tick above 30, e.g. at 31 seconds. Status is
                    // logged at 0, 5, ... 30. The event counts as handled even when it causes a
                    // transition.
                    if (sec > 30) {
                        // Fail command, go back to idle
                        transitionTo(new IdleState(), "TIMEOUT");
                    } else if (sec%5 == 0) {
                        // print a status every 5 seconds
                        Log2.infoValue(getTag(), "handleEvent POLL still", this);
                    }
                    return true;
            }
            Log2.reportAssertion("Unhandled event " + Events.eventName(event) + "in state" + this);
            return false;
        }
    }
}
