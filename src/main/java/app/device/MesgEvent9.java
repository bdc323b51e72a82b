package app.device;

/**
 * A message as MesgListener9 receives it.
 */
public class MesgEvent9 extends EventBase {

    public MesgEvent9(EventBase mesg) {
        super(mesg);
    }
}
