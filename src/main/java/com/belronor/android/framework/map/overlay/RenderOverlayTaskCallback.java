package com.belronor.android.framework.map.overlay;

/** Lets a task rendering an overlay ask whether it has been cancelled. */
public interface RenderOverlayTaskCallback {

    boolean isCanceled();
}
