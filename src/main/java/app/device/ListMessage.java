package app.device;

/**
 * A message as ListListener receives it.
 */
public class ListMessage extends EventBase {

    public ListMessage(EventBase mesg) {
        super(mesg);
    }
}
