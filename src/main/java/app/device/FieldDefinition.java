/*
 * Describes a message field by name, number, scale, offset and units. It also keeps a list of
 * matchers, which decide whether the definition applies to a given event, and a list of component
 * sub-fields. A definition is built either from explicit values or by copying another definition.
 */
package app.device;

import java.util.ArrayList;

public class FieldDefinition {

	protected String name;
	protected int number;
	protected double scale;
	protected double offset;
	protected String units;
	private ArrayList<Matcher2> matchers;
	protected ArrayList<ComponentDef> subFields;

	/**
	 * A null original gives defaults: the name "unknown", number 0, scale 1, offset 0, empty units
	 * and new empty lists.
	 */
	protected FieldDefinition(FieldDefinition original) {
		if (original == null) {
			name = "unknown";
			number = 0;
			scale = 1.0;
			offset = 0.0;
			units = "";
			this.matchers = new ArrayList<Matcher2>();
			this.subFields = new ArrayList<ComponentDef>();
		} else {
			this.name = new String(original.name);
			this.number = original.number;
			this.scale = original.scale;
			this.offset = original.offset;
			this.units = new String(original.units);
			// The matcher and sub-field lists are shared by reference, so adding to one
			// definition's list also changes the copy's list.
			this.matchers = original.matchers;
			this.subFields = original.subFields;
		}
	}

	protected void addSubField(ComponentDef subField) {
		subFields.add(subField);
	}

	protected void addMatcher(int fieldNumber, long expectedValue) {
		matchers.add(new Matcher2(fieldNumber, expectedValue));
	}

	/**
	 * Returns true if the provided event matches to this definition
	 * 
	 * @param event
	 *            to check the definition against
	 * @return true if it matches, false if not
	 */
	public boolean matches(EventBase event) {

		// Returns true as soon as any matcher accepts the event; with no matchers the result is
		// false.
		for (Matcher2 m : matchers) {
			if (m.matches(event))
				return true;
		}
		return false;
	}

	private class Matcher2 {

		private int fieldNumber;
		private long expectedValue;

		protected Matcher2(int fieldNumber, long expectedValue) {
			this.fieldNumber = fieldNumber;
			this.expectedValue = expectedValue;
		}

		/**
		 * No match when the event lacks the field or the field yields no long value; otherwise the
		 * value must equal the expected value exactly.
		 */
		protected boolean matches(EventBase event) {
			FieldValue valueToCheck = event.getField(this.fieldNumber);
			if (valueToCheck != null) {
				Long value = valueToCheck.getLongValue(0, 65535);
				if (value != null) {
					if (value == this.expectedValue) {
						return true;
					}
				}
			}

			return false;
		}

	}

	protected String getName() {
		return this.name;
	}

	protected int getNumber() {
		return this.number;
	}

	protected String getUnits() {
		return this.units;
	}

	protected FieldDefinition(String name, int number, double scale, double offset, String units) {
		this.name = new String(name);
		this.number = number;
		this.scale = scale;
		this.offset = offset;
		this.units = new String(units);
		this.matchers = new ArrayList<Matcher2>();
		this.subFields = new ArrayList<ComponentDef>();
	}

}
