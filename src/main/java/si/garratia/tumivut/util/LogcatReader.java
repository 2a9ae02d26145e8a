package si.garratia.tumivut.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the device log (the logcat buffer) for a crash report.
 */
public final class LogcatReader {

    private static final String[] COMMAND = {"logcat", "-d", "-v", "time"};

    public String readLogcat() throws IOException {
        Process process = Runtime.getRuntime().exec(COMMAND);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        try {
            StringBuilder log = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            return log.toString();
        } finally {
            reader.close();
            process.destroy();
        }
    }
}
