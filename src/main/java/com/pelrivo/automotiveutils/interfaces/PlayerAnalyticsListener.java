package com.pelrivo.automotiveutils.interfaces;

import android.os.Bundle;
import android.util.Pair;

/**
 * Player events of the car's playback, each with the channel key and the player's figures.
 */
public interface PlayerAnalyticsListener {
    void onPlayerStartEvent(String channelKey, Bundle extras);

    void onPlayerPauseEvent(String channelKey, Bundle extras);

    void onPlayerStopEvent(String channelKey, Bundle extras);

    void onPlayerBufferEvent(String channelKey, Bundle extras);

    void onPlayerEndedEvent(String channelKey, Bundle extras);

    void onPlayerSeekEvent(String channelKey, long position, Bundle extras);

    void onPlayerErrorEvent(String channelKey, String message, Bundle extras);

    /** titleAndUrl: the ICY title and URL. */
    void onPlayerMetadataEvent(String channelKey, Pair<String, String> titleAndUrl, Bundle extras);
}
