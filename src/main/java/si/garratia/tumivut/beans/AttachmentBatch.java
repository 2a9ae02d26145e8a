/*
 * Mutable named group of attachment files.
 */
package si.garratia.tumivut.beans;

import java.util.ArrayList;

public final class AttachmentBatch {

	private String name;
	private ArrayList files;
	
	public AttachmentBatch() {
		files = new ArrayList();
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setFiles(ArrayList files) {
		this.files = files;
	}
	
	public final ArrayList getFiles() {
		return this.files;
	}

	/**
	 * Valid only when the name is non-null and non-empty and the file list is non-null with at
	 * least one entry, so setFiles(null) makes the batch invalid.
	 */
	public final boolean isValid() {
		if (this.name == null || this.name.isEmpty()) {
			return false;
		}
		
		if (this.files == null || this.files.size() == 0) {
			return false;
		}
		
		return true;
	}

}
