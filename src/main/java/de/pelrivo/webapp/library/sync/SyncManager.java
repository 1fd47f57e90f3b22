/*
 * Holds a process-wide switch, read once from the app's manifest metadata, that gates background
 * syncing, and schedules or cancels the repeating alarm that fires the sync broadcast. init must
 * run before getInstance, which throws until then. The alarm's PendingIntent targets SyncReceiver
 * with SYNC_ACTION and request code 0, so starting and cancelling address the same alarm.
 * startService skips the alarm and launches SyncService directly.
 */
package de.pelrivo.webapp.library.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import de.pelrivo.webapp.library.Application;

public class SyncManager {
    private static final String TAG = "SyncManager";
    private static SyncManager instance;
    /**
     * Stays false until init reads the metadata; while false, startService and both
     * startSyncAlarmService overloads return without doing anything, but cancelling still works.
     */
    private boolean isSyncServiceEnabled = false;

    public static SyncManager getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("SyncManager is not initialized");
        }
        return instance;
    }

    public static void init(Context context) {
        // Each call builds a new singleton, so a second init re-reads the metadata and drops the
        // previous instance.
        instance = new SyncManager();
        instance.isSyncServiceEnabled = getSyncEnabledFromMetadata(context);
    }

    public static boolean isInitialized() {
        return (instance != null);
    }

    public boolean isSyncServiceEnabled() {
        return isSyncServiceEnabled;
    }

    public void startService(Context ctx) {
        if (!isSyncServiceEnabled) {
            return;
        }

        // Start our background intent service that handles the Sync from here on...
        Intent serviceIntent = new Intent(ctx, SyncService.class);
        serviceIntent.setAction(SyncReceiver.SYNC_ACTION);
        ctx.startService(serviceIntent);
    }

    public void cancelSyncAlarmService(Context ctx) {
        Log.w(TAG, "cancelSyncService");

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(ctx, SyncReceiver.class);
        alarmIntent.setAction(SyncReceiver.SYNC_ACTION);

        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, so cancelling with no
        // alarm scheduled does nothing; the intent must match the one built when starting (same
        // receiver, action and request code 0) to be found.
        PendingIntent morningPendingIntent = PendingIntent.getBroadcast(ctx, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (morningPendingIntent != null && alarmManager != null) {
            alarmManager.cancel(morningPendingIntent);
        }
    }

    /**
     * startTriggerTime is on the SystemClock.elapsedRealtime clock because the alarm uses
     * ELAPSED_REALTIME_WAKEUP, which also wakes the device; calling again reuses the same
     * PendingIntent (request code 0, FLAG_UPDATE_CURRENT), so the alarm is replaced rather than
     * duplicated.
     */
    public void startSyncAlarmService(Context ctx, long startTriggerTime, long intervalInMillis) {
        if (!isSyncServiceEnabled) {
            return;
        }

        Log.w(TAG, "startSyncService");

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        //       *create instance of broadcast via provided creator action
        Intent localSyncServiceIntent = new Intent(ctx, SyncReceiver.class);
        localSyncServiceIntent.setAction(SyncReceiver.SYNC_ACTION);

        //       *invoking service through pending intent of 0 id....
        PendingIntent localSyncPendingIntent = PendingIntent.getBroadcast(ctx, 0, localSyncServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //       *set repeated alarm action through out the day based on interval
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTriggerTime, intervalInMillis, localSyncPendingIntent);
    }

    public void startSyncAlarmService(Context ctx) {
        if (!isSyncServiceEnabled) {
            return;
        }

        // First fire comes one interval from now, then every interval; for an interval of
        // 3,600,000 ms the alarm first fires an hour after this call and hourly after that.
        startSyncAlarmService(ctx, SystemClock.elapsedRealtime() + Application.getResourceHelper().getBGSyncInterval(), Application.getResourceHelper().getBGSyncInterval());
    }

    private static boolean getSyncEnabledFromMetadata(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            // A missing metadata bundle or missing key gives false, as does a package lookup
            // failure below.
            return bundle != null && bundle.getBoolean("com.pelrivo.library.BACKGROUND_SYNC_ENABLED", false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
