/*
 * Edits the user profile. onStart fills four text fields from the first USER_PROFILE row. The
 * menu's save action checks that all fields are non-empty, encrypts the password with Crypt and
 * hands the values to a SendToServer background task. When that task ends, it either changes the
 * save icon or shows a toast. The save item is captured when the options menu is built, and the
 * task's callback later uses it.
 */
package com.dralator.fikrfree;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.dralator.fikrfree.encrypt.Crypt;
import com.dralator.fikrfree.service.SendToServer;

public class UserProfileActivity extends Activity {
	private static final String TAG = "FikrFREE-USER";
	/**
	 * Static, so it is shared by all instances; it is set true when a save with all fields filled
	 * starts and is never set back to false here.
	 */
	private static boolean btnStatus = false;
	/**
	 * Assigned in onCreateOptionsMenu and read in the task callback, so saving assumes the menu
	 * has already been built.
	 */
	private MenuItem menuButton;

	private EditText nameField;
	private EditText passwdField;
	private EditText emailField;
	private EditText phoneField;

	SQLiteDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);

		nameField = (EditText) findViewById(R.id.user_name);
		passwdField = (EditText) findViewById(R.id.user_passwd);
		emailField = (EditText) findViewById(R.id.user_email);
		phoneField = (EditText) findViewById(R.id.user_phone);

		Log.i(TAG, "User activity created");
	}

	public void doSaveUserProfile() {
		Log.i("Update", "User details updating");

		String userName = nameField.getText().toString();
		// The password is checked as typed, then encrypted before it is sent.
		String userPwd = new Crypt().encrypt(passwdField.getText().toString());
		String userEmail = emailField.getText().toString();
		String userPhone = phoneField.getText().toString();

		// The non-empty check uses the raw password text, because userPwd already holds the
		// encrypted form.
		if (!userName.isEmpty() && !passwdField.getText().toString().isEmpty() && !userEmail.isEmpty()
				&& !userPhone.isEmpty()) {
			btnStatus = true;
			// The upload runs in the background; its result is shown on the UI thread when it ends.
			SendToServer send = new SendToServer(this, userName, userEmail,
					userPhone, userPwd, false) {
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					if (result) {
						// Runs on the UI thread after the background work ends, so touching the
						// menu icon here is allowed.
						menuButton.setIcon(R.drawable.update);
					} else
						Toast.makeText(UserProfileActivity.this, "Unable to save user data.",
								Toast.LENGTH_LONG).show();
				}
			};
			send.execute();
		} else {
			Toast.makeText(getApplicationContext(),
					"Please Fill all the fields.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "User onStart()");
		// Runs on every start, so returning to this screen after it was stopped replaces any
		// unsaved text with the stored values.
		setFormValuesDB();
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Opens and closes its own connection each time and reads only the first row; the PASSWORD
	 * column is put into the field exactly as stored.
	 */
	private void setFormValuesDB() {
		SQLiteDatabase db = openOrCreateDatabase("FIKRFREEDB",
				Context.MODE_PRIVATE, null);
		String selectQ = "SELECT NAME, EMAIL, PASSWORD, PHONE FROM USER_PROFILE";
		Cursor c = db.rawQuery(selectQ, null);

		if (c != null && c.moveToFirst()) {
			String name = c.getString(0);
			String email = c.getString(1);
			String password = c.getString(2);
			String phone = c.getString(3);
			// The log line leaves out the password.
			Log.i(TAG, "User Profile Read: " + name + ", "
					+ email + ", " + phone);
			nameField.setText(name);
			passwdField.setText(password);
			emailField.setText(email);
			phoneField.setText(phone);
		}
		c.close();
		db.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.user_profile_menu, menu);
		menuButton = menu.findItem(R.id.action_save);
		if (btnStatus)
			menuButton.setIcon(R.drawable.update);
		else
			menuButton.setIcon(R.drawable.update);
		// The action view is cast to ActionButton and given the menu and the save item's id.
		ActionButton button = (ActionButton) menu.findItem(R.id.action_save)
				.getActionView();
		button.setMenuData(menu, R.id.action_save);
		menu.getItem(0).setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save:
			doSaveUserProfile();
			break;
		}
		// The save case falls through to the superclass handler, which also receives unmatched
		// items.
		return super.onOptionsItemSelected(item);
	}
}
