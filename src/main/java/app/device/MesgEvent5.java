package app.device;

/**
 * A message as MesgListener5 receives it.
 */
public class MesgEvent5 extends EventBase {

    public MesgEvent5(EventBase mesg) {
        super(mesg);
    }
}
