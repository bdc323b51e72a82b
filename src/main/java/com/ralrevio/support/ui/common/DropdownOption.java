package com.ralrevio.support.ui.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A spinner-ish select option that contains both a value and a name for display.
 */
public class DropdownOption {

	/**
	 * Practically anything can be the value of an option, for example a seconds based duration
	 * might contain an Integer representing the seconds, but the value can be any object specific 
	 * to a use case.
	 */
	private @NonNull Object value; 
	
	/**
	 * The label that should be displayed for a particular option.  For example the value might
	 * be "30" to represent a duration of 30 seconds, but the label might be "30 seconds" since
	 * that is easier to read.
	 */
	private @NonNull String label;
	
	/** 
	 * Whether this option is selected.
	 */
	private boolean selected;

	/**
	 * Set only by the five-argument constructor and null otherwise. They are protected so
	 * subclasses can read or change them, since the class has no setters.
	 */
	protected @Nullable String subtitle;
	protected @Nullable String description;

	/**
	 * Construct an unselected UIDropdownOption.
	 * @param value a non-null value object
	 * @param label a non-null label string
	 */
	public DropdownOption(@NonNull Object value, @NonNull String label) {
		this.value = value;
		this.label = label;
		// There is no setter for selected, so changing the selection means building a new option.
		this.selected = false;
	}

    /**
     * Construct an selected or unselected UIDropdownOption.
     * @param value a non-null value object
     * @param label a non-null label string
     * @param selected if this option should be selected
     */
    public DropdownOption(@NonNull Object value, @NonNull String label, boolean selected) {
        this.value = value;
        this.label = label;
        this.selected = selected;
    }

    /**
     * This permits extra description fields to be added.
     */
    public DropdownOption(@NonNull Object value, @NonNull String label, boolean selected, @Nullable String subtitle, @Nullable String description) {
        this.value = value;
        this.label = label;
        this.selected = selected;
        this.subtitle = subtitle;
        this.description = description;
    }

    /**
     * A lengthier description of the item.
     * @return the description, or null
     */
    public @Nullable String getDescription() {
		return description;
	}
	
	/**
	 * An optional subtitle.
	 * @return the subtitle, or null
	 */
	public @Nullable String getSubtitle() {
		return subtitle;
	}
	
	/**
	 * @return the arbitrary value associated with this option
	 */
	public @NonNull Object getValue() {
		return value;
	}
	
	/**
	 * @return the human readable label for this options
	 */
	public @NonNull String getLabel() {
		return label;
	}

	/**
	 * @return true if this repersents the currently selected UI option
	 */
	public boolean isSelected() {
		return selected;
	}

	@Override
	public String toString() {
		// Shows only the label and the value; subtitle, description and selection state are left
		// out.
		return "UIDropdownOption [" + label + " " + value +  "]";
	}
	
}
