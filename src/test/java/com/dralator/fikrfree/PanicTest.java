/*
 * Drives the app's panic features through Robolectric. Each test first sets preferences and app
 * data with the App helpers, then builds the activity and services it needs. It fakes device input
 * through shadows: long presses, GPS fixes, accelerometer swings, power-key broadcasts, microphone
 * samples, call states and Wi-Fi. It then checks sent SMS, started or stopped services and
 * activities, toasts, drawables, stored rows and broadcasts. App.idle() follows the inputs so that
 * the main-looper work they queued runs before the assertions. The shake and scream tests depend
 * on threads besides the main looper, so the test waits on those threads, and the @After method
 * ends their detection and the fake audio source.
 */
package com.dralator.fikrfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralator.fikrfree.service.GPSService;
import com.dralator.fikrfree.service.PanicService;
import com.dralator.fikrfree.service.ScreamPanicService;
import com.dralator.fikrfree.service.VibrateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PanicTest {
	/**
	 * Action passed to App.broadcast to see whether a panic was announced: a null result means
	 * none was sent, and the "panic" extra tells a start from a stop.
	 */
	private static final String PANIC = "com.dralator.fikrfree.activity.panic";
	private Application app;
	/**
	 * Set only by shakeReady, so that stopShakingAndListening can end the shake detection after a
	 * shake test.
	 */
	private VibrateService shaker;
	private ScreamPanicService screamer;

	@Before
	public void device() {
		app = RuntimeEnvironment.getApplication();
		// Clears the SMS shadow's last message, so lastSms() returns null until this test sends
		// one.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** Registers with one guard and one tracked point, opens the main screen and its panic service. */
	private MainActivity mainWithGuard(String number) throws Exception {
		Splash splash = App.registered();
		App.addGuard("Asha", number);
		// Stored before MainActivity is built, so the screen and a panic SMS have a last tracked
		// location to use.
		App.addTrackedPoint(12.5, 77.25);
		MainActivity main = App.next(splash, MainActivity.class).get();
		App.service(PanicService.class);
		return main;
	}

	private void deviceLocation(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The fix reaches the location listeners registered with the LocationManager; the idle
		// that follows runs the work they queued, such as storing and showing it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		App.idle();
	}

	private String lastSms() {
		org.robolectric.shadows.ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault())
				.getLastSentTextMessageParams();
		// Joins destination and text as "destination: text" so that one assertion checks both.
		return sent == null ? null : sent.getDestinationAddress() + ": " + sent.getText();
	}

	private int drawable(ImageView view) {
		// The resource id the drawable was created from, so the panic button's state compares
		// directly with R.drawable.panic and R.drawable.panic_on.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private List<String> started() {
		List<String> names = new ArrayList<String>();
		// Short names such as ".service.GPSService" for every service started since the last
		// clearStartedServices, duplicates kept.
		for (Intent intent : shadowOf(app).getAllStartedServices())
			names.add(intent.getComponent().getShortClassName());
		return names;
	}

	@Test
	public void mainScreenShowsStatusAndLastLocationAndStartsServices() throws Exception {
		Splash splash = App.registered();
		App.addTrackedPoint(12.5, 77.25);
		MainActivity main = App.next(splash, MainActivity.class).get();

		// The default status line, with vibrate-to-panic on and GPS always on.
		assertEquals("Vibrate to Panic. GPS On 24x7.", ((TextView) main.findViewById(R.id.status)).getText().toString());
		// The expected text is "latitude, longitude", then a line with the date and the time of
		// the stored point.
		assertTrue(((TextView) main.findViewById(R.id.locText)).getText().toString()
				.matches("12.5, 77.25\non \\d\\d-Nov-2023 at \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(started().containsAll(Arrays.asList(".service.PanicService", ".service.VibrateService",
				".service.GPSService", ".service.SyncService")));
		// ScreamPanicService stays off because AUDIO_ENABLE was never set in this test.
		assertFalse(started().contains(".service.ScreamPanicService"));

		main.findViewById(R.id.action_guards).performClick();
		App.next(main, GuardsActivity.class);
	}

	@Test
	public void longPressStartsAndStopsThePanic() throws Exception {
		// PANIC_CALL makes the panic also dial the guard, which the ACTION_CALL check below
		// expects.
		App.settings("PANIC_CALL", true);
		// A number with a leading zero shows both forms: the SMS goes to +919876543210, while the
		// call dials the number as it was entered.
		MainActivity main = mainWithGuard("09876543210");
		deviceLocation(12.6, 77.3);
		ImageView button = (ImageView) main.findViewById(R.id.panicButton);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

		button.performLongClick();
		App.idle();

		// The SMS carries the tracked point 12.5,77.25 from mainWithGuard. The row with
		// PANICLOCATION=1 stores the fix 12.6,77.3 given just before the press.
		assertEquals("+919876543210: Please HELP! I am in trouble.\n" + PanicService.GOOGLE_MAPS_LINK
				+ "12.5,77.25\nSent via helpline.example", lastSms());
		assertEquals("12.6", App.query("SELECT LATITUDE FROM LOCATION_POINTS WHERE PANICLOCATION=1"));
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:09876543210", call.getDataString());
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size());
		assertEquals(R.drawable.panic_on, drawable(button));

		// The guard's call ends: the app comes back to the front.
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Off-hook followed by idle models a call being answered and then ending; on that pair the
		// app is expected to start Splash again.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(Splash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// A second long press stops the panic: no new call, the vibration ends, the icon goes back
		// and PANIC_ON is saved as false.
		button.performLongClick();
		App.idle();

		assertNull(shadowOf(app).getNextStartedActivity()); // no new call
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(R.drawable.panic, drawable(button));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PANIC_ON", true));
	}

	@Test
	public void panicWithoutGuardsStops() throws Exception {
		MainActivity main = App.main().get();
		// PanicService is built as in mainWithGuard, but no guard is added.
		App.service(PanicService.class);
		ImageView button = (ImageView) main.findViewById(R.id.panicButton);

		button.performLongClick();
		App.idle();

		// With no guard the panic ends at once: a toast, no SMS, and the button keeps the idle
		// drawable.
		assertTrue(ShadowToast.showedToast("No Guards found."));
		assertNull(lastSms());
		assertEquals(R.drawable.panic, drawable(button));
	}

	@Test
	public void panicWithTheAppOffIsRefused() throws Exception {
		// GLOBAL_ENABLE is stored before the screens are built, so the long press finds the app
		// off and only shows a toast.
		App.settings("GLOBAL_ENABLE", false);
		MainActivity main = mainWithGuard("9876543210");

		main.findViewById(R.id.panicButton).performLongClick();
		App.idle();

		assertEquals("FikrFREE is OFF.", ShadowToast.getTextOfLatestToast());
		assertNull(App.broadcast(PANIC));
		assertNull(lastSms());
	}

	@Test
	public void toggleStopsAndStartsTheServicesAndThePanicButtonWorksAgain() throws Exception {
		// With WEB_SYNC off, turning the app on again must not restart SyncService, as the last
		// check of the second toggle asserts.
		App.settings("WEB_SYNC", false);
		MainActivity main = mainWithGuard("9876543210");
		// Drops the start records from setup, so that started() later lists only what the second
		// toggle started.
		shadowOf(app).clearStartedServices();

		shadowOf(main).clickMenuItem(R.id.action_toggle);

		assertEquals("FikrFREE is OFF", ShadowToast.getTextOfLatestToast());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("GLOBAL_ENABLE", true));
		List<String> stopped = new ArrayList<String>();
		// Drains the queue of stopped services, one intent per stop.
		for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null;)
			stopped.add(s.getComponent().getShortClassName());
		assertTrue(stopped.containsAll(Arrays.asList(".service.VibrateService", ".service.SyncService")));

		shadowOf(main).clickMenuItem(R.id.action_toggle);

		assertEquals("FikrFREE is ON", ShadowToast.getTextOfLatestToast());
		assertTrue(started().containsAll(Arrays.asList(".service.VibrateService", ".service.GPSService")));
		assertFalse(started().contains(".service.SyncService"));

		// After the off and on cycle the panic button still works: one press starts the panic, the
		// next stops it and its vibration.
		ImageView button = (ImageView) main.findViewById(R.id.panicButton);
		button.performLongClick();
		App.idle();
		assertEquals(R.drawable.panic_on, drawable(button));
		button.performLongClick();
		App.idle();
		assertEquals(R.drawable.panic, drawable(button));
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void trackedLocationIsStoredAndShown() throws Exception {
		MainActivity main = App.main().get();
		// GPSService is built directly so that its location listener receives the simulated fix.
		GPSService gps = App.service(GPSService.class);

		deviceLocation(12.97, 77.59);

		// The fix is stored as a tracked row, with PANICLOCATION=2 against 1 for panic rows, SYNC
		// and GPS held as the text values 'false' and 'true', and a timestamp above the given
		// bound.
		assertEquals("12.97", App.query("SELECT LATITUDE FROM LOCATION_POINTS"
				+ " WHERE PANICLOCATION=2 AND SYNC='false' AND GPS='true' AND TIMESTAMP > 1000000000"));
		assertTrue(((TextView) main.findViewById(R.id.locText)).getText().toString().startsWith("12.97, 77.59\non "));

		// The always.gps action with "off" set makes the GPS service stop itself.
		app.sendBroadcast(new Intent("com.dralator.fikrfree.always.gps").putExtra("off", true));
		App.idle();
		assertTrue(shadowOf(gps).isStoppedBySelf());
	}

	private void setting(String key, String value) {
		// Sends the broadcast action that SettingsActivity defines, with key and value as text, as
		// a changed setting would.
		app.sendBroadcast(new Intent(SettingsActivity.BROADCAST_PREFS_ACTION).putExtra("key", key)
				.putExtra("value", value));
		App.idle();
	}

	@Test
	public void gpsModesStartOrStopTrackingAndSetTheStatusLine() throws Exception {
		MainActivity main = App.main().get();
		TextView status = (TextView) main.findViewById(R.id.status);
		GPSService gps = App.service(GPSService.class);

		// "off" stops the running GPS service and switches the status line to no tracking.
		setting("GPS_LOG", "off");
		assertTrue(shadowOf(gps).isStoppedBySelf());
		assertEquals("Vibrate to Panic. No GPS tracking.", status.getText().toString());

		shadowOf(app).clearStartedServices();
		// "interval" starts GPSService again and announces GPS with 24x7 false.
		setting("GPS_LOG", "interval");
		assertEquals(Arrays.asList(".service.GPSService"), started());
		assertFalse(App.broadcast(GPSService.BROADCAST_GPS_ACTION).getBooleanExtra("24x7", true));
		assertEquals("Vibrate to Panic. GPS On Intermittent.", status.getText().toString());

		// In "panic" mode tracking waits for a panic: the panic broadcast below is what starts
		// GPSService.
		setting("GPS_LOG", "panic");
		setting("VIBRATE_SETTING", "off");
		assertEquals("Vibrate to Panic Off.. GPS On when in Panic.", status.getText().toString());
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(PanicService.BROADCAST_PANIC_ACTION).putExtra("panic", true));
		App.idle();
		assertEquals(Arrays.asList(".service.GPSService"), started());
	}

	@Test
	public void configurationKeepsOneGpsAndOneShakeMode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Built on preferences with nothing saved, so it reports the defaults: GPS always on,
		// vibrate-to-panic, medium sensitivity.
		Configuration config = new Configuration(prefs);
		assertTrue(config.isGpsAlwaysEnable() && config.isVibrate2Panic());
		assertEquals("medium", config.getSensitivity());

		// The second argument decides whether the mode is saved. Only this call passes true, so
		// after the "panic" and "off" calls the object follows the last mode while GPS_LOG still
		// holds "interval".
		config.setGpsMode("interval", true);
		assertTrue(config.isGpsIntervalEnable() && !config.isGpsAlwaysEnable() && !config.isGpsOnPanic());
		config.setGpsMode("panic", false);
		assertTrue(config.isGpsOnPanic() && !config.isGpsIntervalEnable());
		config.setGpsMode("off", false);
		assertFalse(config.isGpsOnPanic() || config.isGpsIntervalEnable() || config.isGpsAlwaysEnable());
		assertEquals("interval", prefs.getString("GPS_LOG", null));

		// The same holds for vibration: "on" is saved and "off" is not, so a fresh Configuration
		// reads "on" back.
		config.setVibrationMode("on", true);
		assertTrue(config.isVibrate2ON() && !config.isVibrate2Panic());
		config.setVibrationMode("off", false);
		assertFalse(config.isVibrate2ON() || config.isVibrate2Panic());
		assertTrue(new Configuration(prefs).isVibrate2ON());
	}

	@Test
	public void mapOpensOnTheLastLocationOrSaysOffline() throws Exception {
		MainActivity main = App.main().get();
		App.addTrackedPoint(12.5, 77.25);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

		// With Wi-Fi off the map button only shows a toast and starts no activity.
		wifi.setWifiEnabled(false);
		main.findViewById(R.id.map_button).performClick();
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		wifi.setWifiEnabled(true);
		main.findViewById(R.id.map_button).performClick();
		MapActivity map = App.next(main, MapActivity.class).get();
		// The map's WebView loads the maps link followed by "latitude,longitude" of the last
		// tracked point.
		assertEquals(PanicService.GOOGLE_MAPS_LINK + "12.5,77.25",
				shadowOf((WebView) map.findViewById(R.id.map_view)).getLastLoadedUrl());
	}

	@Test
	public void mapWithoutLocationSaysSo() throws Exception {
		// Registered, but no location point is stored, so MapActivity shows the no_location text.
		App.registered();
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		assertEquals(app.getString(R.string.no_location), ((TextView) map.findViewById(R.id.map_text)).getText().toString());
	}

	/** Swings the device along x, as many times as given. */
	private void shake(int swings) throws InterruptedException {
		// Each swing is one accelerometer event with x alternating between 12 and -12 (y and z
		// zero), so consecutive events differ by 24 on x. It needs the accelerometer that
		// shakeReady adds.
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		for (int i = 0; i < swings; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { i % 2 == 0 ? 12 : -12, 0, 0 }).build());
			// Waits up to a second for any thread whose class name ends in ShakeThread, so the
			// detector finishes its work for one swing before the next event arrives.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().endsWith("ShakeThread"))
					thread.join(1000);
			}
		}
		App.idle();
	}

	/** Ends the shake detection, as a stopped panic does, so that the next test can shake again; stops listening. */
	@After
	public void stopShakingAndListening() {
		// Destroys the scream service so that its audio reading ends with this test.
		if (screamer != null)
			screamer.onDestroy();
		// Removes this test's tone, so that no later test's recording reads it.
		ShadowAudioRecord.clearSource();
		if (shaker != null) {
			// The "panic" command ends the shake detection, as a stopped panic does, before the
			// service is destroyed.
			app.sendBroadcast(new Intent(VibrateService.BROADCAST_VIBRATE_SENSITIVITY).putExtra("command", "panic"));
			App.idle();
			shaker.onDestroy();
		}
	}

	private void shakeReady(String mode, String sensitivity) throws Exception {
		// Mode and sensitivity are saved before VibrateService is built, so the service starts
		// with them.
		App.settings("VIBRATE_SETTING", mode, "VIBRATE_SENSITIVITY", sensitivity);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Adds the accelerometer that shake() asks the SensorManager for.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		App.main();
		shaker = App.service(VibrateService.class);
	}

	@Test
	public void shakeStartsAPanic() throws Exception {
		shakeReady("panic", "high");
		// "high" needs 5 swings (see the table in the sensitivity test), so 8 swings are expected
		// to announce a panic.
		shake(8);
		assertTrue(App.broadcast(PANIC).getBooleanExtra("panic", false));
	}

	@Test
	public void shakeBringsTheAppUpWhenSetOn() throws Exception {
		shakeReady("on", "high");
		// Cleared, so that the loop sees only activities that the shakes started.
		shadowOf(app).clearNextStartedActivities();
		// Two rounds show that a second shake still brings MainActivity up after the first; in
		// "on" mode no panic is ever announced.
		for (int wake = 0; wake < 2; wake++) {
			shake(8);
			assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		assertNull(App.broadcast(PANIC));
	}

	@Test
	public void shakeSensitivitySetsDistanceTimeAndSwings() throws Exception {
		shakeReady("panic", "low");
		// "low" needs 25 swings, so 8 fall short and nothing is broadcast.
		shake(8);
		assertNull(App.broadcast(PANIC));
		// Matched by index: high gives distance 10, time 1200 and 5 swings; medium gives 10, 1500
		// and 15; low gives 16, 1200 and 25. They are static fields of VibrateService, so the
		// assertions read them directly.
		String[] levels = { "high", "medium", "low" };
		float[] distance = { 10, 10, 16 };
		long[] time = { 1200, 1500, 1200 };
		int[] swings = { 5, 15, 25 };
		for (int i = 0; i < levels.length; i++) {
			app.sendBroadcast(new Intent(VibrateService.BROADCAST_VIBRATE_SENSITIVITY)
					.putExtra("command", "setting").putExtra("sensitivity", levels[i]));
			App.idle();
			assertEquals(distance[i], VibrateService.minDistance, 0);
			assertEquals(time[i], VibrateService.minTimeElapsed);
			assertEquals(swings[i], VibrateService.minShakes);
		}
	}

	@Test
	public void threePowerPressesStartAPanicOnlyWhenTicked() throws Exception {
		MainActivity main = mainWithGuard("9876543210");
		deviceLocation(12.6, 77.3);

		for (int i = 0; i < 3; i++)
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON));
		App.idle();
		assertTrue(lastSms().startsWith("+919876543210: Please HELP!"));
		// Stops that panic, so that the next presses start a fresh one.
		main.findViewById(R.id.panicButton).performLongClick();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Two screen-off presses are not enough; the third, sent after this idle, completes the
		// count.
		App.idle();
		assertNull(lastSms());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		App.idle();
		assertTrue(lastSms().startsWith("+919876543210: Please HELP!"));
		assertTrue(App.broadcast(PanicService.BROADCAST_PANIC_ACTION).getBooleanExtra("panic", false));
		// One panic row for each of the two panics, both at the fix 12.6.
		assertEquals("12.6,12.6", App.query("SELECT LATITUDE FROM LOCATION_POINTS WHERE PANICLOCATION=1"));

		main.findViewById(R.id.panicButton).performLongClick();
		// With POWER_ENABLE off, three presses start nothing, and the last panic broadcast is
		// still the stop from the long press.
		setting("POWER_ENABLE", "false");
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		for (int i = 0; i < 3; i++)
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		App.idle();
		assertNull(lastSms());
		assertFalse(App.broadcast(PANIC).getBooleanExtra("panic", true));
	}

	@Test
	public void screamIsHeardWhileTheServiceTickedInSettingsRunsAndALoudLowHumIsNot() throws Exception {
		App.main();
		// One-element arrays let the source, which is called on the recording thread, read the
		// current pitch and report its thread.
		final int[] pitch = { 150 };
		final Semaphore reads = new Semaphore(0);
		final Thread[] reader = { null };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				// At 150 Hz one cycle spans 11025 / 150 = 73.5 samples; at 1000 Hz it spans about
				// 11.
				for (int i = 0; i < size; i++) // a loud tone of the pitch in Hz, at the service's 11025 samples a second
					buffer[offset + i] = (short) (30000 * Math.sin(2 * Math.PI * pitch[0] * i / 11025));
				reader[0] = Thread.currentThread();
				reads.release();
				return size;
			}
		});
		// AUDIO_ENABLE is ticked before the service is built; the test's name ties the service to
		// this setting.
		setting("AUDIO_ENABLE", "true");
		screamer = App.service(ScreamPanicService.class);
		// Waits up to ten seconds for 20 reads of the loud 150 Hz hum, which must not cause a
		// panic.
		assertTrue(reads.tryAcquire(20, 10, TimeUnit.SECONDS));
		App.idle();
		assertNull(App.broadcast(PANIC));

		pitch[0] = 1000;
		reads.drainPermits(); // of the reads, at most one began before the pitch changed
		// Two more reads make sure that at least one whole buffer holds the 1000 Hz tone.
		assertTrue(reads.tryAcquire(2, 10, TimeUnit.SECONDS));
		screamer.onDestroy();
		// Joins the thread that read the buffers, so that its work on the last buffer is done
		// before the broadcast is checked.
		reader[0].join(10000);
		App.idle();
		assertTrue(App.broadcast(PANIC).getBooleanExtra("panic", false));

		setting("AUDIO_ENABLE", "false");
		// Unticking the setting stops the scream service.
		assertEquals(ScreamPanicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void notificationTapFinishesAtOnceAndLeavesTheApp() throws Exception {
		MainActivity main = mainWithGuard("9876543210");
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// The intent inside the PendingIntent of the notification that mainWithGuard's
		// PanicService posted.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

		DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class, tap).setup().get();

		// The activity opened by the tap finishes at once, while MainActivity stays open.
		assertTrue(dummy.isFinishing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void smsNumbersGetTheCountryCodeAndUnknownLocationIsSaid() throws Exception {
		App.registered();
		PanicService service = Robolectric.buildService(PanicService.class).create().get();
		// sendSMS is private, so it is reached by reflection with its (number, latitude,
		// longitude) signature.
		Method send = PanicService.class.getDeclaredMethod("sendSMS", String.class, double.class, double.class);
		send.setAccessible(true);
		// A ten-digit number gets +91 in front, a leading zero is dropped before the prefix, and a
		// number that starts with + stays as it is.
		String[][] numbers = { { "9876543210", "+919876543210" }, { "09876543210", "+919876543210" },
				{ "+919876543210", "+919876543210" } };
		for (String[] number : numbers) {
			send.invoke(service, number[0], 1.5, 2.5);
			assertTrue(lastSms().startsWith(number[1] + ": "));
		}
		// Coordinates of 0,0 make the text say that the location is unknown.
		send.invoke(service, "9876543210", 0, 0);
		assertTrue(lastSms().contains("\nLocation is unknown.\n"));
	}
}
