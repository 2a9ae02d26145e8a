/* Stand-in for ExoPlayer r1's TextRenderer: told the cues to show whenever they change. */
package com.google.android.exoplayer.text;

import java.util.List;

public interface TextRenderer {

    void onCues(List<Cue> cues);
}
