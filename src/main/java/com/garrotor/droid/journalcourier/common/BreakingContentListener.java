/*
 * Callback pair for a breaking-content request: one method receives the fetched list, the other
 * the failure.
 */
package com.garrotor.droid.journalcourier.common;

import com.garrotor.droid.journalcourier.managers.ContentApiManager;

import java.util.List;

public interface BreakingContentListener {
	public void onContentRecieved(List<ContentApiManager.BreakingContent> bc_list);
	public void onContentFailed(Exception ex);
}
