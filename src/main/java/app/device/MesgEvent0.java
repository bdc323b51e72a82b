package app.device;

/**
 * A message as MesgListener0 receives it.
 */
public class MesgEvent0 extends EventBase {

    public MesgEvent0(EventBase mesg) {
        super(mesg);
    }
}
