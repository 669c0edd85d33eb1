/*
 * Runs a sticky service that starts a WebSyncThread in the background every syncInterval minutes.
 * onCreate starts a SyncThread and registers a broadcast receiver. The syncInt extra of either the
 * start intent or a BROADCAST_SYNC_INTERVAL broadcast changes the interval by writing the same
 * static field that the loop reads before each sleep. onDestroy asks the loop to stop and
 * unregisters the receiver.
 */
package com.dralator.fikrfree.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class SyncService extends Service {
    public static boolean syncGuardsStatus = false;
    public static final String BROADCAST_SYNC_INTERVAL = "com.dralator.fikrfree.sync.interval";
    public static final String TAG = "SyncService";
    /**
     * Minutes between syncs, 2 by default. Being static, the value is shared by every instance and
     * survives a service re-creation within the same process.
     */
    private static int syncInterval = 2;
    private BroadcastReceiver syncBroadcastReceiver = null;

    private SyncThread syncThread = null;

    @Override
    public void onCreate() {
        // The base context is handed to the thread, which uses it for analytics and for each
        // WebSyncThread.
        syncThread = new SyncThread(getBaseContext());
        syncThread.start();
        registerReceiver();
        System.out.println("Sync Service: Started!");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stopThread only clears a flag. A thread in the middle of its sleep finishes the interval
        // and then returns without syncing.
        if (syncThread != null) {
            syncThread.stopThread();
            syncThread = null;
        }
        if (syncBroadcastReceiver != null) {
            unregisterReceiver(syncBroadcastReceiver);
        }
        System.out.println("Sync Service: Stopped!");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, which a sticky restart can deliver, or a missing or non-numeric
            // syncInt throws here. The exception is logged and the previous interval is kept.
            syncInterval = Integer.parseInt(intent.getExtras().getString("syncInt"));
            System.out.println(syncInterval + intent.getClass().toString());
            System.out.println("onStartCommand: called!");
        } catch (Exception e) {
            Log.e(TAG, "Exception occured: " + e.getLocalizedMessage());
        }
        // START_STICKY asks the system to re-create the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("onBind: called!");
        return null;
    }

    private void registerReceiver() {
        // This guard stops a second receiver from being registered if the method runs again.
        if (syncBroadcastReceiver == null) {
            syncBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        // The extra is a string parsed as whole minutes. The new value takes
                        // effect at the next sleep, not the one in progress.
                        syncInterval = Integer.parseInt(intent.getExtras().getString("syncInt"));
                        Log.i(TAG, "SYNC INTERVAL" + syncInterval);
                    }
                }

            };
            registerReceiver(syncBroadcastReceiver, new IntentFilter(BROADCAST_SYNC_INTERVAL));
        }
    }

    /**
     * Being a static nested class, it keeps no reference to the service apart from the context
     * passed in.
     */
    public static class SyncThread extends Thread {


        private Context context = null;
        /**
         * Volatile so that the write made by stopThread on the service thread is visible to the
         * loop.
         */
        private volatile boolean running = true;

        public SyncThread(Context context) {
            this.context = context;
            running = true;
        }

        public void stopThread() {
            running = false;
        }

        public void run() {
            try {
                // The loop sleeps first, so the first sync comes one interval after start. With
                // the default of 2 the sleep is 2*60*1000 = 120000 ms, computed in int arithmetic.
                while (running) {
                    try {
                        // syncInterval is in minutes
                        Thread.sleep(syncInterval * 60 * 1000);
                    } catch (Exception e) {
                    }
                    // This check comes after the sleep so that a stop request made during the wait
                    // skips the sync.
                    if (!running) {
                        return;
                    }

                    EasyTracker easyTracker = EasyTracker.getInstance(context);
                    easyTracker.send(MapBuilder.createEvent("sync_action",          // Event category (required)
                            "wakeup",                           // Event action (required)
                            "sync",                                        // Event label
                            null).build());

                    System.out.println("Syncing: " + System.currentTimeMillis() / 1000);

                    // Each cycle starts a fresh WebSyncThread and does not wait for earlier ones
                    // to finish.
                    WebSyncThread sync = new WebSyncThread(context, null);
                    sync.setBackgroundThread(true);
                    sync.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                System.out.println("Sync thread: exit");
            }
        }
    }
}
