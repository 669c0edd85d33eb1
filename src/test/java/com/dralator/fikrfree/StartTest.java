/*
 * Checks the start-up path. On a fresh install Splash creates the database and offers Tour and
 * Register. Once registered, Splash and later launches go straight on to MainActivity. Without a
 * valid licence, Splash or MainActivity hands over to LicenseActivity, and the Tour and About
 * screens show their texts.
 */
package com.dralator.fikrfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static String text(android.app.Activity activity) {
		return ((TextView) activity.findViewById(R.id.screen_text)).getText().toString();
	}

	@Test
	public void splashCreatesTheDatabaseAndShowsTourAndRegister() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

		// A fresh database holds a LICENSE row with "expired", and the other tables are empty; the
		// UNION ALL checks three of them in one query, which gives "" for no rows.
		assertEquals("expired", App.query("SELECT CODE FROM LICENSE"));
		assertEquals("", App.query("SELECT NAME FROM USER_PROFILE"));
		assertEquals("", App.query("SELECT NAME FROM GUARDS UNION ALL SELECT KEY FROM SETTINGS"
				+ " UNION ALL SELECT ID FROM LOCATION_POINTS"));
		assertFalse(splash.isFinishing());
		assertTrue(App.find(splash.getWindow().getDecorView(), "Tour").isShown());
		assertTrue(App.find(splash.getWindow().getDecorView(), "Register").isShown());
	}

	@Test
	public void registerOpensTheMainScreenAndTheNextLaunchGoesStraightOn() throws Exception {
		Splash splash = App.registered();
		assertTrue(splash.isFinishing());
		MainActivity main = App.next(splash, MainActivity.class).get();
		assertFalse(main.isFinishing());
		// A License read through the main screen must be valid after registration.
		assertTrue(new License(main).isValid());

		// A second launch finishes Splash at once and starts MainActivity.
		Splash again = Robolectric.buildActivity(Splash.class).setup().get();
		assertTrue(again.isFinishing());
		App.next(again, MainActivity.class);
	}

	@Test
	public void registeredWithoutAValidLicenceGoesToLicenseActivity() throws Exception {
		App.installed();
		// The Register flag is set without a registration, so there is no valid licence.
		App.settings("Register", true);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		LicenseActivity licence = App.next(splash, LicenseActivity.class).get();
		assertEquals(licence.getString(R.string.license_invalid), text(licence));

		// A licence code for another device makes MainActivity itself finish and open
		// LicenseActivity.
		App.exec("UPDATE LICENSE SET CODE = 'another device'");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		App.next(main, LicenseActivity.class);
	}

	@Test
	public void tourButtonOpensTheTour() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		App.find(splash.getWindow().getDecorView(), "Tour").performClick();
		TourActivity tour = App.next(splash, TourActivity.class).get();
		assertTrue(text(tour).startsWith("Long-press the panic button"));
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		MainActivity main = App.main().get();
		shadowOf(main).clickMenuItem(R.id.action_about);
		// The About text is the app name, then a version line.
		assertEquals("FikrFREE\nVersion 1.0", text(App.next(main, AboutActivity.class).get()));
	}
}
