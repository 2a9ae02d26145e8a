/*
 * Drives a screen's live-stream button. It keeps the button's parent visible only while the
 * app-wide live-streaming item is known, and turns raw touches into clicks on a slightly narrowed
 * hit area. On a click it opens the stream in the way the item's delivery method names: VerveUtils
 * plays m3u8 and external-player values, while iframe values are shown in place by
 * NavigationActivity or else in LiveStreamingActivity. Each failure ends in a dialog picked by
 * ErrorType, and a stream that is off-air shows its weekly schedule, formatted by
 * getLiveStreamTime. initialize must run before the button can react or change visibility.
 */
package com.garrotor.droid.journalcourier.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;

import com.garrotor.capi.LiveStreamingDayPart;
import com.garrotor.capi.LiveStreamingItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.ContentApiManager;
import com.garrotor.droid.journalcourier.v2.videoplayer.VideoPlayerParams;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class LiveStreamingItemHandler {

    /**
     * Width in dp cut from the left edge of the button's hit rect before every touch test, so
     * touches near the button's left side do not count.
     */
    private static int LIVE_STREAM_BUTTON_LEFT_TOUCH_BOX_REDUCTION_DP = 6;

    private static final String DEFAULT_LIVE_STREAM_TILE = "Live Stream";

    /**
     * Held weakly so a handler that outlives its screen does not keep the activity alive;
     * getActivity returns null once it has been collected.
     */
    private WeakReference<VerveFragmentActivity> activityRef;
    private ImageButton liveStreamButton;

    public LiveStreamingItemHandler(VerveFragmentActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    private VerveFragmentActivity getActivity() {
        if (activityRef != null && activityRef.get() != null) {
            return activityRef.get();
        }
        return null;
    }

    /**
     * Finds the button under rootView, and leaves the handler inert if the layout has none.
     * Otherwise the starting visibility depends on whether the item is already cached, and a touch
     * listener takes over click handling.
     */
    public void initialize(View rootView) {
        liveStreamButton = (ImageButton) rootView.findViewById(R.id.liveStreamButton);
        if (liveStreamButton != null) {
            showLiveStreamingParent(VerveApplication.getInstance().getCAPI().getLiveStreamingItem() != null);

            // The listener consumes every event because it always returns true. Clicks therefore
            // come only from its call to the handler's own performClick, never from a regular
            // click listener.
            liveStreamButton.setOnTouchListener(new View.OnTouchListener() {
                // Set by a down inside the narrowed area and cleared on up or cancel, so a click
                // needs both the down and the up inside that area.
                private boolean isClick = false;

                public boolean onTouch(View v, MotionEvent event) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    int action = event.getAction();

                    if (liveStreamButton.isEnabled()) {
                        switch (action & MotionEvent.ACTION_MASK) {
                            case (MotionEvent.ACTION_DOWN):
                                Rect frame = new Rect();
                                liveStreamButton.getHitRect(frame);
                                // If 6 dp converts to 12 px, a down within the first 12 px of the
                                // rect's left edge misses and leaves the button unpressed.
                                frame.left += VerveUtils.pixFromDip(LIVE_STREAM_BUTTON_LEFT_TOUCH_BOX_REDUCTION_DP,
                                        liveStreamButton.getContext());
                                if (frame.contains(x, y)) {
                                    liveStreamButton.setPressed(true);
                                    isClick = true;
                                } else {
                                    liveStreamButton.setPressed(false);
                                    isClick = false;
                                }
                                return true;
                            // Moves break out here and reach the check after the switch, which
                            // clears the pressed look once the finger leaves the area.
                            case (MotionEvent.ACTION_MOVE):
                                break;
                            case (MotionEvent.ACTION_UP):
                                frame = new Rect();
                                liveStreamButton.getHitRect(frame);
                                frame.left += VerveUtils.pixFromDip(LIVE_STREAM_BUTTON_LEFT_TOUCH_BOX_REDUCTION_DP,
                                        liveStreamButton.getContext());
                                // An up counts as a click only if the down also landed inside;
                                // isClick is reset either way, so the next gesture starts fresh.
                                if (frame.contains(x, y) && isClick) {
                                    performClick();
                                }
                                liveStreamButton.setPressed(false);
                                isClick = false;
                                return true;
                            case (MotionEvent.ACTION_CANCEL):
                                liveStreamButton.setPressed(false);
                                isClick = false;
                                return true;
                            case (MotionEvent.ACTION_OUTSIDE):
                                break;
                            default:
                                break;
                        }
                    }
                    // Runs whether or not the button is enabled, so moving outside the area always
                    // drops the pressed look.
                    if (action == MotionEvent.ACTION_MOVE) {
                        Rect frame = new Rect();
                        liveStreamButton.getHitRect(frame);
                        frame.left += VerveUtils.pixFromDip(LIVE_STREAM_BUTTON_LEFT_TOUCH_BOX_REDUCTION_DP,
                                liveStreamButton.getContext());
                        if (!frame.contains(x, y)) {
                            liveStreamButton.setPressed(false);
                        }
                    }

                    return true;
                }
            });
        }
    }

    /**
     * The tap is reported first, so it is counted even when nothing opens: when the activity is
     * gone, when it is already LiveStreamingActivity, or when no item is cached.
     */
    private void performClick() {
        VerveApplication.getInstance().getCAPI().reportLiveStreamingTapped();
        VerveFragmentActivity activity = getActivity();
        if (activity instanceof LiveStreamingActivity || activity == null) {
            return;
        }
        LiveStreamingItem liveStreamingItem = VerveApplication.getInstance().getCAPI().getLiveStreamingItem();

        if (liveStreamingItem != null) {
            // A cached item that is not streaming right now shows the schedule dialog instead of
            // trying to play.
            if (!liveStreamingItem.isLiveStreamingAvailable()) {
                handleVideoPlayerError(activity, liveStreamingItem, null, ErrorType.LIVESTREAMING_NOT_AVAILABLE);
                return;
            }
            switch (liveStreamingItem.getDeliveryMethod()) {
                case LiveStreamingDeliveryMethod.M3U8:
                    String videoUrl = liveStreamingItem.getDeliveryValue();
                    // An empty m3u8 URL does nothing and shows no dialog. A player exception shows
                    // the internal-player dialog, which offers options only when the URL is valid.
                    if (!TextUtils.isEmpty(videoUrl)) {
                        try {
                            VerveUtils.playVideo(new VideoPlayerParams(DEFAULT_LIVE_STREAM_TILE, liveStreamingItem.getDeliveryValue(), "", "application/x-mpegurl"), activity);
                        } catch (Exception e) {
                            handleVideoPlayerError(activity, liveStreamingItem, e, ErrorType.INTERNAL_PLAYER);
                        }
                    }
                    break;
                case LiveStreamingDeliveryMethod.IFRAME:
                    showLiveStreamingIframe(liveStreamingItem.getDeliveryValue());
                    break;
                case LiveStreamingDeliveryMethod.EXTERNAL_PLAYER:
                    // The delivery value is read as player:id; for example, "name : 42" gives the
                    // player "name" and the id "42".
                    String videoId = parseDeliveryValueId(liveStreamingItem.getDeliveryValue());
                    String externalPlayer = parseDeliveryValuePlayer(liveStreamingItem.getDeliveryValue());
                    // Only one player name, matched ignoring case, is accepted. Any other name, or
                    // a missing part, shows the misconfigured dialog.
                    if (isExternalVideoConfigValid(externalPlayer, videoId)) {
                        try {
                            VerveUtils.playVideo(new VideoPlayerParams(DEFAULT_LIVE_STREAM_TILE, videoId, "", "application/x-mpegurl"), activity, externalPlayer);
                        } catch (Exception e) {
                            handleVideoPlayerError(activity, liveStreamingItem, e, ErrorType.EXTERNAL_PLAYER_COULD_NOT_PLAY);
                        }
                    } else {
                        handleVideoPlayerError(activity, liveStreamingItem,
                                new Exception("Incorrect configuration: " + externalPlayer + ":" + videoId), ErrorType.EXTERNAL_PLAYER_INVALID_CONFIG);
                    }
                    break;
                default:
                    // An unknown delivery method reuses the misconfigured dialog.
                    handleVideoPlayerError(activity, liveStreamingItem, new Exception("Incorrect delivery method:" + liveStreamingItem.getDeliveryMethod()), ErrorType.EXTERNAL_PLAYER_INVALID_CONFIG);
                    break;
            }
        }

    }

    /**
     * NavigationActivity shows the link in place. Any other screen opens LiveStreamingActivity,
     * which reads the link again from the cached item rather than from deliveryValue.
     */
    private void showLiveStreamingIframe(String deliveryValue) {
        VerveFragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof NavigationActivity) {
                ((NavigationActivity) activity).showLiveStreamingStaticLink(deliveryValue);
            } else {
                activity.startActivity(LiveStreamingActivity.createIntent(activity));
            }
        }
    }

    /**
     * Asks the content API only when no item is cached; the callback then shows or hides the
     * button's parent. If initialize has not found a button by the time the result arrives,
     * visibility is left as it was.
     */
    public void requestLiveStreamingItem() {
        if (VerveApplication.getInstance().getCAPI().getLiveStreamingItem() == null) {
            VerveApplication.getInstance().getCAPI().requestLieStreamingItem(new ContentApiManager.LiveStreamingItemCallback() {
                @Override
                public void onLiveStreamingItemReceived() {
                    if (liveStreamButton != null) {
                        showLiveStreamingParent(true);
                    }
                }

                @Override
                public void onLiveStreamingItemFailed() {
                    Logger.logWarning("Live Streaming not available !");
                    if (liveStreamButton != null) {
                        showLiveStreamingParent(false);
                    }
                }
            });
        }
    }

    /**
     * Toggles the button's parent, so every view in that container appears or disappears with it;
     * GONE also frees its layout space.
     */
    private void showLiveStreamingParent(boolean show) {
        if (liveStreamButton != null) {
            ((View) liveStreamButton.getParent()).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles error messages while trying to play a video. Depending on the type of
     * error, no exception may be provided
     *
     * @param activity the hosting activity
     * @param item     the item with the video information
     * @param message  Optional exception to log with {@link Logger}
     * @param errorType Defines what is the error. This will define the content to be shown on the dialog
     */
    private void handleVideoPlayerError(VerveFragmentActivity activity, @NonNull LiveStreamingItem item, @Nullable Exception message, @ErrorType int errorType) {
        // Every failure passes through here. The exception is only logged, and the dialog text
        // depends on errorType alone.
        if (message != null) {
            Logger.logWarning("Video player error", message);
        }
        String videoUrl;
        switch (errorType) {
            case ErrorType.EXTERNAL_PLAYER_COULD_NOT_PLAY:
                VerveUtils.showDialogOK(activity.getString(R.string.video_error), activity.getString(R.string.video_error_could_not_play), activity);
                break;
            case ErrorType.INTERNAL_PLAYER:
                videoUrl = item.getDeliveryValue();
                // A value that fails URLUtil's check gets a plain OK dialog, while a valid URL
                // gets the failure-options dialog.
                if (URLUtil.isValidUrl(videoUrl)) {
                    VerveUtils.showDialogVideoFailedOptions(videoUrl, activity);
                } else {
                    VerveUtils.showDialogOK(activity.getString(R.string.video_error), activity.getString(R.string.video_error_not_valid_url), activity);
                }
                break;
            case ErrorType.EXTERNAL_PLAYER_INVALID_CONFIG:
                VerveUtils.showDialogOK(activity.getString(R.string.video_error), activity.getString(R.string.video_error_misconfigured), activity);
                break;
            case ErrorType.LIVESTREAMING_NOT_AVAILABLE:
                StringBuilder builder = new StringBuilder();
                // Builds one line per day part whose day is non-empty, for example "Monday 6:00 PM
                // to Monday 8:00 PM". The joined lines become the format argument of the
                // not-available message.
                for (LiveStreamingDayPart liveStreamingDayPart : item.getDayParts()) {
                    String currentDay = liveStreamingDayPart.getDay().toLowerCase();
                    if (!TextUtils.isEmpty(currentDay)) {
                        builder.append(getLiveStreamTime(activity, liveStreamingDayPart, false) + " to "
                                + getLiveStreamTime(activity, liveStreamingDayPart, true) + "\n");
                    }
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                        .setMessage(String.format(activity.getString(R.string.live_streaming_not_available), builder.toString()))
                        .setCancelable(true)
                        .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = dialogBuilder.create();
                alert.show();
                break;
            // Each declared ErrorType has its own case, so only other ints end up here.
            default:
                break;
        }
    }

    /**
     * Formats the start or end of a day part as weekday and time, following the device's 12/24-hour setting
     */
    public String getLiveStreamTime(VerveFragmentActivity activity, LiveStreamingDayPart part, boolean toTime) {
        // Falls back to the raw from or to text when that text or the part's zone string is empty,
        // so the result may itself be empty or null.
        String localizedTime = toTime ? part.getToTimeStr() : part.getFromTimeStr();
        if (!TextUtils.isEmpty(localizedTime)
                && !TextUtils.isEmpty(part.getGmString())) {
            int hour = toTime ? part.getToHours() : part.getFromHours();
            int minutes = toTime ? part.getToMinutes() : part.getFromMinutes();

            Locale currentLocale = Locale.US;
            // The calendar is set in the part's own zone, so the given weekday, hour and minute
            // are read as wall-clock time there.
            GregorianCalendar c = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getTimeZone(part.getGmString()), currentLocale);
            c.setFirstDayOfWeek(Calendar.SUNDAY);
            c.set(Calendar.DAY_OF_WEEK, part.getDayOfWeek());
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minutes);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            // Both formatters use the device's default zone, so weekday and time are converted.
            // For example, a Friday 23:00 part in a zone five hours behind the device prints as
            // Saturday 4:00 AM.
            SimpleDateFormat df = new SimpleDateFormat("EEEE", currentLocale);

            StringBuilder builder = new StringBuilder(df.format(c.getTime()));
            builder.append(" ");

            SimpleDateFormat timeFormatter = (SimpleDateFormat) DateFormat
                    .getTimeInstance(SimpleDateFormat.SHORT, currentLocale);
            String pattern = timeFormatter.toLocalizedPattern();
            SimpleDateFormat usFormat2 = new SimpleDateFormat(pattern,
                    currentLocale);
            usFormat2.setTimeZone(TimeZone.getDefault());
            boolean is24hFormat = android.text.format.DateFormat.is24HourFormat(activity);
            pattern = usFormat2.toPattern();
            // Swapping h and H imposes the device's 12/24-hour choice on the US short pattern. For
            // a pattern like h:mm a, 24-hour mode gives H:mm a, so 18:05 first prints as "18:05
            // PM".
            usFormat2 = new SimpleDateFormat(is24hFormat ? pattern.replace("h",
                    "H") : pattern.replace("H", "h"), currentLocale);
            String am_pm_TimeT = usFormat2.format(c.getTime());
            // The AM/PM text is then stripped, leaving "18:05 " with its trailing space.
            if (is24hFormat) {
                am_pm_TimeT = am_pm_TimeT.replace("AM", "").replace("am", "")
                        .replace("PM", "").replace("pm", "");
            }
            builder.append(am_pm_TimeT);
            return builder.toString();
        }
        return localizedTime;
    }

    /**
     * The values performClick compares the item's delivery method against; the external-player
     * string must match exactly, spaces and case included.
     */
    @StringDef({LiveStreamingDeliveryMethod.M3U8, LiveStreamingDeliveryMethod.IFRAME, LiveStreamingDeliveryMethod.EXTERNAL_PLAYER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LiveStreamingDeliveryMethod {
        String M3U8 = "m3u8";
        String IFRAME = "iframe";
        String EXTERNAL_PLAYER = "External Video Player";
    }

    /**
     * Chooses the dialog in handleVideoPlayerError; these are source-only lint constraints on
     * plain ints, not a runtime enum.
     */
    @IntDef({ErrorType.INTERNAL_PLAYER, ErrorType.EXTERNAL_PLAYER_COULD_NOT_PLAY, ErrorType.EXTERNAL_PLAYER_INVALID_CONFIG, ErrorType.LIVESTREAMING_NOT_AVAILABLE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
        int INTERNAL_PLAYER = 0, EXTERNAL_PLAYER_COULD_NOT_PLAY = 1, EXTERNAL_PLAYER_INVALID_CONFIG = 2, LIVESTREAMING_NOT_AVAILABLE = 3;
    }

    private String parseDeliveryValueId(String deliveryValue) {
        return parseValue(deliveryValue, 1);
    }

    private String parseDeliveryValuePlayer(String deliveryValue) {
        return parseValue(deliveryValue, 0);
    }

    /**
     * Splits on every colon and returns the trimmed part at returnPos only when there are exactly
     * two parts. "a:b:c", "a" and "a:" all give "" (split drops the trailing empty part of "a:"),
     * and so do positions other than 0 or 1.
     */
    private String parseValue(String deliveryValue, int returnPos) {
        if (returnPos < 0 || returnPos > 1) {
            return "";
        }
        if (!TextUtils.isEmpty(deliveryValue)) {
            String[] splits = deliveryValue.split(":");
            if (splits.length == 2) {
                return splits[returnPos].trim();
            }
        }
        return "";
    }

    private boolean isExternalVideoConfigValid(String externalPlayer, String videoId) {
        // Both parts must be non-empty before the player name is checked.
        if (!TextUtils.isEmpty(externalPlayer) && !TextUtils.isEmpty(videoId)) {
            if (externalPlayer.equalsIgnoreCase("anvato")) {
                return true;
            }
        }
        return false;
    }
}
