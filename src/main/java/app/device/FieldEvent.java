package app.device;

/**
 * A message as MesgHandler receives it.
 */
public class FieldEvent extends EventBase {

    public FieldEvent(EventBase mesg) {
        super(mesg);
    }
}
