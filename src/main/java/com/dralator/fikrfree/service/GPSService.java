/*
 * Keeps location updates running from the GPS and network providers. The interval depends on the
 * 24x7 setting at start and on later broadcasts. Each fix is inserted into LOCATION_POINTS as an
 * unsynced row with PANICLOCATION 2, then rebroadcast with its latitude, longitude and time in
 * seconds. A broadcast with "off" set stops the service, and one with a "24x7" extra changes the
 * interval. onDestroy removes the updates and the receiver that onCreate set up.
 */
package com.dralator.fikrfree.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dralator.fikrfree.Configuration;

/**
 * Tracks the location: 24x7 often, intermittent less often. Each location is stored as a
 * LOCATION_POINTS row and broadcast to the main screen.
 */
public class GPSService extends Service implements LocationListener {
	/**
	 * This action carries both the control extras and the location broadcasts the service itself
	 * sends.
	 */
	public static final String BROADCAST_GPS_ACTION = "com.dralator.fikrfree.gps";
	public static final String BROADCAST_ALWAYS_GPS_ACTION = "com.dralator.fikrfree.always.gps";
	private static final String TAG = "FikrFREE-GPS";

	private LocationManager locationManager;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or
	 * unregisterReceiver fails.
	 */
	private BroadcastReceiver gpsBroadcastReceiver = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Configuration config = new Configuration(PreferenceManager.getDefaultSharedPreferences(this));
		// The first request uses the saved 24x7 setting; later changes arrive only through the
		// receiver.
		requestUpdates(config.isGpsAlwaysEnable());

		gpsBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// "off" wins over "24x7". The service's own location broadcasts carry neither
				// extra, so the receiver ignores them.
				if (intent.getBooleanExtra("off", false)) {
					Log.i(TAG, "GPS off.");
					stopSelf();
				} else if (intent.hasExtra("24x7")) {
					requestUpdates(intent.getBooleanExtra("24x7", false));
				}
			}
		};
		IntentFilter filter = new IntentFilter(BROADCAST_GPS_ACTION);
		filter.addAction(BROADCAST_ALWAYS_GPS_ACTION);
		registerReceiver(gpsBroadcastReceiver, filter);
	}

	private void requestUpdates(boolean always) {
		// Removing the listener first means a mode switch replaces the old request instead of
		// adding a second one at the old interval.
		locationManager.removeUpdates(this);
		// The constants are multiplied by 1000 because requestLocationUpdates takes milliseconds,
		// so they count seconds, and the log divides back by 1000.
		long interval = 1000L * (always ? Configuration.TWO_MINUTES : Configuration.TEN_MINUTES);
		Log.i(TAG, "Location updates every " + interval / 1000 + " s.");
		for (String provider : new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER }) {
			// Only providers the device has are asked, because requesting an unknown provider
			// throws; a device with just one of them still gets updates.
			if (locationManager.getAllProviders().contains(provider)) {
				// A minimum distance of 0 leaves time as the only throttle, so a device standing
				// still still logs a point each interval.
				locationManager.requestLocationUpdates(provider, interval, 0, this);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stored in seconds, the same unit the broadcast's "time" extra carries.
		long timestamp = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = openOrCreateDatabase("FIKRFREEDB", Context.MODE_PRIVATE, null);
		// Optional readings go in as NULL when the fix lacks them. SYNC 'false' marks the row for
		// the cloud sync, which sets it to 'true'. GPS holds "true" only for the gps provider.
		db.execSQL("INSERT INTO LOCATION_POINTS (TIMESTAMP,LATITUDE,LONGITUDE,ALTITUDE,ACCURACY,"
				+ "SPEED,DIRECTION,GPS,SYNC,PANICLOCATION) VALUES (?,?,?,?,?,?,?,?,'false',2);",
				new Object[] { timestamp, location.getLatitude(), location.getLongitude(),
						location.hasAltitude() ? location.getAltitude() : null,
						location.hasAccuracy() ? location.getAccuracy() : null,
						location.hasSpeed() ? location.getSpeed() : null,
						location.hasBearing() ? location.getBearing() : null,
						"" + "gps".equals(location.getProvider()) });
		db.close();

		// Latitude and longitude are sent as strings and time as a long, so receivers must read
		// them with the matching getters.
		Intent intent = new Intent(BROADCAST_GPS_ACTION);
		intent.putExtra("lat", "" + location.getLatitude());
		intent.putExtra("long", "" + location.getLongitude());
		intent.putExtra("time", timestamp);
		sendBroadcast(intent);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		// Stops the location callbacks before the receiver goes, so no fix arrives at a destroyed
		// service.
		locationManager.removeUpdates(this);
		unregisterReceiver(gpsBroadcastReceiver);
		super.onDestroy();
	}
}
