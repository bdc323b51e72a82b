package app.device;

/**
 * A message as MesgListener4 receives it.
 */
public class MesgEvent4 extends EventBase {

    public MesgEvent4(EventBase mesg) {
        super(mesg);
    }
}
