/*
 * Builds and reads the file id message (number 0), starting empty from its profile through
 * EventCopier.createMesg or wrapping a decoded message as EventCopier.copy does. Setters store
 * enum codes and FIT seconds under the FIT field names.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitFileIdMesg;

/**
 * The file id message (0): file type, maker and creation time.
 */
public class FileIdMesg extends EventBase implements ICruxFitFileIdMesg {

    public FileIdMesg() {
        super(EventCopier.createMesg(0));
    }

    public FileIdMesg(EventBase mesg) {
        super(mesg);
    }

    /**
     * Null when the type is not set.
     */
    public FileType getFileType() {
        Short type = shortOf("type");
        // Every code but activity's gives INVALID, since FileType names no other file type.
        return (type != null) ? FileType.fromValue(type) : null;
    }

    public void setType(FileType type) {
        put("type", type.value);
    }

    public void setManufacturer(Integer manufacturer) {
        put("manufacturer", manufacturer);
    }

    public void setProduct(Long product) {
        put("product", product);
    }

    public void setSerialNumber(Long serialNumber) {
        put("serial_number", serialNumber);
    }

    public void setTimeCreated(FitDateTime timeCreated) {
        put("time_created", timeCreated.getTimestamp());
    }
}
