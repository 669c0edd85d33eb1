package com.dralator.fikrfree;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown instead of the main screen when the licence is not valid.
 */
public class LicenseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_screen);
		((TextView) findViewById(R.id.screen_text)).setText(R.string.license_invalid);
	}
}
