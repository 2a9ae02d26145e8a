/*
 * Callback through which HierachyTask delivers the hierarchy root or a VerveError.
 */
package com.garrotor.capi;

public interface HierarchyListener {
	void onHierarchyRecieved(DisplayBlock root);

	void onHierarchyFailed(VerveError error);
}
