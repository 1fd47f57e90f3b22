/*
 * Runs on WorkManager's background thread. doWork builds the podcast API for the app id and turns
 * the input Data into a request map. createCall then picks the endpoint, and send executes the
 * call synchronously. Subclasses change only createCall, so building the request and handling
 * retries stay shared.
 */
package de.pelrivo.webapp.library.workers.podcast;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.web.retrofit.podcast.PodcastInterfaceBuilder;
import de.pelrivo.webapp.library.web.retrofit.podcast.SubscribingPodcastInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Subscribes the device to a podcast at the console; a failed request is retried with the work
 * request's backoff.
 */
public class SubscribingPodcastWorker extends Worker {
    public static final String TAG = "SubscribingPodcastWorker";

    public SubscribingPodcastWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        SubscribingPodcastInterface api = PodcastInterfaceBuilder.buildSubscribingPodcastInterface(getApplicationContext(), Application.getInstance().getApplicationID());
        return send(getClass().getSimpleName(), createCall(api, requestData(getInputData())));
    }

    /**
     * The one hook a subclass overrides to choose the endpoint.
     */
    protected Call<ResponseBody> createCall(SubscribingPodcastInterface api, Map<String, String> request) {
        return api.subscribe(request);
    }

    /** The entries KonsoleWorkManager put in, named by "request_keys". */
    static Map<String, String> requestData(Data input) {
        Map<String, String> request = new HashMap<>();
        // With request_keys [a, b] the map gets entries a and b. A missing array gives an empty
        // map, and a listed key with no value maps to null.
        String[] keys = input.getStringArray("request_keys");
        if (keys != null) {
            for (String key : keys) {
                request.put(key, input.getString(key));
            }
        }
        return request;
    }

    /**
     * tag is the calling worker's class name, so each subclass logs under its own name.
     */
    static Result send(String tag, Call<ResponseBody> call) {
        try {
            Response<ResponseBody> response = call.execute();
            // isSuccessful covers HTTP 200 to 299; any other code is logged and retried.
            if (response.isSuccessful()) {
                return Result.success();
            }
            Log.e(tag, "podcast request failed with HTTP " + response.code());
        } catch (IOException e) {
            Log.e(tag, "podcast request failed", e);
        }
        // Also reached after an IOException; WorkManager runs the work again after the request's
        // backoff delay.
        return Result.retry();
    }
}
