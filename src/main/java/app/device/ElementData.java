package app.device;

/**
 * A message as ElementCallback receives it.
 */
public class ElementData extends EventBase {

    public ElementData(EventBase mesg) {
        super(mesg);
    }
}
