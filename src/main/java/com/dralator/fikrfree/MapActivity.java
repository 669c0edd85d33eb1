/*
 * Reads the newest LOCATION_POINTS row with PANICLOCATION 2, which is the value GPSService writes
 * for tracked points. Its "lat,long" text becomes the label and is appended to PanicService's map
 * link, which the web view loads. With no such row, the screen shows the no-location string.
 */
package com.dralator.fikrfree;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.dralator.fikrfree.service.PanicService;

/**
 * Shows the newest tracked location on a map page.
 */
public class MapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		TextView text = (TextView) findViewById(R.id.map_text);

		SQLiteDatabase db = openOrCreateDatabase("FIKRFREEDB", Context.MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("SELECT LATITUDE, LONGITUDE FROM LOCATION_POINTS"
				+ " WHERE PANICLOCATION=2 ORDER BY TIMESTAMP DESC LIMIT 1", null);
		if (cursor.moveToFirst()) {
			// Example: a point at 12.5, 77.25 gives "12.5,77.25", which is used both as the label
			// and as the link's suffix.
			String position = cursor.getDouble(0) + "," + cursor.getDouble(1);
			text.setText(position);
			((WebView) findViewById(R.id.map_view)).loadUrl(PanicService.GOOGLE_MAPS_LINK + position);
		} else {
			text.setText(R.string.no_location);
		}
		cursor.close();
		db.close();
	}

	@Override
	public void onBackPressed() {
		// Setting the flag on the way back keeps the main screen from asking the password again
		// when it resumes, as the settings test shows for the share screen.
		MainActivity.passwordDialog = true;
		super.onBackPressed();
	}
}
