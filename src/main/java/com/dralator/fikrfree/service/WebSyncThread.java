/*
 * Uploads locally stored location points and guard contacts to a sync server and marks them as
 * sent. run calls send2Cloud, which in repeated passes takes up to five of the newest unsynced
 * LOCATION_POINTS rows. Each pass adds all unsynced GUARDS rows and device and Wi-Fi identifiers,
 * then posts the bundle as a "json" form field. On a success reply the sent rows are flagged
 * synced before the next pass. setBackgroundThread should be called before start, because it
 * decides whether passes are capped; the handler gets an empty message when the thread ends,
 * whatever the outcome.
 */
package com.dralator.fikrfree.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dralator.fikrfree.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSyncThread extends Thread {

    private Context context = null;
    Configuration config;
    /**
     * When true, totalCount caps the number of passes; when false, the loop runs until rows run
     * out, the server refuses, or an exception ends it.
     */
    private boolean bgThread = false;
    private int totalCount;
    private Handler handler;
    
    /**
     * Added to every altitude read from the database before it is sent.
     */
    private double altitudeCorrectionMeters;
    
    private static final String TAG = "FikrFREE-Sync";
    
    public WebSyncThread(Context c, Handler h) {
            this.context = c;
            this.handler = h;
            Log.i(TAG,"WebSyncThread Handler: " + h);
    }
   
    @Override
    public void run() {
            try {
                    send2Cloud();
            } catch (Exception e) {
                    e.printStackTrace();
            } finally {
            	Log.i(TAG,"Handler: " + handler);
            	// Sent from finally, so the caller learns of completion after success, refusal or
            	// error alike; a null handler is skipped.
            	if(handler != null) {
            		handler.sendEmptyMessage(0);
            	}
            	
        		Log.i(TAG, "Sync thread: exit");            	
            }
         
    }
   
    /**
     * Reads the whole response as text with "\n" after each line; a read error keeps the partial
     * text, and the stream is closed either way.
     */
    private String convertStreamToString(InputStream is)
    {
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // return what was read so far
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
 
        return sb.toString();
    }
   
    private void send2Cloud() {
    	SQLiteDatabase db = null;
    	Cursor cursor = null; 
    	
    	WifiManager wifi =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	
        try {
            db = context.openOrCreateDatabase("FIKRFREEDB", Context.MODE_PRIVATE, null);
            int count = 0;
            // Example in background mode with 12 unsynced points: the passes send 5, 5 and 2, and
            // the fourth finds none and breaks, so count stops at 3, short of 15. A run sends at
            // most 15 passes, or 75 points.
            while(!bgThread || (bgThread && count < totalCount) ) {
	            // Newest first, five at a time; rows marked 'true' by the previous pass drop out,
	            // which is what moves the loop forward.
	            cursor = db.rawQuery("SELECT * FROM LOCATION_POINTS WHERE SYNC='false' "
	                          + "ORDER BY TIMESTAMP DESC LIMIT 5", null);
	       
	            // Throws if a column is missing; the outer catch logs it as a connection error and
	            // the run ends.
	            int idColumnIndex = cursor.getColumnIndexOrThrow("ID");
	            int timestampColumnIndex = cursor.getColumnIndexOrThrow("TIMESTAMP");
	            int latitudeColumnIndex = cursor.getColumnIndexOrThrow("LATITUDE");
	            int longitudeColumnIndex = cursor.getColumnIndexOrThrow("LONGITUDE");
	            int altitudeColumnIndex = cursor.getColumnIndexOrThrow("ALTITUDE");
	            int speedColumnIndex = cursor.getColumnIndexOrThrow("SPEED");
	            int directionColumnIndex = cursor.getColumnIndexOrThrow("DIRECTION");
	            int accuracyColumnIndex = cursor.getColumnIndexOrThrow("ACCURACY");
	            int gpsColumnIndex = cursor.getColumnIndexOrThrow("GPS");
	            int panicLocationIndex = cursor.getColumnIndexOrThrow("PANICLOCATION");
	                         
	            
	            // Guards are sent only on a pass that has location points; with no unsynced points
	            // nothing is posted at all.
	            if (cursor.moveToFirst()) {
	            	   JSONArray jsonArray = new JSONArray();
	                   do {
	                           int id = cursor.getInt(idColumnIndex);
	                           // Read as an int and sent unchanged as "time".
	                           int timestamp = cursor.getInt(timestampColumnIndex);
	                           double latitude = cursor.getDouble(latitudeColumnIndex);
	                           double longitude = cursor.getDouble(longitudeColumnIndex);
	                           double speed = cursor.getDouble(speedColumnIndex);
	                           double direction = cursor.getDouble(directionColumnIndex);
	                           double altitude = cursor.getDouble(altitudeColumnIndex) + altitudeCorrectionMeters;
	                           double accuracy = cursor.getDouble(accuracyColumnIndex);
	                           // The GPS column holds text; only "true", in any letter case, gives
	                           // true.
	                           boolean gps = Boolean.parseBoolean(cursor.getString(gpsColumnIndex));
	                           int panicLoc = cursor.getInt(panicLocationIndex);	                           
	                           JSONObject jsonObj = new JSONObject();
	                      
	                           jsonObj.put("id", id);
	                           jsonObj.put("lat", latitude);
	                           jsonObj.put("long", longitude);
	                           jsonObj.put("alt", altitude);
	                           jsonObj.put("speed", speed);
	                           jsonObj.put("time", timestamp);
	                           jsonObj.put("dir", direction);
	                           jsonObj.put("acc", accuracy);
	                           jsonObj.put("gps", "" + gps );
	                           jsonObj.put("panic", "" + panicLoc );
	                      
	                           jsonArray.put(jsonObj);
	                   } while (cursor.moveToNext());
	                   // Closed before the variable is reused for the guards query, so finally
	                   // only has to handle the last cursor.
	                   cursor.close();
	                   JSONObject json = new JSONObject();
	                   json.put("gps", jsonArray);
	                   
	                   //Fetch Guards that needs to be syncd
	                   JSONArray guardsArray = new JSONArray();
                       // All unsynced guards go with every pass; once the first pass succeeds they
                       // are marked synced, so later passes usually send an empty array.
                       String query = "SELECT name,number FROM GUARDS WHERE sync ='false'";
                       cursor = db.rawQuery(query, null);
                       if(cursor.moveToFirst()) {
                               do {
                                       JSONObject jsonObj = new JSONObject();
                                       jsonObj.put("name", cursor.getString(0));
                                       jsonObj.put("number", cursor.getString(1));
                                       guardsArray.put(jsonObj);
                               } while (cursor.moveToNext());
                       }
                       cursor.close();	
                       json.put("guards", guardsArray);

	                   TelephonyManager tm = (TelephonyManager) context
                               .getSystemService(Context.TELEPHONY_SERVICE);	                   
	                   // Identifiers are concatenated into strings, so a null value is sent as the
	                   // text "null".
	                   json.put("imei", "" + tm.getDeviceId());
	                   WifiInfo wInfo = wifi.getConnectionInfo();
	                   json.put("mac", "" + wInfo.getMacAddress());
	                   
	                   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	                   nameValuePairs.add(new BasicNameValuePair("json",json.toString()));
	                   HttpClient httpclient = new DefaultHttpClient();
	                   HttpPost httppost = new HttpPost("https://sync.example/syncgps.php");
	                   httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                   HttpResponse resp = httpclient.execute(httppost);   
	                   String response = convertStreamToString(resp.getEntity().getContent());
	                   
	                   // A reply that is not JSON or lacks "success" throws into the outer catch,
	                   // and the rows stay unsynced for a later run.
	                   JSONObject jsonResponse = new JSONObject(response);
	                   if(jsonResponse.getBoolean("success")) {
	                      Log.i(TAG, "Sync OK.");
	                      // Ids come from the array just posted, so only rows sent in this pass
	                      // are marked, even if newer points were stored meanwhile.
	                      for(int i=0; i < jsonArray.length(); i++) {
	                    	  JSONObject o = (JSONObject)jsonArray.get(i);
	                          int id = o.getInt("id");
	                          db.execSQL("UPDATE LOCATION_POINTS SET SYNC='true' WHERE ID="+id+";");
	                      }
	                      
		                  for(int i=0; i < guardsArray.length(); i++) {
	                    	  JSONObject o = (JSONObject)guardsArray.get(i);
	                          String no = o.getString("number");
	                          // Matches on number, so every guard row with that number is marked.
	                          db.execSQL("UPDATE GUARDS SET SYNC='true' WHERE number=?;", new Object[] { no });  // mark as synced.
	                      }
	                      
	                   } else {
	                      Log.e(TAG, "Unable to sync. Will try again later.");
	                      // Ends the whole run, not just this pass; finally still closes the
	                      // database.
	                      return;
	                   }
	            } else {
	            	Log.i(TAG, "No more GPS points to sync.");
	            	break;
	            }
	            
	            count++;
            }
        } catch (Exception e) {
        	Log.i(TAG, "Internet Connection Error.");
        } finally {
            // Only the cursor still held in the variable can be open here; cursors from earlier
            // passes were closed inside the loop.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(db != null && db.isOpen()) {
                    db.close();
            }
        }                
                
                
       
    }
   
    private JSONArray getGuards2Sync() {
            SQLiteDatabase db = context.openOrCreateDatabase("FIKRFREEDB", Context.MODE_PRIVATE, null);
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObj = new JSONObject();
               
            try {
                   String query = "SELECT name,number FROM GUARDS WHERE sync ='false'"; 
         
                   Cursor cursor = db.rawQuery(query, null);
                   if(cursor.moveToFirst()) {
                           do {
                                   jsonObj.put("name", cursor.getString(0) );
                                   jsonObj.put("number", cursor.getString(1) );
                                   jsonArray.put(jsonObj);
                           } while (cursor.moveToNext());
                   }
            } catch (JSONException e) {
                   e.printStackTrace();
            }
                                  
            return jsonArray;
    }
    
    
    /**
     * true caps a run at 15 passes (up to 75 points); false lets passes continue until no unsynced
     * points remain.
     */
    public void setBackgroundThread(boolean b) {
    	if(b) {
    		this.bgThread = b;
    		this.totalCount = 15;
    	} else {
    		this.bgThread = false;
    		this.totalCount = 1000;
    	}
    }
}
