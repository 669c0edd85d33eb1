/*
 * Tests cloud sync, profile upload and device registration against WebServerStub on port 443. The
 * stub's points, guards and users maps are cleared before each test, so every assertion sees only
 * what that test sent. Background work is awaited in one of three ways: joining the thread,
 * waiting on the AsyncTask serial executor, or polling the database.
 */
package com.dralator.fikrfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.dralator.fikrfree.service.RegisterThread;
import com.dralator.fikrfree.service.SyncService;
import com.dralator.fikrfree.service.WebSyncThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import server.WebServerStub;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	@Before
	public void startServer() throws Exception {
		// The stub is started before each test, and its maps are emptied right after, so data from
		// earlier tests does not leak in.
		WebServerStub.start(443);
		WebServerStub.points.clear();
		WebServerStub.guards.clear();
		WebServerStub.users.clear();
	}

	@Test
	public void menuSyncPostsUnsyncedPointsAndGuardsAndMarksThemSynced() throws Exception {
		MainActivity main = App.main().get();
		App.addTrackedPoint(12.5, 77.25);
		App.addGuard("Asha", "9876543210");

		assertTrue(shadowOf(main).clickMenuItem(R.id.action_sync));
		// The menu's sync runs on a WebSyncThread; join waits up to 10 seconds for it, then idles
		// the main looper for any UI work it posted.
		App.join(WebSyncThread.class);

		assertEquals("true", App.query("SELECT SYNC FROM LOCATION_POINTS"));
		assertEquals("true", App.query("SELECT SYNC FROM GUARDS"));
		// The stub keys points by device, and with one device the first key is the only one.
		String device = WebServerStub.points.keySet().iterator().next();
		assertEquals(77.25, WebServerStub.points.get(device).get(1).getDouble("long"), 0);
		assertEquals("Asha", WebServerStub.guards.get(device).get("9876543210"));
	}

	@Test
	public void syncRefusedByTheServerLeavesPointsUnsynced() throws Exception {
		MainActivity main = App.main().get();
		App.addTrackedPoint(12.5, 77.25);
		// A guard row with no number makes the server refuse the upload, so the tracked point must
		// stay unsynced.
		App.exec("INSERT INTO GUARDS (NAME,SYNC) VALUES ('No number','false')");

		shadowOf(main).clickMenuItem(R.id.action_sync);
		App.join(WebSyncThread.class);

		assertEquals("false", App.query("SELECT SYNC FROM LOCATION_POINTS"));
		assertTrue(WebServerStub.points.isEmpty());
	}

	@Test
	public void syncWithWebSyncOffSaysDisabled() throws Exception {
		// Written before the main screen starts, so the setting is already in place when the menu
		// is tapped.
		App.settings("WEB_SYNC", false);
		MainActivity main = App.main().get();
		App.addTrackedPoint(12.5, 77.25);

		shadowOf(main).clickMenuItem(R.id.action_sync);

		assertEquals("Cloud Sync Disabled.", ShadowToast.getTextOfLatestToast());
		assertEquals("false", App.query("SELECT SYNC FROM LOCATION_POINTS"));
	}

	@Test
	public void syncServiceSyncsEveryInterval() throws Exception {
		App.main();
		App.addTrackedPoint(12.5, 77.25);
		// Starts the SyncService the main screen asked for, which in turn starts its SyncThread.
		SyncService service = App.service(SyncService.class);

		// The interval passes: the service's thread wakes from its sleep.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof SyncService.SyncThread)
				thread.interrupt();
		}
		// Polls every 100 ms, for at most 100 tries or about 10 seconds, until the row is marked
		// synced.
		for (int i = 0; i < 100 && !App.query("SELECT SYNC FROM LOCATION_POINTS").equals("true"); i++)
			Thread.sleep(100);
		// Destroying the service ends its thread, so it does not keep running into later tests.
		service.onDestroy();

		assertEquals("true", App.query("SELECT SYNC FROM LOCATION_POINTS"));
		assertEquals(1, WebServerStub.points.size());
	}

	/** Fills the profile form. */
	private UserProfileActivity form(String name, String password, String email, String phone) {
		UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.user_name)).setText(name);
		((EditText) activity.findViewById(R.id.user_passwd)).setText(password);
		((EditText) activity.findViewById(R.id.user_email)).setText(email);
		((EditText) activity.findViewById(R.id.user_phone)).setText(phone);
		return activity;
	}

	/** Fills the form and taps Save, which starts the upload in the background. */
	private void profile(String name, String password, String email, String phone) {
		shadowOf(form(name, password, email, phone)).clickMenuItem(R.id.action_save);
	}

	/** Waits for the upload to end, then runs what it hands back to the UI thread. */
	private static void uploaded() throws Exception {
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this empty task finishes only
		// after any upload queued before it. idle then runs the upload's result step on the UI
		// thread.
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(10, TimeUnit.SECONDS);
		App.idle();
	}

	@Test
	public void saveButtonSendsAndStoresTheProfile() throws Exception {
		App.registered();
		// A long press on Save shows its title and sends nothing, also when the finger lifts.
		View save = form("Asha", "pw", "asha@example.com", "9876543210").findViewById(R.id.action_save);
		// A press held past the long-press timeout shows Save's title as a toast and never clicks
		// it.
		long down = SystemClock.uptimeMillis();
		save.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		save.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		App.idle();
		// Waiting here makes sure that, if the long press had queued an upload, it would show up
		// in the users map below.
		uploaded();
		assertEquals("Save", ShadowToast.getTextOfLatestToast());
		assertTrue(WebServerStub.users.isEmpty());

		profile("Asha", "pw", "asha@example.com", "9876543210");
		uploaded();

		// A profile save sends "reg" as false, while RegisterThread sends it as true in the last
		// test.
		assertFalse(WebServerStub.users.get("asha@example.com").getBoolean("reg"));
		assertEquals("Asha", WebServerStub.users.get("asha@example.com").getString("name"));
		// The three single-column selects are joined so one query returns the row's name, email
		// and phone in that order.
		assertEquals("Asha,asha@example.com,9876543210",
				App.query("SELECT NAME FROM USER_PROFILE UNION ALL SELECT EMAIL FROM USER_PROFILE"
						+ " UNION ALL SELECT PHONE FROM USER_PROFILE"));
		assertEquals("Profile saved.", ShadowToast.getTextOfLatestToast());

		// A second save with the same email updates the server entry and shows the update toast
		// instead of the saved one.
		profile("Asha K", "pw", "asha@example.com", "9876543210");
		uploaded();
		assertEquals("Asha K", WebServerStub.users.get("asha@example.com").getString("name"));
		assertEquals("Profile updated.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileRefusedByTheServerSaysUnableToSave() throws Exception {
		App.registered();
		// The stub refuses an address that is not an email, so nothing is stored either remotely
		// or locally.
		profile("Asha", "pw", "not an email", "9876543210");
		// Save returned at once: the answer is shown only when the upload is done.
		assertNull(ShadowToast.getLatestToast());
		uploaded();

		assertTrue(ShadowToast.showedToast("Unable to save user data."));
		assertTrue(WebServerStub.users.isEmpty());
		assertEquals("", App.query("SELECT NAME FROM USER_PROFILE"));
	}

	@Test
	public void profileWithAnEmptyFieldIsRefused() throws Exception {
		App.registered();
		// Each case blanks one field; the form is refused before any upload, so no wait is needed.
		String[][] nameAndPassword = { { "", "pw" }, { "Asha", "" } };
		for (String[] form : nameAndPassword) {
			profile(form[0], form[1], "asha@example.com", "9876543210");

			assertEquals("Please Fill all the fields.", ShadowToast.getTextOfLatestToast());
			assertTrue(WebServerStub.users.isEmpty());
			assertEquals("", App.query("SELECT NAME FROM USER_PROFILE"));
		}
	}

	@Test
	public void registerThreadRegistersTheDeviceAndStoresEmailLicenceAndPreference() throws Exception {
		// Permissions are granted after Splash starts, before the thread runs, so registration can
		// read the account.
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		App.installed();
		shadowOf(AccountManager.get(splash)).addAccount(new Account("asha@example.com", "com.google"));
		// The array lets the main-looper handler record, from inside its anonymous class, that the
		// thread reported back.
		final boolean[] told = new boolean[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				told[0] = true;
			}
		};

		RegisterThread thread = new RegisterThread(splash, handler);
		thread.start();
		// join waits up to 10 seconds for the upload, and idle then delivers the message the
		// thread posted to the handler.
		thread.join(10000);
		App.idle();

		assertTrue(WebServerStub.users.get("asha@example.com").getBoolean("reg"));
		assertEquals("asha@example.com", App.query("SELECT EMAIL FROM USER_PROFILE"));
		assertTrue(new License(splash).isValid());
		// This file name is the default shared-preferences file, the same one the settings screen
		// writes.
		assertTrue(splash.getSharedPreferences("com.dralator.fikrfree_preferences", 0)
				.getBoolean("Register", false));
		assertTrue(told[0]);
	}
}
