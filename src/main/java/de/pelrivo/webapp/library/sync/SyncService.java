/*
 * Runs a pull replication of the file and image document stores while in the foreground, then on
 * success refreshes the local file store copy, deletes old databases and expired player states,
 * and checks podcasts for updates. Each SYNC_ACTION start queues any podcastId extra, goes
 * foreground, and then either runs only the podcast check (main activity running), ignores the
 * request (sync already running), or resets both pull replicators, observes their state and starts
 * the sync. Every state change calls checkForSyncCompletion, which ends the run. isSyncing and
 * pushPodcastIds carry state between these calls.
 */
package de.pelrivo.webapp.library.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;

import com.cloudant.sync.replication.Replicator;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.podcasts.PodcastsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class SyncService extends LifecycleService {
    private static final String TAG = "SyncService";
    /**
     * Podcast ids from start intents' podcastId extras; a copy is handed to the podcast check and
     * the list is then cleared, either after a successful sync or at once when the main activity
     * is running.
     */
    private List<String> pushPodcastIds = null;
    /**
     * True from syncNow until checkForSyncCompletion reaches a final state; a start arriving while
     * true only queues its podcast id.
     */
    private AtomicBoolean isSyncing = null;
    /**
     * Set only in the sync branch, so it is null before the first sync and after onDestroy, which
     * removeObservers checks for.
     */
    private SyncDocumentStore mFileDataSource = null;
    private SyncDocumentStore mImgDataSource = null;
    /**
     * Both notification methods mutate this one builder, so the podcast-check notification keeps
     * the when time and showWhen set by the first build.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        mNotificationBuilder = new NotificationCompat.Builder(this, "10002");
        pushPodcastIds = new ArrayList<>();
        isSyncing = new AtomicBoolean(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        super.onStartCommand(intent,flags,startId);

        //       if intent action is our sync trigger
        Log.w(TAG, "onStartCommand");
        if (intent != null && StringUtils.equalsIgnoreCase(intent.getAction(), SyncReceiver.SYNC_ACTION)) {

            String pushPodcastId = intent.getStringExtra("podcastId");
            if (StringUtils.isNotEmpty(pushPodcastId)) {
                pushPodcastIds.add(pushPodcastId);
            }

            intent.removeExtra("podcastId");
            intent.setAction(null);

            // Important for use FG Service... this will be useful for if our own app goes to background...
            startForeground(Integer.MAX_VALUE, createForegroundServiceNotification());

            // Every branch below runs after startForeground; the ones that finish call
            // stopForeground(true), which also removes the notification. With the UI active no
            // replication runs, and observers are dropped only when no sync is in flight, so a
            // running sync still reports its end.
            if (Application.getInstance().isMainActivityStarted()) {
                Log.e(TAG, "App's UI is active and MainActivity is running... Don't do BG Sync!");

                if (!isSyncing.get()) {
                    removeObservers();
                }

                // just check things we need to do... for push notifications that is delivered to us...
                if (pushPodcastIds.size() > 0) {
                    // A copy is passed so clearing the queue right after does not empty the list
                    // the checker received.
                    checkForPodcastUpdates(new ArrayList<>(pushPodcastIds));
                }

                pushPodcastIds.clear();
                stopForeground(true);
            }
            else if (isSyncing.get()) {
                Log.w(TAG, "Sync is already running!");
            }
            else {
                // make sure there are not leaking observers from last sync.
                removeObservers();

                // background sync should access just the pulling from datastore... i.e. don't copy file store to cache of LocalDataSource
                // init our datastores... (only sync gateway and repositories...) (don't touch the cache of the datasource know)
                DocumentStoreManager.init(getApplicationContext(), null);
                mFileDataSource = DocumentStoreManager.getFileDataStoreWithoutCopy();
                mImgDataSource = DocumentStoreManager.getImageDataStore();

                // first reset datasources from old sync if any
                mFileDataSource.resetPullReplicator();
                mImgDataSource.resetPullReplicator();

                // now observe our datastore status...
                removeObservers();
                // The service is the lifecycle owner, so observers live only while it does;
                // LiveData hands a new observer its current value, so checkForSyncCompletion runs
                // right away on whatever state the reset left.
                mFileDataSource.getState().observe(this, replicatorState -> {
                    Log.d(TAG, "BG Sync DataStore State :: " + replicatorState);
                    checkForSyncCompletion();
                });

                mImgDataSource.getState().observe(this, replicatorState -> {
                    Log.d(TAG, "BG Sync ImageStore State :: " + replicatorState);
                    checkForSyncCompletion();
                });

                // make sure we ONLY background sync when network is viable...
                if (isNetworkAvailableForSync(this)) {
                    // isSyncing is set only once syncNow is called, so a start that finds no
                    // usable network leaves the next start free to try again.
                    DocumentStoreManager.syncNow();
                    isSyncing.set(true);
                }
                else {
                    Log.e(TAG, "Sorry, Network is not viable for Background Sync...");

                    removeObservers();
                    isSyncing.set(false);
                    stopForeground(true);
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Removes only the observers this service registered as lifecycle owner, leaving any others on
     * the same state LiveData in place.
     */
    private void removeObservers() {
        if (mFileDataSource != null)
            mFileDataSource.getState().removeObservers(this);

        if (mImgDataSource != null)
            mImgDataSource.getState().removeObservers(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy");

        removeObservers();

        mFileDataSource = null;
        mImgDataSource = null;

        pushPodcastIds.clear();
        pushPodcastIds = null;

        isSyncing = null;

        mNotificationBuilder = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * Both states are re-read here rather than taken from the emitted value, so the stores are
     * judged together whichever one changed; with the file store COMPLETE and the image store
     * still pulling, no branch matches and the method waits for the next change.
     */
    private void checkForSyncCompletion() {
        Replicator.State fileDataStoreState = DocumentStoreManager.getFileDataStoreWithoutCopy().getPullReplicatorState();
        Replicator.State imgDataStoreState = DocumentStoreManager.getImageDataStore().getPullReplicatorState();

        Log.w(TAG, "File Store State :: " + fileDataStoreState  + " <--> Img Store State :: "  + imgDataStoreState);
        if ( fileDataStoreState == Replicator.State.COMPLETE &&  imgDataStoreState == Replicator.State.COMPLETE) {
            Log.d(TAG, "Background Service DB Sync Success...");
            removeObservers();

            // could reach complete state at different times...
            mFileDataSource.resetPullReplicator();
            mImgDataSource.resetPullReplicator();

            handleSyncSuccess();
            isSyncing.set(false);
        }
        else if (fileDataStoreState == Replicator.State.ERROR ||  imgDataStoreState == Replicator.State.ERROR) {
            Log.e(TAG, "Background Service DB Sync Failed....");
            removeObservers();

            // Main Activity not running can cleanup the DocManager Instance
            if (DocumentStoreManager.isAvailable() && !Application.getInstance().isMainActivityStarted()) {
                // Cancelling and cleaning up only when the UI is not running leaves the document
                // manager the main activity uses intact.
                DocumentStoreManager.cancelSync();
                DocumentStoreManager.cleanUp();
            }

            isSyncing.set(false);
            stopForeground(true);
        }
        else if (fileDataStoreState == Replicator.State.STOPPED || imgDataStoreState == Replicator.State.STOPPED
                || fileDataStoreState == Replicator.State.STOPPING || imgDataStoreState == Replicator.State.STOPPING) {
            // STOPPING also ends the run, so the service stops without waiting for the replicator
            // to reach STOPPED.
            Log.e(TAG, "Background Service DB Sync Stopped...");
            removeObservers();

            // Main Activity not running can cleanup the DocManager Instance
            if (DocumentStoreManager.isAvailable() && !Application.getInstance().isMainActivityStarted()) {
                DocumentStoreManager.cancelSync();
                DocumentStoreManager.cleanUp();
            }

            isSyncing.set(false);
            stopForeground(true);
        }
    }

    private void handleSyncSuccess() {
        Log.d(TAG, "handling Background Sync Success... ");

        // Runs only after both stores reached COMPLETE; the podcast check below comes last, after
        // the databases and player states are tidied.
        DocumentStoreManager.refreshFileStoreCopy(getApplicationContext());
        Application.getInstance().getDatabaseConfig().deleteOldDatabases(getApplicationContext());

        PlayerSaveStateHelper.deleteExpiredPlayInfoStates(this, DocumentStoreManager.getLocalDataStore());

        // Check for Podcasts Updates after all is complete...
        checkForPodcastUpdates(new ArrayList<>(pushPodcastIds));
        // Ids that arrived during the sync are included in the check and then dropped together.
        pushPodcastIds.clear();
    }

    /**
     * When the checker is disabled the service leaves the foreground here; when enabled it stays
     * foreground. An empty or null list checks through the overload without ids rather than for
     * specific podcasts.
     */
    private void checkForPodcastUpdates(List<String> pushSubsPodcastIds) {
        PodcastUpdateChecker appPodcastUpdateChecker = Application.getResourceHelper().getAppPodcastUpdateChecker();
        if (!appPodcastUpdateChecker.isPodcastUpdateCheckerEnabled() ) {
            Log.e(TAG, "Podcasts Update Checking not enabled for this App");
            stopForeground(true);
            return;
        }

        // Uses the same id as the foreground notification, so the sync text is replaced in place
        // with the podcast-check text.
        updateNotificationForPodcastUpdates(this);

        // Check First on Downloads...
        PodcastsManager.getInstance().updatePendingDownloadsStatusInLocalDB(this);

        if (pushSubsPodcastIds != null && pushSubsPodcastIds.size() > 0) {
            appPodcastUpdateChecker.checkForPodcastUpdates(this, pushSubsPodcastIds);
        }
        else {
            appPodcastUpdateChecker.checkForPodcastUpdates(this);
        }
    }

    private Notification createForegroundServiceNotification() {
        mNotificationBuilder
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.sync_notification_title))
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setCategory(Notification.CATEGORY_PROGRESS);
        return mNotificationBuilder.build();
    }

    private Notification getNotificationForCheckingPodcastUpdates() {
        mNotificationBuilder
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.podcast_check_notification_title))
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_PROGRESS);
        return mNotificationBuilder.build();
    }

    private void updateNotificationForPodcastUpdates(Context ctx) {
        NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return;
        }

        mNotificationManager.notify(Integer.MAX_VALUE, getNotificationForCheckingPodcastUpdates());
    }

    /**
     * WiFi or any other non-mobile network counts when connected or connecting; mobile counts only
     * when its subtype is not slow, so EDGE gives false while LTE gives true. No active network
     * gives false.
     */
    private static boolean isNetworkAvailableForSync(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }

        if (activeNetworkInfo.isConnectedOrConnecting()) {
            // on mobile data only sync when the connection is fast enough
            return activeNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE || !isSlowNetwork(activeNetworkInfo.getSubtype());
        }
        return false;
    }

    /**
     * UNKNOWN counts as slow; any subtype not listed, such as LTE or HSPAP, falls to default and
     * counts as fast.
     */
    private static boolean isSlowNetwork(int networkSubType) {
        Log.w(TAG, "Network Connection Type - " + networkSubType);
        switch (networkSubType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return true;
            default:
                return false;
        }
    }
}
