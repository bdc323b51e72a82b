package app.device;

/**
 * A message as MesgListener7 receives it.
 */
public class MesgEvent7 extends EventBase {

    public MesgEvent7(EventBase mesg) {
        super(mesg);
    }
}
