package app.device;

/**
 * A message as ResponseListener receives it.
 */
public class ResponseMessage extends EventBase {

    public ResponseMessage(EventBase mesg) {
        super(mesg);
    }
}
