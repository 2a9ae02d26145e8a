/*
 * Describes one attached file: its content type, location, name and attachment kind, fixed at
 * construction.
 */
package si.garratia.tumivut.beans;

public class Attachment {

	private String contentType;

	private String location;

	private String name;

	private int type;

	public Attachment(String contentType, String location, String name,
			AttachmentType type) {
		this.contentType = contentType;
		this.location = location;
		this.name = name;
		// Stores the kind's numeric value (0, 1 or 2); a null type throws NullPointerException
		// here.
		this.type = type.getValue();
	}

	public String getContentType() {
		return contentType;
	}

	public String getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

}
