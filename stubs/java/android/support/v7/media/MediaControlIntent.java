/* Stand-in for mediarouter-v7's MediaControlIntent: the remote playback category, actions and extras. */
package android.support.v7.media;

public final class MediaControlIntent {

    public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
    public static final String ACTION_PLAY = "android.media.intent.action.PLAY";
    public static final String ACTION_PAUSE = "android.media.intent.action.PAUSE";
    public static final String ACTION_RESUME = "android.media.intent.action.RESUME";
    public static final String ACTION_SEEK = "android.media.intent.action.SEEK";
    public static final String ACTION_STOP = "android.media.intent.action.STOP";
    public static final String EXTRA_ITEM_CONTENT_POSITION = "android.media.intent.extra.ITEM_POSITION";

    private MediaControlIntent() {
    }
}
