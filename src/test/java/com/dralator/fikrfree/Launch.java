package com.dralator.fikrfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): launches the app as Android does, with the manifest's permissions granted,
 * prints the texts on screen and saves it as target/screen.png. -Dtaps="Register;action_sync" taps
 * buttons by their text and menu items by their id, in turn; -Dlocation=lat,long is the device's location fix.
 * After each tap it does the host's part: it creates the activity and services that the app asked for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	private Application app;
	private Activity screen;

	@Test
	public void launch() throws Exception {
		app = App.installed();
		host(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		for (String tap : System.getProperty("taps", "").split(";")) {
			if (tap.isEmpty())
				continue;
			View button = App.find(screen.getWindow().getDecorView(), tap);
			if (button != null)
				button.performClick();
			else
				shadowOf(screen).clickMenuItem(app.getResources().getIdentifier(tap, "id", app.getPackageName()));
			host(null);
			Thread.sleep(3000); // the app's background threads (sync, registration) do their work
			App.idle();
		}
		print(screen.getWindow().getDecorView());
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("Saved target/screen.png");
	}

	/** Starts the given activity, then each service and activity that the app asked for. */
	private void host(Intent launch) throws Exception {
		Intent next = launch;
		while (next != null || (next = shadowOf(app).getNextStartedActivity()) != null) {
			Class<?> type = Class.forName(next.getComponent().getClassName());
			screen = Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
			next = null;
		}
		String location = System.getProperty("location");
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			Class<?> type = Class.forName(service.getComponent().getClassName());
			Robolectric.buildService(type.asSubclass(Service.class), service).create().startCommand(0, 1);
			if (location != null && type.getSimpleName().equals("GPSService")) {
				Location fix = new Location(LocationManager.GPS_PROVIDER);
				fix.setLatitude(Double.parseDouble(location.split(",")[0]));
				fix.setLongitude(Double.parseDouble(location.split(",")[1]));
				shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			}
		}
		App.idle();
	}

	private static void print(View view) {
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			print(((ViewGroup) view).getChildAt(i));
	}
}
