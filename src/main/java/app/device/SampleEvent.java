package app.device;

/**
 * A message as SampleListener receives it.
 */
public class SampleEvent extends EventBase {

    public SampleEvent(EventBase mesg) {
        super(mesg);
    }
}
