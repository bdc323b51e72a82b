package app.device;

/**
 * A developer data id (207): names the application behind one developer data index.
 */
public class DeveloperData extends EventBase {

    public DeveloperData() {
        super(EventCopier.createMesg(207));
    }

    public DeveloperData(EventBase mesg) {
        super(mesg);
    }

    public void setDeveloperDataIndex(short index) {
        put("developer_data_index", index);
    }

    public void setManufacturerId(int manufacturerId) {
        put("manufacturer_id", manufacturerId);
    }

    public Short getDeveloperDataIndex() {
        return shortOf("developer_data_index");
    }

    /**
     * The application id, or null when it is not set.
     */
    public Byte[] getApplicationId() {
        return (countOf("application_id") > 0)
                ? getFieldByteValues(EventCopier.fieldNum(num, "application_id"), 65535) : null;
    }

    /**
     * The application version, or the uint32 invalid value when it is not set.
     */
    public long getApplicationVersion() {
        Long version = longOf("application_version");
        return (version != null) ? version : Constants.LONG_INVALID;
    }

    public Long getManufacturerId() {
        return longOf("manufacturer_id");
    }
}
