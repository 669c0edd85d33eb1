package com.dralator.fikrfree;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The tour Splash opens: what the panic button, guards and settings do.
 */
public class TourActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_screen);
		((TextView) findViewById(R.id.screen_text)).setText(R.string.tour_text);
	}
}
