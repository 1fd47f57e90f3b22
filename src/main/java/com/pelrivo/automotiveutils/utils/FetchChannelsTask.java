/*
 * Loads a channel list off the main thread and delivers it both to a media browser result and to a
 * results listener. doInBackground runs getChannels, which either asks the KonsoleAutoInterface
 * directly when no endpoint URL is configured, or requests the URL and maps the JSON body into
 * ChannelModel objects. onPostExecute then turns the models into MediaItems through
 * createChildrenListing and reports them. Whether mChannel is null decides throughout whether
 * top-level channels or the sub-channels of one parent are fetched and which callbacks fire.
 */
package com.pelrivo.automotiveutils.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrivo.automotiveutils.interfaces.FetchResultsListener;
import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.models.StreamChannel;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches Channels from data source
 */
public class FetchChannelsTask extends AsyncTask<String, Void, List<ChannelModel>> {
    private static final String TAG = FetchChannelsTask.class.getSimpleName();
    private final Context mContext;
    /**
     * Parent channel whose sub-channels are fetched; null means the top-level listing, and it
     * selects both the data-source call and the listener callback.
     */
    private final ChannelModel mChannel;
    private final KonsoleAutoInterface konsoleAutoInterface;
    /**
     * In onPostExecute sendResult is called once on either branch, with null when no channels were
     * found.
     */
    private final MediaBrowserServiceCompat.Result mediaBrowserResult;
    private final FetchResultsListener resultsListener;
    private final OkHttpClient okHttpClient;

    /**
     * Leaves mChannel null, so this task fetches the top-level channel list.
     */
    public FetchChannelsTask(Context context, KonsoleAutoInterface konsoleAutoInterface, MediaBrowserServiceCompat.Result mediaBrowserResult) {
        this(context, konsoleAutoInterface, mediaBrowserResult, null);
    }

