package app.device;

/**
 * Receives each FieldDescriptionMesg that a FitMesgBroadcaster passes on.
 */
public interface FieldDescriptionMesgListener {
    void onFieldDescription(FieldDescriptionMesg mesg);
}
