package app.device;

/**
 * A message as MesgListenerA receives it.
 */
public class MesgEventA extends EventBase {

    public MesgEventA(EventBase mesg) {
        super(mesg);
    }
}
