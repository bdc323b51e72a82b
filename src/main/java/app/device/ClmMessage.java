/*
 * Describes one custom message type with four fields: a timestamp, a device index, a data-length
 * count and a byte array. It also wraps an event so those fields can be read and written. The
 * static block builds the shared MESSAGE_TYPE description once. Each instance then reads and
 * writes values by field number through the inherited setFieldValue and getField accessors.
 * Writers should use setClmData because it stores the length along with the bytes, and getClmData
 * reads that length first and returns null without it.
 */
package app.device;

/**
 Field definitions for the CLM message
 */

public class ClmMessage extends EventBase {
  /**
   * Field numbers used as the first argument of each accessor below; they match the numbers given
   * to the field definitions in the static block.
   */
  public static final int TIMESTAMP_FIELD = 0;
  public static final int DEVICE_INDEX_FIELD = 1;
  public static final int CLM_DATA_LEN_FIELD = 2;
  public static final int CLM_DATA_FIELD = 3;

  /**
   * Shared description of this message type, built once when the class loads and not tied to any
   * instance.
   */
  protected static final EventBase MESSAGE_TYPE;

  static {
    // The number 65285 is also passed to createMesg in the no-argument constructor, so new
    // messages are created for this same type.
    MESSAGE_TYPE = new EventBase("wahoo_clm_mesg", 65285);
    MESSAGE_TYPE.addField(new Workout("timestamp", 0, 134, 1.0, 0.0, "s", false, FieldType.BaseType.DATE_TIME));
    MESSAGE_TYPE.addField(new Workout("device_index", 1, 2, 1.0, 0.0, "", false, FieldType.BaseType.UINT8));
    MESSAGE_TYPE.addField(new Workout("clm_data_len", 2, 2, 1.0, 0.0, "", false, FieldType.BaseType.UINT8));
    MESSAGE_TYPE.addField(new Workout("clm_data", 3, 2, 1.0, 0.0, "", false, FieldType.BaseType.UINT8));
    // Each line appends another component entry with the same arguments to the clm_data field,
    // which is reached by its position 3 in the field list.
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
    MESSAGE_TYPE.fields.get(3).components.add(new ComponentDef(3, false, 8, 1.0, 0.0));
  }

  public ClmMessage() {
    super(EventCopier.createMesg(65285));
  }

  public ClmMessage(@androidx.annotation.NonNull  EventBase base) {
    // Wraps the given event; its message number is not checked here.
    super(base);
  }

  /**
   Set timestamp field
   */
  public void copyTimestamp(@androidx.annotation.Nullable  FitDateTime source){
    // A null source, or a source with no timestamp, leaves the stored timestamp unchanged rather
    // than clearing it.
    if (source == null) {
      return;
    }

    final Long value = source.getTimestamp();
    if (value == null) {
      return;
    }
    // The second argument 0 selects the single value of this field; the array accessors pass the
    // element index there instead.
    setFieldValue(0, 0, value, 65535);
  }

  /**
   Get timestamp field
   */
  @androidx.annotation.Nullable
  public FitDateTime getTimestamp(){
    // Returns null when no timestamp is stored; otherwise the raw long is converted by the
    // inherited timestampToDateTime.
    final Long temp = getFieldLongValue(0, 0, 65535);
    if (temp == null) {
      return null;
    }
    return timestampToDateTime(temp);
  }

  /**
   message data
   */
  @androidx.annotation.Nullable
  public byte[] getClmData() {
    // The element count comes from the separate length field, so data without a stored length
    // reads as null.
    Integer arrayLength = getClmDataLen();
    if (arrayLength == null) {
      return null;
    }

    // Caps the count at 50: a stored length of 60 yields 50 bytes, the most that setClmData
    // writes.
    if( arrayLength > 50  ){
      arrayLength = 50;
    }

    byte[] arrayValue = new byte[arrayLength];
    for (int i = 0; i < arrayLength; i++) {
      // Any missing element makes the whole result null rather than a shorter array.
      final Short value = getFieldShortValue(3, i, 65535);
      if (value == null) {
        return null;
      }
      // Narrowing keeps only the low eight bits, so a stored 200 comes back as the byte -56.
      arrayValue[i] = value.byteValue();
    }

    return arrayValue;
  }

  /**
   Set message data; at most 50 bytes are stored
   */
  public void setClmData(@androidx.annotation.NonNull  byte[] clmData){
    // A null array throws NullPointerException here, before anything is written.
    final int length = clmData.length;
    // The full input length is stored even above 50: for a 60-byte input the length field holds
    // 60, while only 50 elements are written.
    setFieldValue(2, 0, length, 65535);
    // An empty array stores a length of 0 and no elements, so getClmData then returns an empty
    // array.
    for (int i = 0; i < length; i++) {


      setFieldValue(3, i, clmData[i], 65535);

      // Stops right after writing index 49, so at most indexes 0 through 49 are stored.
      if( i >= 49 ){
        break;
      }
    }
  }

  /**
   message data length
   */
  @androidx.annotation.Nullable
  public Integer getClmDataLen() {
    // The value comes back as a Short and is widened to int; null means the field was never set.
    final Short temp = getFieldShortValue(2, 0, 65535);
    if (temp != null) {
      return temp.intValue();
    }
    return null;
  }

  /**
   device index
   */
  @androidx.annotation.Nullable
  public Integer getDeviceIndex() {
    final Short temp = getFieldShortValue(1, 0, 65535);
    if (temp != null) {
      return temp.intValue();
    }
    return null;
  }

  /**
   Set device index
   */
  public void setDeviceIndex(int deviceIndex){
    // The int is passed as given, with no range check here.
    setFieldValue(1, 0, deviceIndex, 65535);
  }
}
