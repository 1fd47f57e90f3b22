/*
 * Builds a Retrofit client for SubscribingPodcastInterface whose base URL is the console_url
 * string resource formatted with the app id, with Gson converting request and response bodies.
 */
package de.pelrivo.webapp.library.web.retrofit.podcast;

import android.content.Context;

import com.pelrivo.breakingpush.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PodcastInterfaceBuilder {

    /**
     * Subscribing interface
     *
     * @param context Context
     * @param appId   String
     * @return Interface
     */
    public static SubscribingPodcastInterface buildSubscribingPodcastInterface(Context context, String appId) {

        // Retrofit requires the formatted base URL to end in a slash; otherwise baseUrl throws
        // IllegalArgumentException.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.console_url, appId))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(SubscribingPodcastInterface.class);
    }
}
