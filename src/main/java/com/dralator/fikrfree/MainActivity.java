/*
 * Runs the main panic screen. A long press on the panic button, shake, power or scream signals, or
 * repeated quick starts of the screen broadcast a com.dralator.fikrfree.activity.panic intent. The
 * button image and the stored panic state change only when a com.dralator.fikrfree.panic broadcast
 * comes back into setupPanic. One Configuration object, built from the default SharedPreferences,
 * holds the flags; updateConfig applies changes that arrive by the permission-guarded prefs
 * broadcast. The action-bar toggle starts or stops the GPS, vibrate, scream and sync services, and
 * the static passwordDialog flag keeps a second password dialog from opening.
 */
package com.dralator.fikrfree;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dralator.fikrfree.encrypt.Crypt;
import com.dralator.fikrfree.service.GPSService;
import com.dralator.fikrfree.service.PanicService;
import com.dralator.fikrfree.service.ScreamPanicService;
import com.dralator.fikrfree.service.SyncService;
import com.dralator.fikrfree.service.VibrateService;
import com.dralator.fikrfree.service.WebSyncThread;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Calendar;

public class MainActivity extends SherlockActivity 
{
	/**
	 * Default shared preferences of the app, read once in onCreate and handed to config.
	 */
	private SharedPreferences prefs = null;
	/**
	 * Built in onCreate; most methods read it without a null check, so they depend on onCreate
	 * having run first.
	 */
	private Configuration config = null;
	/**
	 * Shows R.drawable.panic_on while panic is on and R.drawable.panic otherwise; set only in
	 * setupPanic.
	 */
	private ImageView panicButton;
	private Intent panicIntent = null;
	protected Intent vibrateService;
	protected Intent webSyncService;
	protected Intent screamPanicService = null;
	protected Intent powerPanicService = null;
	/**
	 * Static so that isMobileDataOn can call into it by reflection; filled at the end of onCreate.
	 */
	static ConnectivityManager cm;
	/**
	 * Formats coordinates with at most seven fraction digits and no trailing zeros, so
	 * 12.345678912 becomes "12.3456789" and 12.5 stays "12.5".
	 */
	private final DecimalFormat sevenSigDigits = new DecimalFormat("0.#######");
	Bundle bundle ;
	private static final String TAG = "FikrFREE-Main";
	public static final String serverIP = "panic-sync.example";
	private MenuItem toggleButton = null;
	private BroadcastReceiver gpsBroadcastReceiver = null;
	private BroadcastReceiver panicBroadcastReceiver = null;
	private BroadcastReceiver vibrateBroadcastReceiver = null;
	private BroadcastReceiver prefsBroadcastReceiver = null;
	/**
	 * Static so other classes can reach the folder made by createFolder.
	 */
	public static File videosFolder = null;
	String FOLDER_NAME= "Videos";
	private Thread syncThread;
	/**
	 * Static so the static syncHandler can dismiss the dialog that doWebSync opened.
	 */
	private static ProgressDialog dialog;
	/**
	 * Created once and kept across activity instances because the field is static; each later
	 * doWebSync reuses it.
	 */
	private static Handler syncHandler = null;
	/**
	 * Guard shared by all instances: true while a password dialog is open or queued, and cleared
	 * in onPause, onStop, onDestroy, on a correct password and when panic turns on.
	 */
	public static boolean passwordDialog = false;
	private BroadcastReceiver powerPanicBroadcastReceiver = null;
	private BroadcastReceiver screamPanicBroadcastReceiver = null;
	/**
	 * Time of the previous counted start in milliseconds; zero means no start yet, so the first
	 * gap is large and resets the count.
	 */
	private long powerOnTime = 0;
	private long minPowerCycleTime = 6 *  1000;  //6 seconds
	/**
	 * Number of consecutive starts that came less than minPowerCycleTime apart; onPause sets it
	 * back to zero.
	 */
	private int powerCount = 0;
	private int minPowerCount = 1;  //2 times power ON/OFF within time limit
	/**
	 * Dialog currently shown by showPasswordDialog, kept so lifecycle methods can dismiss it.
	 */
	private PasswordDialog pwdDialog = null;
	Intent dialogIntent;
	/**
	 * Static value that the password dialog encrypts with Crypt and compares against the typed
	 * text when passwdStatus is true.
	 */
	public static String newPassword;
	/**
	 * When true, the password dialog's button stores a new password instead of checking the login
	 * password.
	 */
	boolean passwdStatus;
	
