package app.device;

/**
 * A message as ErrorListener receives it.
 */
public class ErrorMessage extends EventBase {

    public ErrorMessage(EventBase mesg) {
        super(mesg);
    }
}
