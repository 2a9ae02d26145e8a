/*
 * Base fragment that puts an app-wide check in front of every lifecycle callback. Each final
 * override first calls the platform method where it has one. It then forwards to the matching onV…
 * hook only while isRestartRequired() is false. Subclasses override the onV… hooks instead of the
 * sealed Android callbacks, so their code is skipped whenever the application reports that its
 * hierarchy is required. In that state, onCreateView returns a blank layout and activity results
 * go to onVActivityResultBeforeRestart. The check is read again on each callback, so one fragment
 * can run some hooks and skip later ones if the flag changes during its lifecycle.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

public class VerveFragment extends Fragment {

	/**
	 * Read fresh on each callback; the result is not cached.
	 */
	private boolean isRestartRequired() {
		return VerveApplication.getInstance().getCAPI().isHierarchyRequired();
	}

	public void onVAttach(Activity activity) {

	}

	public void onVCreate(Bundle savedInstanceState) {

	}

	/**
	 * The default view is the blank layout inflated with no parent, so no layout params from the
	 * container are applied.
	 */
	public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.blank_fragment, null);
	}

	public void onVActivityCreated(Bundle savedInstanceState) {

	}

	public void onVStart() {

	}

	public void onVActivityResult(int requestCode, int resultCode, Intent data) {
		// Both result hooks default to the platform handler, so a subclass that overrides either
		// one must call super itself to keep that handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onVActivityResultBeforeRestart(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onVResume() {

	}

	public void onVSaveInstanceState(Bundle outState) {

	}

	public void onVPause() {

	}

	public void onVStop() {

	}

	public void onVDestroyView() {

	}

	public void onVDestroy() {

	}

	public void onVDetach() {

	}

	/**
	 * Returns null by default; nothing in this class calls it.
	 */
	public Object onGetSystemService(String name) {
		return null;
	}

	public void onNetworkStatusChanged(boolean isConnected) {}

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
	    if (!isRestartRequired()) {
		    onVAttach(activity);
	    }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (!isRestartRequired()) {
			onVCreate(savedInstanceState);
		}
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
	    // When a restart is required, the blank layout stands in for the subclass view, so
	    // onVCreateView never runs.
	    return !isRestartRequired() ? onVCreateView(inflater, container, savedInstanceState) : inflater.inflate(R.layout.blank_fragment, null);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	    if (!isRestartRequired()) {
		    onVActivityCreated(savedInstanceState);
	    }

    }

    @Override
    public final void onStart() {
        super.onStart();
	    if (!isRestartRequired()) {
		    onVStart();
	    }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Unlike the other callbacks, this one calls no super method directly; platform handling
	    // happens only inside the two hook defaults.
	    if (!isRestartRequired()) {
		    onVActivityResult(requestCode, resultCode, data);
	    } else {
		    onVActivityResultBeforeRestart(requestCode, resultCode, data);
	    }
    }

    @Override
    public final void onResume() {
        super.onResume();
	    if (!isRestartRequired()) {
		    onVResume();
	    }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
	    if (!isRestartRequired()) {
		    onVSaveInstanceState(outState);
	    }
    }

    @Override
    public final void onPause() {
        super.onPause();
	    if (!isRestartRequired()) {
		    onVPause();
	    }
    }

    @Override
    public final void onStop() {
        super.onStop();
	    if (!isRestartRequired()) {
		    onVStop();
	    }
    }


    @Override
    public final void onDestroyView() {
        super.onDestroyView();
	    if (!isRestartRequired()) {
		    onVDestroyView();
	    }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Logged before the restart check, so destruction is recorded even when onVDestroy is
        // skipped.
        Logger.logDebug("onDestroy - " + getClass().getSimpleName());
        if (!isRestartRequired()) {
		    onVDestroy();
	    }

    }

    @Override
    public final void onDetach() {
        super.onDetach();
	    if (!isRestartRequired()) {
		    onVDetach();
	    }
    }
}
