package si.garratia.tumivut.beans;

/**
 * One log event: when it happened, the tag that logged it, its message and severity (a LogLevel value).
 */
public final class EventData {

	private final long time;
	private final String name;
	private final String message;
	private final int severity;

	public EventData(String tag, int type, String message) {
		this.time = System.currentTimeMillis();
		this.name = tag;
		this.message = message;
		this.severity = type;
	}

	public final long getTime() {
		return time;
	}

	public final String getName() {
		return name;
	}

	public final String getMessage() {
		return message;
	}

	public final int getSeverity() {
		return severity;
	}
}
