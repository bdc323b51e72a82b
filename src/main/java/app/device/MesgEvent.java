package app.device;

/**
 * A message as MesgEventListener receives it.
 */
public class MesgEvent extends EventBase {

    public MesgEvent(EventBase mesg) {
        super(mesg);
    }
}
