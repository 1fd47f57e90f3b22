/*
 * Receives the sync alarm broadcast and starts SyncService as a foreground service for it, unless
 * sync is switched off or the app's main activity is already running.
 */
package de.pelrivo.webapp.library.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.pelrivo.webapp.library.Application;

import org.apache.commons.lang3.StringUtils;

public class SyncReceiver extends BroadcastReceiver {
    public static final String SYNC_ACTION = "com.pelrivo.db.sync";
    private static final String TAG = "SyncReceiver";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) {
            Log.d(TAG, "onReceive :: NULL Intent");
            return;
        }

        Log.w(TAG, "onReceive :: " + ((intent.getAction() != null ? intent.getAction() : "action:null")));

        // Compared ignoring case; a broadcast with a null action does not match and is ignored.
        if (StringUtils.equalsAnyIgnoreCase(SYNC_ACTION, intent.getAction())) {
            // If SyncManager was never initialized in this process the check is skipped and the
            // service still starts; only an initialized manager with sync disabled stops it here.
            if (SyncManager.isInitialized() && !SyncManager.getInstance().isSyncServiceEnabled()) {
                return;
            }

            Intent syncIntent = new Intent(ctx, SyncService.class);
            syncIntent.setAction(SYNC_ACTION);


            // Check if app main activity is running and if yes - No need to do background sync...
            if (!Application.getInstance().isMainActivityStarted()) {
                // SyncService calls startForeground at the top of its sync branch, which a service
                // started this way must do.
                ContextCompat.startForegroundService(ctx.getApplicationContext(), syncIntent);
            }
        }
    }
}
