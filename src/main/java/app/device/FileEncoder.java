package app.device;

import com.garmin.fit.FitRuntimeException;

import java.io.File;

/**
 * Writes messages to a FIT file through the FIT SDK encoder, which writes the definitions, the
 * header and the CRC.
 */
public class FileEncoder {

    private final com.garmin.fit.FileEncoder encoder;

    /**
     * Throws FitException when the file cannot be opened. The FIT SDK writes the file under its
     * protocol 2.0 rules whatever the version: the app puts developer fields in files of either
     * version, which the SDK's 1.0 rules refuse.
     */
    public FileEncoder(File file, Fit.ProtocolVersion version) {
        try {
            encoder = new com.garmin.fit.FileEncoder(file, com.garmin.fit.Fit.ProtocolVersion.V2_0);
        } catch (FitRuntimeException e) {
            throw new FitException(e.getMessage());
        }
    }

    public void write(EventBase mesg) {
        encoder.write(EventCopier.toSdk(mesg));
    }

    /**
     * Writes the header with the data size and the file CRC, and closes the file.
     */
    public void close() {
        encoder.close();
    }
}
