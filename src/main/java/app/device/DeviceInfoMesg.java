/*
 * Wraps message 23 describing one device. Each setter stores its value under a profile field name
 * via EventBase.put, which skips nulls, and the getters read those fields back. The int Code
 * getters turn an unset field into a fixed number, while the boxed getters return null, so callers
 * choose the form they need.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitDeviceInfoMesg;

/**
 * Device info (23): the maker, model, versions and battery of the app or of one sensor.
 */
public class DeviceInfoMesg extends EventBase implements ICruxFitDeviceInfoMesg {

    public DeviceInfoMesg() {
        super(EventCopier.createMesg(23));
    }

    public DeviceInfoMesg(EventBase mesg) {
        super(mesg);
    }

    public void setTimestamp(FitDateTime timestamp) {
        put("timestamp", timestamp.getTimestamp());
    }

    public void setDeviceIndex(short deviceIndex) {
        put("device_index", deviceIndex);
    }

    public void setDeviceType(short antDeviceType) {
        put("device_type", antDeviceType);
    }

    public void setManufacturer(int manufacturer) {
        put("manufacturer", manufacturer);
    }

    public void setSerialNumber(long serialNumber) {
        put("serial_number", serialNumber);
    }

    public void setProduct(int product) {
        put("product", product);
    }

    public void setModelNumber(int modelNumber) {
        put("product", modelNumber);
    }

    public void setSoftwareVersion(float version) {
        put("software_version", version);
    }

    public void setHardwareVersion(short version) {
        put("hardware_version", version);
    }

    public void setBatteryVoltage(float volts) {
        put("battery_voltage", volts);
    }

    public void setBatteryStatus(short status) {
        put("battery_status", status);
    }

    public void setDescriptor(String descriptor) {
        put("descriptor", descriptor);
    }

    public void setAntDeviceNumber(int antDeviceNumber) {
        put("ant_device_number", antDeviceNumber);
    }

    public void setSourceType(SourceType sourceType) {
        // The enum's numeric code is stored, not the enum itself.
        put("source_type", sourceType.value);
    }

    public void setProductName(String name) {
        put("product_name", name);
    }

    @Override
    public Integer getManufacturer() {
        return intOf("manufacturer");
    }

    public Long getProduct() {
        return longOf("product");
    }

    @Override
    public Short getAntplusDeviceType() {
        return shortOf("device_type");
    }

    @Override
    public int getAntPlusDeviceTypeCode() {
        Short type = getAntplusDeviceType();
        // An unset device_type reads as 255 instead of null, so this int form always returns a
        // value.
        return (type != null) ? type : 255;
    }

    @Override
    public String getDescriptor() {
        return stringOf("descriptor");
    }

    @Override
    public Short getDeviceIndex() {
        return shortOf("device_index");
    }

    @Override
    public int getManufacturerCode() {
        Integer manufacturer = getManufacturer();
        // An unset manufacturer reads as 0xFFFF instead of null.
        return (manufacturer != null) ? manufacturer : 0xFFFF;
    }

    @Override
    public Long getTimeMs() {
        // Goes through timeMsOf, so a stored value of 1 gives 631065601000 and an unset one gives
        // null.
        return timeMsOf("timestamp");
    }
}
