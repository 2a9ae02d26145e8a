/*
 * Stand-in for ExoPlayer r1's TextTrackRenderer: the subtitles a stream carries. It reads the subtitle renditions an
 * HLS master playlist names (#EXT-X-MEDIA TYPE=SUBTITLES), one track each, and the WebVTT cues of their segments;
 * while playing, the player has it hand the cues of the selected track on to its TextRenderer at their times. A
 * stream that carries none (a single file, or a DASH or SmoothStreaming manifest here) offers no track.
 */
package com.google.android.exoplayer.text;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextTrackRenderer extends TrackRenderer {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static final Pattern TIMING =
            Pattern.compile("((?:\\d+:)?\\d+:\\d+\\.\\d+)\\s+-->\\s+((?:\\d+:)?\\d+:\\d+\\.\\d+)");

    private final String url;
    private final String userAgent;
    private final TextRenderer textRenderer;
    private volatile List<MediaFormat> formats = Collections.emptyList();
    private volatile List<List<TimedCue>> tracks = Collections.emptyList();
    private List<Cue> shown = Collections.emptyList();

    public TextTrackRenderer(String url, String userAgent, TextRenderer textRenderer) {
        this.url = url;
        this.userAgent = userAgent;
        this.textRenderer = textRenderer;
    }

    @Override
    protected void prepare() throws ExoPlaybackException {
        List<MediaFormat> foundFormats = new ArrayList<MediaFormat>();
        List<List<TimedCue>> foundTracks = new ArrayList<List<TimedCue>>();
        try {
            String playlist = fetch(new URL(url));
            for (String line : playlist.startsWith("#EXTM3U") ? playlist.split("\r?\n") : new String[0]) {
                Map<String, String> attributes = line.startsWith("#EXT-X-MEDIA:")
                        ? attributes(line.substring(13)) : Collections.<String, String>emptyMap();
                if ("SUBTITLES".equals(attributes.get("TYPE")) && attributes.containsKey("URI")) {
                    foundTracks.add(cues(new URL(new URL(url), attributes.get("URI"))));
                    foundFormats.add(new MediaFormat(attributes.get("NAME"), "text/vtt"));
                }
            }
        } catch (IOException e) {
            throw new ExoPlaybackException(e);
        }
        tracks = foundTracks;
        formats = foundFormats;
    }

    private static Map<String, String> attributes(String list) {
        Map<String, String> attributes = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(list);
        while (m.find()) {
            attributes.put(m.group(1), m.group(2).replace("\"", ""));
        }
        return attributes;
    }

    /** The cues of the WebVTT segments a subtitle playlist lists. */
    private List<TimedCue> cues(URL playlist) throws IOException {
        List<TimedCue> cues = new ArrayList<TimedCue>();
        for (String line : fetch(playlist).split("\r?\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                parseWebvtt(fetch(new URL(playlist, line.trim())), cues);
            }
        }
        return cues;
    }

    /** Each block with a timing line ("00:01.000 --> 00:03.000") is a cue; the lines under it are its text. */
    private static void parseWebvtt(String text, List<TimedCue> cues) {
        for (String block : text.split("\r?\n\\s*\r?\n")) {
            String[] lines = block.trim().split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher m = TIMING.matcher(lines[i]);
                if (m.lookingAt()) {
                    StringBuilder cue = new StringBuilder();
                    for (int j = i + 1; j < lines.length; j++) {
                        cue.append(cue.length() > 0 ? "\n" : "").append(lines[j].trim());
                    }
                    cues.add(new TimedCue(time(m.group(1)), time(m.group(2)), new Cue(cue.toString())));
                    break;
                }
            }
        }
    }

    private static long time(String value) {
        double seconds = 0;
        for (String part : value.split(":")) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return Math.round(seconds * 1000);
    }

    private String fetch(URL address) throws IOException {
        HttpURLConnection connection = open(address.toString(), userAgent);
        try {
            return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected int getTrackCount() {
        return formats.size();
    }

    @Override
    protected MediaFormat getFormat(int track) {
        return formats.get(track);
    }

    @Override
    protected long render(long positionMs, int selectedTrack) {
        List<Cue> now = new ArrayList<Cue>();
        long next = -1;
        if (selectedTrack >= 0 && selectedTrack < tracks.size()) {
            for (TimedCue cue : tracks.get(selectedTrack)) {
                if (cue.startMs <= positionMs && positionMs < cue.endMs) {
                    now.add(cue.cue);
                }
                long change = cue.startMs > positionMs ? cue.startMs : cue.endMs > positionMs ? cue.endMs : -1;
                if (change >= 0 && (next < 0 || change < next)) {
                    next = change;
                }
            }
        }
        if (!now.equals(shown)) {
            shown = now;
            textRenderer.onCues(now);
        }
        return next;
    }

    private static final class TimedCue {
        final long startMs;
        final long endMs;
        final Cue cue;

        TimedCue(long startMs, long endMs, Cue cue) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.cue = cue;
        }
    }
}
