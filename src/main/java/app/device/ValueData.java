package app.device;

/**
 * A message as ValueCallback receives it.
 */
public class ValueData extends EventBase {

    public ValueData(EventBase mesg) {
        super(mesg);
    }
}
