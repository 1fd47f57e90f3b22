package com.pelrivo.automotiveutils.interfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.pelrivo.automotiveutils.models.ChannelModel;

import java.util.List;
import java.util.Map;

/**
 * The app's side of Android Auto, implemented by its Application: where the channels come from
 * (an endpoint, or the app's own list), the song-info URL and the channels' icons.
 */
public interface KonsoleAutoInterface {
    /** An endpoint that lists the channels; null or empty means the app lists them itself. */
    String getUrlForStreamChannels(Context context);

    boolean needCustomSerializationForChannels();

    List<ChannelModel> getChannelsFromResponse(String response);

    List<ChannelModel> getStreamChannels(Context context);

    /** The channels under a browsable channel: its own sub-channels. */
    default List<ChannelModel> getSubChannels(Context context, ChannelModel channel) {
        return channel.subChannels;
    }

    String getSongInfoURLWithQueryParams(Context context, Map<String, String> params);

    /** Uri.EMPTY when getBitmapForChannel gives the icon. */
    Uri getIconUriForChannel(Context context, ChannelModel channel);

    Bitmap getBitmapForChannel(Context context, ChannelModel channel);
}
