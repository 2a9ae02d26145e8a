package si.garratia.tumivut.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;

import si.garratia.tumivut.beans.Issues;

/**
 * Reads the feedback issues the service holds for this device.
 */
public final class IssuesClient {

    public Issues getIssues(HttpURLConnection connection) throws IOException {
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Issues request failed with " + code);
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                Issues issues = new Issues();
                issues.parseJson(reader);
                return issues;
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
