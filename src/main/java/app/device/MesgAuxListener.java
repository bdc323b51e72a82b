package app.device;

/**
 * Receives each MesgAux that a FitMesgBroadcaster passes on.
 */
public interface MesgAuxListener {
    void onMesgAux(MesgAux mesg);
}
