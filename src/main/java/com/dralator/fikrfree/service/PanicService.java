/*
 * Runs a long-lived background service that turns a configuration broadcast into a panic sequence:
 * it records the last known location, starts a web sync, text-messages every stored guard with a
 * map link and phone-calls a guard. Panic can also be signalled by quick repeated screen-off or
 * media-button events, which broadcast a signal for another component to act on rather than
 * starting panic here. Configuration and panic state live in instance fields that the broadcast
 * receivers, the phone-state listener and the panic methods all read and write on the main thread.
 * Status goes back out as broadcasts carrying "panic" extras.
 */
package com.dralator.fikrfree.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telecom.TelecomManager;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dralator.fikrfree.DummyActivity;
import com.dralator.fikrfree.MainActivity;
import com.dralator.fikrfree.R;
import com.dralator.fikrfree.Utilities;

import java.util.Calendar;

public class PanicService extends Service {

	private static final String TAG = "FikrFREE-Panic";
	/**
	 * Outgoing status broadcasts use the panic and power-panic actions, the power-panic-signal
	 * action is sent by the quick-press triggers, and the activity-panic action is the one this
	 * service listens on for configuration updates.
	 */
	public static final String BROADCAST_PANIC_ACTION = "com.dralator.fikrfree.panic";
	public static final String BROADCAST_POWER_PANIC_ACTION = "com.dralator.fikrfree.powerPanic";
	public static final String BROADCAST_POWER_PANIC_SIGNAL_ACTION = "com.dralator.fikrfree.powerPanicSignal";
	
	public static final String BROADCAST_ACTIVITY_PANIC_ACTION = "com.dralator.fikrfree.activity.panic";
	public static final String BROADCAST_SMS_COUNT = "com.dralator.fikrfree.sms.count";
	public static final String GOOGLE_MAPS_LINK = "http://maps.google.com/maps?hl=en&q=";
	
	private static Handler syncHandler = null;
	private static String panicSMSCount = "1";
	
	//EMERGENCY PANIC 
	private BroadcastReceiver keyOffBroadcastReceiver = null;
	/**
	 * The timestamp of the previous screen-off event; at 0 the first event always measures a large
	 * gap and resets the count.
	 */
	private long powerOnTime = 0;
	/**
	 * The window, in milliseconds, that each gap between events must stay under to count as part
	 * of a burst. The volume counter uses it too.
	 */
	private long minPowerCycleTime = 6000;
	private int powerCount = 0;
	/**
	 * A count must exceed this value, so with 1 the third event of a burst fires the signal.
	 * Example: events at 0 s, 2 s and 5 s give counts 0, 1, 2, and the third sends the broadcast.
	 */
	private int minPowerCount = 1;
	private BroadcastReceiver powerBroadcastReceiver = null;
	private long volOnTime = 0;
	private int volCount = 0;
	private Intent activityIntent = null;
	private Intent powerActivityIntent = null;
	
	/**
	 * These flags are overwritten together by each configuration broadcast; panicCall starts true
	 * but becomes false if an update omits the "panicCall" extra.
	 */
	private boolean globalEnabled = false;
	private boolean panicON = false;
	private boolean panicSMS = false;
	private boolean panicCall = true;
	
	private EndCallListener callListener = null;
	private CallBroadCastReceiver outgoingReceiver;
	/**
	 * Holds the number of the last ringing, outgoing or guard call. It is written by the call
	 * receiver and by callNextGuard, and it is the number dialled.
	 */
	public String recentNumber = "";
	private BroadcastReceiver panicBroadcastReceiver = null;
	
	private NotificationManager notifyManager = null;
	private Thread syncThread;
	private Intent callIntent;
	private Vibrator vibrator;
	private Intent powerIntent = null;
	private BroadcastReceiver volumeBroadcastReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Sets up the quick-press triggers first, then builds the reusable status intents, then
	 * registers the call and configuration receivers, so a trigger can fire before any
	 * configuration has arrived.
	 */
	@Override
	public void onCreate() {
		powerActivityIntent = new Intent(BROADCAST_POWER_PANIC_SIGNAL_ACTION); 
		registerPowerCycleTriggers();
		System.out.println("Power Panic Service Started");

		activityIntent = new Intent(BROADCAST_PANIC_ACTION);
		powerIntent = new Intent(BROADCAST_POWER_PANIC_ACTION);
		
		registerPanicHandler();
		registerActivityPanicHandler();
		
		notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Log.i(TAG,">>>>>>>>>>> Started Panic Service <<<<<<<<<<<");
		super.onCreate();
	}

