package app.sensor.model;

import androidx.annotation.NonNull;

import hardware.connector.DeviceConstants.Transport;
import app.device.api.Capability.CapabilityType;
import app.log.PrefixLogger;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class SIMConnectionParams.
 */
public class SimConnectionParams extends ConnectionParams {

    private static final PrefixLogger LOG_TAG2 = new PrefixLogger("SIMConnectionParams");

    private static final String ID_KEY = "ID";

    protected static final String PRODUCT_TYPE_KEY = "ProductType";

    @NonNull
    private final DeviceType productType;

    @NonNull
    private final String id;

    /**
     * Stays -1 until setDeviceNumber is called.
     */
    private int deviceNumber = -1;

    /**
     * The id is passed to the superclass as well as kept here for equals, hashCode, JSON and
     * getId.
     */
    public SimConnectionParams(@NonNull hardware.connector.DeviceConstants.DeviceType sensorType, @NonNull DeviceType deviceType,
            @NonNull String id) {
        super(Transport.SIM, sensorType, id);

        this.productType = deviceType;
        this.id = id;

        // Simulated devices report a fixed signal strength of -55, which
        // BaseDevice.getConnectedValue returns while connected.
        setRssi(-55);
    }

    @Override
    public int getDeviceNumber() {
        return deviceNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // The device number takes no part in equality or the hash, so two params differing only in it
        // compare equal.
        if (!super.equals(obj)) {
            return false;
        }

        // Exact class match, so an instance of a subclass is never equal to this class.
        if (SimConnectionParams.class != obj.getClass()) {
            return false;
        }

        SimConnectionParams other = (SimConnectionParams) obj;
        if (!id.equals(other.id)) {
            return false;
        }
        if (productType != other.productType) {
            return false;
        }
        return true;
    }

    @Override
    @NonNull
    protected Collection<CapabilityType> getSupportedCapabilities() {
        return DeviceCapabilities.getCapabilities(productType);
    }

    @Override
    @NonNull
    public String getId() {
        return id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes in the same fields equals compares, so equal objects keep equal hashes.
        result = prime * result + id.hashCode();
        result = prime * result + productType.hashCode();
        return result;
    }

    @Override
    @NonNull
    public DeviceType getDeviceKind() {
        return productType;
    }

    @Override
    public String toString() {
        return "SIMConnectionParams [" + productType + " id=" + id + "]";
    }

    @Override
    @NonNull
    protected JSONObject toJson() throws JSONException {
        // The device number is not written out, so params restored from this JSON report -1 until
        // setDeviceNumber is called again.
        JSONObject obj = super.toJson();

        obj.put(PRODUCT_TYPE_KEY, productType.name());
        obj.put(ID_KEY, id);

        return obj;
    }

    @NonNull
    public SimConnectionParams setDeviceNumber(int deviceNumber) {
        this.deviceNumber = deviceNumber;
        return this;
    }

    /**
     * Instantiates a new SIM connection params from its JSON form.
     */
    protected SimConnectionParams(@NonNull JSONObject jObj) throws JSONException {
        super(jObj);

        // Throws IllegalArgumentException if the stored name is no longer a DeviceType constant,
        // and JSONException if either key is missing.
        productType = Enum.valueOf(DeviceType.class, jObj.getString(PRODUCT_TYPE_KEY));
        id = jObj.getString(ID_KEY);
    }
}
