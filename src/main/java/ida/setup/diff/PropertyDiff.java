/*
 * Holds one property key's old, new and own values and decides which of them a merge takes. The
 * constructor fixes the key, old value and new value. The own value, a predefined choice and the
 * owning FileChange are set afterwards. The descriptor's hasFreeKeys decides whether a key absent
 * from the new values may still keep its old or own value, and initFinalValue stores the resolved
 * default choice in finalValue.
 */
package ida.setup.diff;

import com.fasterxml.jackson.annotation.JsonIgnore;

import ida.setup.gui.table.PropertyMergeTableCellRenderer;

import java.util.Objects;
import java.util.TreeSet;

public class PropertyDiff {
	private final String key;
	private final String oldValue;
	private final String newValue;
	private String ownValue;
	private String finalValue;
	private OvertakeValueEnum predefinedOvertakeValue;

	/**
	 * Excluded from JSON. It must be set through setFileChange before calling getFile, toString,
	 * the allowed-value methods, or getInitialOvertakeValue while no choice is predefined.
	 */
	@JsonIgnore
	private transient FileChange fileChange;
	
	public PropertyDiff(Object keyObj, Object oldObj, Object newObj) {
		key = toString(keyObj);
		oldValue = toString(oldObj);
		newValue = toString(newObj);
	}

	/**
	 * Keeps null as null, so a missing key stays distinct from any text.
	 */
	private String toString(Object obj) {
		return obj == null ? null : obj.toString();
	}

	@JsonIgnore
	public String getFile() {
		return fileChange.getFile() != null ? fileChange.getFile().getName() : null;
	}
	
	/**
	 * Maps a choice to its stored value; a null choice gives null, as does OWN_VALUE while no own
	 * value is set.
	 */
	@JsonIgnore
	public String getOvertakeValResolved(OvertakeValueEnum overtake) {
		if (overtake != null) {
			switch (overtake) {
			case NEW_VALUE:
				return newValue;
			case OLD_VALUE:
				return oldValue;
			case OWN_VALUE:
				return ownValue;
			}
		}
		return null;
	}
	@Override
	public String toString() {
		String s = fileChange.getFile().getName() + ":" + key + "(" + oldValue + "->" + newValue + ")";
		String ownValue = getOwnValue();
		if (ownValue != null)
			s += " ownValue=" + ownValue;
		return s;
	}
	@JsonIgnore
	public OvertakeValueEnum[] getAllowedOvertakeValues() {
		// The TreeSet orders constants by declaration order; without a new value and without free
		// keys, only NEW_VALUE is offered.
		TreeSet<OvertakeValueEnum> set = new TreeSet<>();
		set.add(OvertakeValueEnum.NEW_VALUE);
		if (newValue != null || fileChange.getDescriptor().hasFreeKeys()) {
			// property exists in future version or file allows free keys
			set.add(OvertakeValueEnum.OLD_VALUE);
			set.add(OvertakeValueEnum.OWN_VALUE);
		}
		return set.toArray(OvertakeValueEnum[]::new);
	}
	@JsonIgnore
	public String[] getAllowedOvertakeValuesResolved() {
		// Sorted text choices in which equal values collapse: if the old and own values are both
		// "a", only one "a" appears, and null values show as the no-entry translation.
		TreeSet<String> set = new TreeSet<>();
		set.add(nullToNoEntry(newValue));
		if (newValue != null || fileChange.getDescriptor().hasFreeKeys()) {
			// property exists in future version or file allows free keys
			set.add("");
			set.add(nullToNoEntry(oldValue));
			set.add(nullToNoEntry(ownValue));
		}
		return set.toArray(String[]::new);
	}
	private String nullToNoEntry(String s) {
		return s == null ? PropertyMergeTableCellRenderer.NO_ENTRY.getTranslation() : s;
	}

	public OvertakeValueEnum getInitialOvertakeValue() {
		String oldValue = getOldValue();
		String newValue = getNewValue();
		// Example: old "a", new "b" and own "a" gives NEW_VALUE; own "c" gives OWN_VALUE; own ""
		// or null gives NEW_VALUE; an old value equal to the new one gives OWN_VALUE.
		if (predefinedOvertakeValue != null) {
			return predefinedOvertakeValue;
		} else {
			if (newValue == null && !fileChange.getDescriptor().hasFreeKeys()) {
				return OvertakeValueEnum.NEW_VALUE;
			} else if (Objects.equals(oldValue, newValue)) {
				return OvertakeValueEnum.OWN_VALUE;
			} else {
				String own = getOwnValue();
				if (Objects.equals(oldValue, own)) {
					return OvertakeValueEnum.NEW_VALUE;
				} else if (own == null || own.isBlank()) {
					// disallow overtake of empty value
					return OvertakeValueEnum.NEW_VALUE;
				} else {
					return OvertakeValueEnum.OWN_VALUE;
				}
			}
		}
	}
	
	@JsonIgnore
	public boolean isConflict() {
		// A predefined choice settles the key; otherwise only three distinct values, such as old
		// "a", new "b" and own "c", count as a conflict.
		if (predefinedOvertakeValue != null) {
			return false;
		} else {
			String oldValue = getOldValue();
			String newValue = getNewValue();
			String own = getOwnValue();
			if (Objects.equals(oldValue, newValue)) {
				// new and old value are equal, we keep ownValue
				return false;
			} else if (Objects.equals(newValue, own)) {
				// new and ownValue are equal
				return false;
			} else if (Objects.equals(oldValue, own)) {
				// old and ownValue are equal, no conflict, we take new value
				return false;
			} else
				return true;
		}
	}
	
	public void initFinalValue() {
		// Example: old "a", new "b" and own "a" resolves to NEW_VALUE and stores "b".
		this.finalValue = getOvertakeValResolved(getInitialOvertakeValue());
	}
	
	@JsonIgnore
	public boolean isAdd() {
		// True for a key present in the own values but absent from the new ones.
		return newValue == null && ownValue != null;
	}
	
	public String getKey() {
		return key;
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}
	public String getOwnValue() {
		return ownValue;
	}

	public String getFinalValue() {
		return finalValue;
	}

	public OvertakeValueEnum getPredefinedOvertakeValue() {
		return predefinedOvertakeValue;
	}

	public FileChange getFileChange() {
		return fileChange;
	}

	public void setOwnValue(String ownValue) {
		this.ownValue = ownValue;
	}

	public void setFinalValue(String finalValue) {
		this.finalValue = finalValue;
	}
	
	public void setPredefinedOvertakeValue(OvertakeValueEnum predefinedOvertakeValue) {
		this.predefinedOvertakeValue = predefinedOvertakeValue;
	}

	@JsonIgnore
	public void setFileChange(FileChange fileChange) {
		this.fileChange = fileChange;
	}
}
