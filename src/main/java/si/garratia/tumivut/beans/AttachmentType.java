/*
 * Kinds of attachment, each stored by Attachment as its integer value 0, 1 or 2.
 */
package si.garratia.tumivut.beans;

public enum AttachmentType {
	
	Generic (0),
	Screenshot (1),
	LogCat (2);
	
	private int value;
	
	private AttachmentType(int value) {
		this.value = value;
	}
	
	public final int getValue() {
		return value;
	}
}
