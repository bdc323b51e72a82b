package app.device;

/**
 * A message as AlertListener receives it.
 */
public class AlertEvent extends EventBase {

    public AlertEvent(EventBase mesg) {
        super(mesg);
    }
}
