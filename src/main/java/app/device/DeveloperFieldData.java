/*
 * Presents a developer-defined field as a FieldValue by delegating its descriptive getters to a
 * single FieldRecord, which supplies the name, units, scale, offset, base type and the owning
 * application's id and version. The record is either passed in, built from a field description
 * message plus its developer data, or shared with another instance through the copy constructor.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitDeveloperField;

public class DeveloperFieldData extends FieldValue implements ICruxFitDeveloperField {

	public DeveloperFieldData(FieldRecord state) {
		this.state = state;
	}

	@Override
	protected String getFieldName() {
		return state.getName();
	}

	@Override
	public int getFieldNumber() {
		return state.getFieldNumber();
	}

	@Override
	public String getUnits() {
		return state.getUnits();
	}

	/**
	 * FieldRecord reports scale as a short and gives 1 when it is unset, so the double returned
	 * here is always a whole number.
	 */
	@Override
	protected double getScale() {
		return state.getScale();
	}

	public Byte[] getAppId() {
		return state.getAppId();
	}

	@Override
	protected double getOffset() {
		return state.getOffset();
	}	

	/**
	 * @return The field record UUID
	 */
	public java.util.UUID getAppUUID() {
		// Create UUID from a byte array
		Byte[] boxedBytes = state.getAppId();
		// The record must be valid and its id must hold at least 16 bytes. ByteBuffer reads
		// big-endian by default, so the first eight bytes become the high half of the UUID and the
		// next eight the low half.
		byte[] bytes = new byte[boxedBytes.length];
		for (int i = 0; i < boxedBytes.length; i++, i = (byte) i) {
			bytes[i] = boxedBytes[i];
		}

		java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(bytes);
		long high = bb.getLong();
		long low = bb.getLong();
		return new java.util.UUID(high, low);
	}

	public long getAppVersion() {
		return state.getAppVersion();
	}

	public short getBaseType() {
		return state.getBaseType();
	}

	FieldRecord getState() {
		return state;
	}

	int getPosition() {
		return state.getValue();
	}

	public short getDefinitionNumber() {
		return state.getNumber();
	}

	public int getDeveloperDataIndex() {
		return state.getIndex();
	}

	public boolean isValid() {
		return state.isValid();
	}

	/**
	 * Developer fields carry no sub-fields, so both lookups return null.
	 */
	@Override
	protected FieldDefinition getSubField(int subFieldIndex) {
		return null;
	}

	@Override
	protected FieldDefinition getSubFieldByName(String s) {
		return null;
	}

	private FieldRecord state;

	public DeveloperFieldData(FieldDescriptionMesg definition, DeveloperData devData) {
		this.state = new FieldRecord(definition, devData);
	}

	public DeveloperFieldData(DeveloperFieldData other) {
		super(other);
		// The FieldRecord is shared rather than copied, so a change to its position or definition
		// shows in both objects.
		this.state = other.state;
	}

}
