/*
 * Wraps a field description message (number 206), which names, types and numbers one developer
 * field. FitDecodeState.onMesg wraps each decoded 206 message in this class and files the
 * described field under the key (getDataIndex() << 8) | getDefinitionNumber(). EventCopier.fromSdk
 * then looks up later developer fields by that key.
 */
package app.device;

/**
 * A field description (206): defines a developer field of one developer data index.
 */
public class FieldDescriptionMesg extends EventBase {

    public FieldDescriptionMesg() {
        super(EventCopier.createMesg(206));
    }

    public FieldDescriptionMesg(EventBase mesg) {
        super(mesg);
    }

    public void setDeveloperDataIndex(short index) {
        put("developer_data_index", index);
    }

    public void setFieldDefinitionNumber(short number) {
        put("field_definition_number", number);
    }

    public void setFitBaseTypeId(short baseType) {
        put("fit_base_type_id", baseType);
    }

    public void setFieldName(int index, String name) {
        put("field_name", index, name);
    }

    public void setUnits(int index, String units) {
        put("units", index, units);
    }

    /**
     * The developer data index, or 255 when it is not set.
     */
    public short getDataIndex() {
        Short index = shortOf("developer_data_index");
        // An unset index gives the invalid marker instead of null, so the map lookup in
        // FitDecodeState.onMesg still gets a key.
        return (index != null) ? index : Constants.SHORT_INVALID;
    }

    public Short getDefinitionNumber() {
        return shortOf("field_definition_number");
    }

    /**
     * Same value as getDefinitionNumber: the number the described developer field carries in the
     * messages that use it.
     */
    public Short getFieldNumber() {
        return getDefinitionNumber();
    }

    /**
     * The FIT base type code, or 255 when it is not set.
     */
    public short getBaseType() {
        Short baseType = shortOf("fit_base_type_id");
        return (baseType != null) ? baseType : Constants.SHORT_INVALID;
    }

    public String getFieldName(int index) {
        // EventCopier.fieldNum resolves the name once per message number and caches it; 65535 is
        // the sub field index that FieldValue's shorter overloads also pass.
        return getFieldStringValue(EventCopier.fieldNum(num, "field_name"), index, 65535);
    }

    public String getUnits(int index) {
        return getFieldStringValue(EventCopier.fieldNum(num, "units"), index, 65535);
    }

    /**
     * Unlike getBaseType, this and getOffset give null when the field is unset.
     */
    public Short getScale() {
        return shortOf("scale");
    }

    public Byte getOffset() {
        return byteOf("offset");
    }
}
