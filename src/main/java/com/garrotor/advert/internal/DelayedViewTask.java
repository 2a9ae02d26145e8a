package com.garrotor.advert.internal;

import android.os.Handler;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Runs a task on the view's handler after a short delay, with at most one run pending at a time.
 */
abstract class DelayedViewTask {

	private final WeakReference<View> viewRef;
	private boolean scheduled = false;

	public DelayedViewTask(View view) {
		super();
		this.viewRef = new WeakReference<View>(view);
	}

	public void schedule() {

		// Calls made while a run is pending are dropped. Nothing is scheduled if the view has been
		// collected or is detached, because a detached view has no handler.
		if (!scheduled) {

			View view = viewRef.get();

			if (view == null) {
				return;
			}

			Handler h = view.getHandler();

			if (h == null) {
				return;
			}

			scheduled = true;

			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					runTask();
					// The flag is cleared only after runTask returns, so a schedule() made from
					// inside runTask is ignored.
					scheduled = false;
				}
			}, 300);
		}
	}

	protected abstract void runTask();

}
