/*
 * Holds one feedback issue or comment and can move it through an Android Parcel or parse it from
 * JSON. writeToParcel and readFromParcel must visit fields in exactly the same order and with the
 * same types. parseJson reuses that pair: it parses into a temporary object, writes it to a Parcel
 * and reads it back into this one. The type is stored as EventType's integer code, and created
 * must be set before writing because its time is written as a long.
 */
package si.garratia.tumivut.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;

import si.garratia.tumivut.EventType;

public class Feedback implements Parcelable {

    /**
     * Android uses this to rebuild instances from a Parcel, through FeedbackCreator.
     */
    public static final Creator CREATOR = new FeedbackCreator();
    
    private String issueId;

    private String title;

    private String summary;

    private String username;

    private boolean myComment;

    private String language;

    private int typeValue;

    private Date created;

    private ArrayList comments;
    
    private String attachmentField;
    
    private String attachmentName;
    
    private String attachmentPath;
    
    private String attachmentMimeType;

    /**
     * Leaves created and comments null, so such an object cannot be written to a Parcel until
     * created is set.
     */
    public Feedback() {
    }
    
    public Feedback(Parcel in) {
    	this();
    	readFromParcel(in);
    }

    public Feedback(String issueId, String title, String summary, String username, EventType type) {
        this(issueId, username, type);
        this.title = title;
        this.summary = summary;
    }

    /**
     * Stamps created with the current time and starts an empty comment list, which makes the
     * object writable to a Parcel; language stays null until set.
     */
    public Feedback(String issueId, String username, EventType type) {
        this.issueId = issueId;
        this.username = username;
        this.typeValue = type.getValue();
        this.created = new Date();
        this.comments = new ArrayList();
    }

	private void readFromParcel(Parcel in) {
		this.issueId = in.readString();
		this.title = in.readString();
		this.summary = in.readString();
		this.username = in.readString();
		this.language = in.readString();
		
		int tempInt = in.readInt();
		// Booleans travel as an int: 1 means true and any other value false.
		this.myComment = tempInt == 1 ? true : false;
		
		this.typeValue = in.readInt();
		
		long tempLong = in.readLong();
		this.created = new Date(tempLong);
		
		this.comments = new ArrayList();
		// List items are rebuilt with this class's class loader.
		in.readList(this.comments, Feedback.class.getClassLoader());
		
		// Attachment strings are read as name, path, field, then MIME type; this matches
		// writeToParcel but differs from setAttachment's parameter order.
		this.attachmentName = in.readString();
		this.attachmentPath = in.readString();
		this.attachmentField = in.readString();
		this.attachmentMimeType = in.readString();
	}
	
	/**
	 * Returns zero because no file descriptors are written.
	 */
	public int describeContents() {
		return 0;
	}

	/* Getters */

    public String getAttachmentField() {
		return attachmentField;
	}

	public String getAttachmentMimeType() {
		return attachmentMimeType;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public String getAttachmentPath() {
		return attachmentPath;
	}

	public ArrayList getComments() {
        return this.comments;
    }

    public Date getCreated() {
        return this.created;
    }

    public String getIssueId() {
        return this.issueId;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getTitle() {
        return this.title;
    }

    public EventType getType() {
        return EventType.fromValue(this.typeValue);
    }

    public String getUsername() {
        return this.username;
    }

    public boolean isMyComment() {
        return this.myComment;
    }

    public void parseJson(Reader json) {
    	Feedback feedback = (Feedback) BeanUtils.fromJson(json, Feedback.class);
    	// JSON without a created date gets the current time, since writeToParcel needs created to
    	// be non-null.
    	if (feedback.created == null) {
    		feedback.created = new Date();
    	}
    	Parcel dest = Parcel.obtain();
    	feedback.writeToParcel(dest, 0);
    	// Rewinds to the start so reading begins at the first written field.
    	dest.setDataPosition(0);
    	this.readFromParcel(dest);
    	// Returns the Parcel to the pool, so it must not be used afterwards.
    	dest.recycle();
    }

    public void setAttachment(String attachmentField, String attachmentName,
			String attachmentPath, String attachmentMimeType) {
		this.attachmentField = attachmentField;
		this.attachmentName = attachmentName;
		this.attachmentPath = attachmentPath;
		this.attachmentMimeType = attachmentMimeType;
	}

	public void setComments(ArrayList comments) {
        this.comments = comments;
    }

	/* Setters */
    
    public void setCreated(Date created) {
        this.created = created;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMyComment(boolean myComment) {
        this.myComment = myComment;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(EventType type) {
        this.typeValue = type.getValue();
    }

    public void setUsername(String username) {
        this.username = username;
    }

	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(issueId);
		dest.writeString(title);
		dest.writeString(summary);
		dest.writeString(username);
		dest.writeString(language);
		// true is written as 1 and false as 0, matching readFromParcel.
		dest.writeInt(myComment == true ? 1 : 0);
		dest.writeInt(typeValue);
		// Throws NullPointerException when created is null.
		dest.writeLong(created.getTime());
		dest.writeList(comments);
		dest.writeString(attachmentName);
		dest.writeString(attachmentPath);
		dest.writeString(attachmentField);
		dest.writeString(attachmentMimeType);
	}
}
