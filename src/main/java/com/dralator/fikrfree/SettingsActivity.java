/*
 * Shows the preference screen loaded from R.xml.preferences, keeps each entry's summary text in
 * step with its stored value, and broadcasts changes to the keys it handles as string extras,
 * limited to this app's package. onCreate wires click handlers on four entries. Two open custom
 * dialogs that write the security question and answer, or the login password, straight into the
 * default SharedPreferences. The other two open system settings screens. The activity listens for
 * changes on those same preferences, so commits from the dialogs and edits made by the built-in
 * preference widgets both reach onSharedPreferenceChanged, which rebroadcasts the value through
 * setConfig and refreshes the summary. The listener is registered at the end of onCreate and
 * removed in onDestroy.
 */
package com.dralator.fikrfree;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.EasyTracker;

public class SettingsActivity extends SherlockPreferenceActivity
		implements OnSharedPreferenceChangeListener {
	private static final String TAG = "FikrFREE-PREF";
	/**
	 * Action of the intent built in onCreate and sent by setConfig; setPackage there restricts
	 * delivery to receivers in this app.
	 */
	public static final String BROADCAST_PREFS_ACTION = "com.dralator.fikrfree.prefs";
	
	private SharedPreferences prefs;
	Configuration config;
	/**
	 * One intent is reused for every broadcast. It stays null until onCreate runs, and setConfig
	 * sends nothing while it is null.
	 */
	private Intent activityIntent = null;
	private boolean higherVersion = false;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// Below API 12 the Sherlock theme is applied explicitly, and it must happen before
		// super.onCreate so the window is created with it.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			setTheme(R.style.Theme_Sherlock);
		}
		
		super.onCreate(savedInstanceState);
		// Built before any listener is wired, so every setConfig call made from this screen has an
		// intent to send.
		this.activityIntent = new Intent(BROADCAST_PREFS_ACTION);
		this.activityIntent.setPackage(getPackageName());
		
		addPreferencesFromResource(R.xml.preferences);
		
		// On API 12 and later the list gets the splash background instead, looked up after
		// addPreferencesFromResource has filled the list.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			findViewById(android.R.id.list).setBackgroundResource(R.drawable.splashbg);
		}
		
		// This is the same default preferences object the activity registers on, so commits from
		// the dialogs below also reach onSharedPreferenceChanged.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
		
		// Security question entry: opens a dialog prefilled with the saved question and answer.
		Preference customPref = findPreference("SECURITY_QUESTION");

		customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				LayoutInflater li = LayoutInflater.from(SettingsActivity.this);
				View prompt = li.inflate(R.layout.security_que_dialog, (ViewGroup) findViewById(R.id.details));

				final Dialog dialog = new Dialog(SettingsActivity.this);
				
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(prompt);
				dialog.setCancelable(true);
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);
				dialog.show();
				
				final Spinner securityQue = (Spinner) prompt.findViewById(R.id.editText_securityQuestion);
				// Preselects the stored question by comparing each item's text with QUESTION. If
				// nothing matches, for example with the empty default, the spinner keeps its
				// initial item. The loop does not stop early, so the last matching position wins.
				for (int i = 0; i < securityQue.getCount(); i++)
					if (securityQue.getItemAtPosition(i).toString().equals(pref.getString("QUESTION", "")))
						securityQue.setSelection(i);
				
				// Each time an item is selected, the view showing it, child 0 of the spinner, gets
				// white text.
				securityQue.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				
				final EditText securityQueAnswer = (EditText) prompt.findViewById(R.id.editText_securityAnswer);
				securityQueAnswer.setText(pref.getString("ANSWER", ""));
				
				Button saveBtn = (Button) prompt.findViewById(R.id.saveLoginDetails);
				saveBtn.setText("Save");
				saveBtn.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v)
			        {
						// Stores the item's text rather than its position, because the preselect
						// loop above compares by text.
						String question = securityQue.getSelectedItem().toString();
						//Save security question and answer
						Editor editor = pref.edit();
						
						// QUESTION and ANSWER have no branch in onSharedPreferenceChanged, so this
						// save is stored but not broadcast.
						editor.putString("QUESTION", question);
						editor.putString("ANSWER", securityQueAnswer.getText().toString());

						// commit writes synchronously and then notifies the registered change
						// listener.
						editor.commit();
						
						dialog.cancel();
			        }
				});
				
				// Returning false leaves the click unconsumed, so the default preference click
				// handling still runs.
				return false;
			}
		});
		
		
		// Login password entry reuses the password dialog layout, with the forgot-password label
		// hidden and the button relabelled.
		Preference customPrefLoginPwd = findPreference("LOGIN_PASSWD");
		
		customPrefLoginPwd.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				LayoutInflater li = LayoutInflater.from(SettingsActivity.this);
				View prompt = li.inflate(R.layout.password_dialog, null);
				
				final EditText password = (EditText) prompt.findViewById(R.id.user_password);
				password.setText(pref.getString("LOGIN_PASSWD", ""));
				
				TextView forgetPassword = (TextView) prompt.findViewById(R.id.lbl_forgot_password);
				forgetPassword.setVisibility(View.GONE);
				
				Button saveBtn = (Button) prompt.findViewById(R.id.enter_password);
				saveBtn.setText("Save");
				saveBtn.setBackgroundResource(R.drawable.btn_bground);
				
				final Dialog dialog = new Dialog(SettingsActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(prompt);
				dialog.setCancelable(true);
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);
				dialog.show();
				
				saveBtn.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v)
			        {
						//Save Newly Created Password
						Editor editor = pref.edit();
						editor.putString("LOGIN_PASSWD", password.getText().toString());
						
						// Broadcasts at once, before commit. After commit, the LOGIN_PASSWD branch
						// of onSharedPreferenceChanged also broadcasts the stored value.
						setConfig("LOGIN_PASSWD", password.getText().toString());

						editor.commit();
						dialog.cancel();

			        }
				});
				
				return false;
			}
		});
		
		// Opens the device's general settings screen.
		Preference customPrefInternet = findPreference("INTERNET_SETTINGS");

		customPrefInternet.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Settings.ACTION_SETTINGS));
				
				return false;
			}
		});
		
		// Opens the system location source settings screen.
		Preference customPrefGps = findPreference("GPS_SETTINGS");

		customPrefGps.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				
				return false;
			}
		});
		
		// Runs last, after every entry's click listener is wired. It also fills in all summaries.
		registerOnChangeListener();
	}

	/**
	 * Registers for preference changes and then fills every summary from the current values,
	 * because change callbacks fire only on later edits.
	 */
	private void registerOnChangeListener() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.registerOnSharedPreferenceChangeListener(this);
		
		setAllSummary(pref);
	}
	
	/**
	 * Puts key and value as string extras on the shared intent and sends it. Each call overwrites
	 * both extras left by the previous call.
	 */
	private void setConfig(String key, String value) {
		
		if (this.activityIntent != null) {
			// Broadcast the Intent.
			this.activityIntent.putExtra("key", key);
			this.activityIntent.putExtra("value", value);
			this.sendBroadcast(activityIntent);
		}
	}

	/**
	 * Each handled key follows the same steps: read the new value with that key's default,
	 * broadcast it through setConfig, update the entry's summary, and set update so the list is
	 * redrawn. Keys with no branch, such as QUESTION and ANSWER, are neither broadcast nor
	 * refreshed.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.i(TAG, "Key: " + key);
	
		// Stops on a null key, because every branch below calls equals on it.
		if (key == null)
			return;
		
		boolean update = false;
		
		if (key.equals("GPS_LOG")) {
			Preference pref = findPreference("GPS_LOG");
			String value = sharedPreferences.getString("GPS_LOG", "always");
			setConfig(key, value);
			// alwaysOn is computed before value is overwritten with display text. For example,
			// "always" sets alwaysOn and becomes "24x7 Location Tracking.".
			boolean alwaysOn = value.equals("always");
			
			value = getGPSValue(value);
			Log.i(TAG, value);
			
			pref.setSummary(value);
			
			if (alwaysOn) {
				Toast.makeText(this, "This will drain your Battery.", Toast.LENGTH_LONG).show();
			}
			update = true;
		} else if (key.equals("SYNC_INT")) {
			Preference locSyncPref = findPreference("SYNC_INT");
			
			String value = sharedPreferences.getString("SYNC_INT", "2");
			setConfig(key, value);
			
			Log.i(TAG, "Currently " + sharedPreferences.getString("SYNC_INT", "2") + " mins.");
			
			locSyncPref.setSummary("Currently " + sharedPreferences.getString("SYNC_INT", "2") + " mins.");
			
			update = true;
		} else if (key.equals("WEB_SYNC")) {
			Preference locSyncPref = findPreference("WEB_SYNC");
			
			boolean val = sharedPreferences.getBoolean("WEB_SYNC", true);
			// Booleans are broadcast as "true" or "false" through String.valueOf.
			setConfig(key, String.valueOf(val));
			
			String value = (val) ? "Enabled" : "Disabled";
			
			Log.i(TAG, "Currently " + value);
			
			locSyncPref.setSummary(value);
			
			update = true;
		} else if (key.equals("VIBRATE_SETTING")) {
			String value = sharedPreferences.getString("VIBRATE_SETTING", "panic");
			setConfig(key, value);

			// Turns the code into summary text, for example "panic" becomes "Panic on Shaking.".
			value = getVibrationValue(value);
			Log.i(TAG, value);
			update = true;
			
			Preference vibratePref = findPreference("VIBRATE_SETTING");
			vibratePref.setSummary(value);
		} else if (key.equals("VIBRATE_SENSITIVITY")) {
			String value = sharedPreferences.getString("VIBRATE_SENSITIVITY", "low");
			setConfig(key, value);

			// For example, "medium" becomes "Medium Sensitivity.".
			value = getVibrationSensitivityValue(value);
			
			Log.i(TAG, value);
			update = true;
			
			Preference vibratesensitivityPref = findPreference("VIBRATE_SENSITIVITY");
			vibratesensitivityPref.setSummary(value);
		} else if (key.equals("PANIC_CALL")) {
			Preference panicCallPref = findPreference("PANIC_CALL");
			
			Log.i(TAG, "Panic Call: " + (sharedPreferences.getBoolean("PANIC_CALL", true) ? "Enabled" : "Disabled"));
			boolean value = sharedPreferences.getBoolean("PANIC_CALL", true);
			panicCallPref.setSummary((value) ? "Enabled" : "Disabled");
			
			setConfig(key, String.valueOf(value));
			
			update = true;
		} else if (key.equals("POWER_ENABLE")) {
			Preference powerPanicPref = findPreference("POWER_ENABLE");
			
			Log.i(TAG, "Power Panic: " + (sharedPreferences.getBoolean("POWER_ENABLE", true) ? "Enabled" : "Disabled"));
			boolean value = sharedPreferences.getBoolean("POWER_ENABLE", true);
			powerPanicPref.setSummary((value) ? "Enabled" : "Disabled");
			
			setConfig(key, String.valueOf(value));
			
			update = true;
		} else if (key.equals("AUDIO_ENABLE")) {
			Preference audioPanicPref = findPreference("AUDIO_ENABLE");
			
			Log.i(TAG, "Scream Panic: " + (sharedPreferences.getBoolean("AUDIO_ENABLE", true) ? "Enabled" : "Disabled"));
			boolean value = sharedPreferences.getBoolean("AUDIO_ENABLE", true);
			audioPanicPref.setSummary((value) ? "Enabled" : "Disabled");
			
			setConfig(key, String.valueOf(value));
			
			update = true;
		} else if (key.equals("LOGIN_ENABLE")) {
			Preference loginPref = findPreference("LOGIN_ENABLE");
			Preference loginPasswdPref = findPreference("LOGIN_PASSWD");
			Preference securityQuePref = findPreference("SECURITY_QUESTION");
			
			Log.i(TAG, "Login Enabled?: " + (sharedPreferences.getBoolean("LOGIN_ENABLE", true) ? "Enabled" : "Disabled"));
			boolean value = sharedPreferences.getBoolean("LOGIN_ENABLE", true);
			loginPref.setSummary((value) ? "Enabled" : "Disabled");
			
			setConfig(key, String.valueOf(value));
			
			// The password and security question entries are editable only while login is enabled;
			// setAllSummary applies the same rule when the screen opens.
			loginPasswdPref.setEnabled(value);
			securityQuePref.setEnabled(value);
			
			update = true;
		} else if (key.equals("LOGIN_PASSWD")) {
			Log.i(TAG, "Password changed.");
			String value = sharedPreferences.getString("LOGIN_PASSWD", "");
			setConfig(key, value);
			
			update = true;
		} else if (key.equals("PANIC_SMS")) {
			Preference panicSMSPref = findPreference("PANIC_SMS");
			
			Log.i(TAG, "Panic SMS: " + (sharedPreferences.getBoolean("PANIC_SMS", true) ? "Enabled" : "Disabled"));
			boolean value = sharedPreferences.getBoolean("PANIC_SMS", true);
			panicSMSPref.setSummary((value) ? "Enabled" : "Disabled");
			
			setConfig(key, String.valueOf(value));
			
			update = true;
		} else if (key.equals("SMS_COUNT")) {
			Preference smsCountPref = findPreference("SMS_COUNT");
			String value = sharedPreferences.getString("SMS_COUNT", "3");
			
			Log.i(TAG, "Currently " + value + " mins.");
			// The count is shown as stored, for example "3" gives "Send 3 SMS(s) on Panic.".
			smsCountPref.setSummary("Send " + value + " SMS(s) on Panic.");
			
			setConfig(key, value);
			update = true;
		}
		
		// Posts a redraw of the list and tells the root adapter its data changed, so the new
		// summaries show at once.
		if (update) {
			this.getListView().postInvalidate();
			((BaseAdapter) this.getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();		
		}
	}

	/**
	 * "high" and "medium" get their own text; any other value, including "low", falls back to the
	 * low-sensitivity text.
	 */
	private String getVibrationSensitivityValue(String value) {
		String sensitivityText = "Low Sensitivity.";
		
		if (value.equals("high")) {
			sensitivityText = "High Sensitivity.";
		} else if (value.equals("medium")) {
			sensitivityText = "Medium Sensitivity.";
		}
		
		return sensitivityText;
	}

	/**
	 * "on" and "panic" get their own text; any other value reads as the shake trigger being off.
	 */
	private String getVibrationValue(String value) {
		String vibrateText = "Shake Trigger OFF.";
		
		if (value.equals("on")) {
			vibrateText = "Shake to switch ON App.";
		} else if (value.equals("panic")) {
			vibrateText = "Panic on Shaking.";
		}
		
		return vibrateText;
	}

	/**
	 * "panic", "always" and "interval" get their own text; any other value reads as tracking being
	 * off.
	 */
	private String getGPSValue(String value) {
		String gpsText = "Tracking is OFF.";
		
		if (value.equals("panic")) {
			gpsText = "Track Location only on Panic.";
		} else if (value.equals("always")) {
			gpsText = "24x7 Location Tracking.";
		} else if (value.equals("interval")) {
			gpsText = "Intermittent Location Tracking.";
		}
		
		return gpsText;
	}

	/**
	 * Fills every summary from the stored values when the screen opens, using the same mapping
	 * helpers as the change listener. The vibration text is also shown on the PANIC_SETTINGS
	 * entry, which onSharedPreferenceChanged does not update.
	 */
	private void setAllSummary(SharedPreferences sharedPreferences) {
		Preference pref = findPreference("GPS_LOG");
		String value = sharedPreferences.getString("GPS_LOG", "always");

		String gpsText = getGPSValue(value);

		pref.setSummary(gpsText);
		
		pref = findPreference("SYNC_INT");
		pref.setSummary("Currently set to " + sharedPreferences.getString("SYNC_INT", "2") + " mins.");
		
		value = sharedPreferences.getString("VIBRATE_SETTING", "panic");

		String vibrateText = getVibrationValue(value);
		
		value = sharedPreferences.getString("VIBRATE_SENSITIVITY", "low");
		String sensitivityText = getVibrationSensitivityValue(value);
		
		Preference panicSettings = findPreference("PANIC_SETTINGS");
		panicSettings.setSummary(vibrateText);
		pref = findPreference("VIBRATE_SETTING");
		pref.setSummary(vibrateText);
		
		pref = findPreference("VIBRATE_SENSITIVITY");
		pref.setSummary(sensitivityText);
		
		pref = findPreference("PANIC_CALL");
		pref.setSummary((sharedPreferences.getBoolean("PANIC_CALL", false)) ? "Enabled" : "Disabled");

		pref = findPreference("POWER_ENABLE");
		pref.setSummary((sharedPreferences.getBoolean("POWER_ENABLE", true)) ? "Enabled" : "Disabled");

		pref = findPreference("PANIC_SMS");
		pref.setSummary((sharedPreferences.getBoolean("PANIC_SMS", true)) ? "Enabled" : "Disabled");
		
		pref = findPreference("SMS_COUNT");
		pref.setSummary("Send " + sharedPreferences.getString("SMS_COUNT", "3") + " SMS(s) on Panic.");
	
		pref = findPreference("WEB_SYNC");
		pref.setSummary((sharedPreferences.getBoolean("WEB_SYNC", true)) ? "Enabled" : "Disabled");
		
		// With no stored LOGIN_ENABLE, the default is false, so the password and security question
		// entries start disabled.
		boolean loginEnabled = sharedPreferences.getBoolean("LOGIN_ENABLE", false);
		Preference loginPasswdPref = findPreference("LOGIN_PASSWD");
		Preference securityQuePref = findPreference("SECURITY_QUESTION");
		
		loginPasswdPref.setEnabled(loginEnabled);
		securityQuePref.setEnabled(loginEnabled);
	}
	
	
	/**
	 * Sets MainActivity.passwordDialog to true before the screen becomes visible, then starts
	 * analytics tracking, which onStop ends.
	 */
	@Override
	protected void onStart() {
		MainActivity.passwordDialog = true;
		super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); 
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters from the same default preferences object used in registerOnChangeListener,
		// so no change callbacks reach this activity after it is destroyed.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Sets the same MainActivity flag as onStart before the default back handling finishes the
		// activity.
		MainActivity.passwordDialog = true;

		super.onBackPressed();
	}
}
