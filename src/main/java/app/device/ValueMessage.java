package app.device;

/**
 * A message as ValueListener receives it.
 */
public class ValueMessage extends EventBase {

    public ValueMessage(EventBase mesg) {
        super(mesg);
    }
}
