package com.pelrivo.automotiveutils.models;

import java.io.Serializable;
import java.util.List;

/**
 * A channel the car lists: playable (a stream) or browsable (with sub-channels).
 */
public class ChannelModel implements Serializable {
    public String channelId;
    public String channelKey;
    public String name;
    public String shortDesc;
    public String streamUrl;
    public String coverUrl;
    public boolean isBrowsable;
    public boolean fetchIcyMetadata;
    public List<ChannelModel> subChannels;
    /** Content style hint of the sub-channels; 0 leaves the default. */
    public int subChannelsContentStyle;

    public ChannelModel() {
    }

    public ChannelModel(ChannelModel other) {
        channelId = other.channelId;
        channelKey = other.channelKey;
        name = other.name;
        shortDesc = other.shortDesc;
        streamUrl = other.streamUrl;
        coverUrl = other.coverUrl;
        isBrowsable = other.isBrowsable;
        fetchIcyMetadata = other.fetchIcyMetadata;
        subChannels = other.subChannels;
        subChannelsContentStyle = other.subChannelsContentStyle;
    }
}
