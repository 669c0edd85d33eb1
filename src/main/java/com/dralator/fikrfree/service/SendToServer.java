/*
 * Submits a registration or profile form to the server from an AsyncTask and shows a progress
 * dialog while it runs. The constructor captures the form values and the device MAC, then shows
 * the dialog straight away. doInBackground builds the same JSON payload shape as the background
 * registration and posts it as the json form field. On a success reply it copies name, email,
 * password and phone into USER_PROFILE. Each path that returns a value dismisses the dialog, and
 * onPostExecute then shows the server's message or a local error text as a toast.
 */
package com.dralator.fikrfree.service;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dralator.fikrfree.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SendToServer extends AsyncTask<Void, Long, Boolean> {

    SQLiteDatabase db;
    /**
     * Holds the toast text. After a parsed reply it is the server's message, and after a caught
     * exception it is a fixed error text. If the response was null it stays as it was, which is
     * empty for a new task.
     */
    String message = "";
    String phone, email, password, name, mac;
    Context context;
    String dataBasePath = "/data/data/com.dralator.fikrfree/databases/";
    private ProgressDialog mDialog;
    private boolean register = false;

    /**
     * The constructor creates and shows a ProgressDialog, so it has to be called on the UI thread
     * with a context that can host a dialog.
     */
    public SendToServer(Context context, String name, String email, String phone, String password, boolean register) {

        this.name = name;
        this.email = email;
        this.phone = phone;
        this.mac = new Utilities(context).getMacAddress();
        this.password = password;
        this.context = context;
        this.register = register;
        this.mDialog = new ProgressDialog(context);
        this.mDialog.setMessage("Please wait...");
        this.mDialog.show();

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        EasyTracker easyTracker = EasyTracker.getInstance(this.context);
        try {

            TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

            JSONObject jsonObj = new JSONObject();

            System.out.println(mac + "MAC");
            jsonObj.put("email", email);
            jsonObj.put("name", name);
            jsonObj.put("mac", mac);
            jsonObj.put("phone", phone);
            // The password travels in the code field of the payload.
            jsonObj.put("code", password);
            // The caller's flag tells the server whether this submission is a registration.
            jsonObj.put("reg", register);
            // A null device id becomes the text "null" through the string concatenation.
            jsonObj.put("imei", "" + tm.getDeviceId());

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("json", jsonObj.toString()));

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://www.fikrfree.com/register.php");
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Execute HTTP Post Request

            HttpResponse response = httpclient.execute(httppost);

            // A null response counts as a failure, and the toast then shows whatever message
            // already held.
            if (response == null) {
                easyTracker.send(MapBuilder.createEvent("register_action",          // Event category (required)
                        "fail",                                           // Event action (required)
                        "register",                                        // Event label
                        null).build());
                this.mDialog.dismiss();
                return false;
            }


            System.out.println(response.getStatusLine() + " Response Line");

            HttpEntity myResEntity = response.getEntity(); //This will return the entity body of the response message.
            InputStream in = myResEntity.getContent(); // This will return the entity body in the form of an InputStream

            String json_obj = convertStreamToString(in);

            System.out.println(json_obj + " JSON OBJ ");
            JSONObject jsonResponse = new JSONObject(json_obj);


            System.out.println("RESPONSE" + jsonResponse);

            // A missing success or message key throws JSONException, which is handled below as a
            // data error.
            boolean result = jsonResponse.getBoolean("success");
            message = jsonResponse.getString("message");


            System.out.println(result + "RESULT");
            System.out.println(message + "RESULT");

            // The profile is stored only once the server has taken it.
            if (result) {
                // This local handle shadows the db field and is opened and closed entirely within
                // this block.
                SQLiteDatabase db = context.openOrCreateDatabase("FIKRFREEDB", SQLiteDatabase.OPEN_READWRITE, null);

                Log.i("INFO", name + email + phone);
                ContentValues values = new ContentValues();
                values.put("NAME", name);
                values.put("EMAIL", email);
                values.put("PASSWORD", password);
                values.put("PHONE", phone);
                // There is no WHERE clause, so every USER_PROFILE row takes these values. update
                // never inserts, so an empty table stays empty.
                db.update("USER_PROFILE", values, null, null);
                db.close();
            }

            // The event is sent as "pass" whenever a reply was parsed, even if success was false;
            // the returned result carries the real outcome.
            easyTracker.send(MapBuilder.createEvent("register_action",          // Event category (required)
                    "pass",                                           // Event action (required)
                    "register",                                        // Event label
                    null).build());

            this.mDialog.dismiss();
            return result;
        } catch (JSONException e) {
            easyTracker.send(MapBuilder.createEvent("register_action",          // Event category (required)
                    "fail",                                           // Event action (required)
                    "data error",                                        // Event label
                    null).build());
            System.out.println(e.getLocalizedMessage());
            message = "Data Receive Error.";
        } catch (HttpHostConnectException e) {
            // HttpHostConnectException and ClientProtocolException both extend IOException. These
            // catches must therefore stay ahead of the IOException catch to keep their own labels
            // and messages.
            easyTracker.send(MapBuilder.createEvent("register_action",          // Event category (required)
                    "fail",                                           // Event action (required)
                    "connection",                                        // Event label
                    null).build());
            System.out.println(e.getLocalizedMessage());
            message = "Unable to connect to Server.";

        } catch (ClientProtocolException e) {
            easyTracker.send(MapBuilder.createEvent("register_action",          // Event category (required)
                    "fail",                                           // Event action (required)
                    "protocol",                                        // Event label
                    null).build());
            System.out.println(e.getLocalizedMessage());
            message = "Connection Error.";
        } catch (IOException e) {
            easyTracker.send(MapBuilder.createEvent("register_action",          // Event category (required)
                    "fail",                                           // Event action (required)
                    "unknown",                                        // Event label
                    null).build());
            System.out.println(e.getLocalizedMessage());
            message = "Unknown Error.";
        }
        // Only a caught exception leads here, and the message it set is what the toast shows.
        this.mDialog.dismiss();
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread after doInBackground and shows the message whatever the result, so
        // both success and failure end in a toast.
        Toast.makeText(context, "" + message, Toast.LENGTH_LONG).show();
        super.onPostExecute(result);
    }

    /**
     * Joins lines with a newline after each one and closes the stream on every path. A read error
     * ends the text early with what was read so far.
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

}
