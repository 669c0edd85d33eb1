/*
 * Watches the accelerometer and turns a run of quick swings of the device into one broadcast of
 * BROADCAST_VIBRATE_ACTION with a "shake" extra. onCreate registers the sensor listener and a
 * command receiver. Each sensor event widens the minimum and maximum seen on each axis, then
 * ShakeThread.run compares the X spread and its timing against the sensitivity thresholds and
 * counts qualifying swings. The thresholds are static fields set by a "setting" command, which can
 * arrive as a start intent or as a broadcast. The static shakeStatus latch blocks further
 * broadcasts until a "panic" command clears it.
 */
package com.dralator.fikrfree.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dralator.fikrfree.Utilities;

import java.util.Calendar;

public class VibrateService extends Service implements SensorEventListener{

	public static final String BROADCAST_VIBRATE_ACTION = "com.dralator.fikrfree.vibrate";
	public static final String BROADCAST_VIBRATE_SENSITIVITY = "com.dralator.fikrfree.vibrate.sensitivity";
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private final static String TAG = "FikrFREE-Vibrate";
	
	private Intent activityIntent = null;  //Used to broadcast shake events
	
	private float maxX = 0;
	private float minX = 0;
	private long minXTime = 0;
	private long maxXTime= 0;
	
	private float maxY = 0;
	private float minY = 0;
	private long minYTime = 0;
	private long maxYTime= 0;
	
	private float maxZ = 0;
	private float minZ = 0;
	private long minZTime = 0;
	private long maxZTime= 0;
	
	private int currentXShakes = 0;
	private int currentYShakes = 0;
	private int currentZShakes = 0;
	
	/**
	 * Static latch, set after a broadcast and reset only by the "panic" command, so one detected
	 * shake yields one broadcast however long shaking goes on.
	 */
	private static boolean shakeStatus = false;
	
	/**
	 * Each level sets three things: the spread the X extremes must exceed, the most milliseconds
	 * allowed between them, and a swing count that must be exceeded. At medium that means 16
	 * swings in a row, each spanning more than 10 within 1500 ms.
	 */
	private final static float HIGH_MIN_DISTANCE = 10;
	private final static long HIGH_MIN_TIME = 1200;
	private final static int HIGH_MIN_SHAKES = 5;
	private final static float MEDIUM_MIN_DISTANCE = 10;  
	private final static long MEDIUM_MIN_TIME = 1500;
	private final static int MEDIUM_MIN_SHAKES = 15;
	private final static float LOW_MIN_DISTANCE = 16;  
	private final static long LOW_MIN_TIME = 1200;
	private final static int LOW_MIN_SHAKES = 25;
	

	/**
	 * Static, so every instance and the inner ShakeThread read the same values; only the
	 * constructor and setValues write them.
	 */
	public static float minDistance;  //Sensitivity Settings
	public static long minTimeElapsed;
	public static int minShakes;
	