    public FetchChannelsTask(Context context, KonsoleAutoInterface konsoleAutoInterface, MediaBrowserServiceCompat.Result mediaBrowserResult, ChannelModel channel) {
        this.mContext = context;
        this.konsoleAutoInterface = konsoleAutoInterface;
        this.mediaBrowserResult = mediaBrowserResult;
        // The context must implement FetchResultsListener; otherwise this cast throws
        // ClassCastException when the task is constructed.
        this.resultsListener = (FetchResultsListener) context;
        this.mChannel = channel;
        // Each task builds its own client with 3 s connect and read timeouts and a 5 s write
        // timeout, so a slow endpoint fails fast and yields null.
        this.okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(5000, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    protected List<ChannelModel> doInBackground(String... value) {
        return getChannels(mContext, konsoleAutoInterface);
    }

    @Override
    protected void onPostExecute(final List<ChannelModel> channelModels) {
        super.onPostExecute(channelModels);

        List<MediaBrowserCompat.MediaItem> channelItems = new ArrayList<>();

        // A null list and an empty list are both treated as a failed fetch.
        if (channelModels != null && channelModels.size() > 0) {
            channelItems.addAll(createChildrenListing(mContext, konsoleAutoInterface, channelModels));
            // The listener is notified before the browser result is sent.
            if (mChannel == null) {
                resultsListener.onChannelsFetched(channelModels);
            } else {
                resultsListener.onSubChannelsFetched(mChannel.channelId, channelModels);
            }
            mediaBrowserResult.sendResult(channelItems);
        } else {
            // Only a failed top-level fetch calls onChannelsFetchError; a failed sub-channel fetch
            // sends null to the browser without telling the listener.
            mediaBrowserResult.sendResult(null);
            if (mChannel == null) {
                resultsListener.onChannelsFetchError();
            }
        }
    }

    /**
     * Returns null for a non-success status, an empty body, an empty "data" array or an IO or JSON
     * error, but an empty list when the object has no "data" key. For example the body {"foo":1}
     * yields an empty list, which onPostExecute handles as failure.
     */
    private List<ChannelModel> getChannels(final Context context, KonsoleAutoInterface konsoleAutoInterface) {
        Log.d(TAG, "getStreamChannels");

        // gather channels from endpoint
        String url = konsoleAutoInterface.getUrlForStreamChannels(context);

        //if we dont have a channel url, we expect data from dynamic or static source
        if (StringUtils.isEmpty(url)) {
            // Without an endpoint URL the interface itself supplies top-level channels or the
            // children of mChannel.
            if (mChannel == null) {
                return konsoleAutoInterface.getStreamChannels(context);
            } else {
                return konsoleAutoInterface.getSubChannels(context, mChannel);
            }
        } else {

            // request the endpoint and map the response body
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // try-with-resources closes the response on every path out of this block.
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String json = response.body().string();

                    if (StringUtils.isEmpty(json)) {
                        return null;
                    }

                    List<ChannelModel> result = new ArrayList<>();

                    // The interface may parse the body itself, bypassing the "data" array format
                    // below.
                    if (konsoleAutoInterface.needCustomSerializationForChannels()) {
                        result.addAll(konsoleAutoInterface.getChannelsFromResponse(json));
                    } else {
                        // Default format is an object whose "data" array holds StreamChannel
                        // entries; the TypeToken keeps the generic element type for Gson.
                        JSONObject object = new JSONObject(json);
                        if (object.has("data")) {
                            JSONArray jsonArray = object.getJSONArray("data");
                            if (jsonArray.length() > 0) {
                                Gson gson = new Gson();
                                Type type = new TypeToken<List<StreamChannel>>() {
                                }.getType();
                                List<StreamChannel> streamChannels = gson.fromJson(jsonArray.toString(), type);

                                for (StreamChannel channel : streamChannels) {
                                    ChannelModel channelModel = new ChannelModel();
                                    // The same k1 value is used as both channelId and channelKey,
                                    // and channelId later becomes the MediaItem media id.
                                    channelModel.channelId = channel.k1;
                                    channelModel.channelKey = channel.k1;
                                    channelModel.name = channel.d.name;
                                    channelModel.shortDesc = channel.d.kurz;
                                    channelModel.streamUrl = channel.d.mp3hq;
                                    channelModel.coverUrl = channel.d.picplayer;
                                    // Endpoint channels are never browsable, so
                                    // createChildrenListing flags them FLAG_PLAYABLE.
                                    channelModel.isBrowsable = false;
                                    result.add(channelModel);
                                }
                            } else {
                                return null;
                            }
                        }
                    }

                    return result;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Builds one MediaItem per model in list order; title and subtitle are set only when
     * non-empty.
     */
    private List<MediaBrowserCompat.MediaItem> createChildrenListing(final Context context, final KonsoleAutoInterface konsoleAutoInterface, final List<ChannelModel> channelModels) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        for (ChannelModel channelModel : channelModels) {
            //  possible child node
            MediaDescriptionCompat.Builder channelBuilder = new MediaDescriptionCompat.Builder()
                    .setMediaId(channelModel.channelId);

            //channel name
            if (StringUtils.isNotEmpty(channelModel.name)) {
                channelBuilder.setTitle(channelModel.name);
            }

            // short channel description
            if (StringUtils.isNotEmpty(channelModel.shortDesc)) {
                channelBuilder.setSubtitle(channelModel.shortDesc);
            }

            // cover / logo uri, falls back to a bitmap when the uri is empty
            Uri channelLogoUri = konsoleAutoInterface.getIconUriForChannel(context, channelModel);
            // Uri.EMPTY from the interface means no logo URI, and a bitmap from the interface is
            // used instead.
            if (channelLogoUri.equals(Uri.EMPTY)) {
                channelBuilder.setIconBitmap(konsoleAutoInterface.getBitmapForChannel(context, channelModel));
            } else {
                channelBuilder.setIconUri(channelLogoUri);
            }

            //build
            int flag = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;

            if (channelModel.isBrowsable) {
                // if the child node has a list of playable items too, set the needed extra-values to the bundles
                Bundle bundle = new Bundle();

                // A style of 0 means unset, and the defaults 1 and 2 are written for browsable and
                // playable children; any other value is written to both hints.
                if (channelModel.subChannelsContentStyle == 0) {
                    bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
                    bundle.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2);
                } else {
                    bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", channelModel.subChannelsContentStyle);
                    bundle.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", channelModel.subChannelsContentStyle);
                }


                channelBuilder.setExtras(bundle);
            } else {
                flag = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
            }

            MediaDescriptionCompat channelMedia = channelBuilder.build();
            MediaBrowserCompat.MediaItem channelMediaItem = new MediaBrowserCompat.MediaItem(channelMedia, flag);
            mediaItems.add(channelMediaItem);


        }

        return mediaItems;
    }
}
