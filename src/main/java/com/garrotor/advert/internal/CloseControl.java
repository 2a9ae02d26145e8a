package com.garrotor.advert.internal;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrotor.advert.resources.AdResources;

/**
 * The close region of an expanded, resized or interstitial ad: a 50x50 dp tap area at one of the MRAID close
 * positions ("top-left", "top-center", "top-right", "center", "bottom-left", "bottom-center", "bottom-right"),
 * showing the close icon unless the ad draws its own (AdResources.ICON_CLOSE; the ICON_CLOSE_MRAID data is cut
 * short). It fills its parent and lets touches outside the region through.
 */
public class CloseControl extends FrameLayout {

    private static final int SIZE_DP = 50;

    private final String position;
    private final ImageView button;

    public CloseControl(Context context, String position, View.OnClickListener listener, boolean showDefaultIndicator) {
        super(context);
        this.position = position == null ? "top-right" : position;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        button = new ImageView(context);
        button.setOnClickListener(listener);
        int size = Utils.pixFromDip(context, SIZE_DP);
        addView(button, new FrameLayout.LayoutParams(size, size, gravity()));
        setShowDefaultIndicator(showDefaultIndicator);
    }

    /** Shows the close icon, or leaves the region transparent (the ad draws its own close indicator). */
    public void setShowDefaultIndicator(boolean show) {
        button.setImageDrawable(show ? AdResources.decodeIcon(getContext(), AdResources.ICON_CLOSE) : null);
    }

    public int getControlWidthDP() {
        return SIZE_DP;
    }

    public int getControlHeightDP() {
        return SIZE_DP;
    }

    /** The origin (dp) of the close region inside an area of the given size (dp). */
    public Point calculateSelftPosition(int width, int height) {
        int x;
        int y;
        if (position.endsWith("left")) {
            x = 0;
        } else if (position.endsWith("right")) {
            x = width - SIZE_DP;
        } else {
            x = (width - SIZE_DP) / 2;
        }
        if (position.startsWith("top")) {
            y = 0;
        } else if (position.startsWith("bottom")) {
            y = height - SIZE_DP;
        } else {
            y = (height - SIZE_DP) / 2;
        }
        return new Point(x, y);
    }

    private int gravity() {
        int horizontal = position.endsWith("left") ? Gravity.LEFT
                : position.endsWith("right") ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        int vertical = position.startsWith("top") ? Gravity.TOP
                : position.startsWith("bottom") ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
        return horizontal | vertical;
    }
}