	// Each new instance starts at medium sensitivity
	public VibrateService() {
		minDistance = MEDIUM_MIN_DISTANCE;
		minTimeElapsed = MEDIUM_MIN_TIME;
		minShakes = MEDIUM_MIN_SHAKES;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/*  Check the ACC difference between minimum and maximum values 
	 *  in each axis and sees when it was reached. 
	 *  If they are shorter than a certain threshold - it counts one full movement of the device (hopefully shake).
	 *  If number of full movements of device exceeds a threshold  - Shake detected
	 */
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A null intent or one without extras throws here; the catch below lets the start
			// finish with the thresholds unchanged.
			String command = intent.getExtras().getString("command");
			if(command != null && command.equals("setting")) {
				String setting = intent.getExtras().getString("sensitivity");
				setSensitivity(setting);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	private long lastShakeTime = 0;
	@Override
	public void onSensorChanged(SensorEvent event) {
		long curr = Calendar.getInstance().getTimeInMillis();
	    float x = event.values[0];
	    float y = event.values[1];
	    float z = event.values[2];
	    
	    long diff = Utilities.getPositiveDiff(lastShakeTime, curr);
	    // More than minTimeElapsed ms since the last counted swing restarts the counts, so swings
	    // must follow each other closely; because lastShakeTime starts at 0, the first event
	    // always resets.
	    if(diff > minTimeElapsed) {
	    	currentXShakes = 0;
	    	currentYShakes = 0;
	    	currentZShakes = 0;
	    }
	    
	    // minX is never above 0 and maxX never below 0, since both are reset to 0, so one reading
	    // can move at most one of them; hence the else-if.
	    if(x < minX) {
	    	minX = x;
    		minXTime = curr;
		} else if(x > maxX) {
			maxX = x;
			maxXTime = curr;
	    }

	    
	    if(y < minY) {
	    	minY = y;
    		minYTime = curr;
		} else if(y > maxY) {
			maxY = y;
			maxYTime = curr;
	    }

	    if(z < minZ) {
	    	minZ = z;
    		minZTime = curr;
		} else if(z > maxZ) {
			maxZ = z;
			maxZTime = curr;
	    }

	    // Each event builds a fresh X_TYPE check that carries this event's time, which becomes
	    // lastShakeTime if a swing is counted.
	    Thread xShake = new ShakeThread(ShakeThread.X_TYPE, curr);
	    // Run here, on the sensor thread, so that the shake counters see one event at a time.
	    xShake.run();
	}
	
	private class ShakeThread extends Thread {
		
	    public static final int X_TYPE = 0;
	    public static final int Y_TYPE = 1;
	    public static final int Z_TYPE = 2;
		private int type = X_TYPE;
		private long timestamp = 0;
		
		public ShakeThread(int type, long timestamp) {
			this.type = type;
			this.timestamp = timestamp;
		}
		
		@Override
		public void run() {
			if(type == X_TYPE) {
				// Spread between the X extremes since the last reset; with maxX 6 and minX -5 it
				// is 11, above the 10 of high or medium, so the time between the two extremes is
				// checked next.
				float diffX = Utilities.getPositiveDiff(maxX,  minX);
			    if (diffX > minDistance) {
				    long timeX = Utilities.getPositiveDiff(maxXTime,  minXTime);
					// A swing counts only if both extremes were reached within minTimeElapsed; a
					// slow drift that builds the same spread resets the count instead.
					if(timeX < minTimeElapsed) {
						currentXShakes++;
			    		lastShakeTime = timestamp;
			    		// Strictly greater, so at medium the 16th consecutive swing fires; the
			    		// counter is cleared first, so the next detection needs a fresh run of
			    		// swings.
			    		if(currentXShakes > minShakes) {
			    			currentXShakes = 0;
			    			if(!shakeStatus) {
			    				shakeDetected();
							}	
			    		}
			        } else {
			        	currentXShakes = 0;
			        }
				    // Cleared after any spread above minDistance, whether counted or not, so the
				    // next swing is measured from zero; smaller spreads keep accumulating.
				    maxX = 0;
				    minX = 0;
			    
				} 
			}
		}
	}
	
	/**
	 * Logs an analytics event, then broadcasts the shared activityIntent and latches shakeStatus;
	 * the toast only shows if onCreate has not yet built the intent.
	 */
	private void shakeDetected() {
		System.out.println("Shake detected");
		EasyTracker easyTracker = EasyTracker.getInstance(VibrateService.this);
		easyTracker.send(MapBuilder.createEvent("panic_action", "on", "vibrate", null).build());
		
		if(activityIntent != null) {
			activityIntent.putExtra("shake", true);
			sendBroadcast(activityIntent);
			shakeStatus = true;
		} else {
			Toast.makeText(this, "Activity not found.", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	@Override
	public void onDestroy() {
	    if (mSensorManager != null) {
	    	mSensorManager.unregisterListener(this, mAccelerometer);
	    }
	    
	    if(vibrateBroadcastReceiver != null) {
	        unregisterReceiver(vibrateBroadcastReceiver);	    	
	    }
	    super.onDestroy();
	}
	
	@Override
	public void onCreate() {
		activityIntent = new Intent(BROADCAST_VIBRATE_ACTION);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, mAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
		registerReceiver();
		Log.i(TAG, "Vibrate service started.");
		super.onCreate();
	}
	
	private BroadcastReceiver vibrateBroadcastReceiver = null; 
	/**
	 * Creates and registers the receiver once, for BROADCAST_VIBRATE_SENSITIVITY: "setting"
	 * changes thresholds as a start command does, and "panic" clears shakeStatus so the next shake
	 * can broadcast again.
	 */
	private void registerReceiver() {
		if(vibrateBroadcastReceiver == null) {
			vibrateBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(intent != null) {
						String command = intent.getExtras().getString("command");
						if(command.equals("setting")) {
							String setting = intent.getExtras().getString("sensitivity");
							setSensitivity(setting);
						} else if(command.equals("panic")) {
							shakeStatus = false;
						}
					}
				}			
			};
			
			registerReceiver(vibrateBroadcastReceiver, new IntentFilter(BROADCAST_VIBRATE_SENSITIVITY));
		}
	}
	
	/**
	 * Matches exact lowercase names; any other string leaves the current thresholds in place, and
	 * the argument must not be null.
	 */
	private void setSensitivity(String setting) {
		if(setting.equals("high")) {
			Log.i(TAG, "High Sensitivity");
			setValues(HIGH_MIN_DISTANCE, HIGH_MIN_TIME, HIGH_MIN_SHAKES);
		} else if(setting.equals("medium")) {
			Log.i(TAG, "Medium Sensitivity");
			setValues(MEDIUM_MIN_DISTANCE, MEDIUM_MIN_TIME, MEDIUM_MIN_SHAKES);
		} else if(setting.equals("low")) {
			Log.i(TAG, "Low Sensitivity");
			setValues(LOW_MIN_DISTANCE, LOW_MIN_TIME, LOW_MIN_SHAKES);			
		}
	}
	
	private void setValues(float distance, long timeElapsed, int shakes) {
		minDistance = distance;
		minTimeElapsed = timeElapsed;
		minShakes = shakes;
	}

}
