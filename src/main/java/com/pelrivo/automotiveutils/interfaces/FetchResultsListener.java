/*
 * Callbacks for asynchronous fetches. A channel list arrives either at the top level or under its
 * parentId, and any channel failure comes through one error method. Cover lookups report their
 * title and artist on both success and failure.
 */
package com.pelrivo.automotiveutils.interfaces;

import com.pelrivo.automotiveutils.models.ChannelModel;

import java.util.List;

/**
 * What the channel and song-info fetch tasks report.
 */
public interface FetchResultsListener {
    void onChannelsFetched(List<ChannelModel> channels);

    void onSubChannelsFetched(String parentId, List<ChannelModel> subChannels);

    void onChannelsFetchError();

    void onStreamCoverFetched(String streamTitle, String streamArtist, String streamCoverUrl);

    void onStreamCoverFetchError(String streamTitle, String streamArtist);
}
