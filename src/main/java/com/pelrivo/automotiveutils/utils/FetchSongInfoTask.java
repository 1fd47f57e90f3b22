/*
 * Looks up now-playing metadata for a channel in the background and reports title, artist and
 * cover URL to the results listener. getStreamInfo fills a parameter map from a copy of the
 * channel and the known title and artist, asks the KonsoleAutoInterface to turn it into a URL,
 * then requests it and reads three string fields. Server values replace the known title and artist
 * only when they are non-empty strings. onPostExecute forwards a result only when one was
 * produced, so failures stay silent.
 */
package com.pelrivo.automotiveutils.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.pelrivo.automotiveutils.interfaces.FetchResultsListener;
import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches Title, Artist and Cover Url of current track from the song info endpoint.
 */
public class FetchSongInfoTask extends AsyncTask<String, Void, Map<String, String>> {
    private static final String TAG = FetchSongInfoTask.class.getSimpleName();
    private final Context mContext;
    private final KonsoleAutoInterface konsoleAutoInterface;
    private final FetchResultsListener resultsListener;
    private final OkHttpClient okHttpClient;
    /**
     * Built with ChannelModel's copy constructor, so the task reads its own instance rather than
     * the caller's.
     */
    private final ChannelModel currentChannel;
    /**
     * first is the known title and second the known artist; both serve as query values and as
     * fallbacks.
     */
    private final Pair<String, String> titleArtistPair;

    public FetchSongInfoTask(Context context, KonsoleAutoInterface konsoleAutoInterface, Pair<String, String> titleArtistPair, ChannelModel channelModel) {
        this.mContext = context;
        this.konsoleAutoInterface = konsoleAutoInterface;
        // The context must implement FetchResultsListener, or construction throws
        // ClassCastException.
        this.resultsListener = (FetchResultsListener) context;
        this.currentChannel = new ChannelModel(channelModel);
        this.titleArtistPair = titleArtistPair;
        this.okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(5000, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    protected Map<String, String> doInBackground(String... value) {
        return getStreamInfo(mContext, konsoleAutoInterface);
    }

    @Override
    protected void onPostExecute(final Map<String, String> tacResult) {
        super.onPostExecute(tacResult);

        // No callback fires on failure; there is no error path to the listener.
        if (tacResult != null && tacResult.size() > 0) {
            resultsListener.onStreamCoverFetched(tacResult.get("title"), tacResult.get("artist"), tacResult.get("cover"));
        }
    }

    private Map<String, String> getStreamInfo(final Context context, KonsoleAutoInterface konsoleAutoInterface) {
        Log.d(TAG, "getStreamInfo");

        // send request to endpoint and add info to map
        Map<String, String> map = new HashMap<>();
        // These four keys are what the interface can place into the song-info URL.
        map.put("channelId", currentChannel.channelId);
        map.put("channelKey", currentChannel.channelKey);
        map.put("title", titleArtistPair.first);
        map.put("artist", titleArtistPair.second);

        String url = konsoleAutoInterface.getSongInfoURLWithQueryParams(context, map);

        // An empty URL means no song-info endpoint, and the task ends without any callback.
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        Request request = new Request.Builder()
                .url(url)
                .build();

        try {
            Response response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                String json = response.body().string();

                if (StringUtils.isEmpty(json)) {
                    return null;
                }

                JSONObject jsonObject = new JSONObject(json);

                Map<String, String> songInfoMap = new HashMap<>();
                // A field is taken only when present and a JSON string; "title": 42 or "title":
                // null falls back to the known title.
                String songTitle = jsonObject.has("title") && (jsonObject.get("title") instanceof String) ? jsonObject.getString("title") : null;
                // For example {"title":"","artist":"X"} reports the known title with artist X.
                songInfoMap.put("title", StringUtils.isEmpty(songTitle) ? titleArtistPair.first : songTitle);
                String songArtist = jsonObject.has("artist") && (jsonObject.get("artist") instanceof String) ? jsonObject.getString("artist") : null;
                songInfoMap.put("artist", StringUtils.isEmpty(songArtist) ? titleArtistPair.second : songArtist);
                String coverUrl = jsonObject.has("cover") && (jsonObject.get("cover") instanceof String) ? jsonObject.getString("cover") : null;
                // The cover has no fallback and stays null when absent.
                songInfoMap.put("cover", coverUrl);

                // The map always holds three keys, so onPostExecute's size check passes whenever
                // the request succeeds.
                return songInfoMap;
            }
            response.body().close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }
}
