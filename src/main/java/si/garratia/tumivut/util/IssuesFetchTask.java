/*
 * Fetches the issues list for this device in the background and passes it to an optional callback,
 * with the success flag set when a result was obtained. Failures in building the URL or opening
 * the connection return null at once. Read failures from IssuesClient print the stack trace and
 * also end as null.
 */
package si.garratia.tumivut.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import si.garratia.tumivut.beans.Issues;

public final class IssuesFetchTask extends AsyncTask {
    private PostCallback callback;

    private static Issues fetchIssues() {
        Issues issues = null;
        HttpURLConnection urlConnection;
        try {
            URL url = new URL(TumivutConfig.getIssuesUrl());
            urlConnection = (HttpURLConnection)url.openConnection();
        } catch (MalformedURLException e) {
            return issues;
        } catch (IOException e) {
            return issues;
        }
        IssuesClient client = new IssuesClient();
        try {
            issues = client.getIssues(urlConnection);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return issues;
    }

    public final void setCallback(PostCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return fetchIssues();
    }

    @Override
    protected final void onPostExecute(Object data) {
        Issues issues = (Issues)data;
        super.onPostExecute(issues);
        // Success is derived from the payload: a null Issues object reports failure.
        if (callback != null) { callback.finished(issues != null, issues); }
    }
}
