package app.device;

/**
 * A message as MemoGlobalListener receives it.
 */
public class MemoEvent extends EventBase {

    public MemoEvent(EventBase mesg) {
        super(mesg);
    }
}
