package app.device;

/**
 * A message as ClmMessageCallback receives it.
 */
public class MessageData extends EventBase {

    public MessageData(EventBase mesg) {
        super(mesg);
    }
}
