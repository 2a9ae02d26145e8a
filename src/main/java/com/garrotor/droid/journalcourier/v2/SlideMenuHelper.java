package com.garrotor.droid.journalcourier.v2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.VerveSlidingPanelLayout;

/**
 * This helper is used to implement "slide menu" effect (show content from the right/left) via
 * {@link VerveSlidingPanelLayout} control.
 */
public class SlideMenuHelper {
    private VerveSlidingPanelLayout panel;

    /**
     * Create slide menu helper. These helpers are tied to the specific {@link Activity} and could not be
     * reassigned.
     *
     * @param activity The activity that will be using showing this panel.
     * @param show_on_start Set to true to initially show it to the user. Set to false to hide it initially from
     * the user.
     */
    public SlideMenuHelper(Activity activity, boolean show_on_start) {
        // The activity must already have set a content view that contains sliding_pane_layout.
        // Otherwise the panel is null and the calls below fail.
        panel = (VerveSlidingPanelLayout) activity.findViewById(R.id.sliding_pane_layout);

        panel.setSliderFadeColor(Color.TRANSPARENT);
        // Alpha is 150 of 255, which covers the content with black at about 59% opacity.
        panel.setCoveredFadeColor(Color.argb(150, 0, 0, 0));
        panel.setParallaxDistance(VerveUtils.pixFromDip(70, activity));
        final Resources res = activity.getResources();
        panel.setShadowDrawable(res.getDrawable(R.drawable.shadow_gradient));
        panel.setMenuWidth(res.getDimensionPixelSize(R.dimen.menu_fragment_width_size));
        int dragVerticalDimension = res.getDimensionPixelSize(R.dimen.menu_fragment_content_offset);
        // One dimension is used both for the width of the drag trigger area and for its vertical
        // offset.
        panel.setDragTriggerAreaWidth(dragVerticalDimension);
        panel.setDragTriggerOffsetY(dragVerticalDimension);

        // The menu is opened only after all panel settings are applied, so the first opening
        // already uses them.
        if (show_on_start) {
            this.showMenu();
        }
    }

    /**
     * Check if menu is shown to the user.
     *
     * @return True if menu is shown to the user, false otherwise.
     */
    public boolean isMenuShown() {
        return panel.isOpen();
    }

    /**
     * Show menu to the user.
     */
    public void showMenu() {
        panel.openPane();
    }

    /**
     * Hide menu from the user.
     */
    public void hideMenu() {
        panel.closePane();
    }

    /**
     * Shift menu to/from the view. If the menu is shown to the user then it will be hidden and vise-versa.
     */
    public void toggle() {
        if (panel.isOpen()) {
            panel.closePane();
        } else {
            panel.openPane();
        }
    }

    /**
     * Get the panel object for any setup that might be required externally.
     *
     * @return The panel, to allow configuring it outside of the helper.
     */
    public VerveSlidingPanelLayout getPanel() {
        return panel;
    }
}
