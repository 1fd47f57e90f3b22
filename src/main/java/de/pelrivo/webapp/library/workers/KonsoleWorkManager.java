package de.pelrivo.webapp.library.workers;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.pelrivo.webapp.library.workers.podcast.SubscribingPodcastWorker;
import de.pelrivo.webapp.library.workers.podcast.UnsubscribingPodcastWorker;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to handle Workers which are meant to run in the background without the web-view
 * even being Active.
 */

public class KonsoleWorkManager {

    public static final String CONFIGURATION_KEY_APP_SECRET = "as";

    private static final String TAG = "KonsoleWorkManager";


    private static KonsoleWorkManager instance;

    /**
     * Subscribe and unsubscribe work names share this prefix, so both kinds of work for one
     * podcast compete for a single unique-work slot.
     */
    public static final String SUBSCRIPTION_CONSTANT = "SUBSCRIPTION_";

    public static final String SUBSCRIBE_KEY_PUSH_KEY = "pk";

    public static final String SUBSCRIBE_KEY_DEVICE_KEY = "dk";

    public static final String SUBSCRIBE_KEY_PODCAST_ID = "podcastId";


    /**
     * Created on the first call and returned for all later ones.
     */
    public static KonsoleWorkManager getInstance() {
        if (instance == null) {
            instance = new KonsoleWorkManager();
        }
        return instance;
    }

    public void init() {
    }

    /**
     * @param requestData this map contains the data that the method assumes are required to make the request to the server.
     */
    public void addSubscribePodcastWorker(Context context, Map<String, String> requestData) {
        Log.d(TAG, "addSubscribePodcastWorker :: "+requestData);
        // put the keys into an array for the worker
        Set<String> mapKeys = requestData.keySet();
        // Every entry becomes a string input, and request_keys lists the names so the worker can
        // read them all back.
        Data.Builder builder = new Data.Builder();
        for (String key : mapKeys) {
            builder.putString(key, requestData.get(key));
        }
        //push the keys into the worker data as well
        builder.putStringArray("request_keys", mapKeys.toArray(new String[0]));

        // Work waits for a network connection, and battery level or charging never hold it back.
        // On retry, linear backoff waits 300, 600, 900 seconds and so on.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .build();
        // build the request
        OneTimeWorkRequest podcastWorkRequest = new OneTimeWorkRequest.Builder(SubscribingPodcastWorker.class)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        300,
                        TimeUnit.SECONDS
                ).addTag(SubscribingPodcastWorker.TAG)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();
        // the re register always the same worker for every podcast
        String uniqueWorkName = SUBSCRIPTION_CONSTANT + requestData.get(KonsoleWorkManager.SUBSCRIBE_KEY_PODCAST_ID);


        // REPLACE cancels any queued or running work of the same name, so the latest subscribe or
        // unsubscribe for a podcast wins. Without a podcastId the name is "SUBSCRIPTION_null",
        // which all such requests share.
        WorkManager.getInstance(context).enqueueUniqueWork(
                uniqueWorkName,
                ExistingWorkPolicy.REPLACE,
                podcastWorkRequest
        );
        // This UUID identifies the request for status lookups in WorkManager.
        Log.i(TAG, "Enqueued Subscribe WorkRequest :: Work UUID :: " + podcastWorkRequest.getId());
    }

    /**
     * @param requestData this map contains the data that the method assumes are required to make the request to the server.
     */
    public void addUnsubscribePodcastWorker(Context context, Map<String, String> requestData) {
        Log.d(TAG, "addUnsubscribePodcastWorker :: "+requestData);

        // put the keys into an array for the worker
        Set<String> mapKeys = requestData.keySet();
        Data.Builder builder = new Data.Builder();
        for (String key : mapKeys) {
            builder.putString(key, requestData.get(key));
        }
        //push the keys into the worker data as well
        builder.putStringArray("request_keys", mapKeys.toArray(new String[0]));
        // Same constraints and 300-second linear backoff as subscribing.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)

                .build();
        // Preparing the worker for "Unsubscribing the user from a specific podcast"
        OneTimeWorkRequest podcastWorkRequest = new OneTimeWorkRequest.Builder(UnsubscribingPodcastWorker.class)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        300,
                        TimeUnit.SECONDS
                ).addTag(UnsubscribingPodcastWorker.TAG)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();
        // the re register always the same worker for every podcast
        String uniqueWorkName = SUBSCRIPTION_CONSTANT + requestData.get(KonsoleWorkManager.SUBSCRIBE_KEY_PODCAST_ID);

        // This uses the same name as subscribing for this podcast, so it replaces a pending
        // subscribe and the reverse.
        WorkManager.getInstance(context).enqueueUniqueWork(
                uniqueWorkName,
                ExistingWorkPolicy.REPLACE,
                podcastWorkRequest
        );
        Log.i(TAG, "Enqueued Unsubscribe WorkRequest :: Work UUID :: " + podcastWorkRequest.getId());
    }


}
