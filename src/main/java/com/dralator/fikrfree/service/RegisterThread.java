/*
 * Performs a one-time device registration on a background thread. run calls send2Cloud, which
 * collects the device MAC address, a matching account email and the telephony device id into a
 * JSON object. It posts that object as a single form field and parses the server's reply. Only
 * when the reply's success flag is true does it update the local USER_PROFILE table, save a
 * License and set the Register preference. After every attempt, run sends an empty message 0 to
 * the optional Handler so the caller learns that the attempt is over.
 */
package com.dralator.fikrfree.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dralator.fikrfree.Configuration;
import com.dralator.fikrfree.License;
import com.dralator.fikrfree.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterThread extends Thread {
    Configuration config;
    private final static String TAG = "FikrFREE-Reg";

    private int totalCount;
    private Context context = null;

    private double altitudeCorrectionMeters;
    private Handler handler;
    private boolean bgThread = false;

    /**
     * The handler may be null; run checks for that before it signals completion.
     */
    public RegisterThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        Log.i(TAG, "RegisterThread Handler: " + handler);
    }

    /**
     * Scans every device account and keeps the last name that matches the platform email pattern.
     * On GINGERBREAD and later it returns null when no account matches. Below that level it
     * returns the empty string without querying any accounts.
     */
    private String getEmailAddress() {
        String emailAddress = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(context).getAccounts();
            // From this point on, a device with no matching account yields null rather than the
            // empty string.
            emailAddress = null;

            // There is no break, so a later match overwrites an earlier one and the last matching
            // account wins.
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    emailAddress = account.name;
                    System.out.println(emailAddress);
                }
            }
        }
        return emailAddress;
    }

    /**
     * Any exception from send2Cloud is caught here so that the finally block still runs. Message 0
     * therefore reaches the handler whether registration succeeded, failed or threw.
     */
    public void run() {
        try {
            send2Cloud();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.i(TAG, "Handler: " + handler);
            if (handler != null)
                handler.sendEmptyMessage(0);
            Log.i(TAG, "Sync thread: exit");
        }
    }

    /**
     * Reads the stream line by line, appends a newline after each line and closes the stream on
     * every path. A body of "a\nb" comes back as "a\nb\n". It decodes with the platform default
     * charset.
     */
    private String convertStreamToString(java.io.InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

        } catch (IOException e) {
            // a read error keeps whatever was read so far
        } finally {

            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Each step needs the previous one to succeed. Any exception, including a missing success or
     * message key in the reply, is logged and skips all local updates. The database is opened
     * before the request, so the finally block can close it on every path.
     */
    private void send2Cloud() {
        SQLiteDatabase db = null;

        EasyTracker easyTracker = EasyTracker.getInstance(this.context);
        try {
            Utilities util = new Utilities(context);

            String mac = util.getMacAddress();


            db = context.openOrCreateDatabase("FIKRFREEDB", SQLiteDatabase.OPEN_READWRITE, null);

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            JSONObject jsonObj = new JSONObject();

            System.out.println(mac + "MAC");

            // email can be null or empty here. JSONObject.put with a null value removes the key,
            // so the request then carries no email field at all.
            String email = getEmailAddress();
            jsonObj.put("email", email);
            jsonObj.put("name", "");
            jsonObj.put("mac", mac);
            jsonObj.put("phone", "");
            jsonObj.put("code", "");
            // reg is fixed to true here, whereas the form-driven submission passes the caller's
            // flag.
            jsonObj.put("reg", true);
            // Concatenating with the empty string turns a null device id into the text "null"
            // instead of dropping the key.
            jsonObj.put("imei", "" + tm.getDeviceId());

            System.out.println("JSON" + jsonObj.toString());

            // The server reads the whole payload from one form field named json.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

            nameValuePairs.add(new BasicNameValuePair("json", jsonObj.toString()));


            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://www.fikrfree.com/register.php");
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Execute HTTP Post Request

            HttpResponse response = httpclient.execute(httppost);

            // A null response is tracked as a failed registration and ends the attempt without
            // touching local state; run still signals the handler.
            if (response == null) {
                easyTracker.send(MapBuilder.createEvent("register_action",          // Event category (required)
                        "fail",                                           // Event action (required)
                        "register",                                        // Event label
                        null).build());
                return;
            }

            System.out.println(response.getStatusLine() + " Response Line");

            HttpEntity myResEntity = response.getEntity(); //This will return the entity body of the response message.
            InputStream in = myResEntity.getContent(); // This will return the entity body in the form of an InputStream

            String json_obj = convertStreamToString(in);

            System.out.println(json_obj + " JSON OBJ ");
            JSONObject jsonResponse = new JSONObject(json_obj);

            System.out.println("RESPONSE" + jsonResponse);

            // getBoolean and getString throw JSONException when the key is missing, and the outer
            // catch turns that into a log line.
            boolean result = jsonResponse.getBoolean("success");
            String message = jsonResponse.getString("message");

            System.out.println(result + "RESULT");
            System.out.println(message + "RESULT");

            if (result) {
                // The UPDATE has no WHERE clause, so every USER_PROFILE row receives this email
                // and an empty password. A null email is written as the text null.
                String value = "UPDATE USER_PROFILE SET " +
                        "email='" + email + "', " +
                        "password='" + "" + "';";

                db.execSQL(value);

                SharedPreferences mySharedPreferences = context.getSharedPreferences(
                        "com.dralator.fikrfree_preferences", Context.MODE_PRIVATE);

                // The License is saved before the Register flag is set, so the flag is only
                // committed after the License save returns.
                License lic = new License(context);
                lic.save();

                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putBoolean("Register", true);
                // commit writes synchronously on this background thread and returns only after the
                // preference is stored.
                editor.commit();
            }
        } catch (Exception e) {
            Log.i(TAG, "Error: " + e.getLocalizedMessage());
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Sets bgThread and totalCount together: true gives a count of 15, and false gives a count of
     * 1000.
     */
    public void setBackgroundThread(boolean b) {
        if (b) {
            bgThread = b;
            totalCount = 15;
        } else {
            bgThread = false;
            totalCount = 1000;
        }
    }
}
