/*
 * Reuses the subscribing worker's doWork, request map and retry handling, and changes only the
 * endpoint, through createCall.
 */
package de.pelrivo.webapp.library.workers.podcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import de.pelrivo.webapp.library.web.retrofit.podcast.SubscribingPodcastInterface;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * Unsubscribes the device from a podcast at the console, retried like subscribing.
 */
public class UnsubscribingPodcastWorker extends SubscribingPodcastWorker {
    /**
     * Static fields aren't overridden, so SubscribingPodcastWorker.TAG keeps its own value next to
     * this one.
     */
    public static final String TAG = "UnsubscribingPodcastWorker";

    public UnsubscribingPodcastWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    protected Call<ResponseBody> createCall(SubscribingPodcastInterface api, Map<String, String> request) {
        return api.unsubscribe(request);
    }
}
