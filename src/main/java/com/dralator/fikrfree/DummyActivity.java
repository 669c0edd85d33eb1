package com.dralator.fikrfree;

import android.app.Activity;
import android.os.Bundle;

/**
 * The notification's target: it finishes at once, so the app comes back as it was.
 */
public class DummyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
