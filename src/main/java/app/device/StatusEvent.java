package app.device;

/**
 * A message as StatusListener receives it.
 */
public class StatusEvent extends EventBase {

    public StatusEvent(EventBase mesg) {
        super(mesg);
    }
}
