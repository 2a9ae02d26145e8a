/* Stand-in for ExoPlayer r1's SubtitleLayout: a view that shows the current cues' text, one line each. */
package com.google.android.exoplayer.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

public class SubtitleLayout extends TextView {

    public SubtitleLayout(Context context) {
        super(context);
    }

    public SubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        for (Cue cue : cues) {
            if (cue.text != null) {
                text.append(text.length() > 0 ? "\n" : "").append(cue.text);
            }
        }
        setText(text);
    }
}
