package com.dralator.fikrfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the host's part (permissions, starting what the app asks for) and the database. */
class App {

	/** Grants the manifest's permissions, as Android does at install for this target. */
	static Application installed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		return app;
	}

	/** Launches Splash, taps Register and opens the main screen that it asks for. */
	static MainActivity registeredMain() throws Exception {
		installed();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		splash.doReg(null);
		return next(splash, MainActivity.class);
	}

	/** Creates the activity that the given one asked to start, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("started " + intent, intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first column of each row that the query gives, joined by commas. */
	static String query(String sql, String... args) {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("FIKRFREEDB", 0, null);
		Cursor c = db.rawQuery(sql, args);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext())
			rows.append(rows.length() > 0 ? "," : "").append(c.getString(0));
		c.close();
		db.close();
		return rows.toString();
	}

	static void exec(String sql, Object... args) {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("FIKRFREEDB", 0, null);
		db.execSQL(sql, args);
		db.close();
	}

	/** Waits up to ten seconds for a background thread to make the query give the expected rows. */
	static void await(String expected, String sql, String... args) throws InterruptedException {
		for (int i = 0; i < 100 && !expected.equals(query(sql, args)); i++)
			Thread.sleep(100);
		org.junit.Assert.assertEquals(expected, query(sql, args));
	}
}
