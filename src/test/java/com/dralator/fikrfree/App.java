package com.dralator.fikrfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** What the tests share: the host's part (permissions, starting what the app asks for) and the database. */
class App {

	/** Grants the manifest's permissions, as Android does at install for this target. */
	static Application installed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		return app;
	}

	/** Sets the user's settings, as the settings screen stores them. */
	static void settings(Object... keysAndValues) {
		android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] instanceof Boolean)
				editor.putBoolean((String) keysAndValues[i], (Boolean) keysAndValues[i + 1]);
			else
				editor.putString((String) keysAndValues[i], (String) keysAndValues[i + 1]);
		}
		editor.commit();
	}

	/** Launches Splash and taps Register. */
	static Splash registered() throws Exception {
		installed();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		splash.doReg(null);
		return splash;
	}

	/** Registers and opens the main screen that Splash asks for. */
	static ActivityController<MainActivity> main() throws Exception {
		return next(registered(), MainActivity.class);
	}

	/** Creates the activity that the given one asked to start, as Android would. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Creates the service of the given type that the app asked to start, as Android would. */
	static <T extends Service> T service(Class<T> type) {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
				idle();
				return service;
			}
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	/** The view in the tree whose text is the given one, or null. */
	static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last broadcast of the given action, or null. */
	static Intent broadcast(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction()))
				last = intent;
		}
		return last;
	}

	/** The first column of each row that the query gives, joined by commas. */
	static String query(String sql, String... args) {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("FIKRFREEDB", Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery(sql, args);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext())
			rows.append(rows.length() > 0 ? "," : "").append(c.getString(0));
		c.close();
		db.close();
		return rows.toString();
	}

	static void exec(String sql, Object... args) {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("FIKRFREEDB", Context.MODE_PRIVATE, null);
		db.execSQL(sql, args);
		db.close();
	}

	static void addGuard(String name, String number) {
		exec("INSERT INTO GUARDS (NAME,NUMBER,SYNC) VALUES (?,?,'false')", name, number);
	}

	static void addTrackedPoint(double latitude, double longitude) {
		exec("INSERT INTO LOCATION_POINTS (TIMESTAMP,LATITUDE,LONGITUDE,GPS,SYNC,PANICLOCATION)"
				+ " VALUES (1700000000,?,?,'true','false',2)", latitude, longitude);
	}

	/** Waits for the app's background threads of the given type to end. */
	static void join(Class<? extends Thread> type) throws InterruptedException {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (type.isInstance(t.getKey()))
				t.getKey().join(10000);
		}
		idle();
	}
}