	/**
	 * Each start command re-runs the handler registration, which skips receivers that already
	 * exist, so repeated starts do not register twice. It then broadcasts the current panic flag
	 * with panic_started set to true.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(activityIntent!=null){
			activityIntent = new Intent(BROADCAST_PANIC_ACTION);
		}
		if(powerIntent!=null){
			powerIntent = new Intent(BROADCAST_POWER_PANIC_ACTION);
		}
		
		registerPanicHandler();
		registerActivityPanicHandler();
		
		if(notifyManager!=null){
			notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		activityIntent.putExtra("panic", panicON);
        activityIntent.putExtra("panic_started", true);

        sendBroadcast(activityIntent);
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each receiver is unregistered only if present and then nulled, so calling this twice or
     * before registration does nothing harmful to the state.
     */
    public void unregisterPowerCycleTriggers(){
    	System.out.println("Unregistered Power Panic");
    	if(keyOffBroadcastReceiver!=null){
    		unregisterReceiver(keyOffBroadcastReceiver);
    		keyOffBroadcastReceiver = null;
    	}
    	
    	if(volumeBroadcastReceiver!=null){
    		unregisterReceiver(volumeBroadcastReceiver);
    		volumeBroadcastReceiver = null;
    	}
    	
    	if(powerBroadcastReceiver!=null){
    		unregisterReceiver(powerBroadcastReceiver);
    		powerBroadcastReceiver = null;
    	}
    }
    
