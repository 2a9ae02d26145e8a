/*
 * Keeps one lazily created VerveImpl for the example screens; the first getApi call builds it with
 * its context, later calls ignore theirs.
 */
package com.garrotor.capi.example;

import android.app.Application;
import android.content.Context;

import com.garrotor.capi.Verve;
import com.garrotor.capi.VerveImpl;

public class VerveTestApp extends Application {
	
	private static VerveImpl api;
	
	public static Verve getApi(Context context) {
		if (api == null) {
			api = new VerveImpl(context, "YOUR_APP_ID", "1.1.7.0");
		}
		return api;
	}
}
