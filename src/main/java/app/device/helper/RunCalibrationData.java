/*
 * Holds three float coefficients for running calibration and converts them between fitted curve
 * parameters, a JSON string and a 13-byte binary block. Instances are immutable, and getBytes
 * produces the layout that fromData reads. fromJson returns null on a JSONException, and fromData
 * returns null on an unknown type code or any exception.
 */
package app.device.helper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.annotation.NonNull;

import app.ant.queue.CurveFitter;
import app.codec.ByteReader;
import app.codec.ByteWriter;
import app.device.api.SportMode;
import app.device.api.ActivityControl;
import app.log.PrefixLogger;

/**
 * Factors A B C for running calibration.
 */

public class RunCalibrationData implements ActivityControl.SensorData {

    /**
     * Leading byte of the binary form. getBytes always writes it, and fromData rejects any other
     * value.
     */
    private static final int GROUND_CONTACT_TIME_CODE = 1;

    private static final PrefixLogger LOG = new PrefixLogger("RunCalibrationData");

    private final float factorA;
    private final float factorB;
    private final float factorC;

    private RunCalibrationData(float a, float b, float c) {
        factorA = a;
        factorB = b;
        factorC = c;
    }

    /**
     * Reads keys a, b and c as doubles and routes them through fromMeasurement, which casts each
     * to float. fromMeasurement never reads the fourth CurveParams argument, 0. Extra keys such as
     * class from serialize are ignored.
     */
    public static ActivityControl.SensorData fromJson(String encoded)  {
        try {
            JSONObject json = new JSONObject(encoded);
            double a = json.getDouble("a");
            double b = json.getDouble("b");
            double c = json.getDouble("c");
            CurveFitter.CurveParams curveParams = new CurveFitter.CurveParams(a, b,c, 0);
            return RunCalibrationData.fromMeasurement(curveParams);
        }
        catch (JSONException jex) {
            LOG.error("fromJson JSONException", jex.getMessage());
            jex.printStackTrace();
        }
        // A null return, not an exception, tells the caller that the JSON was malformed or missing
        // a key.
        return null;
    }

    /**
     * Constructs RunCalibrationData from fitted curve parameters.
     */
    @NonNull
    public static RunCalibrationData fromMeasurement(@NonNull CurveFitter.CurveParams curveParams) {
        return new RunCalibrationData(
                (float)curveParams.getCoefficientA(),
                (float)curveParams.getCoefficientB(),
                (float)curveParams.getCoefficientC()
        );
    }

    /**
     * Constructs RunCalibrationData from a byte array.
     */
    static RunCalibrationData fromData(byte[] data) {
        // Expects one type byte followed by three 4-byte floats A, B and C. A short array or any
        // other exception is logged with the raw bytes and yields null.
        try {
            ByteReader br = new ByteReader(data);

            int typeCode = br.readUnsignedByte();

            if (typeCode == GROUND_CONTACT_TIME_CODE) {
                float factorA = br.readFloat();
                float factorB = br.readFloat();
                float factorC = br.readFloat();
                return new RunCalibrationData(factorA, factorB, factorC);
            }

            LOG.error("fromData unexpected type code", typeCode, "only GROUND_CONTACT_TIME_CODE supported", GROUND_CONTACT_TIME_CODE);
            return null;
        } catch (Exception ex) {
            LOG.error("fromData", ex.getMessage(), Arrays.toString(data));
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public SportMode getDevice() {
        return SportMode.RUNNING;
    }

    @Override
    public byte[] getBytes(int index) {
        if (index == 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(GROUND_CONTACT_TIME_CODE);
                baos.write(ByteWriter.floatToBytesLE(factorA));
                baos.write(ByteWriter.floatToBytesLE(factorB));
                baos.write(ByteWriter.floatToBytesLE(factorC));
                return baos.toByteArray();
            } catch (Exception ex) {
                LOG.error("getData", ex.getMessage());
                ex.printStackTrace();
            }
        }
        return null;
    }

    public float getFactorA() {
        return factorA;
    }

    public float getFactorB() {
        return factorB;
    }

    public float getFactorC() {
        return factorC;
    }

    @Override
    public String serialize() {
        try {
            JSONObject json = new JSONObject();
            json.put("class", "RunCalibrationData");
            // JSONObject widens the float to double, so 0.1f is written as roughly
            // 0.10000000149011612. fromJson casts it back to the same float.
            json.put("a", factorA);
            json.put("b", factorB);
            json.put("c", factorC);
            return json.toString();
        }
        catch (JSONException ex) {
            // put rejects NaN and infinite numbers with a JSONException, so such factors surface
            // here as an AssertionError rather than null.
            throw new AssertionError(ex.getMessage());
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "RunningCalibration [mA=" + factorA + ", mB=" + factorB + ", mC=" + factorC + "]";
    }
}
