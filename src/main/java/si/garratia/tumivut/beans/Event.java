/*
 * Data holder for one event: its name, time text, attachments, optional feedback and type. The
 * type is kept as EventType's integer code, so getType maps it back and returns null for any code
 * EventType lacks, including the default 0 when no type was set.
 */
package si.garratia.tumivut.beans;

import si.garratia.tumivut.EventType;

public class Event {
	private Attachment[] attachments;

	private Feedback feedback;

	private String name;

	private String time;

	private int type;

	public Attachment[] getAttachments() {
		return this.attachments;
	}

	public Feedback getFeedback() {
		return this.feedback;
	}

	public String getName() {
		return this.name;
	}

	public String getTime() {
		return this.time;
	}

	public EventType getType() {
		return EventType.fromValue(this.type);
	}

	public void setAttachments(Attachment[] attachments) {
		this.attachments = attachments;
	}

	public void setFeedback(Feedback feedback) {
		this.feedback = feedback;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setType(EventType type) {
		// A null type throws NullPointerException here.
		this.type = type.getValue();
	}


}
