/*
 * Prepares the local SQLite database and decides where a launch goes. On create it makes sure the
 * tables and seed rows exist, then reads the "Register" preference. If that flag is set, it
 * forwards to MainActivity when the License validates, or to LicenseActivity otherwise, and closes
 * itself. If not, it shows the splash layout, whose tour and registration buttons lead onward.
 * doReg sets the flag, saves a License and opens MainActivity. On older platforms a home-screen
 * shortcut is requested once per process.
 */
package com.dralator.fikrfree;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

public class Splash extends SherlockActivity {
	private static final String TAG = "FikrFREE-INIT";
	private ProgressDialog dialog;
	private Handler dialogHandler;
	boolean isRegistered;
	public static boolean verifyStatus;
	public static boolean status;
	/**
	 * Static, so it survives activity recreation within one process but starts false again in a
	 * new process; the broadcast can then be sent again, relying on the "duplicate" extra to avoid
	 * a second icon.
	 */
	private static boolean shortcutCreated = false;

	@Override
	public void onCreate(Bundle icicle) {
		// The theme must be applied before super.onCreate so that the views created afterwards use
		// it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		}
		super.onCreate(icicle);
		// Runs before the registration check so the tables and seed rows exist before any screen
		// reached from here opens the database.
		initDatabase();

		// isRegistered has side effects: when it returns true it has already started the next
		// activity and called finish.
		if (!isRegistered()) {
			setContentView(R.layout.splash);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				getSupportActionBar().hide();
		} else {
			finish();
		}
		// This runs in both branches, so the shortcut is also requested while the activity is
		// finishing on a registered launch.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			if (!shortcutCreated) {
				createShortCut();
				shortcutCreated = true;
			}
		}
	}

	private void createShortCut() {
		// Create shortcut
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		shortcut.putExtra("duplicate", false);
		// Setting action to perform when shortcut clicked.
		ComponentName comp = new ComponentName(this.getPackageName(), getPackageName() + "."
				+ getLocalClassName());
		shortcut.putExtra(
				Intent.EXTRA_SHORTCUT_INTENT,
				new Intent(Intent.ACTION_MAIN).setComponent(comp));
		// Setting shortcut icon
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.ic_launcher);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		sendBroadcast(shortcut);
	}

	/**
	 * Caches the flag in the isRegistered field; a true result means navigation has already
	 * happened and the caller should not show the splash layout.
	 */
	private boolean isRegistered() {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"com.dralator.fikrfree_preferences", Context.MODE_PRIVATE);
		this.isRegistered = mySharedPreferences.getBoolean(
				"Register", false);
		if (isRegistered) {
			License lic = new License(this);
			if (lic.isValid()) {
				// This static flag on MainActivity is set before startActivity, so it is already
				// in place when MainActivity starts.
				MainActivity.passwordDialog = true;
				startActivity(new Intent(Splash.this, MainActivity.class));
				finish();
			} else {
				startActivity(new Intent(Splash.this, LicenseActivity.class));
				finish();
			}
			return true;
		}
		return false;
	}

	/**
	 * Any exception is only logged, so the activity continues even if table creation or seeding
	 * failed part way.
	 */
	private void initDatabase() {
		try {
			SQLiteDatabase db = openOrCreateDatabase("FIKRFREEDB",
					Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS LOCATION_POINTS (ID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP INTEGER, LATITUDE REAL, LONGITUDE REAL,ALTITUDE REAL, ACCURACY REAL, SPEED REAL, DIRECTION REAL, GPS BOOLEAN, SYNC BOOLEAN,PANICLOCATION INT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS GUARDS (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, NUMBER TEXT, IMAGE BLOB, PRIORITY INTEGER,SYNC BOOLEAN);");
			db.execSQL("CREATE TABLE IF NOT EXISTS SETTINGS (KEY TEXT, VALUE TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS USER_PROFILE (NAME TEXT, EMAIL TEXT,PASSWORD TEXT,PHONE TEXT);");

			String sql = "SELECT COUNT(NAME) FROM USER_PROFILE";
			Cursor c = db.rawQuery(sql, null);
			int count = 0;
			// The count stays 0 when the cursor yields no row, which also triggers the seed insert
			// below.
			if (c != null && c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
			if (count == 0) {
				// A single blank placeholder row; checkDbStatus reports true while all four fields
				// are still blank.
				db.execSQL("INSERT INTO USER_PROFILE(NAME,EMAIL, PASSWORD, PHONE) VALUES('','','','');");
			}

			// Seeded the same way as USER_PROFILE: one placeholder code is inserted only when the
			// table is empty.
			db.execSQL("CREATE TABLE IF NOT EXISTS LICENSE (CODE TEXT);");
			sql = "SELECT COUNT(CODE) FROM LICENSE";
			c = db.rawQuery(sql, null);
			count = 0;
			if (c != null && c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
			if (count == 0) {
				// dummy entry
				db.execSQL("INSERT INTO LICENSE(CODE) VALUES('expired');");
			}
			db.close();
			Log.i(TAG, "Database opened ok");
		} catch (Exception ex) {
			Log.i(TAG, "Database error");
		}
	}

	/**
	 * Drops four tables but not LICENSE; the statements have no IF EXISTS, so a table that is
	 * already gone raises an SQLException.
	 */
	private void cleanDatabase(SQLiteDatabase db) {
		db.execSQL("DROP TABLE LOCATION_POINTS");
		db.execSQL("DROP TABLE GUARDS");
		db.execSQL("DROP TABLE SETTINGS");
		db.execSQL("DROP TABLE USER_PROFILE");
	}

	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Reads only the first USER_PROFILE row; result starts true, so an empty table also reports
	 * true, and any non-blank field makes it false.
	 */
	private boolean checkDbStatus() {
		SQLiteDatabase db = openOrCreateDatabase("FIKRFREEDB",
				Context.MODE_PRIVATE, null);
		String selectQ = "SELECT NAME, EMAIL, PASSWORD, PHONE FROM USER_PROFILE";
		Cursor c = db.rawQuery(selectQ, null);
		boolean result = true;
		if (c != null && c.moveToFirst()) {
			if (c.getString(c.getColumnIndex("NAME")).equals("")
					&& c.getString(c.getColumnIndex("EMAIL")).equals("")
					&& c.getString(c.getColumnIndex("PASSWORD")).equals("")
					&& c.getString(c.getColumnIndex("PHONE")).equals("")) {
				result = true;
			} else {
				result = false;
			}
		}
		c.close();
		db.close();
		return result;
	}

	@Override
	protected void onPause() {
		status = false;
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	public void doTour(View view) {
		Intent mainIntent = new Intent(Splash.this, TourActivity.class);
		startActivity(mainIntent);
	}

	public void doReg(View view) {
		dialog = ProgressDialog.show(Splash.this, "Getting Started",
				"Please wait ...");
		dialog.show();
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"com.dralator.fikrfree_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean("Register", true);
		// commit writes the flag synchronously before navigation, so the next launch takes the
		// registered path through isRegistered.
		editor.commit();

		License lic = new License(this);
		lic.save();

		MainActivity.passwordDialog = true;
		startActivity(new Intent(Splash.this, MainActivity.class));
		finish();
		// The dialog is shown and dismissed within the same UI-thread call, after finish has been
		// requested.
		if (dialog != null)
			dialog.dismiss();
	}
}
