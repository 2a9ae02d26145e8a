/*
 * Numeric codes for the two feedback event kinds, with a reverse lookup by code.
 */
package si.garratia.tumivut;

public enum EventType {
	FEEDBACK(7),
	FEEDBACK_COMMENT(8);
	
	private int value;
	
	private EventType(int value) {
		this.value = value;
	}
	
	/**
	 * Scans the constants one by one; a code not listed here, such as 3, returns null.
	 */
	public static EventType fromValue(int value) {
		for (EventType level : values()) {
			if (level.getValue() == value) return level;
		}
		return null;
	}
	
	public final int getValue() {
		return value;
	}
}