	/**
	 * Applies one preference change sent by the prefs receiver. Keys are matched in a single
	 * if-else chain, so an unknown key changes nothing and only refreshes the status text. Flags
	 * such as AUDIO_ENABLE and WEB_SYNC compare the old and new value, so a service is started or
	 * stopped only on a real change and sending the same value twice does nothing.
	 */
	private void updateConfig(String key, String value)
	{
		if (key.equals("PANIC_CALL"))
			config.setPanicCall(Boolean.parseBoolean(value), false);
		else
		if (key.equals("PANIC_SMS"))
			config.setPanicSMS(Boolean.parseBoolean(value), false);
		else
		if (key.equals("POWER_ENABLE"))
			config.setPowerEnable(Boolean.parseBoolean(value), false);
		else
		if (key.equals("AUDIO_ENABLE"))
		{
			// Read before the setter runs so the branch below can tell an off-to-on change from an
			// on-to-off one.
			boolean prevValue = config.isScreamEnable();
			config.setScreamEnable(Boolean.parseBoolean(value), false);
			if(prevValue && !config.isScreamEnable())
				stopService(new Intent(this, ScreamPanicService.class));
			else if(!prevValue && config.isScreamEnable())
				startScreamService();
		}
		else
		if (key.equals("SMS_COUNT"))
			config.setSmsCount(value, false);
		else
		if (key.equals("VIBRATE_SETTING"))
			config.setVibrationMode(value, false);
		else
		if (key.equals("VIBRATE_SENSITIVITY"))
		{
			// The new sensitivity goes to the vibrate service as a broadcast rather than a
			// restart, using the same "command"/"setting" extras as startVibrateService.
			config.setVibrateSensitivity(value, false);
			Intent intent = new Intent("com.dralator.fikrfree.vibrate.sensitivity");
			intent.putExtra("command", "setting");
			intent.putExtra("sensitivity", config.getSensitivity());
			sendBroadcast(intent);
			Log.i(TAG, "VIBRATE : "+config.isGpsAlwaysEnable());
		}
		else
		if (key.equals("SYNC_INT"))
		{
			// The running sync service is told of the new interval by broadcast under the
			// "syncInt" extra, the same key startWebSyncService uses.
			config.setSyncInterval(value, false);
			Intent intent = new Intent("com.dralator.fikrfree.sync.interval");
			intent.putExtra("syncInt", config.getSyncInterval());
			sendBroadcast(intent);
		}
		else
		if (key.equals("WEB_SYNC"))
		{
			boolean prevValue = config.isWebSync();
			config.setWebSync(Boolean.parseBoolean(value), false);
			if(prevValue && !config.isWebSync())
				stopWebSyncService();
			else if(!prevValue && config.isWebSync())
				startWebSyncService();
		}
		else
		if (key.equals("GPS_LOG"))
		{
			// Records whether GPS was already running in 24x7 or interval mode before this change,
			// so the service is not started a second time below.
			boolean running = false;
			if (config.isGpsAlwaysEnable() || config.isGpsIntervalEnable())
			{
				running = true;
				// Moving to "off" or "panic" stops continuous logging through the always.gps
				// broadcast; in panic mode GPS is started again later by setupPanic.
				if (value.equals("off") || value.equals("panic"))
				{
					running = false;
					Intent intent = new Intent("com.dralator.fikrfree.always.gps");
					intent.putExtra("off", true);
					sendBroadcast(intent);
					Log.i(TAG, "GPS OFF");
				}
			}
			// Unlike the other branches, this setter is called with true as its second argument.
			config.setGpsMode(value, true);
			// For any other mode, and only while the app is globally on, the service is started if
			// needed and then told whether to log 24x7 or at intervals. For example, switching
			// from interval to 24x7 leaves running true, so only the broadcast is sent.
			if (config.isGlobalEnable() && !value.equals("off") && !value.equals("panic"))
			{
				if (!running)
				{
					Log.i(TAG, "GPS Service ON");
					startService(new Intent(this, GPSService.class));
				}
				Intent intent = new Intent("com.dralator.fikrfree.gps");
				intent.putExtra("24x7", config.isGpsAlwaysEnable());
				sendBroadcast(intent);
				Log.i(TAG, "GPS 24x7: "+config.isGpsAlwaysEnable());
			}
		}
		else
			if (key.equals("LOGIN_ENABLE"))
				config.setLogin(Boolean.parseBoolean(value), false);
			else
				if (key.equals("LOGIN_PASSWD"))
					config.setPassword(value, false);
		
		// Every key, known or not, ends by redrawing the status line from the updated config.
		setStatus();
	}
	/**
	 * Sets up the screen, the config and the panic button; services and receivers are started
	 * later, from onCreateOptionsMenu and onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The Sherlock theme must be applied before super.onCreate and setContentView, or the
		// action bar is not styled on devices older than Honeycomb.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			setTheme(com.actionbarsherlock.R.style.Theme_Sherlock_Light_DarkActionBar);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Set options for the ActionBar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.full_logo);
		actionBar.setTitle("");
		
		panicButton = (ImageView) findViewById(R.id.panicButton);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		config = new Configuration(this.prefs);
		Log.i(TAG, "FikrFREE activity started.");
		// Runs after setContentView because setLocation writes into the locText view.
		this.getLastLocation();
		this.createFolder();
		ImageView panicBtn = (ImageView)findViewById(R.id.panicButton);
		// Only a long press triggers panic; this listener returns true so the press is consumed
		// and no click follows.
		panicBtn.setOnLongClickListener(new View.OnLongClickListener() 
		{
		    @Override
		    public boolean onLongClick(View v) 
		    {
		    	Log.i(TAG, "PANIC button Pressed.");
		    	doPanic();
		        return true;
		    }
		});
		cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Creates and registers each of the six receivers only when its field is null. This lets
	 * onStart and setGlobalEnable call it repeatedly without registering twice, and re-creates any
	 * receiver that stopGlobalServices unregistered and set to null.
	 */
	private void registerGlobalReceivers()
	{
		if (gpsBroadcastReceiver == null)
		{
			Log.i(TAG, "registerGPS OK.");
			gpsBroadcastReceiver = new BroadcastReceiver() 
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					updateGPSLocation(intent);
				}					
			};
			registerReceiver(gpsBroadcastReceiver, 
					new IntentFilter("com.dralator.fikrfree.gps"));
		}
		if (panicBroadcastReceiver == null)
		{
			Log.i(TAG, "registerPanic OK.");
			this.panicBroadcastReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					if (intent != null)
					{
						boolean panic = intent.getBooleanExtra("panic", false);
						boolean panicStarted = intent.getBooleanExtra("panic_started", false);
						Log.i(TAG, "Got signal from Panic: "+panic+", "+panicStarted);
						// A panic_started signal does not change state here: it re-broadcasts the
						// stored panic state so the sender learns the current value. Any other
						// signal is applied through setupPanic.
						if (panicStarted && config != null)
						{
							Log.i(TAG, "Sending dummy panic signal");
							sendPanicSignal(config.isPanicOn());
						}
						else
							setupPanic(panic);
					}
				}
			};
	        registerReceiver(panicBroadcastReceiver, 
	        		new IntentFilter("com.dralator.fikrfree.panic"));
		}
		if (powerPanicBroadcastReceiver == null)
		{
			Log.i(TAG, "registerPowerPanic OK.");
			powerPanicBroadcastReceiver = new BroadcastReceiver() 
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					// Power and scream signals start panic only when the app is globally on, the
					// matching feature is enabled and panic is not already on, so repeated signals
					// do not re-trigger it.
					if (config.isGlobalEnable() && config.isPowerEnable() && !config.isPanicOn())
					{
						sendPanicSignal(true);			
					}
				}	
			};
			registerReceiver(powerPanicBroadcastReceiver,
					new IntentFilter("com.dralator.fikrfree.powerPanicSignal"));
		}
		if (screamPanicBroadcastReceiver == null)
		{
			Log.i(TAG, "registerScreamPanic OK.");
			screamPanicBroadcastReceiver = new BroadcastReceiver() 
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					if (config.isGlobalEnable() && config.isScreamEnable() && !config.isPanicOn())
					{
						sendPanicSignal(true);			
					}
				}	
			};
			registerReceiver(screamPanicBroadcastReceiver,
					new IntentFilter("com.dralator.fikrfree.screamPanicSignal"));
		}
		if (vibrateBroadcastReceiver == null)
		{
			Log.i(TAG, "registerVibrate OK.");
			vibrateBroadcastReceiver = new BroadcastReceiver() 
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					if (intent != null)
					{
						boolean shake = intent.getBooleanExtra("shake", false);
						Log.i(TAG, "Got Vibrate signal: "+shake);
						// A signal with shake false, or without the extra, is ignored.
						if (shake)
							doVibration();
					}
				}					
			};
			registerReceiver(vibrateBroadcastReceiver, 
					new IntentFilter("com.dralator.fikrfree.vibrate"));
		}		
		if (prefsBroadcastReceiver == null)
		{
			Log.i(TAG, "registerVibrate OK.");
			prefsBroadcastReceiver = new BroadcastReceiver() 
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					if (intent != null)
					{
						String key = intent.getStringExtra("key");
						String value = intent.getStringExtra("value");
						Log.i(TAG, "Got Prefs signal: "+key+", "+value);
						
						updateConfig(key, value);
					}
				}					
			};
			// Registered with a broadcast permission, so only senders holding
			// com.dralator.fikrfree.permission.PREFS reach updateConfig.
			registerReceiver(prefsBroadcastReceiver, 
					new IntentFilter("com.dralator.fikrfree.prefs"), "com.dralator.fikrfree.permission.PREFS", null);
		}		
	}
	
	/**
	 * Builds the status line from the vibrate flag and the GPS mode, checked in the order 24x7,
	 * intermittent, on panic, none. With vibrate on and GPS 24x7 the text is "Vibrate to Panic.
	 * GPS On 24x7."
	 */
	private void setStatus()
	{
		String status = "Vibrate to Panic";
		if (!config.isVibrate2Panic())
			status += " Off.";
		
		if (config.isGpsAlwaysEnable())
			status += ". GPS On 24x7.";
		else
			if (config.isGpsIntervalEnable())
				status += ". GPS On Intermittent.";
			else
				if (config.isGpsOnPanic())
					status += ". GPS On when in Panic.";
				else
					status += ". No GPS tracking.";
		
		((TextView)findViewById(R.id.status)).setText(status);
	}
	
	/**
	 * Handles a shake. In vibrate-to-panic mode it starts panic when the app is on and no panic is
	 * running; otherwise, in vibrate-to-on mode, it brings this screen forward and sends the
	 * "panic" command to the vibrate service instead.
	 */
	private void doVibration()
	{

		if (this.config.isVibrate2Panic())
		{
			if (config.isGlobalEnable() && !config.isPanicOn())
				sendPanicSignal(true);
		}
		else 
		{
			if(this.config.isVibrate2ON())
			{				
				wakeUpActivity(); 
				sendBroadcast(new Intent("com.dralator.fikrfree.vibrate.sensitivity").putExtra("command", "panic"));
			}
		}
	}
	
	/**
	 * Starting an activity from the base context, which is not an Activity, requires
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	private void wakeUpActivity()
	{
		Intent LaunchIntent = new Intent(getBaseContext(), MainActivity.class);
		LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	getBaseContext().startActivity(LaunchIntent);	
	}
	
	/**
	 * Applies a panic state received by broadcast: updates the button, starts or stops GPS that
	 * runs only during panic, and then stores the state. This is the only place in this class that
	 * sets the panic flag to on or off.
	 */
	private void setupPanic(boolean panic)
	{
		if(panic)
		{
			panicButton.setImageResource(R.drawable.panic_on);
			if (config.isGpsOnPanic())
				startService(new Intent(this, GPSService.class));
			// Clears the guard so the next doPasswordDialog call, for example from onStart, can
			// show the "Stop Panic" dialog.
			passwordDialog = false;
		}
		else
		{
			panicButton.setImageResource(R.drawable.panic);
			// Sends the vibrate service the same "panic" command used when the screen is woken by
			// a shake.
			Intent intent = new Intent("com.dralator.fikrfree.vibrate.sensitivity");
			intent.putExtra("command", "panic");
			sendBroadcast(intent);
			
			// GPS started only for panic is stopped again; 24x7 and interval logging are not
			// touched here.
			if (config.isGpsOnPanic())
			{
				Intent intent2 = new Intent("com.dralator.fikrfree.always.gps");
				intent2.putExtra("off", true);
				sendBroadcast(intent2);
			}
		}
		config.setPanicOn(panic, true);
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("panic_action", panic ? "on" : "off", "main", null).build()); 
	}
	
	/**
	 * Requests a panic change by broadcast, carrying the global flag and the call and SMS options
	 * with the SMS count. The local state changes only when the answer arrives in setupPanic, so
	 * callers see config.isPanicOn() unchanged right after this call.
	 */
	private void sendPanicSignal(boolean panic)
	{
		if (this.config != null)
		{
			this.panicIntent = new Intent("com.dralator.fikrfree.activity.panic");
			Log.i(TAG, "sending Panic signal: "+panic);
			this.panicIntent.putExtra("global", config.isGlobalEnable());
			this.panicIntent.putExtra("panic", panic);
			this.panicIntent.putExtra("panicCall", config.isPanicCall());
			this.panicIntent.putExtra("panicSMS", config.isPanicSMS());
			this.panicIntent.putExtra("panicSMSCount", config.getSmsCount());
			sendBroadcast(panicIntent);
			Log.i(TAG, "Broadcast Panic signal");
		}
		else
			Log.i(TAG, "Panic service not active.");
	}

	private void setToggleButtonIcon(MenuItem button, int iconId)
	{
		if (button != null)
			button.setIcon(getResources().getDrawable(iconId));
	}
	
	/**
	 * Used both when web sync is switched off and when the whole app is turned off.
	 */
	private void stopWebSyncService()
	{
		stopService(new Intent(this, SyncService.class));
	}
	
	/**
	 * Turns the app off: unregisters only the GPS and panic receivers, stops GPS logging in
	 * whichever mode it runs, and stops the vibrate and sync services. The power, scream, vibrate
	 * and prefs receivers stay registered, so preference changes still reach updateConfig.
	 */
	private void stopGlobalServices()
	{
		if (gpsBroadcastReceiver != null)
		{
			try
			{
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; the field is set to null only after a successful call.
				unregisterReceiver(gpsBroadcastReceiver);
				gpsBroadcastReceiver = null;
			}
			catch (IllegalArgumentException e)
			{
				Log.i(TAG, "No registered receiver found.");
			}
		}
		if (panicBroadcastReceiver != null)
		{
			try
			{
				unregisterReceiver(panicBroadcastReceiver);
				panicBroadcastReceiver = null;
			}
			catch (IllegalArgumentException e)
			{
				Log.i(TAG, "No registered receiver found.");
			}
		}

		// The stop broadcast depends on the mode: 24x7 logging is stopped through always.gps,
		// interval logging through gps, and panic-only GPS is left alone.
		if (config.isGpsAlwaysEnable())
		{
			Intent intent = new Intent("com.dralator.fikrfree.always.gps");
			intent.putExtra("off", true);
			sendBroadcast(intent);
		}
		else
			if (config.isGpsIntervalEnable())
			{
				Intent intent = new Intent("com.dralator.fikrfree.gps");
				intent.putExtra("off", true);
				sendBroadcast(intent);
			}
		stopService(new Intent(this, VibrateService.class));
		if (config.isWebSync())
			stopWebSyncService();
		
		Toast.makeText(this, "FikrFREE is OFF", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Starts the services that the stored flags ask for, but only while the app is globally on.
	 * GPS starts only in 24x7 or interval mode; panic-only GPS is started later by setupPanic.
	 */
	private void startGlobalServices()
	{
		if (config != null && config.isGlobalEnable())
		{
			if (config.isGpsAlwaysEnable())
			{
				Log.i(TAG, "24x7 GPS ON.");
				startService(new Intent(this, GPSService.class));
			}
			else
				if (config.isGpsIntervalEnable())
				{
					Log.i(TAG, "Intermittent GPS ON.");
					startService(new Intent(this, GPSService.class));
				}

			if(this.config.isWebSync())
			{
				Log.i(TAG, "Sync Service ON.");
				startWebSyncService();
			}
			startVibrateService();
			if (config.isScreamEnable())
				startScreamService();
		}
		// PanicService is started even when the app is globally off, because this line sits
		// outside the enabled check.
		startService(new Intent(this, PanicService.class));
	}
	
	/**
	 * Creates the shared handler on the calling thread, normally the main thread, so messages
	 * posted by WebSyncThread are handled on the UI thread. Any message, whatever its content,
	 * dismisses the progress dialog.
	 */
	private void setupManualSyncHandler()
	{
		if(syncHandler == null)
		{
			syncHandler = new Handler()
			{
				@Override
		        public void handleMessage(Message msg) 
				{
					if(dialog != null)
						dialog.dismiss();
				}
			};	
		}
	}
	
	private void startWebSyncService()
	{
		webSyncService = new Intent(this,SyncService.class);
		webSyncService.putExtra("syncInt", config.getSyncInterval());
		startService(webSyncService);
	}
	
	private void startScreamService()
	{
		screamPanicService = new Intent(this, ScreamPanicService.class);
		screamPanicService.putExtra("screamEnable", this.config.isScreamEnable());
		startService(screamPanicService);
	}
	
	private void startVibrateService()
	{
		vibrateService = new Intent(this, VibrateService.class);
		vibrateService.putExtra("command", "setting");
		vibrateService.putExtra("sensitivity", this.config.getSensitivity());
		startService(vibrateService);
	}
	
	/**
	 * Syncs the toggle icon with the stored global flag; it runs from onCreateOptionsMenu because
	 * toggleButton exists only once the menu is inflated. If panic was still stored as on, for
	 * example after the screen was recreated, panic is broadcast again.
	 */
	private void initSettings()
	{
		if (config != null && config.isGlobalEnable()) 
		{
			setToggleButtonIcon(this.toggleButton, R.drawable.global_on);
			if(config.isPanicOn())
			{
				EasyTracker easyTracker = EasyTracker.getInstance(this);
				easyTracker.send(MapBuilder.createEvent("panic_action", "wakeup_on", "main", null).build());
				sendPanicSignal(true);
			}
		}
		else 
		{
			// When the app is stored as off, services are stopped here in case they are still
			// running from before.
			stopGlobalServices();
			setToggleButtonIcon(this.toggleButton, R.drawable.global_off);
		}
		Log.i(TAG, "Set Global Enable? "+config.isGlobalEnable()+", toggleButton: "+toggleButton);
		setStatus();
	}
	
		
	/**
	 * Shows the newest stored location whose PANICLOCATION is 2. getColumnIndexOrThrow throws if a
	 * column is missing; when no row matches, moveToFirst is false and the location text is left
	 * unchanged.
	 */
	private void getLastLocation()
	{
		SQLiteDatabase db = this.openOrCreateDatabase("FIKRFREEDB",
				SQLiteDatabase.OPEN_READWRITE, null);

		Cursor cursor = db.rawQuery("SELECT * FROM LOCATION_POINTS WHERE PANICLOCATION=2" +
		" ORDER BY TIMESTAMP DESC LIMIT 1", null);
		int timestampColumnIndex = cursor.getColumnIndexOrThrow("TIMESTAMP");
		int latitudeColumnIndex = cursor.getColumnIndexOrThrow("LATITUDE");
		int longitudeColumnIndex = cursor.getColumnIndexOrThrow("LONGITUDE");
		if (cursor.moveToFirst())
		{		
			long timestamp = cursor.getLong(timestampColumnIndex);
			double latitude = cursor.getDouble(latitudeColumnIndex);
			double longitude = cursor.getDouble(longitudeColumnIndex);			
			
			setLocation(timestamp, sevenSigDigits.format(latitude),
					sevenSigDigits.format(longitude));
		}
		cursor.close();
		db.close();
		
	}
	/**
	 * Pads to two digits: 7 becomes "07" and 12 stays "12".
	 */
	private String get2Digits(int i)
	{
		return (i >= 10 ? i+"" : "0"+i);
	}
	
	/**
	 * The timestamp is taken as seconds and multiplied by 1000 for Calendar. The month index is
	 * zero-based, so it maps straight into the array; a time of 5 March, 9:04:03 in the device's
	 * time zone gives "05-Mar-<year> at 09:04:03".
	 */
	private String timeStamp2DateStr(long timestamp)
	{
		String[] month = {"Jan", "Feb", "Mar", "Apr",
			  	   "May", "Jun", "Jul", "Aug",
			  	   "Sep", "Oct", "Nov", "Dec"};
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(1000*timestamp);
		return get2Digits(cal.get(Calendar.DAY_OF_MONTH))+"-"+month[cal.get(Calendar.MONTH)]+
			"-"+cal.get(Calendar.YEAR)+" at "+
			get2Digits(cal.get(Calendar.HOUR_OF_DAY))+":"+
			get2Digits(cal.get(Calendar.MINUTE))+":"+
			get2Digits(cal.get(Calendar.SECOND));
	}
	
	/**
	 * Skips missing or zero coordinates so a fix with no position does not replace the last valid
	 * location shown. For example, "0" as latitude or longitude returns before anything is drawn.
	 */
	private void setLocation(long timestamp, String latitude, String longitude)
	{
		Log.i("INFO",latitude+longitude);
		if (latitude == null || latitude.equals("0") || longitude.equals("0"))
			return;
		((TextView) findViewById(R.id.locText)).setText(latitude + ", "+ longitude+"\non "+timeStamp2DateStr(timestamp));
	}
	
	/**
	 * Reads a fix from a gps broadcast; a missing "time" extra becomes 0, and a missing "lat"
	 * extra makes setLocation return without drawing.
	 */
	private void updateGPSLocation(Intent intent)
	{
		if (intent == null)
			return;
		String latitude = intent.getStringExtra("lat");
		String longitude = intent.getStringExtra("long");
		long timestamp = intent.getLongExtra("time", 0);
		setLocation(timestamp, latitude, longitude);
	}
	
	/**
	 * Besides building the menu, this is where the toggle icon is set, the global services are
	 * started and the login dialog may be shown. The order matters: initSettings needs
	 * toggleButton before it can set the icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.mainmenu, menu);
		
	    // The guards item uses a custom action view, which is given the menu and item id so it can
	    // act for that item.
	    SherlockActionButton action = (SherlockActionButton)
	    		menu.findItem(R.id.action_guards).getActionView();
	    		action.setMenuData(menu, R.id.action_guards);

		toggleButton = menu.findItem(R.id.action_toggle);
		Log.i(TAG, "FikrFREE menu created, toggle: "+toggleButton);
		initSettings();
		startGlobalServices();
		Log.i(TAG, "Services ON.");
		
		// Called here as well as in onStart; the static guard keeps the two calls from opening two
		// dialogs.
		doPasswordDialog();
		return true;
	}
	
	/**
	 * Opens the password dialog only when login is on, a password is stored and no dialog is
	 * already open. The dialog is titled "Stop Panic" while panic is on and "Login" otherwise; the
	 * title only picks the button image.
	 */
	public void doPasswordDialog()
	{
		if (config != null && config.isLogin() && config.getPassword().length() > 0 && !passwordDialog)
		{
			passwordDialog = true;
			if (config.isPanicOn())
				showPasswordDialog("Stop Panic");
			else
				showPasswordDialog("Login");
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
	    {
	    	case R.id.action_toggle:
	    		doToggleButton(item);
	    		break;
	    	case R.id.action_guards:
	    		Intent guards = new Intent(getApplicationContext(), GuardsActivity.class);
	        	startActivityForResult(guards, 0);
	    		break;
	    	case R.id.action_settings:
	    		Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
	        	startActivityForResult(settings, 0);
	    		break;
	    	case R.id.action_sync:
	    		EasyTracker easyTracker = EasyTracker.getInstance(this);
	    		easyTracker.send(MapBuilder.createEvent("main_action", "sync", "main", null).build());
	    		// A null view is passed because doWebSync does not use its argument.
	    		doWebSync(null);
	    		break;
	    	case R.id.action_share:
	    		Intent share = new Intent(getApplicationContext(), SendSmsActivity.class);
	        	startActivityForResult(share, 0);
	    		break;
	    	case R.id.action_about:
	    		Intent about = new Intent(getApplicationContext(), AboutActivity.class);
	        	startActivityForResult(about, 0);
	    		break;
	    	default:
	    		break;
	    }
	    return true;
	}

	/**
	 * Receivers are unregistered before super.onDestroy, and an open password dialog is dismissed
	 * so its window does not outlive the activity.
	 */
	@Override
	protected void onDestroy() 
	{
		this.unregisterGlobalReceivers();
		super.onDestroy();
		passwordDialog = false;
		if (this.pwdDialog != null)
		{
			this.pwdDialog.dismiss();
			this.pwdDialog = null;
		}
	}
	
	/**
	 * Unregisters every receiver that is still held and sets each field to null. Receivers already
	 * removed by stopGlobalServices were set to null there, so they are skipped.
	 */
	private void unregisterGlobalReceivers()
	{
		if (gpsBroadcastReceiver != null)
		{
			unregisterReceiver(gpsBroadcastReceiver);
			gpsBroadcastReceiver = null;
			Log.i(TAG, "unregisterGPS OK.");
		}
		if (panicBroadcastReceiver != null)
		{
			unregisterReceiver(panicBroadcastReceiver);
			panicBroadcastReceiver = null;
			Log.i(TAG, "unregisterPANIC OK.");			
		}
		if (powerPanicBroadcastReceiver != null)
		{
			unregisterReceiver(powerPanicBroadcastReceiver);
			powerPanicBroadcastReceiver = null;
			Log.i(TAG, "unregisterPOWER-PANIC OK.");
		}
		if (screamPanicBroadcastReceiver != null)
		{
			unregisterReceiver(screamPanicBroadcastReceiver);
			screamPanicBroadcastReceiver = null;
			Log.i(TAG, "unregisterSCREAM-PANIC OK.");
		}
		if(vibrateBroadcastReceiver != null)
		{
			unregisterReceiver(vibrateBroadcastReceiver);
			vibrateBroadcastReceiver = null;
			Log.i(TAG, "unregisterVIBRATE OK.");
		}
		if (prefsBroadcastReceiver != null)
		{
			unregisterReceiver(prefsBroadcastReceiver);
			prefsBroadcastReceiver = null;
			Log.i(TAG, "unregisterPREFS OK.");
		}
	}

	/**
	 * super.onStart must run in both branches, because Android throws when an activity's onStart
	 * does not call through to super.
	 */
	@Override
	protected void onStart() 
	{
		License lic = new License(this);
		// With no valid licence the licence screen opens and this one finishes, so no receivers
		// are registered.
		if (!lic.isValid())
		{
			Intent intent = new Intent(this, LicenseActivity.class);
			startActivity(intent);
			finish();
			super.onStart();
		}
		else
		{
			// Each start of the screen is counted here as a possible power-button press.
			detectPowerButton();    //power on event
			doPasswordDialog();		
			getLastLocation();
			setupManualSyncHandler();
			registerGlobalReceivers();
			
			super.onStart();
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		passwordDialog = false;
		if (this.pwdDialog != null)
		{
			this.pwdDialog.dismiss();
			this.pwdDialog = null;
		}
		EasyTracker.getInstance(this).activityStop(this);	
	}
	
	/**
	 * Counts starts that come less than minPowerCycleTime (6000 ms) after the previous one, using
	 * the gap from Utilities.getPositiveDiff, and sends panic once the count exceeds
	 * minPowerCount. A longer gap resets the count. Every call stores the current time, so the
	 * next gap is measured from this start.
	 */
	private void detectPowerButton()
	{
		if(config != null && config.isGlobalEnable() && config.isPowerEnable() && !config.isPanicOn())
		{
			long thisTime = Calendar.getInstance().getTimeInMillis();
			long diff = Utilities.getPositiveDiff(thisTime, powerOnTime);
			
			System.out.println("MPOWER Cycle: "+diff+", "+powerCount+", "+minPowerCount+
					", "+config.isPanicOn());
			
			if (diff < minPowerCycleTime)
			{
				powerCount++;
				if (powerCount > minPowerCount && !config.isPanicOn())
				{
					System.out.println("MAIN Trigger Panic.");
					sendPanicSignal(true);			
				}
			}
			else
				powerCount = 0;
			powerOnTime = thisTime;
		}
	}

	@Override
	protected void onPause() 
	{
		// Clearing the count here means starts separated by a pause begin counting from zero
		// again.
		powerCount = 0;
		passwordDialog = false;
		if (this.pwdDialog != null)
		{
			this.pwdDialog.dismiss();
			this.pwdDialog = null;
		}
		super.onPause();
	}

	/**
	 * Super is not called, so Back never closes this screen; it only shows the hint.
	 */
	@Override
	public void onBackPressed()
	{
		Toast.makeText(this, "Back disabled. Use Home button.", Toast.LENGTH_LONG).show();
	}
		
	/**
	 * Flips the stored global flag; the clicked item is kept so the icon can be updated even if
	 * the menu was rebuilt.
	 */
	public void doToggleButton(MenuItem button)
	{		
		if (button != null)
		{
			this.toggleButton = button;			
			Log.i(TAG, "Global Enabled(B)? "+config.isGlobalEnable());
			setGlobalEnable(!config.isGlobalEnable());
			Log.i(TAG, "Global Enabled(A)? "+config.isGlobalEnable());
		}
	}
	
	/**
	 * Persists the global flag, stops or starts the services and updates the icon. Turning on
	 * calls registerGlobalReceivers first, because stopGlobalServices removed the GPS and panic
	 * receivers. The final broadcast sends the unchanged panic state with the new global flag.
	 */
	private void setGlobalEnable(boolean enable)
	{
		
		if (!enable)
		{
			if (config != null)
				config.setGlobalEnable(false, true);
			stopGlobalServices();
			stopWebSyncService();
			setToggleButtonIcon(this.toggleButton, R.drawable.global_off);
		}
		else
		{
			if (config != null)
				config.setGlobalEnable(true, true);
			registerGlobalReceivers();
			startGlobalServices();
			setToggleButtonIcon(this.toggleButton, R.drawable.global_on);
			Toast.makeText(this, "FikrFREE is ON", Toast.LENGTH_SHORT).show();
		}
		
		sendPanicSignal(config.isPanicOn());
	}

	/**
	 * Opens the map only when mobile data or Wi-Fi is switched on; Wi-Fi is checked as enabled,
	 * not as connected.
	 */
	public void doMap(View view)
	{
		if(!isMobileDataOn() && !isWifiOn())		
		{
			Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
		}
		else
			startActivity(new Intent(this, MapActivity.class));
	}

	/**
	 * Runs one manual sync on a WebSyncThread. The progress dialog is stored in the static field
	 * so the shared handler can dismiss it when the thread posts a message.
	 */
	public void doWebSync(View view)
	{
		if(config.isWebSync())
		{
			dialog = ProgressDialog.show(MainActivity.this, "FikrFREE Cloud Sync",
		            "Please wait ...");	
			// The handler is normally made in onStart; if it is still missing, it is created here
			// before the thread needs it.
			if(syncHandler == null)
			{
				this.setupManualSyncHandler();
				Toast.makeText(getBaseContext(),"No Handler",Toast.LENGTH_SHORT).show();
			}
			Log.i(TAG, "doWebSync handler: "+syncHandler);
			syncThread = new WebSyncThread(this,syncHandler);
			syncThread.start();
		}
		else
		 Toast.makeText(getBaseContext(),"Cloud Sync Disabled.",Toast.LENGTH_SHORT).show();
	}

	/**
	 * Toggles panic from the button. If panic is on and a login password is set, the password
	 * dialog must confirm the stop; if no password is set, panic stops at once. If panic is off,
	 * it starts only while the app is globally on, and otherwise a notice is shown.
	 */
	public void doPanic()
	{
		Log.i(TAG, "doPanic: "+config.isPanicOn());
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		if (config.isPanicOn())
		{
			if(config.isLogin() && config.getPassword().length() > 0)
			{
				if (!passwordDialog)
				{
					passwordDialog = true;
					easyTracker.send(MapBuilder.createEvent("panic_action", "off", "button", null).build());
					showPasswordDialog("Stop Panic");
				}
			}
			else
			{
				Log.i(TAG, "Panic Stopped in Main");
				easyTracker.send(MapBuilder.createEvent("panic_action", "off", "login", null).build()); 
				sendPanicSignal(false);
			}
		}
		else
		{
			if (!config.isGlobalEnable())
			{
				easyTracker.send(MapBuilder.createEvent("panic_action", "global_off", "button", null).build()); 
				Toast.makeText(getBaseContext(), "FikrFREE is OFF.", Toast.LENGTH_LONG).show();
			}
			else
			{
				easyTracker.send(MapBuilder.createEvent("panic_action", "on", "button", null).build());
				sendPanicSignal(true);
			}
		}
	}
	
	/**
	 * Creates the package folder under external storage and a Videos folder inside it. mkdir makes
	 * one level only and returns false when the folder already exists, so calling this again is
	 * harmless.
	 */
	private void createFolder()
	{
		File pkgFolder = new File(Environment.getExternalStorageDirectory() + 
				"/Android/data/"+this.getString(R.string.pkg_name));
		if (!pkgFolder.exists())
			pkgFolder.mkdir();
		
		videosFolder = new File(pkgFolder, FOLDER_NAME);
		videosFolder.mkdir();
	}
	
	 /**
	  * Reads the mobile-data setting by calling getMobileDataEnabled on the ConnectivityManager
	  * through reflection. Any exception, including a missing method, leaves the result false.
	  */
	 public boolean isMobileDataOn()
	 {
	       boolean mobileDataEnabled = false; // Assume disabled
	    
	       try {
	           Class cmClass = Class.forName(cm.getClass().getName());
	           Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
	           method.setAccessible(true); // Make the method callable
	           // get the setting for "mobile data"
	           mobileDataEnabled = (Boolean)method.invoke(cm);
	           System.out.println(mobileDataEnabled+"Mobile data");
	       } 
	       catch (Exception e) 
	       {
	           // Some problem accessible private API
	       }
	       return mobileDataEnabled;
	   }
	 
	 private boolean isWifiOn()
	 {
		 WifiManager wifi = (WifiManager) this.getSystemService(WIFI_SERVICE);
		 return wifi.isWifiEnabled();		
	 }
	 
	 /**
	  * Builds the password dialog. The msg argument only chooses the login or stop-panic image for
	  * the button; what the button does depends on passwdStatus and on the current panic state.
	  */
	 private void showPasswordDialog(final String msg)
	 {  
		 LayoutInflater li = LayoutInflater.from(this);
		 View prompt = li.inflate(R.layout.password_dialog, null);
		 pwdDialog = new PasswordDialog(this);
		 pwdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 pwdDialog.setContentView(prompt);
		 pwdDialog.setTitle("Enter Password");
		 pwdDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);
		 pwdDialog.show();
		 // Touches outside the dialog do not close it, so the password or security answer must be
		 // entered.
		 pwdDialog.setCanceledOnTouchOutside(false);
		 final EditText password = (EditText)prompt.findViewById(R.id.user_password);
		 password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		 
		 Button save = (Button)prompt.findViewById(R.id.enter_password);
		 if(msg.equals("Login"))
			save.setBackgroundResource(R.drawable.login_user);
		 else
		 save.setBackgroundResource(R.drawable.stop_panic);
		 
		 TextView forgotPassword = (TextView)prompt.findViewById(R.id.lbl_forgot_password);
		 forgotPassword.setOnClickListener(new View.OnClickListener() 
		 {
			@Override
			public void onClick(View v) 
			{
				EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
				easyTracker.send(MapBuilder.createEvent("login_action", "forgot_pwd", "button", null).build());
				// The password dialog is replaced by the security-question dialog; the
				// passwordDialog guard stays set.
				pwdDialog.cancel();
				showSecurityDialog();
			}
		 });
		  save.setOnClickListener(new View.OnClickListener() 
		  {	
				@Override
				public void onClick(View v) 
				{
					String s = null;
					if (config != null)
					   s = config.getPassword();
						String pwd = password.getText().toString();
						EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
						// In password-change mode, the typed text is compared with Crypt's
						// encryption of newPassword. On a match that value is written to
						// USER_PROFILE; the UPDATE has no WHERE clause, so every row gets it.
						if(passwdStatus)
						{
							Crypt cp = new Crypt();
							String  newPwd = cp.encrypt(newPassword);
							if(pwd.equals(newPwd))
							{
								SQLiteDatabase updatedb = openOrCreateDatabase("FIKRFREEDB",SQLiteDatabase.OPEN_READWRITE, null);
								String updateQ = " UPDATE USER_PROFILE SET PASSWORD = ?";
								updatedb.execSQL(updateQ, new Object[] { newPwd });	
								updatedb.close();
								passwdStatus = false;
								pwdDialog.dismiss();
							}
							else
								Toast.makeText(MainActivity.this, "Invalid password", Toast.LENGTH_SHORT).show();
						}
						else
						if (s != null && s.equals(pwd))
						{
							if (config.isPanicOn())
							{
								Log.i(TAG, "Panic Stopped in Main");
								easyTracker.send(MapBuilder.createEvent("panic_action", "off", "login", null).build()); 
								sendPanicSignal(false);
							}
							pwdDialog.dismiss();
							passwordDialog = false;
							
						}
						else
							{    	   
							   // A wrong entry clears the field and keeps the dialog open for
							   // another try.
							   easyTracker.send(MapBuilder.createEvent("login_action", "invalid_pwd", "button", null).build());
							   password.setText("");
							   Toast.makeText(MainActivity.this, "Invalid Password.", Toast.LENGTH_SHORT).show();
							   
							}
				}
			
		});	
		
	 }
	 
	 /**
	  * Shows the stored security question from the QUESTION preference and checks the answer
	  * against ANSWER without regard to case. It reuses the security-question layout: the question
	  * spinner and save button are hidden and the login button is shown. A correct answer only
	  * closes the dialog; it does not change the panic or login state.
	  */
	 private void showSecurityDialog() {
			
		 	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		 	LayoutInflater li = LayoutInflater.from(this);
			View prompt = li.inflate(R.layout.security_que_dialog,(ViewGroup)findViewById(R.id.details));
			final Dialog dialog = new PasswordDialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(prompt);
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);
			dialog.show();
			TextView security_que = (TextView)prompt.findViewById(R.id.text_securityQuestion);
			final EditText security_que_answer = (EditText)prompt.findViewById(R.id.editText_securityAnswer);
			final Spinner questionSpinner = (Spinner)prompt.findViewById(R.id.editText_securityQuestion);
			questionSpinner.setVisibility(View.GONE);
			security_que.setEnabled(false);
			System.out.println(pref.getString("QUESTION", "") + "sdfsdf");
			security_que.setText(pref.getString("QUESTION", ""));
			final String ans = pref.getString("ANSWER", "");
			Button saveLoginDetails = (Button)prompt.findViewById(R.id.saveLoginDetails);
			saveLoginDetails.setVisibility(View.GONE);
			Button loginBtn = (Button) prompt.findViewById(R.id.LoginDetails);
			loginBtn.setVisibility(View.VISIBLE);
			loginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (security_que_answer.getText().toString().equalsIgnoreCase(ans)) {
						dialog.cancel();
					} else {
						Toast.makeText(getApplicationContext(), "Invalid Answer", Toast.LENGTH_SHORT).show();
					}
				}
			});
	 }
}
