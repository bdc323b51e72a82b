package app.device;

/**
 * A message as EntryCallback receives it.
 */
public class EntryData extends EventBase {

    public EntryData(EventBase mesg) {
        super(mesg);
    }
}
