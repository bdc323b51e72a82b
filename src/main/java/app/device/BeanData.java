package app.device;

/**
 * A message as BeanCallback receives it.
 */
public class BeanData extends EventBase {

    public BeanData(EventBase mesg) {
        super(mesg);
    }
}
