/*
 * Links one developer field description message to the developer data that owns it and to a
 * position value. From these it answers the name, units, scale, offset, base type and application
 * details of a developer field. Getters that need both links fall back to invalid markers, null or
 * neutral defaults until both are set. writeTo serializes the record as three single bytes.
 */
package app.device;

import java.io.IOException;
import java.io.OutputStream;

public class FieldRecord extends IntProperty {

	private FieldDescriptionMesg definition;
	private short dataIndex;
	private int fieldNumber;
	private int position;
	private DeveloperData devDataRef;

	public FieldRecord() {
		super();
		this.definition = null;
		this.fieldNumber = 2;
	}

	/**
	 * The inherited int value is redirected to the position field, which the copy constructors and
	 * DeveloperFieldData.getPosition read back.
	 */
	@Override
	public int getValue() {
		return this.position;
	}

	@Override
	public void setValue(int value) {
		this.position = value;
	}

	public Byte[] getAppId() {
		if (isValid()) {
			return devDataRef.getApplicationId();
		}
		return null;
	}

	public long getAppVersion() {
		if (isValid()) {
			return devDataRef.getApplicationVersion();
		}
		return Constants.LONG_INVALID;
	}

	public DeveloperFieldData toDeveloperField() {
		return new DeveloperFieldData(this);
	}

	public short getBaseType() {
		if (isValid()) {
			return definition.getBaseType();
		}
		return Constants.SHORT_INVALID;
	}

	public String getName() {
		if (isValid()) {
			return definition.getFieldName(0);
		}
		return null;
	}

	public short getNumber() {
		if (isValid()) {
			Short num = definition.getDefinitionNumber();
			if (num != null) {
				return num.shortValue();
			}
		}
		return Constants.SHORT_INVALID;
	}

	public short getIndex() {
		return this.dataIndex;
	}

	/**
	 * The byte offset is sign-extended to a short. A missing or invalid offset gives 0, and a
	 * missing or invalid scale below gives 1.
	 */
	public short getOffset() {
		if (isValid()) {
			if (definition.getOffset() != null && !definition.getOffset().equals(Constants.BYTE_INVALID)) {
				return (short) definition.getOffset().byteValue();
			}
		}
		return 0;
	}

	public short getScale() {
		if (isValid()) {
			if (definition.getScale() != null && !definition.getScale().equals(Constants.SHORT_INVALID)) {
				return definition.getScale();
			}
		}
		return 1;
	}

	public int getFieldNumber() {
		return this.fieldNumber;
	}

	public String getUnits() {
		if (isValid()) {
			return definition.getUnits(0);
		}
		return null;
	}

	public boolean isValid() {
		return definition != null && devDataRef != null;
	}

	/**
	 * Sets what developerData this fieldRecord is pointing to.
	 * 
	 * @param devData
	 */
	void setDevData(DeveloperData devData) {
		this.devDataRef = devData;
	}

	/**
	 * Sets the definition and takes the indexes from it.
	 * 
	 * @param msg
	 */
	void setDefinition(FieldDescriptionMesg msg) {
		// msg must be non-null and must have a non-null field number, because both indexes are
		// read from it at once; the constructors that call this inherit the same rule.
		this.definition = msg;
		this.dataIndex = msg.getDataIndex();
		this.fieldNumber = definition.getFieldNumber().shortValue();
	}

	public void setIndex(short index) {
		this.dataIndex = index;
	}

	/**
	 * Needs a definition. OutputStream.write(int) keeps only the low eight bits of each value, so
	 * a position above 255 is truncated. IO failures are rethrown as the unchecked FitException.
	 */
	protected void writeTo(OutputStream out) {
		try {
			out.write(definition.getDataIndex());
			out.write(this.position);
			out.write(definition.getBaseType());
		} catch (IOException e) {
			throw new FitException(e);
		}
	}

	public FieldRecord(FieldDescriptionMesg definition, DeveloperData devData) {
		setDefinition(definition);
		this.devDataRef = devData;
	}

	public FieldRecord(DeveloperFieldData value) {
		this(value.getState());
		this.position = value.getPosition();
	}

	public FieldRecord(FieldRecord other) {
		this.setDefinition(other.definition);
		this.devDataRef = other.devDataRef;
		this.position = other.getValue();
	}

}
