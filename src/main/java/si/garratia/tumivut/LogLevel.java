/*
 * Maps log severities to the numeric levels sent with each logged event; DEBUG and INFO share
 * level 1.
 */
package si.garratia.tumivut;

public enum LogLevel {
	DEBUG(1),
	INFO(1),
	WARN(2),
	ERROR(3),
	FEEDBACK(7),
	FEEDBACK_COMMENT(8);
	
	private int level;
	
	private LogLevel(int level) {
		this.level = level;
	}

	public final int getLevel() {
		return level;
	}
	
	
}
