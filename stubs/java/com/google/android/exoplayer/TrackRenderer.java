/*
 * Stand-in for ExoPlayer r1's track renderers. A renderer made with a media URL reads the head of that URL to learn
 * whether it can be had and how long it runs (an MP4 'mvhd' box, the #EXTINF sums of an HLS playlist, a DASH or
 * SmoothStreaming manifest's duration) and offers one track of the type the server names; it decodes nothing, so
 * it hands nothing on while playing. A renderer made without a URL offers no track. The subtitle renderer
 * (text.TextTrackRenderer) extends it.
 */
package com.google.android.exoplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackRenderer {

    private static final int HEAD_BYTES = 64 * 1024;
    private static final Pattern ISO_DURATION = Pattern.compile("PT(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?");

    private final String url;
    private final String userAgent;
    private MediaFormat format;
    private long durationMs = -1;

    public TrackRenderer() {
        this(null, null);
    }

    public TrackRenderer(String url, String userAgent) {
        this.url = url;
        this.userAgent = userAgent;
    }

    protected void prepare() throws ExoPlaybackException {
        if (url == null) {
            return;
        }
        try {
            durationMs = probe(url, 0);
        } catch (IOException e) {
            throw new ExoPlaybackException(e);
        }
    }

    private long probe(String address, int depth) throws IOException {
        HttpURLConnection connection = open(address, userAgent);
        try {
            byte[] head = read(connection.getInputStream());
            String type = connection.getContentType();
            if (format == null) {
                format = new MediaFormat("0", type == null ? "video/unknown" : type.split(";")[0].trim());
            }
            String text = new String(head, StandardCharsets.ISO_8859_1);
            if (text.startsWith("#EXTM3U")) {
                return playlistDuration(new URL(connection.getURL(), "."), text, depth);
            }
            if (text.contains("<MPD")) {
                Matcher m = Pattern.compile("mediaPresentationDuration=\"([^\"]+)\"").matcher(text);
                return m.find() ? isoDuration(m.group(1)) : -1;
            }
            if (text.contains("<SmoothStreamingMedia")) {
                Matcher d = Pattern.compile("\\bDuration=\"(\\d+)\"").matcher(text);
                Matcher t = Pattern.compile("\\bTimeScale=\"(\\d+)\"").matcher(text);
                long scale = t.find() ? Long.parseLong(t.group(1)) : 10000000L;
                return d.find() ? Long.parseLong(d.group(1)) * 1000 / scale : -1;
            }
            return mp4Duration(head);
        } finally {
            connection.disconnect();
        }
    }

    private long playlistDuration(URL base, String playlist, int depth) throws IOException {
        String[] lines = playlist.split("\r?\n");
        double seconds = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-STREAM-INF") && depth == 0) {
                for (int j = i + 1; j < lines.length; j++) {
                    if (!lines[j].trim().isEmpty() && !lines[j].startsWith("#")) {
                        return probe(new URL(base, lines[j].trim()).toString(), 1);
                    }
                }
            } else if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
            }
        }
        // a playlist without an end is a live stream: it has no duration
        return playlist.contains("#EXT-X-ENDLIST") ? (long) (seconds * 1000) : -1;
    }

    private static long isoDuration(String value) {
        Matcher m = ISO_DURATION.matcher(value);
        if (!m.matches()) {
            return -1;
        }
        double seconds = 0;
        for (int i = 1; i <= 3; i++) {
            if (m.group(i) != null) {
                seconds += Double.parseDouble(m.group(i)) * (i == 1 ? 3600 : i == 2 ? 60 : 1);
            }
        }
        return (long) (seconds * 1000);
    }

    /** Walks the top-level boxes to moov/mvhd and reads its time scale and duration. */
    private static long mp4Duration(byte[] data) {
        int pos = 0;
        int end = data.length;
        while (pos + 8 <= end) {
            long size = readUnsigned(data, pos, 4);
            String type = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
            if ("moov".equals(type)) {
                end = (int) Math.min(end, pos + size);
                pos += 8;
                continue;
            }
            if ("mvhd".equals(type) && pos + 32 <= data.length) {
                boolean wide = data[pos + 8] == 1;
                int at = pos + 12 + (wide ? 16 : 8);
                long scale = readUnsigned(data, at, 4);
                long duration = readUnsigned(data, at + 4, wide ? 8 : 4);
                return scale > 0 ? duration * 1000 / scale : -1;
            }
            if (size < 8) {
                return -1;
            }
            pos += size;
        }
        return -1;
    }

    private static long readUnsigned(byte[] data, int at, int length) {
        long value = 0;
        for (int i = 0; i < length && at + i < data.length; i++) {
            value = (value << 8) | (data[at + i] & 0xff);
        }
        return value;
    }

    /** Opens the URL with the user agent, asking for its head; an answer of 400 or more is an IOException. */
    protected static HttpURLConnection open(String address, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setRequestProperty("Range", "bytes=0-" + (HEAD_BYTES - 1));
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("Response code: " + code);
        }
        return connection;
    }

    protected static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (out.size() < HEAD_BYTES && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    protected long getDurationMs() {
        return durationMs;
    }

    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    protected MediaFormat getFormat(int track) {
        return format;
    }

    /**
     * Hands on what the renderer shows at the position, from the selected track (none when the index is out of
     * range); returns the position of its next change, -1 when nothing changes while playing on. Video and audio
     * are not decoded here: they hand on nothing.
     */
    protected long render(long positionMs, int selectedTrack) {
        return -1;
    }
}
