package app.device;

/**
 * Receives each FileIdMesg that a FitMesgBroadcaster passes on.
 */
public interface FileIdListener {
    void onFileId(FileIdMesg mesg);
}
