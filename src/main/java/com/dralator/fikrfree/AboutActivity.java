/*
 * Shows the app's name and installed version name on the shared text screen, and sets
 * MainActivity's passwordDialog flag when the user goes back.
 */
package com.dralator.fikrfree;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_screen);
		String version = "";
		try {
			// If the package lookup fails, the stack trace is printed and version stays empty, so
			// the text ends with "Version " and nothing after it.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.screen_text)).setText(getString(R.string.app_name)
				+ "\nVersion " + version);
	}

	@Override
	public void onBackPressed() {
		MainActivity.passwordDialog = true;
		super.onBackPressed();
	}
}
