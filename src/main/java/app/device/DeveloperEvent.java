package app.device;

/**
 * A message as Listener receives it.
 */
public class DeveloperEvent extends EventBase {

    public DeveloperEvent(EventBase mesg) {
        super(mesg);
    }
}
