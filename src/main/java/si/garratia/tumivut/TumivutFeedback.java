/*
 * Sends user feedback as new issues or as comments on existing issues, and fetches the issue list.
 * Each outgoing Feedback is tagged with the username and language given at construction. Each send
 * builds a FeedbackTask with a fresh ReportBuilder and reports a failed setup through the caller's
 * callback.
 */
package si.garratia.tumivut;

import android.text.TextUtils;

import si.garratia.tumivut.beans.BeanUtils;
import si.garratia.tumivut.beans.Feedback;
import si.garratia.tumivut.util.FeedbackTask;
import si.garratia.tumivut.util.IssuesFetchTask;
import si.garratia.tumivut.util.PostCallback;
import si.garratia.tumivut.util.ReportBuilder;

public class TumivutFeedback {

	private static final String TAG = TumivutFeedback.class.getSimpleName();
	private String username;
	private String language;

	/**
	 * The language defaults to "en".
	 */
	public TumivutFeedback(String username) {
        this(username, "en");
	}

    public TumivutFeedback(String username, String language) {
        this.username = username;
        this.language = language;
    }

	/**
	 * Overwrites any language already set on the feedback, including one passed to
	 * createIssue(Feedback). If building or starting the task throws, the callback, when present,
	 * receives finished(false, null).
	 */
	private void sendFeedback(Feedback feedback, PostCallback callback) {
		try {
            feedback.setLanguage(language);
			FeedbackTask task = new FeedbackTask(feedback, new ReportBuilder(), callback);
			task.execute();
		} catch (Exception e) {
			BeanUtils.logError(TAG, "Feedback could not be send; Exception : " + e.getMessage());
            if (callback != null) callback.finished(false, null);
		}
	}

	/**
	 * An empty or null summary is dropped silently, and the callback is never called.
	 */
	public void commentIssue(String issueId, String summary, PostCallback callback) {
		if (!TextUtils.isEmpty(summary)) {
			Feedback feedback = new Feedback(issueId, username, EventType.FEEDBACK_COMMENT);
			feedback.setSummary(summary);
			sendFeedback(feedback, callback);
		}
	}

	public void createIssue(String title, String summary, PostCallback callback) {
		// Both title and summary must be non-empty; otherwise nothing is sent and the callback is
		// not called.
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(summary)) {
			Feedback feedback = new Feedback(null, username, EventType.FEEDBACK);
			feedback.setTitle(title);
			feedback.setSummary(summary);
			sendFeedback(feedback, callback);
		}
	}
	
	public void createIssue(Feedback feedback, PostCallback callback) {
		sendFeedback(feedback, callback);
	}
	
	/**
	 * Unlike the send methods, this path catches no exceptions.
	 */
	public void getIssues(PostCallback callback) {
		IssuesFetchTask task = new IssuesFetchTask();
		task.setCallback(callback);
		task.execute();
	}
	
}
