/*
 * Pairs a string key with a SensorQuery and tracks the id of the sensor currently matched, -1 when
 * none. encode writes a format byte 0, one byte of eight boolean flags, the SensorQuery's own
 * encoding, then the key as a C string. decode reads the same layout in the same order. On a bad
 * format or a failed SensorQuery decode, decode returns null rather than throwing.
 */
package app.sensor.std;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public class SensorFinderQuery {

    @NonNull
    private static final PrefixLogger log = new PrefixLogger("StdSensorFinderQuery");

    /**
     * Any exception, including a format mismatch from expectFormat, is logged and turned into
     * null; a null SensorQuery also yields null, after the key has been read.
     */
    @Nullable static SensorFinderQuery decode(@NonNull byte[] bytes) {

        try {
            ByteReader reader = new ByteReader(bytes);
            reader.expectFormat(0);

            // The flags byte is read and discarded; its order must match what encode writes.
            reader.readBits();
            SensorQuery sensorQuery = SensorQuery.decode(reader);

            String key = reader.readNullTerminatedString();

            if (sensorQuery == null) {
                log.error("decode StdSensorQuery.decode FAILED");
                return null;
            }

            return new SensorFinderQuery(key, sensorQuery);

        } catch (Exception e) {
            log.error("decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    byte[] encode() {
        Encoder encoder = new Encoder();

        encoder.writeByte(0);

        // Eight flags are written, all false, in the order given; decode skips them as one read.
        Boolean isAgnostic = false;
        Boolean sInternal = false;
        Boolean sBroadcast = false;
        Boolean sRemovableBolt = false;
        Boolean sTrainerSoftware = false;
        Boolean sClvProvider = false;
        Boolean sAcceleration = false;
        Boolean sColorDisplay = false;

        encoder.writeBooleanFlags(isAgnostic, sInternal, sBroadcast, sRemovableBolt, sTrainerSoftware, sClvProvider, sAcceleration, sColorDisplay);

        request.writeTo(encoder);

        encoder.writeCString(key);

        return encoder.toByteArray();
    }

    @NonNull
    private final String key;

    @NonNull
    private final SensorQuery request;

    /**
     * -1 means no sensor is matched yet; SensorFinder sets it after resolving the query and resets
     * it to -1 on disconnect.
     */
    private int sensorId = -1;

    public SensorFinderQuery(@NonNull  String key, @NonNull SensorQuery request) {
        this.key = key;
        this.request = request;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    @NonNull
    public SensorQuery getRequest() {
        return request;
    }

    public int getSensorId() {
        return sensorId;
    }

    /**
     * Returns the same object as getRequest.
     */
    @NonNull
    public SensorQuery getQuery() {
        return request;
    }

    public void setSensorId(int sensorId) {
        this.sensorId = sensorId;
    }

    @Override
    public String toString() {
        return "StdSensorFinderQuery [" + key + " " + request + " " + sensorId + "]";
    }
}