	/**
	 * Both triggers follow the same burst rule using separate timestamps and counters, and they
	 * share the window and threshold fields.
	 */
	public void registerPowerCycleTriggers() {
		
		System.out.println("Registered Power Panic");
		if(keyOffBroadcastReceiver==null){
			keyOffBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
	
					long thisTime = Calendar.getInstance().getTimeInMillis();
					// The gap between this event and the previous one decides whether the burst
					// continues or restarts.
					long diff = Utilities.getPositiveDiff(thisTime, powerOnTime);
					System.out.println("POWER Cycle: "+ diff+ ", "+ powerCount + ", " + minPowerCount+ ", " + panicON);
	
					if(diff < minPowerCycleTime){
						powerCount++;
						// While the burst continues, every further event above the threshold
						// resends the signal unless panic is already on, because the count is not
						// reset after firing.
						if((powerCount > minPowerCount) && !panicON) {
							System.out.println("Trigger Panic.");
							//Trigger Panic from here.
							sendBroadcast(powerActivityIntent);
						}
					} else {
						// A slow gap restarts counting at 0, so that event becomes the first of a
						// possible new burst.
						powerCount = 0;
					}
					// The timestamp is updated on every event, so each gap is measured from the
					// immediately preceding event, not from the start of the burst.
					powerOnTime = thisTime;
				}
			};
			registerReceiver(keyOffBroadcastReceiver, new IntentFilter(
					 Intent.ACTION_SCREEN_OFF));
		}
		
		// The media-button trigger works like the screen-off one, counting in volCount and
		// volOnTime instead.
		if(volumeBroadcastReceiver==null){
			volumeBroadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
		
						long thisTime = Calendar.getInstance().getTimeInMillis();
						long diff = Utilities.getPositiveDiff(thisTime, volOnTime);
						System.out.println("VOLUME DOWN: "+ diff+ ", "+ volCount);
		
						if(diff < minPowerCycleTime){
							volCount++;
							if((volCount > minPowerCount) && !panicON) {
								System.out.println("Trigger Panic.");
								//Trigger Panic from here.
								sendBroadcast(powerActivityIntent);
							}
						} else {
							volCount = 0;
						}
						volOnTime = thisTime;
					}
				};
			registerReceiver(volumeBroadcastReceiver, new IntentFilter(
					 Intent.ACTION_MEDIA_BUTTON));
		}
		
	}


	/**
	 * The phone-state listener and the call receiver are created once each; the null checks make
	 * this method idempotent across onCreate and onStartCommand.
	 */
	private void registerPanicHandler(){
		if(callListener==null){
			callListener = new EndCallListener();
			TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mTM.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		
		//Call Handler
		if(outgoingReceiver==null){
			outgoingReceiver = new CallBroadCastReceiver();
		    // One receiver object is registered under three filters. A single unregisterReceiver
		    // call in unregisterPanicHandler removes all of them.
		    IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED);
	        registerReceiver(outgoingReceiver, packageFilter);
	        IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
	        registerReceiver(outgoingReceiver, intentFilter);
	        IntentFilter intentFilterAction = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
	        registerReceiver(outgoingReceiver, intentFilterAction);
		}
        Log.i(TAG, "Setup Panic handlers.");
	}

	/**
	 * Stops the call receivers, the configuration receiver and the phone-state listener.
	 * LISTEN_NONE detaches the listener before its reference is dropped.
	 */
	private void unregisterPanicHandler(){
        if(outgoingReceiver!=null){
        	unregisterReceiver(outgoingReceiver);
        	outgoingReceiver = null;
        }

        if(panicBroadcastReceiver!=null){
        	unregisterReceiver(panicBroadcastReceiver);
        	panicBroadcastReceiver = null;
        }
        if(callListener!=null){
        	((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
        }
        callListener = null;
	}


	/**
	 * Tracks call state from broadcasts. Its callReceived flag separates calls that rang in or
	 * were dialled elsewhere from guard calls this service placed.
	 */
	private class CallBroadCastReceiver extends BroadcastReceiver {
		private boolean callReceived = false;
		private boolean callconnected = false;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			    Bundle extras = intent.getExtras();
			    System.out.println(intent.getAction());
			    // Phone-state broadcasts carry EXTRA_STATE, so they take the first branch; the
			    // action-name branches below are reached only when that extra is absent.
			    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

			    if(state!=null){
			    	Log.i(TAG, "State: "+ state);
			    	// A ringing call stores the caller's number and marks the call as received, so
			    	// the later idle state will not redial a guard.
			    	if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
				      recentNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				      System.out.println("Normal Phone Ringing: "+ recentNumber);
				      callReceived = true;
				      callconnected=true;	
					}
			    	else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
					  Log.i(TAG, "State: Phone :"+ state);
				      if (callReceived) {
				    	 System.out.println("Recevied Call ");
					  } else if(panicON && !callReceived) {
						  System.out.println("Panic Calling Help: "+ recentNumber);
					  }
				    callconnected=true;
					}
			    	else if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
			    		Log.i(TAG, "State: STATE 3 :"+ state);
			    		if(panicON) {
			    			//disconnect.
							if(!callReceived){
							  Log.i(TAG, "State: STATE 4 : disconnected "+ recentNumber);
							  if(panicCall && panicON){
								  callNextGuard("");
							  } 
						}
			    	 	callconnected=false;	
					}
			    }
			    } else if(intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			    	recentNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
			       	callReceived = true;
			      	callconnected=true;

			    } else if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
			        recentNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
				    callReceived = true;
			      	callconnected=true;

			    } else if(intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")){
				      ComponentName componentToEnable = new ComponentName(context, MainActivity.class);
				      PackageManager pm = context.getPackageManager();
				      pm.setComponentEnabledSetting(componentToEnable, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				      wakeUpActivity();
			    }
		    }
	
		private void wakeUpActivity() {
			// Bring the main activity to the front
			Intent i = new Intent(getBaseContext(), MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			getBaseContext().startActivity(i);
		}
	}

	/**
	 * Brings the app's launch activity back to the front after a call that went off-hook during
	 * panic returns to idle. The panicCalling flag is cleared afterward so one call relaunches
	 * once.
	 */
	private class EndCallListener extends PhoneStateListener {
		private boolean panicCalling = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (TelephonyManager.CALL_STATE_RINGING == state) {
				Log.i(TAG, "RINGING, number: " + incomingNumber);
			}
			if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
				// wait for phone to go offhook (probably set a boolean flag) so
				// you know your app initiated the call.
				if(panicON) {
					panicCalling = true;
					Log.i(TAG, "OFFHOOK");
				}
			}
			if (state == TelephonyManager.CALL_STATE_IDLE && panicCalling) {
				// when this state occurs, and your flag is set, restart your
				// app
				Log.i(TAG, "IDLE");
				Intent intent = getBaseContext()
						.getPackageManager()
						.getLaunchIntentForPackage(
								getBaseContext().getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				panicCalling = false;
			}
		}
	}

	
	/**
	 * Tears down in the reverse order of setup and removes the ongoing notification.
	 */
	@Override
	public void onDestroy() {
		unregisterPowerCycleTriggers();
		unregisterPanicHandler();
		hideNotification();
		super.onDestroy();
	}

	private void hideNotification() {
		// Cancel the persistent notification.
		notifyManager.cancel(R.string.gps_service_started);
	}

	/**
	 * Posts an ongoing notification that opens DummyActivity, reusing an existing instance on top.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification() {
		// Use the same text for the ticker and the expanded notification
		CharSequence text = getText(R.string.gps_service_started);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher,
				text, System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// The PendingIntent to launch our activity if the user selects this
		// notification
		Intent mainIntent = new Intent(getBaseContext(), DummyActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, getText(R.string.app_name), text, contentIntent);

		// Send the notification.
		// We use a string id because it is a unique number. We use it later to
		// cancel.
		notifyManager.notify(R.string.gps_service_started, notification);

	}
	
	private void setVibration(boolean value){
		if(value){
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern means no delay, 200 ms on and 500 ms off; repeat index 0 loops it until
			// cancel() in the off branch.
			long pattern[] = { 0, 200, 500 };
			vibrator.vibrate(pattern,0);
		} else if(vibrator!=null){
			vibrator.cancel();
		}
	}
	
	/**
	 * Telephony counts as available only when the SIM reports SIM_STATE_READY; no SIM or a locked
	 * SIM both give false.
	 */
	private boolean isTelephonyEnabled(){
	    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
	    if(tm != null)
	        if(tm.getSimState() == TelephonyManager.SIM_STATE_READY)
	            return true;

	    return false;
	}
	
	/**
	 * Panic status is broadcast and vibration starts before any guard is contacted, so listeners
	 * see panic on even if no guard exists and stopPanic follows.
	 */
	private void startPanic() {
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("panic_action",	"on",	"panic_service", null ).build());
		
		if(isTelephonyEnabled()){
			activityIntent.putExtra("panic", true);
	        activityIntent.putExtra("panic_started", false);
	        sendBroadcast(activityIntent);
	        powerIntent.putExtra("panic", true);
	        sendBroadcast(powerIntent);
			setVibration(true);
			Log.i(TAG, "Telephony OK.");
			
			//Call from here.
			int count = callNextGuard("");
			
			// The count is the number of texts sent when SMS is on, or the number of guard rows
			// otherwise. Example: three guards with SMS off gives 3, so panic mode is reported on.
			if(count >0){
				Toast.makeText(getBaseContext(), "Panic mode ON.", Toast.LENGTH_LONG).show();
				Log.i(TAG, "Panic mode ON");
			}
			else if(count == -1) { 
				Toast.makeText(getBaseContext(), "No location found.", Toast.LENGTH_SHORT).show();
				stopPanic();
			}
			else if(count == 0) { 
				Toast.makeText(getBaseContext(), "No Guards found.", Toast.LENGTH_SHORT).show();
				stopPanic();
			}
			else {
				Log.i(TAG, "Panic mode ERROR");
				Toast.makeText(getBaseContext(), "Panic ERROR!", Toast.LENGTH_SHORT).show();
			}
		} else {
			Log.i(TAG, "Telephony not enabled.");
			Toast.makeText(getBaseContext(), "Telephony not enabled.", Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Reverses startPanic: it drops the call intent, broadcasts panic off on both status intents,
	 * stops vibration and tells the user to end the call when calling was enabled.
	 */
	private void stopPanic() {
		
		if(callIntent!=null){
			// End the guard call; before Android 9 the user is asked to end it (below).
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
				((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).endCall();
			callIntent = null;
		}
		
		// The same intent object is reused, so extras from earlier broadcasts remain on it
		// alongside these updated values.
		activityIntent.putExtra("power_panic", false);
        activityIntent.putExtra("panic", false);
        sendBroadcast(activityIntent);
        powerIntent.putExtra("panic", false);
        sendBroadcast(powerIntent);
		setVibration(false);
		String panicMsg = "Panic Mode OFF.";
		if(panicCall) panicMsg += "\nPlease [ End Call ] now.";
		Toast.makeText(getBaseContext(), panicMsg, Toast.LENGTH_LONG).show();
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("panic_action",	"off",	"panic_service", null ).build());

	}

	
	/**
	 * Each configuration broadcast replaces the whole configuration. Panic starts only when the
	 * update turns it on with the global switch set, and it stops only on an on-to-off transition.
	 */
	private void registerActivityPanicHandler() {
		if (panicBroadcastReceiver == null) {
			Log.i(TAG, "registerPanic OK.");
			panicBroadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					// Any exception is printed and swallowed. Fields assigned before the failure
					// keep their new values, so a failure partway through can leave panicON true
					// without panic having started.
					try {
						boolean prevPanic = false;
						globalEnabled = intent.getBooleanExtra("global", false);
						prevPanic = panicON;
						panicON = intent.getBooleanExtra("panic", false);
						panicSMS = intent.getBooleanExtra("panicSMS", false);
						// A null result is stored if the extra is absent.
						panicSMSCount = intent.getStringExtra("panicSMSCount");
						panicCall = intent.getBooleanExtra("panicCall", false);

						Log.i(TAG, "Got Config Update: "+ globalEnabled + ", " + panicON);
						if (globalEnabled) {
							showNotification();
						} else {
							hideNotification();
						}

						// The order matters: the location row is written before the sync thread
						// starts and before guards are contacted.
						if (panicON) {
							if(globalEnabled) {
								Log.i(TAG, "Panic now.");
								updatePanicLocation();
								syncLocation();
								startPanic();
							} else {
								// The duration argument 1 is Toast.LENGTH_LONG.
								Toast.makeText(getBaseContext(), "FikrFREE is OFF.",1).show();
							}
						} else if(prevPanic) {
							//stop panic 
							powerCount = 0;
							// Only the screen-off counter is reset here; volCount keeps its value.
							stopPanic();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			registerReceiver(panicBroadcastReceiver, new IntentFilter(BROADCAST_ACTIVITY_PANIC_ACTION));
		}

	}

	/**
	 * Uses the best enabled provider with default criteria and its last cached fix. No fix means
	 * no row is written, but the database is still opened and closed.
	 */
	private void updatePanicLocation(){
		LocationManager loc = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String provider = loc.getBestProvider(criteria, true);
		Location location = provider == null ? null : loc.getLastKnownLocation(provider);
		SQLiteDatabase db = openOrCreateDatabase("FIKRFREEDB",	SQLiteDatabase.OPEN_READWRITE, null);

		if (location != null) {
			// The timestamp is in seconds. Missing altitude, accuracy, speed or bearing are
			// written as SQL NULL. The provider flag is stored as the text "true" or "false", and
			// the row is marked unsynced with PANICLOCATION '1'.
			long timestamp = System.currentTimeMillis() / 1000;
			boolean gps = "gps".equals(location.getProvider());
			String updateQuery = "INSERT INTO LOCATION_POINTS "	+ 
			"(TIMESTAMP,LATITUDE,LONGITUDE,ALTITUDE,ACCURACY,SPEED,DIRECTION, GPS, SYNC,PANICLOCATION) "
					+ "VALUES ('"+ timestamp
					+ "',"+ location.getLatitude()
					+ ","+ location.getLongitude()
					+ ","+ (location.hasAltitude() ? location.getAltitude()	: "NULL")
					+ ","+ (location.hasAccuracy() ? location.getAccuracy() : "NULL")
					+ ","+ (location.hasSpeed() ? location.getSpeed() : "NULL")
					+ ","+ (location.hasBearing() ? location.getBearing(): "NULL")
					+ ", '"+ gps+ "', 'false','1');";

			Log.i("Update Query", updateQuery);
			Log.i("UpdateDB", "Updated Panic Location");
			db.execSQL(updateQuery);
		}
		db.close();
	}
	
	
	/**
	 * Each call starts a new WebSyncThread and overwrites syncThread with it.
	 */
	private void syncLocation(){
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("panic_action",	"sync",	"SYNC", null ).build());
		syncThread =  new WebSyncThread(this, syncHandler);
		syncThread.start();

	}

	/**
	 * Looks up the newest location with PANICLOCATION 2 and the guard numbers. With an empty
	 * number it texts every guard when SMS is on and dials the first guard by priority when
	 * calling is on. The result is the count used by startPanic.
	 */
	private int callNextGuard(String number){
		int smsCount = 0;
		SQLiteDatabase db = openOrCreateDatabase("FIKRFREEDB",	SQLiteDatabase.OPEN_READWRITE, null);

		Cursor cursor = db.rawQuery("SELECT * FROM LOCATION_POINTS WHERE PANICLOCATION=2 ORDER BY TIMESTAMP DESC LIMIT 1",null);
		int latitudeColumnIndex = cursor.getColumnIndexOrThrow("LATITUDE");
		int longitudeColumnIndex = cursor.getColumnIndexOrThrow("LONGITUDE");
		double latitude = 0.0;
		double longitude = 0.0;
		// If no such row exists, latitude and longitude stay 0.0, which sendSMS turns into the
		// unknown-location text.
		if (cursor.moveToFirst()) {
			latitude = cursor.getDouble(latitudeColumnIndex);
			longitude = cursor.getDouble(longitudeColumnIndex);
		} else {
			Log.i(TAG, "Location not found.");
		}
		cursor.close();

		String query = "SELECT distinct NUMBER FROM GUARDS";
		query += " ORDER BY PRIORITY ASC";
		// Only a non-empty number limits the query to one row, the top-priority guard.
		if(!number.equals("")) query += " LIMIT 1";

		cursor = db.rawQuery(query, null);
		int numberColumnIndex = cursor.getColumnIndexOrThrow("NUMBER");

		String mobileNumber = "";
		if (cursor.moveToFirst()) {
			// The call target is always the first row by priority, even after the SMS loop has
			// walked past it.
			recentNumber = cursor.getString(numberColumnIndex);
			if(number.equals("")){
				if(panicSMS){
					int count  = 0;
					System.out.println("SMS count: "+ count);
					do {
						count++;
						mobileNumber = cursor.getString(numberColumnIndex);
						System.out.println("SMS sent: "+ mobileNumber);
						sendSMS(mobileNumber, latitude, longitude);
					} while (cursor.moveToNext());
					// The cursor is rewound after the loop, so getCount and any later reads start
					// from a known position.
					cursor.moveToFirst();
					smsCount = count;
				}
				Log.i(TAG, "SMS Guards.");
			} else {
				Log.i(TAG, "Panic SMS disabled");
			}
			if(panicCall){
				EasyTracker easyTracker = EasyTracker.getInstance(this);
				easyTracker.send(MapBuilder.createEvent("panic_action",	"call_guard",	"panic_service", null ).build());
				Log.i(TAG, "Next Calling: " + recentNumber);
				callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + recentNumber));
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getBaseContext().startActivity(callIntent);
				Log.i(TAG, "Calling Guards.");
			} else {
				Log.i(TAG, "Panic Calling disabled");
			}
			
			// With SMS off, the guard row count stands in for the sent count, so startPanic still
			// sees a positive number whenever guards exist.
			if(!panicSMS)
				smsCount = cursor.getCount();
		}
		else {
			Log.i(TAG, "No Guards.");
		}
		cursor.close();
		db.close();

		return smsCount;

	}
	
	private void sendSMS(String phoneNumber, double lati, double longi){
		// Numbers are normalised before sending. Example: "12345" becomes "+9112345", "012345"
		// becomes "+9112345", and "+4412345" is left unchanged.
		if(!phoneNumber.startsWith("+") && !phoneNumber.startsWith("0") )
			phoneNumber = "+91"+phoneNumber;
		else if(phoneNumber.startsWith("0")){
			phoneNumber = "+91" + phoneNumber.substring(1);
		}
		Log.i(TAG, "Send SMS to: " + phoneNumber);
		SmsManager smsManager = SmsManager.getDefault();

		// Coordinates are appended as "lat,lon" to the Google Maps query link. Exactly 0,0, the
		// value callNextGuard leaves when no location row exists, is replaced by a plain
		// unknown-location message.
		String locLink = GOOGLE_MAPS_LINK +lati+","+longi;
		if(lati==0 && longi==0){
			locLink = "Location is unknown.";
		}
		//Location: google_maps_link or Location is unknown
		smsManager.sendTextMessage(phoneNumber, null, "Please HELP! I am in trouble.\n"+ locLink+"\nSent via helpline.example", null, null);
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("panic_action",	"send_SMS",	"SMS", null ).build());
	}

}
