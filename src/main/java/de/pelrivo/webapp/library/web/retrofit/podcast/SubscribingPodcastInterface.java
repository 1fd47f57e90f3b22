package de.pelrivo.webapp.library.web.retrofit.podcast;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The console's podcast subscription API; the body carries the worker's request data (device key
 * and podcast id).
 */
public interface SubscribingPodcastInterface {
    @POST("podcast/subscribe")
    Call<ResponseBody> subscribe(@Body Map<String, String> request);

    @POST("podcast/unsubscribe")
    Call<ResponseBody> unsubscribe(@Body Map<String, String> request);
}
