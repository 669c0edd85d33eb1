/*
 * Stand-in for Google Analytics' EasyTracker (com.google.analytics.tracking.android), which no
 * registry serves. It sends nothing: it only logs the screens and events the app reports.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static final EasyTracker instance = new EasyTracker();

	public static EasyTracker getInstance(Context context) {
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "stop " + activity.getClass().getSimpleName());
	}

	public void send(Map<String, String> event) {
		Log.i(TAG, "event " + event);
	}
}
