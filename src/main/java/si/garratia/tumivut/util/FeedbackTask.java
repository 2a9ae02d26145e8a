/*
 * Sends one user feedback entry to the log upload endpoint in the background and reports the
 * outcome to an optional callback. sendFeedback starts from the shared base payload and wraps the
 * feedback in a single Event serialised with Gson. It hands that event, with any attachment, to
 * ReportBuilder.postMultipart. The Boolean result travels from doInBackground to onPostExecute,
 * which passes it to the callback with a null payload.
 */
package si.garratia.tumivut.util;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import si.garratia.tumivut.beans.Attachment;
import si.garratia.tumivut.beans.AttachmentType;
import si.garratia.tumivut.beans.Event;
import si.garratia.tumivut.beans.Feedback;

import static si.garratia.tumivut.beans.BeanUtils.formatDate;
import static si.garratia.tumivut.beans.BeanUtils.logError;

public final class FeedbackTask extends AsyncTask {
    private Feedback feedback;
    private ReportBuilder uploader;
    private PostCallback callback;

    public FeedbackTask(Feedback feedback, ReportBuilder uploader, PostCallback callback) {
        this.feedback = feedback;
        this.uploader = uploader;
        this.callback = callback;
    }

    /**
     * Returns true only when the server answers with a 2xx code or 400. Any exception, including
     * URL or I/O errors, is logged and yields false.
     */
    private Boolean sendFeedback() {
        Boolean responseStatus = false;
        try {
            JSONObject payload = ReportBuilder.buildBasePayload();
            JSONArray events = new JSONArray();
            Event event = new Event();
            event.setTime(formatDate(System.currentTimeMillis()));
            event.setType(feedback.getType());
            // Without an attachment path no Attachment is listed, and postMultipart also skips the
            // file part because the path is empty.
            if (feedback.getAttachmentPath() != null) {
                event.setAttachments(new Attachment[] {
                        new Attachment(
                                feedback.getAttachmentMimeType(),
                                feedback.getAttachmentPath(),
                                feedback.getAttachmentField(),
                                AttachmentType.Generic
                        )
                });
            }
            event.setFeedback(feedback);
            try {
                // Round-tripping through Gson turns the Event bean into an org.json object. If
                // that fails, events stays empty and nothing is posted.
                JSONObject joLog = new JSONObject(new Gson().toJson(event, Event.class));
                events.put(joLog);
            } catch (Exception e) {
                logError("EVENTS PUT", "Invalid JSON string : "+e.getMessage());
            }
            if (events.length() == 0) { responseStatus = false; }
            else {
                payload.put("events", events);
                String data = payload.toString();
                HttpURLConnection urlConnection = (HttpURLConnection)new URL(TumivutConfig.getLogUploadUrl()).openConnection();
                // The attachment field becomes the form part name and the attachment name becomes
                // its filename.
                int code = uploader.postMultipart(urlConnection, data, feedback.getAttachmentField(), feedback.getAttachmentName(), feedback.getAttachmentPath(), feedback.getAttachmentMimeType());
                if ((code >= 200 && code < 300) || code == 400) {
                    responseStatus = true;
                }
            }
        } catch (Exception e) {
            logError("POST LOG TASK", e.getMessage());
        }
        return responseStatus;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return sendFeedback();
    }

    @Override
    protected final void onPostExecute(Object data) {
        // doInBackground only returns a Boolean, so this cast holds.
        Boolean responseStatus = (Boolean)data;
        if (callback != null) { callback.finished(responseStatus, null); }
    }
}
