/*
 * Serves a browsable tree of channels to media-browser clients and plays the chosen channel's
 * stream through a single ExoPlayer, mirroring the player's state into a MediaSessionCompat.
 * Channel data comes from the application context, which must implement KonsoleAutoInterface;
 * fetch tasks report back through onChannelsFetched and onSubChannelsFetched, which refill
 * channelsMap, the id lookup that every play, search and skip request goes through. Session
 * callbacks drive playStream, pauseStream, resumeStream and stopStream. Player events return
 * through reportPlayerStateChange into setMediaSessionPlaybackState and optional analytics. ICY
 * metadata, or a repeating handler message for channels without it, starts song-info lookups whose
 * results become session metadata, and a network receiver arms a single replay after a connection
 * drop. Settings live in one static KonsoleAutoConfig that every instance and the load error
 * policy read.
 */
package com.pelrivo.automotiveutils.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.pelrivo.automotiveutils.R;
import com.pelrivo.automotiveutils.interfaces.FetchResultsListener;
import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.interfaces.PlayerAnalyticsListener;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.utils.FetchChannelsTask;
import com.pelrivo.automotiveutils.utils.FetchSongInfoTask;
import com.pelrivo.automotiveutils.utils.SearchUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Listens to its own player's events and metadata, and passes itself as the first argument to the
 * fetch tasks it starts so their results come back through the FetchResultsListener methods.
 */
public class KonsoleAutoService extends MediaBrowserServiceCompat
        implements Player.EventListener, MetadataOutput, FetchResultsListener {

    private static final String TAG = "KonsoleAutoService";
    /**
     * Returned for normal browsing; onLoadChildren compares parentId with this exact string to
     * start the top-level channel fetch.
     */
    private static final String MEDIA_BROWSER_ROOT_ID = "/";
    /**
     * Returned when the client asks for the recent root; onLoadChildren does not match it to the
     * root id, and unless some channel has this id the map lookup finds nothing, so the client
     * gets an empty list.
     */
    private static final String EMPTY_BROWSER_ROOT_ID = "@empty@";
    /**
     * Custom action ids published by setMediaSessionPlaybackState and matched case-insensitively
     * in onCustomAction.
     */
    private static final String AUTO_REWIND_ACTION = "rewind";
    private static final String AUTO_FAST_FORWARD_ACTION = "fast_forward";
    /**
     * Compared with the configured increments when choosing rewind and forward icons: equal
     * increments of 10000 ms get the 10-second drawables.
     */
    private static final int DEFAULT_10SEC_MS = 10000; // the number fast forward (10s)
    /**
     * Equal increments of 30000 ms get the 30-second drawables; any other value keeps the generic
     * icons.
     */
    private static final int DEFAULT_30SEC_MS = 30000; // the number fast forward (30s)
    private static final int DEFAULT_RETRY_COUNT = 5;
    /**
     * Three seconds, which is 3000 ms; KonsoleAutoConfig.Builder also falls back to this value
     * when the requested delay is 500 ms or less.
     */
    private static final long DEFAULT_RETRY_DELAY = DateUtils.SECOND_IN_MILLIS * 3;
    private static final boolean DEFAULT_RETRY_WHEN_NETWORK_RESTORED = true;
    /**
     * Also serves as the fallback the builder uses for a fast-forward increment of zero or less.
     */
    public static final int DEFAULT_FAST_FORWARD_MS = DEFAULT_10SEC_MS;
    public static final int DEFAULT_REWIND_MS = DEFAULT_10SEC_MS;
    /**
     * Last known position in milliseconds. Play, search and skip requests set it to -1; pause,
     * stop and seeks store the player's position. The network replay seeks to it only when it is
     * above zero, STATE_IDLE analytics report it, and a BUFFERING state keeps the seek actions
     * only while it is above zero.
     */
    private long playbackPosition;

    // Content style constants
    public static final int CONTENT_STYLE_DEFAULT = 0;
    /**
     * The value onGetRoot uses for both root hints; with channel.subChannelsContentStyle at 0 a
     * browsable channel asks for this style for browsable children and CONTENT_STYLE_GRID for
     * playable ones.
     */
    public static final int CONTENT_STYLE_LIST = 1;
    public static final int CONTENT_STYLE_GRID = 2;
    public static final int CONTENT_STYLE_LIST_WITH_MARGIN = 3;
    public static final int CONTENT_STYLE_GRID_WITH_MARGIN = 4;
    /**
     * Extra keys read by the browsing client: the two hint keys take one of the style values
     * above, and the two flag keys take booleans.
     */
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    public static final String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
    public static final String MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED";

    /**
     * Every fetched channel, nested subchannels included, keyed by channelId in insertion order. A
     * top-level fetch or a fetch error clears it, while a subchannel fetch only adds to it, so ids
     * from earlier levels stay playable.
     */
    private Map<String, ChannelModel> channelsMap;
    private MediaSessionCompat mediaSession;
    private SimpleExoPlayer player = null;
    /**
     * Passed to the player in createPlayer with handleAudioFocus set to true, so the player itself
     * requests and reacts to audio focus for music playback.
     */
    private final AudioAttributes audioAttributes =
            new AudioAttributes.Builder()
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build();
    /**
     * The channel list last delivered to a browsing client; onPlayFromMediaId turns it into the
     * session queue through playStream with createQueue set.
     */
    private List<ChannelModel> currentChannelsList = new ArrayList<>();
    /**
     * Set by playStream before the player is prepared and cleared again if preparation fails;
     * metadata, analytics and queue-position lookups all read it.
     */
    private ChannelModel currentPlayingChannel = null;

    /**
     * Runs SongInfoTaskCallback; only messages with what set to 0 are ever sent, so
     * removeMessages(0) cancels the pending song-info poll.
     */
    private Handler songInfoHandler = null;
    private NetworkConnectionReceiver connectionReceiver = null;
    /**
     * The queue published to the session. createPlayQueueItemsList gives its items ids 0, 1, 2 in
     * list order, so a queue id doubles as an index into this list.
     */
    private final List<MediaSessionCompat.QueueItem> queueItemList = new ArrayList<>();
    /**
     * Set by the receiver when connectivity drops while the player is playing; the next
     * onPlayerError turns it into a pending replay.
     */
    private boolean networkConnectionDroppedDuringPlayback = false;
    /**
     * Armed by onPlayerError when retryWhenNetworkRestored is on; the receiver consumes it on the
     * next broadcast that reports a network, and any user-started play, skip or search disarms it.
     */
    private boolean needToRetryPlaybackWhenNetworkRestored = false;
    /**
     * First song-info poll two seconds after playback starts, then every twenty seconds while the
     * channel does not supply ICY metadata.
     */
    private static final long SONG_INFO_HANDLER_FIRST_START_DELAY = DateUtils.SECOND_IN_MILLIS * 2;
    private static final long SONG_INFO_HANDLER_UPDATE_DELAY = DateUtils.SECOND_IN_MILLIS * 20;

    /**
     * Reused for every analytics event; listeners always get a new Bundle copied from it, so later
     * puts into this one do not change bundles already handed out.
     */
    private final Bundle analyticsExtras = new Bundle();

    // Our options that set by client.
    private static KonsoleAutoConfig mKonsoleAutoConfig = new KonsoleAutoConfig();

    @Override
    public void onCreate() {
        // The session is created and given its callback before the player exists;
        // setMediaSessionPlaybackState checks for a null player in the paths that STATE_NONE
        // reaches.
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Create a MediaSessionCompat
        channelsMap = new LinkedHashMap<>();
        currentChannelsList = new ArrayList<>();
        currentPlayingChannel = null;
        mediaSession = new MediaSessionCompat(this, TAG);
        // Set the session's token so that client activities can communicate with it.
        setSessionToken(mediaSession.getSessionToken());

        // set MediaSession callback
        mediaSession.setCallback(mediaSessionCallback);
        // Publishes an initial state, with no position and no queue, so clients see a defined
        // state before anything plays.
        setMediaSessionPlaybackState(PlaybackStateCompat.STATE_NONE);

        // Initialize the media player
        createPlayer();
        // Register the network connection receiver
        connectionReceiver = new NetworkConnectionReceiver();
        // Listens for connectivity changes for the whole service lifetime; onDestroy unregisters
        // the receiver.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, filter);
        // Create the song info handler
        songInfoHandler = new Handler(new SongInfoTaskCallback());
        // Prepare the analytics extras
        analyticsExtras.clear();
    }

    /**
     * A null config restores the defaults. The new object is used from the next read onward,
     * including by a player that is already running, since the error policy reads the static field
     * on every call.
     */
    public static void setConfig(KonsoleAutoConfig config) {
        mKonsoleAutoConfig = (config == null) ? new KonsoleAutoConfig() : config;
    }

    /**
     * Every root carries the same extras: content styles supported, search and recent flags off,
     * and list style for both browsable and playable items.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName,
                                 int clientUid,
                                 @Nullable Bundle rootHints) {

        Log.d(TAG, "onGetRoot :: " + rootHints);

        Bundle extras = new Bundle();
        extras.putBoolean(CONTENT_STYLE_SUPPORTED, true);
        extras.putBoolean(MEDIA_SEARCH_SUPPORTED, false);
        extras.putBoolean(BrowserRoot.EXTRA_RECENT, false);
        extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST);
        extras.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_LIST);

        // Only a client that explicitly sets EXTRA_RECENT in its hints gets the empty root;
        // missing hints get the normal one.
        if (rootHints != null && rootHints.getBoolean(BrowserRoot.EXTRA_RECENT)) {
            // Recommended root
            return new BrowserRoot(EMPTY_BROWSER_ROOT_ID, extras);
        } else {
            return new BrowserRoot(MEDIA_BROWSER_ROOT_ID, extras);
        }

    }

    /**
     * Answers a browse request in one of four ways: null when the application context does not
     * implement KonsoleAutoInterface, an async fetch for the root, an async subchannel fetch or an
     * immediate listing for a browsable channel, and an empty list for anything else, including
     * playable or unknown ids.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "onLoadChildren :: " + parentId);

        Context ctx = getApplicationContext();
        if (!(ctx instanceof KonsoleAutoInterface)) {
            result.sendResult(null);
            return;
        }

        KonsoleAutoInterface konsoleAutoInterface = (KonsoleAutoInterface) ctx;
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        if (StringUtils.equals(parentId, MEDIA_BROWSER_ROOT_ID)) {
            // Detaching lets this method return before a result exists; the fetch task receives
            // the result object and sends the listing when it finishes.
            result.detach();
            new FetchChannelsTask(this, konsoleAutoInterface, result)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ChannelModel channelModel = channelsMap.get(parentId);
            if (channelModel != null && channelModel.isBrowsable) {
                // Only a browsable channel with no cached subchannels triggers a fetch; once
                // subchannels are in the model the listing is built locally.
                if (channelModel.subChannels == null || channelModel.subChannels.size() <= 0) {
                    result.detach();
                    new FetchChannelsTask(this, konsoleAutoInterface, result, channelModel)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mediaItems.addAll(createChildrenListing(this, konsoleAutoInterface, channelModel.subChannels));
                    // Records this level as the list a later onPlayFromMediaId turns into the
                    // queue, matching what onSubChannelsFetched records after a fetch.
                    currentChannelsList = new ArrayList<>(channelModel.subChannels);
                    result.sendResult(mediaItems);
                }
            } else {
                result.sendResult(mediaItems);
            }
        }
    }

    /**
     * Turns each channel into a MediaItem flagged browsable or playable from isBrowsable; the
     * description, including any style hints, comes from getMediaDescriptionForChannel.
     */
    private List<MediaBrowserCompat.MediaItem> createChildrenListing(Context context, KonsoleAutoInterface konsoleAutoInterface, List<ChannelModel> channels) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // A null or empty list yields an empty listing rather than an error.
        if (channels == null || channels.size() <= 0) {
            return mediaItems;
        }
        for (ChannelModel channel : channels) {
            MediaDescriptionCompat.Builder builder =
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(channel.channelId);
            if (StringUtils.isNotEmpty(channel.name)) {
                builder.setTitle(channel.name);
            }
            if (StringUtils.isNotEmpty(channel.shortDesc)) {
                builder.setSubtitle(channel.shortDesc);
            }
            // The interface signals "no icon URI" with Uri.EMPTY, and in that case a bitmap from
            // the same interface is used instead.
            Uri iconUri = konsoleAutoInterface.getIconUriForChannel(context, channel);
            if (iconUri.equals(Uri.EMPTY)) {
                // Set a default icon
                builder.setIconBitmap(konsoleAutoInterface.getBitmapForChannel(context,
                        channel));
            } else {
                builder.setIconUri(iconUri);
            }
            int type = (channel.isBrowsable) ?
                    MediaBrowserCompat.MediaItem.FLAG_BROWSABLE :
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
            MediaDescriptionCompat description = getMediaDescriptionForChannel(channel, context, konsoleAutoInterface);
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, type));
        }
        return mediaItems;
    }

    /**
     * Builds the description for both the browse listing and the session queue: id, title and
     * subtitle when non-empty, an icon URI or bitmap, and for browsable channels the style hints
     * for their children.
     */
    private MediaDescriptionCompat getMediaDescriptionForChannel(ChannelModel channel, Context context, KonsoleAutoInterface konsoleAutoInterface) {
        MediaDescriptionCompat.Builder builder =
                new MediaDescriptionCompat.Builder()
                        .setMediaId(channel.channelId);
        if (StringUtils.isNotEmpty(channel.name)) {
            builder.setTitle(channel.name);
        }
        if (StringUtils.isNotEmpty(channel.shortDesc)) {
            builder.setSubtitle(channel.shortDesc);
        }

        Uri iconUri = konsoleAutoInterface.getIconUriForChannel(context, channel);
        // Uri.EMPTY means the interface has no URI for this channel, so the bitmap it supplies is
        // embedded instead.
        if (iconUri.equals(Uri.EMPTY)) {
            // Set a default icon
            builder.setIconBitmap(konsoleAutoInterface.getBitmapForChannel(context, channel));
        } else {
            builder.setIconUri(iconUri);
        }

        if (channel.isBrowsable) {
            Bundle hintsBundle = new Bundle();
            // A style of 0 selects the default mix, list for browsable children and grid for
            // playable ones. Any other value, for example 4, is written to both hints, giving grid
            // with margin for every child.
            if (channel.subChannelsContentStyle == 0) {
                hintsBundle.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST);
                hintsBundle.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_GRID);
            } else {
                hintsBundle.putInt(CONTENT_STYLE_BROWSABLE_HINT, channel.subChannelsContentStyle);
                hintsBundle.putInt(CONTENT_STYLE_PLAYABLE_HINT, channel.subChannelsContentStyle);
            }
            builder.setExtras(hintsBundle);
        }

        return builder.build();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tears down in dependency order: receiver first so no connectivity broadcast can restart
     * playback, then the player, then the session, the handler and the cached lists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (connectionReceiver != null) {
            // Only registered in onCreate, so the null check covers onDestroy running without a
            // receiver.
            unregisterReceiver(connectionReceiver);
        }
        connectionReceiver = null;
        // releasePlayer removes this service as listener before stopping, so the stop does not
        // call back into a session that is about to be released.
        releasePlayer();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        mediaSession = null;
        if (songInfoHandler != null) {
            // Cancels any scheduled song-info poll; the handler is then dropped so a later
            // callback cannot schedule another.
            songInfoHandler.removeMessages(0);
            songInfoHandler = null;
        }
        if (queueItemList != null) {
            queueItemList.clear();
        }
        if (currentChannelsList != null) {
            currentChannelsList.clear();
        }
        if (channelsMap != null) {
            channelsMap.clear();
        }
        currentPlayingChannel = null;

        // Clear analytics extras
        analyticsExtras.clear();
    }

    /**
     * Releases the player and session when the app's task is swiped away; the receiver and handler
     * stay registered until onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // release the player and the media session
        releasePlayer();
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = null;
        currentPlayingChannel = null;
    }

    /**
     * An empty or null id returns null without touching the map; otherwise an unknown id also
     * gives null, which callers treat as "do nothing".
     */
    private ChannelModel getChannel(String channelId) {
        if (StringUtils.isEmpty(channelId)) {
            return null;
        }
        return channelsMap.get(channelId);
    }

    /**
     * Wraps around the queue. With three items, position 2 goes to 0 and position 0 goes to 1. It
     * relies on queue ids equalling list indices, and returns null when the current position is
     * -1, which happens with no current channel, a queue of zero or one item, or a channel not in
     * the queue.
     */
    private ChannelModel getNextChannel() {
        int queuePosition = (int) getCurrentPlayingItemQueuePosition();
        if (queuePosition >= 0) {
            if (queuePosition == queueItemList.size() - 1) {
                // If we're at the last item of the queue, go to the first one
                queuePosition = 0;
            } else {
                queuePosition += 1;
            }

            // The channel is resolved through channelsMap, so the result is null if the queued id
            // is no longer in the map.
            MediaSessionCompat.QueueItem nextItem = queueItemList.get(queuePosition);
            if (nextItem != null) {
                String channelId = nextItem.getDescription().getMediaId();
                ChannelModel channelModel = channelsMap.get(channelId);
                return channelModel;
            }
        }
        return null;
    }

    /**
     * Wraps the other way: with three items, position 0 goes to 2 and position 2 goes to 1. It
     * returns null under the same -1 conditions as getNextChannel.
     */
    private ChannelModel getPreviousChannel() {
        int queuePosition = (int) getCurrentPlayingItemQueuePosition();
        if (queuePosition >= 0) {
            if (queuePosition == 0) {
                // If we're at the first item of the queue, go to the last one
                queuePosition = queueItemList.size() - 1;
            } else {
                queuePosition -= 1;
            }

            MediaSessionCompat.QueueItem prevItem = queueItemList.get(queuePosition);
            if (prevItem != null) {
                String channelId = prevItem.getDescription().getMediaId();
                ChannelModel channelModel = channelsMap.get(channelId);
                return channelModel;
            }
        }
        return null;
    }

    /**
     * A top-level result replaces the whole map, rebuilt from this list and every nested
     * subchannel list inside it.
     */
    @Override
    public void onChannelsFetched(List<ChannelModel> channels) {
        channelsMap.clear();
        currentChannelsList = new ArrayList<>(channels);
        createChannelsMap(channelsMap, currentChannelsList);
    }

    @Override
    public void onSubChannelsFetched(String parentId, List<ChannelModel> subChannels) {
        currentChannelsList = new ArrayList<>(subChannels);
        createChannelsMap(channelsMap, currentChannelsList);
    }

    /**
     * Walks the tree depth-first, registering each channel before its own subchannels. A duplicate
     * id overwrites the stored model but keeps its original place in the LinkedHashMap ordering.
     */
    private void createChannelsMap(Map<String, ChannelModel> mapToCreate, List<ChannelModel> channels) {
        for (ChannelModel channel : channels) {
            mapToCreate.put(channel.channelId, channel);
            if (channel.subChannels != null && channel.subChannels.size() > 0) {
                createChannelsMap(mapToCreate, channel.subChannels);
            }
        }
    }

    @Override
    public void onChannelsFetchError() {
        channelsMap.clear();
    }

    @Override
    public void onStreamCoverFetched(String streamTitle, String streamArtist, String streamCoverUrl) {
        if (mediaSession != null && mediaSession.isActive() && player != null) {
            setMediaSessionMetadata(streamTitle,
                    streamArtist,
                    streamCoverUrl,
                    (currentPlayingChannel != null) ? currentPlayingChannel.name : null,
                    player.isCurrentWindowSeekable());
        }
    }

    @Override
    public void onStreamCoverFetchError(String streamTitle, String streamArtist) {
        if (mediaSession != null && mediaSession.isActive() && player != null) {
            setMediaSessionMetadata(streamTitle,
                    streamArtist,
                    (currentPlayingChannel != null) ? currentPlayingChannel.coverUrl : null,
                    (currentPlayingChannel != null) ? currentPlayingChannel.name : null,
                    player.isCurrentWindowSeekable());
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {
        if (metadata.length() > 0) {
            for (int i = 0; i < metadata.length(); i++) {
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof IcyInfo) {
                    // Icy metadata
                    IcyInfo icyInfo = (IcyInfo) entry;
                    Log.d(TAG, "ICY Metadata :: title " + icyInfo.title);
                    if (StringUtils.isEmpty(icyInfo.title)) {
                        return;
                    }
                    Context ctx = getApplicationContext();
                    if (ctx instanceof KonsoleAutoInterface) {
                        KonsoleAutoInterface konsoleAutoInterface = (KonsoleAutoInterface) ctx;
                        // The ICY title is expected as "artist - title"
                        String[] streamArtistTitle = icyInfo.title.trim().split(" - ", 2);
                        if (streamArtistTitle.length < 2) {
                            streamArtistTitle = icyInfo.title.trim().split("-", 2);
                        }
                        if (streamArtistTitle.length > 1) {
                            // The pair is ordered title first, artist second, which is the reverse
                            // of the split order.
                            Pair<String, String> streamInfoPair = new Pair<>(streamArtistTitle[1].trim(), streamArtistTitle[0].trim());
                            new FetchSongInfoTask(this, konsoleAutoInterface, streamInfoPair, currentPlayingChannel)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        // Analytics fire for every non-empty ICY title, even one that could not be
                        // split; the raw title and the ICY URL are sent as a pair.
                        if (mKonsoleAutoConfig.mPlayerAnalyticsListener != null) {
                            long duration = player.getDuration();
                            // A negative duration, which the player reports when it is unknown, is
                            // normalised to -1.
                            analyticsExtras.putLong("duration", (duration >= 0) ? duration : -1L);
                            analyticsExtras.putBoolean("isLive", player.isCurrentWindowLive());
                            analyticsExtras.putLong("position", player.getCurrentPosition());
                            mKonsoleAutoConfig.mPlayerAnalyticsListener.onPlayerMetadataEvent(
                                    currentPlayingChannel.channelKey,
                                    new Pair<>(icyInfo.title, icyInfo.url),
                                    new Bundle(analyticsExtras));
                        }
                    }
                } else if (entry instanceof IcyHeaders) {
                    // Icy headers are ignored
                }
            }
        }
    }

    /**
     * Both player callbacks funnel into one mapping so the session state always reflects the pair
     * of playWhenReady and playback state.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        // Report all the player state changes
        reportPlayerStateChange(getPlayWhenReady(), state);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Report all the player state changes
        reportPlayerStateChange(playWhenReady, getPlaybackState());
    }

    /**
     * Publishes STATE_ERROR and stops song polling. If the receiver had seen the network drop
     * during playback and retries are enabled, it also converts that drop into a pending replay
     * from the current position.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(TAG, "onPlayerError :: " + error.getMessage());

        if (mKonsoleAutoConfig.retryWhenNetworkRestored
                && networkConnectionDroppedDuringPlayback) {
            needToRetryPlaybackWhenNetworkRestored = true;
            networkConnectionDroppedDuringPlayback = false;
            // Saved so the receiver can seek back to this point after restarting the stream,
            // provided the value is above zero.
            playbackPosition = player.getCurrentPosition();
        }
        setMediaSessionPlaybackState(PlaybackStateCompat.STATE_ERROR);
        songInfoHandler.removeMessages(0);

        if (mKonsoleAutoConfig.mPlayerAnalyticsListener != null) {
            long duration = player.getDuration();
            analyticsExtras.putLong("duration", (duration >= 0) ? duration : -1L);
            analyticsExtras.putLong("position", player.getCurrentPosition());
            analyticsExtras.putBoolean("isLive", player.isCurrentWindowLive());
            mKonsoleAutoConfig.mPlayerAnalyticsListener.onPlayerErrorEvent(
                    currentPlayingChannel.channelKey, error.getMessage(), new Bundle(analyticsExtras));
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline,int reason) {

    }

    /**
     * Returns -1 when no player exists; reportPlayerStateChange never reaches its switch in that
     * case because it returns early on a null player.
     */
    private int getPlaybackState() {
        if (player == null) {
            return -1;
        }

        return player.getPlaybackState();
    }

    private boolean getPlayWhenReady() {
        if (player == null) {
            return false;
        }

        return player.getPlayWhenReady();
    }

    /**
     * Maps ExoPlayer states to session states and fires the matching analytics event: IDLE to
     * STOPPED, BUFFERING, READY to PLAYING or PAUSED by playWhenReady, ENDED to STOPPED with
     * auto-advance, and anything else to NONE.
     */
    private void reportPlayerStateChange(boolean playWhenReady,int playbackState) {
        if (player == null) {
            return;
        }

        Log.d(TAG, "onPlayerStateChanged :: " + playbackState + "  -> playWhenReady :: " + playWhenReady);
        switch (playbackState) {
            case Player.STATE_IDLE:
                // An idle state caused by a source error is skipped, so the error state published
                // by onPlayerError is not replaced by STOPPED.
                if (player.getPlayerError() != null && player.getPlayerError().type == ExoPlaybackException.TYPE_SOURCE) {
                    return;
                }
                setMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                if (mKonsoleAutoConfig.mPlayerAnalyticsListener != null) {
                    // Reports the position saved by the last pause, stop or seek rather than the
                    // player's, since the player has already left the item.
                    analyticsExtras.putLong("position", playbackPosition);
                    mKonsoleAutoConfig.mPlayerAnalyticsListener.onPlayerStopEvent(currentPlayingChannel.channelKey,
                            new Bundle(analyticsExtras));
                }
                break;
            case Player.STATE_BUFFERING:
                setMediaSessionPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                if (mKonsoleAutoConfig.mPlayerAnalyticsListener != null) {
                    // Buffering resets the extras to a fresh-start shape: position 0, unknown
                    // duration and not live.
                    analyticsExtras.putString("channelId", currentPlayingChannel.channelId);
                    analyticsExtras.putLong("duration", -1L);
                    analyticsExtras.putLong("position", 0L);
                    analyticsExtras.putBoolean("isLive", false);
                    mKonsoleAutoConfig.mPlayerAnalyticsListener.onPlayerBufferEvent(currentPlayingChannel.channelKey,
                            new Bundle(analyticsExtras));
                }
                break;
            case Player.STATE_READY:
                // The extras are refreshed before the branch so the start and pause events both
                // carry the current duration, position and live flag.
                if (mKonsoleAutoConfig.mPlayerAnalyticsListener != null) {
                    long duration = player.getDuration();
                    analyticsExtras.putLong("duration", (duration >= 0) ? duration : -1L);
                    analyticsExtras.putLong("position", player.getCurrentPosition());
                    analyticsExtras.putBoolean("isLive", player.isCurrentWindowLive());
                }
                if (playWhenReady) {
                    setMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    if (mKonsoleAutoConfig.mPlayerAnalyticsListener != null) {
                        mKonsoleAutoConfig.mPlayerAnalyticsListener.onPlayerStartEvent(currentPlayingChannel.channelKey,
                                new Bundle(analyticsExtras));
                    }
                } else {
                    setMediaSessionPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    if (mKonsoleAutoConfig.mPlayerAnalyticsListener != null) {
                        mKonsoleAutoConfig.mPlayerAnalyticsListener.onPlayerPauseEvent(currentPlayingChannel.channelKey,
                                new Bundle(analyticsExtras));
                    }
                }
                break;
            // Unlike skip-to-next, auto-advance does not wrap. In a three-item queue, ending at
            // index 2 plays nothing more, while ending at index 1 plays the item at index 2
            // without rebuilding the queue.
            case Player.STATE_ENDED:
                setMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                if (mKonsoleAutoConfig.mPlayerAnalyticsListener != null) {
                    analyticsExtras.putLong("position", player.getCurrentPosition());
                    mKonsoleAutoConfig.mPlayerAnalyticsListener.onPlayerEndedEvent(currentPlayingChannel.channelKey,
                            new Bundle(analyticsExtras));
                }
                // Try to play the next item in the queue (if it exists)
                int queueIndex = (int) getCurrentPlayingItemQueuePosition();
                if (queueIndex >= 0 && queueIndex < queueItemList.size() - 1) {
                    MediaSessionCompat.QueueItem nextItem = queueItemList.get(queueIndex + 1);
                    if (nextItem != null) {
                        String channelId = nextItem.getDescription().getMediaId();
                        playStream(channelId, false);
                    }
                }
                break;
            default:
                setMediaSessionPlaybackState(PlaybackStateCompat.STATE_NONE);
                break;
        }
    }

    /**
     * Handles two cases: losing the network while playing sets a flag, and a later broadcast with
     * a network present replays the channel if onPlayerError armed a retry.
     */
    class NetworkConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Log.d(TAG, "onReceive :: " + intent.getAction());
            boolean isNetworkAvailable = isNetworkAvailable(context.getApplicationContext());
            Log.d(TAG, "isNetworkAvailable :: " + isNetworkAvailable);
            // The drop is recorded only if the player was actively playing; a lost network while
            // paused or stopped leaves nothing to retry.
            if (!isNetworkAvailable && player != null && player.isPlaying()) {
                // Network connection issue
                networkConnectionDroppedDuringPlayback = true;
                return;
            }
            // Network connection restored
            if (isNetworkAvailable && needToRetryPlaybackWhenNetworkRestored) {
                // Retry the playback
                needToRetryPlaybackWhenNetworkRestored = false;
                if (player != null && currentPlayingChannel != null) {
                    // playStream re-prepares from the start, and the saved position is applied
                    // only when positive; user-started playback sets -1, so live restarts do not
                    // seek.
                    playStream(currentPlayingChannel.channelId, false);
                    if (playbackPosition > 0) {
                        player.seekTo(playbackPosition);
                    }
                }
            }
        }

    }

    /**
     * Rebuilds the session queue from the given list, skipping nulls and browsable entries.
     * Example: browsable A, playable B and playable C give B id 0 and C id 1, so ids always match
     * list indices. Nothing changes when the application context does not implement
     * KonsoleAutoInterface.
     */
    private void createPlayQueueItemsList(List<ChannelModel> channels) {

        Log.d(TAG, "createPlayQueueItemsList :: Channels Size = " + channels.size());
        Context ctx = getApplicationContext();
        if (!(ctx instanceof KonsoleAutoInterface)) {
            return;
        }

        KonsoleAutoInterface konsoleAutoInterface = (KonsoleAutoInterface) ctx;
        MediaSessionCompat.QueueItem queueItem;
        long queueId = 0;
        queueItemList.clear();
        for (ChannelModel itemChannel : channels) {
            if (itemChannel != null && !itemChannel.isBrowsable) {
                MediaDescriptionCompat description = getMediaDescriptionForChannel(itemChannel, ctx, konsoleAutoInterface);
                queueItem = new MediaSessionCompat.QueueItem(description, queueId);
                queueItemList.add(queueItem);
                queueId++;
            }
        }

        Log.d(TAG, "createPlayQueueItemsList :: Queue Size = " + queueItemList.size());
    }

    /**
     * Finds the current channel's queue id by a case-insensitive id match. It returns -1 for no
     * current channel, a queue of zero or one item, or a channel absent from the queue, which
     * turns off skip actions and the next or previous lookup.
     */
    private long getCurrentPlayingItemQueuePosition() {
        if (currentPlayingChannel == null || queueItemList.size() <= 1) {
            return -1L;
        }
        for (MediaSessionCompat.QueueItem item : queueItemList) {
            if (StringUtils.equalsIgnoreCase(item.getDescription().getMediaId(), currentPlayingChannel.channelId)) {
                return item.getQueueId();
            }
        }
        return -1L;
    }

    /**
     * Example: a three-item queue containing the current channel on a seekable stream gives
     * play/pause, skip to queue item, previous, next, fast forward and rewind. A one-item queue
     * keeps skip to queue item but loses previous and next, because its position is always -1.
     */
    private long getPlaybackActionCapabilities(boolean isSeekable) {
        // Set the allowed actions depending on the queue
        long actions;
        if (queueItemList.size() >= 1) {
            actions = PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
        } else {
            actions = PlaybackStateCompat.ACTION_PLAY_PAUSE;
        }

        int currentQueuePosition = (int) getCurrentPlayingItemQueuePosition();
        if (currentQueuePosition != -1) { // We're using a MediaSession Queue
            // Enable "skip to previous" and "skip to next" controls
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        if (isSeekable) {
            // Enable "fast forward" and "rewind" controls
            actions |= PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND;
        }
        return actions;
    }

    /**
     * Publishes title, artist and album text with one piece of artwork and a duration. The artwork
     * is the given cover URL when non-empty, otherwise the interface's icon URI for the current
     * channel, or its bitmap when that URI is Uri.EMPTY.
     */
    private void setMediaSessionMetadata(String streamTitle, String streamArtist,
                                         String streamCoverUrl, String streamAlbum,
                                         boolean isCurrentWindowSeekable) {
        Log.d(TAG, "setMediaSessionMetadata :: " + streamTitle + " - " + streamArtist);
        if (mediaSession == null || player == null) {
            return;
        }

        Context ctx = getApplicationContext();
        Uri iconUri = null;
        Bitmap icon = null;

        if (StringUtils.isEmpty(streamCoverUrl) && ctx instanceof KonsoleAutoInterface) {

            KonsoleAutoInterface konsoleAutoInterface = (KonsoleAutoInterface) ctx;
            iconUri = konsoleAutoInterface.getIconUriForChannel(getApplicationContext(), currentPlayingChannel);
            if (iconUri.equals(Uri.EMPTY)) {
                // Set a default icon
                icon = konsoleAutoInterface.getBitmapForChannel(ctx, currentPlayingChannel);
            }
        } else {
            iconUri = Uri.parse(streamCoverUrl);
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, streamArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, streamTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, streamTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, streamArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, streamAlbum)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, streamAlbum);
        // The URI is preferred; the bitmap is attached only when no URI string is available.
        if (iconUri != null && StringUtils.isNotEmpty(iconUri.toString())) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUri.toString());
        } else {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon);
        }
        // A real duration is shown only for seekable, non-live content; live or unseekable streams
        // get -1.
        if (isCurrentWindowSeekable && !player.isCurrentWindowLive()) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());
        } else {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L);
        }
        // Create the metadata object
        MediaMetadataCompat metaData = builder.build();
        // Update the media session
        mediaSession.setMetadata(metaData);
    }

    /**
     * Builds and publishes the full session state for a given state code: position, allowed
     * actions, active queue id, optional error text, seek custom actions, the queue itself and,
     * for play or pause, channel metadata.
     */
    private void setMediaSessionPlaybackState(int state) {
        Log.d(TAG, "setMediaSessionPlaybackState :: " + state);
        if (mediaSession == null) {
            return;
        }
        // Position stays unknown except for playing or paused non-live content whose duration the
        // player knows.
        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        if (state == PlaybackStateCompat.STATE_PLAYING ||
                state == PlaybackStateCompat.STATE_PAUSED) {
            // Current playback position
            if (player != null && !player.isCurrentWindowLive() &&
                    player.getDuration() >= 0) {
                position = player.getCurrentPosition();
            }
        }
        boolean isSeekable = false;
        List<PlaybackStateCompat.CustomAction> customActionList = new ArrayList<>();
        // Seek actions are offered while playing or paused, and while buffering only when a saved
        // position above zero exists, for example just after a seek, on seekable non-live content.
        if ((state == PlaybackStateCompat.STATE_PLAYING ||
                (state == PlaybackStateCompat.STATE_PAUSED) || (state == PlaybackStateCompat.STATE_BUFFERING && playbackPosition > 0)) &&
                player != null &&
                player.isCurrentWindowSeekable() &&
                !player.isCurrentWindowLive()) {
            isSeekable = true;
            int drawableFF = R.drawable.ic_forward;
            int drawableRW = R.drawable.ic_rewind;
            // Numbered icons are used only when rewind and fast-forward use the same increment of
            // exactly 10000 or 30000 ms; any other pair keeps the generic drawables.
            if (mKonsoleAutoConfig.rewindIncrementMs == mKonsoleAutoConfig.fastForwardIncrementMs) {
                if (mKonsoleAutoConfig.fastForwardIncrementMs == DEFAULT_10SEC_MS) {
                    drawableFF = R.drawable.ic_forward_10;
                    drawableRW = R.drawable.ic_rewind_10;
                } else if (mKonsoleAutoConfig.fastForwardIncrementMs == DEFAULT_30SEC_MS) {
                    drawableFF = R.drawable.ic_forward_30;
                    drawableRW = R.drawable.ic_rewind_30;
                }
            }
            customActionList.add(new PlaybackStateCompat.CustomAction.Builder(AUTO_REWIND_ACTION,
                    "zur\u00fcck", drawableRW)
                    .build());
            customActionList.add(new PlaybackStateCompat.CustomAction.Builder(AUTO_FAST_FORWARD_ACTION,
                    "vor", drawableFF)
                    .build());
        }
        // Create the PlaybackState object
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setState(state, position, 1F)
                .setActions(getPlaybackActionCapabilities(isSeekable))
                .setActiveQueueItemId(getCurrentPlayingItemQueuePosition());

        // Adds the error message; an HTTP source exception gets an extra line from the
        // no_internet_message resource.
        if (state == PlaybackStateCompat.STATE_ERROR) {
            String errorMessage = getString(R.string.playback_error_message);
            if (player.getPlayerError() != null && player.getPlayerError().type == ExoPlaybackException.TYPE_SOURCE &&
                    player.getPlayerError().getSourceException() instanceof HttpDataSource.HttpDataSourceException) {
                errorMessage += "\n" + getString(R.string.no_internet_message);
            }
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR,
                    errorMessage);
        }
        for (PlaybackStateCompat.CustomAction action : customActionList) {
            builder.addCustomAction(action);
        }
        // Update the media session
        mediaSession.setPlaybackState(builder.build());
        // Set the session's queue
        if (queueItemList.size() > 0) {
            mediaSession.setQueue(queueItemList);
            mediaSession.setQueueTitle(getString(R.string.playing_queue_title));
        } else {
            mediaSession.setQueue(null);
        }

        // Each play or pause state resets the shown metadata to the channel's own name and
        // description, replacing any song info until the next lookup result arrives.
        if ((state == PlaybackStateCompat.STATE_PLAYING ||
                state == PlaybackStateCompat.STATE_PAUSED) && currentPlayingChannel != null) {
            setMediaSessionMetadata(
                    currentPlayingChannel.name,
                    currentPlayingChannel.shortDesc,
                    currentPlayingChannel.coverUrl,
                    currentPlayingChannel.name,
                    player.isCurrentWindowSeekable());
        }
    }

    /**
     * Creates the player once; later calls do nothing. Its media sources use
     * CustomErrorHandlingPolicy, so load retries follow the static config, and it keeps a local
     * wake lock and pauses on the audio-becoming-noisy broadcast.
     */
    private void createPlayer() {
        if (player == null) {
            SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(this);
            DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(new DefaultDataSourceFactory(this));
            factory.setLoadErrorHandlingPolicy(new CustomErrorHandlingPolicy());
            playerBuilder.setMediaSourceFactory(factory);
            player = playerBuilder.build();
            player.setWakeMode(C.WAKE_MODE_LOCAL);
            player.setHandleAudioBecomingNoisy(true);
            player.addListener(this);
            player.setAudioAttributes(audioAttributes, true);
            player.setThrowsWhenUsingWrongThread(false);
        }
    }

    /**
     * Starts a channel by id. An unknown id returns without changing anything; otherwise the
     * channel becomes current, the player is prepared, the queue is optionally rebuilt, playback
     * starts and the session is activated with the channel's metadata.
     */
    private void playStream(String channelId, boolean createQueue) {

        // Clear analytics extras
        analyticsExtras.clear();

        ChannelModel channel = this.getChannel(channelId);
        if (channel == null) {
            return;
        }

        // Set before preparing so player events fired during preparation already see the new
        // channel.
        currentPlayingChannel = channel;
        boolean playerReady = preparePlayer(channel.streamUrl, channel.fetchIcyMetadata);
        if (playerReady) {
            if (createQueue) {
                // The queue is rebuilt only on a direct media-id request; skips and retries keep
                // the existing queue so their positions stay valid.
                createPlayQueueItemsList(currentChannelsList);
            }
            player.play();
            if (mKonsoleAutoConfig.mPlayerAnalyticsListener != null) {
                analyticsExtras.putString("channelId", currentPlayingChannel.channelId);
                analyticsExtras.putLong("duration", -1L);
                analyticsExtras.putLong("position", 0);
                analyticsExtras.putBoolean("isLive", false);
                analyticsExtras.putSerializable("channelObj", new ChannelModel(currentPlayingChannel));
            }
            // Activated only after a successful prepare, which is what lets onStreamCoverFetched
            // and onStreamCoverFetchError apply song info.
            mediaSession.setActive(true);
            setMediaSessionMetadata(channel.name, channel.shortDesc, channel.coverUrl,
                    channel.name, player.isCurrentWindowSeekable());
        } else {
            // A failed prepare, from no player or an empty stream URL, leaves no current channel
            // and empty analytics extras.
            currentPlayingChannel = null;
            analyticsExtras.clear();
        }

    }

    /**
     * Saves the position before pausing so STATE_IDLE analytics and a later seek-action check have
     * it.
     */
    private void pauseStream() {
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            player.pause();
        }
    }

    /**
     * A READY player is simply resumed. Any other state, such as idle after stop or error,
     * restarts the current channel's stream from the beginning through playStream.
     */
    private void resumeStream() {
        if (player == null) {
            return;
        }
        int playerState = player.getPlaybackState();
        Log.d(TAG, "resumeStream :: " + playerState);
        if (playerState == Player.STATE_READY) {
            // Just resume paused playback
            playbackPosition = player.getCurrentPosition();
            player.play();
        } else {
            // Otherwise restart the current channel's stream
            ChannelModel channel = currentPlayingChannel;
            if (channel != null) {
                playStream(channel.channelId, false);
            }
        }
    }

    private void stopStream() {
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            // Stopping with reset clears the media item, so the next onPlay goes through
            // resumeStream's restart branch rather than a plain resume.
            player.stop(true);
        }
    }

    /**
     * Returns false for a missing player or an empty URL. The metadata output is removed first and
     * re-added only for channels that want ICY metadata, so the service is never registered twice
     * and channels without ICY get no onMetadata calls.
     */
    private boolean preparePlayer(String url, boolean fetchIcyMetadata) {
        if (player == null || StringUtils.isEmpty(url)) {
            return false;
        }
        player.removeMetadataOutput(this);
        if (fetchIcyMetadata) {
            player.addMetadataOutput(this);
        }
        MediaItem mediaItem = MediaItem.fromUri(url);
        player.setMediaItem(mediaItem);
        player.prepare();
        return true;
    }

    /**
     * Removes the listener before stopping so the stop does not feed state changes back into the
     * session, then releases the player; the field is always null afterwards.
     */
    private void releasePlayer() {
        if (player != null) {
            player.removeListener(this);
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
        player = null;
    }

    /**
     * Polls song info for channels without ICY metadata. Each message starts one lookup with an
     * empty title and artist pair for the current channel, then reschedules itself every twenty
     * seconds while that channel still lacks ICY metadata.
     */
    class SongInfoTaskCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Fire a FetchSongInfoTask
            Context ctx = getApplicationContext();
            if (ctx instanceof KonsoleAutoInterface) {
                KonsoleAutoInterface konsoleAutoInterface = (KonsoleAutoInterface) ctx;
                Pair<String, String> streamInfoPair = new Pair<>(null, null);
                new FetchSongInfoTask(KonsoleAutoService.this, konsoleAutoInterface, streamInfoPair, currentPlayingChannel)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Schedule the next handler task if necessary
            if (currentPlayingChannel != null && !currentPlayingChannel.fetchIcyMetadata) {
                songInfoHandler.removeMessages(0);
                songInfoHandler.sendEmptyMessageDelayed(0, SONG_INFO_HANDLER_UPDATE_DELAY);
            }
            return true;
        }
    }

    /**
     * Translates session commands into stream control. Each play, search and skip path resets
     * playbackPosition and, except onPlay, disarms the network replay so a pending retry cannot
     * override the user's choice.
     */
    private final MediaSessionCompat.Callback mediaSessionCallback =
            new MediaSessionCompat.Callback() {
                @Override
                public void onPrepare() {
                    super.onPrepare();
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    Log.d(TAG, "onPlay");
                    // Reset so a replay after a network drop does not seek; resumeStream
                    // overwrites it with the live position when it only resumes a ready player.
                    playbackPosition = -1L;
                    resumeStream();
                    // Polling is restarted with the short first delay only for channels whose
                    // stream carries no ICY metadata.
                    if (currentPlayingChannel != null && !currentPlayingChannel.fetchIcyMetadata) {
                        songInfoHandler.removeMessages(0);
                        songInfoHandler.sendEmptyMessageDelayed(0, SONG_INFO_HANDLER_FIRST_START_DELAY);
                    }
                }

                @Override
                public void onPrepareFromSearch(String query, Bundle extras) {
                    super.onPrepareFromSearch(query, extras);
                }

                @Override
                public void onPrepareFromUri(Uri uri, Bundle extras) {
                    super.onPrepareFromUri(uri, extras);
                }

                // Resolves a spoken or typed query to a channel and plays it without building a
                // queue. A literal "false" is treated like an empty query, and an empty query
                // plays only when the map holds exactly one channel, counting subchannels.
                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    super.onPlayFromSearch(query, extras);
                    Log.d(TAG, "Search query :: " + query);
                    String searchQuery = (query != null) ? query.trim() : "";
                    ChannelModel channel = null;
                    if (!searchQuery.isEmpty() && !StringUtils.equalsIgnoreCase(searchQuery, "false")) {
                        // SearchUtil receives a copy of every known channel, subchannels included;
                        // a null result is logged and nothing plays.
                        channel = SearchUtil.getChannelFromQuery(new ArrayList<>(channelsMap.values()), searchQuery);
                    } else {
                        // Without a query, play only if there is exactly one channel
                        List<ChannelModel> channels = new ArrayList<>(channelsMap.values());
                        if (channels.size() != 1) {
                            return;
                        }
                        channel = channels.get(0);
                    }
                    if (channel != null) {
                        Log.d(TAG, "onPlayFromSearch: " + channel.name);
                        playbackPosition = -1L;
                        needToRetryPlaybackWhenNetworkRestored = false;
                        // The queue is cleared so no skip actions are offered for a searched
                        // channel; this state is published on the next state change.
                        queueItemList.clear();
                        playStream(channel.channelId, false);
                        if (songInfoHandler != null &&
                                currentPlayingChannel != null &&
                                !currentPlayingChannel.fetchIcyMetadata) {
                            songInfoHandler.removeMessages(0);
                            songInfoHandler.sendEmptyMessageDelayed(0, SONG_INFO_HANDLER_FIRST_START_DELAY);
                        }
                    } else {
                        Log.e(TAG, "No match found");
                    }

                }

                // The only path that rebuilds the queue, from the list the client last browsed, so
                // next and previous move within that level.
                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);
                    Log.d(TAG, "onPlayFromMediaId :: " + mediaId);
                    playbackPosition = -1L;
                    needToRetryPlaybackWhenNetworkRestored = false;
                    playStream(mediaId, true);
                    if (currentPlayingChannel != null && !currentPlayingChannel.fetchIcyMetadata) {
                        songInfoHandler.removeMessages(0);
                        songInfoHandler.sendEmptyMessageDelayed(0, SONG_INFO_HANDLER_FIRST_START_DELAY);
                    }
                }

                // Looks up the requested id linearly; an id not present in the queue is ignored.
                @Override
                public void onSkipToQueueItem(long id) {
                    super.onSkipToQueueItem(id);
                    Log.d(TAG, "onSkipToQueueItem :: " + id);
                    for (MediaSessionCompat.QueueItem item : queueItemList) {
                        if (id == item.getQueueId()) {
                            playbackPosition = -1L;
                            needToRetryPlaybackWhenNetworkRestored = false;
                            String channelId = item.getDescription().getMediaId();
                            playStream(channelId, false);
                            break;
                        }
                    }
                }

                @Override
                public void onPause() {
                    super.onPause();
                    Log.d(TAG, "onPause");
                    // Pausing also cancels song polling, which onPlay restarts for channels
                    // without ICY metadata.
                    pauseStream();
                    if (songInfoHandler != null) {
                        songInfoHandler.removeMessages(0);
                    }
                }

                // Plays the wrapped next queue item; when none exists the current channel keeps
                // playing, and song polling is restarted for whichever channel is current.
                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    Log.d(TAG, "onSkipToNext");
                    playbackPosition = -1L;
                    needToRetryPlaybackWhenNetworkRestored = false;
                    ChannelModel channelModel = getNextChannel();
                    if (channelModel != null) {
                        playStream(channelModel.channelId, false);
                    }
                    if (currentPlayingChannel != null && !currentPlayingChannel.fetchIcyMetadata) {
                        songInfoHandler.removeMessages(0);
                        songInfoHandler.sendEmptyMessageDelayed(0, SONG_INFO_HANDLER_FIRST_START_DELAY);
                    }
                }

                // Mirror of onSkipToNext, moving backwards with wrap-around.
                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    Log.d(TAG, "onSkipToPrevious");
                    playbackPosition = -1L;
                    needToRetryPlaybackWhenNetworkRestored = false;
                    ChannelModel channelModel = getPreviousChannel();
                    if (channelModel != null) {
                        playStream(channelModel.channelId, false);
                    }
                    if (currentPlayingChannel != null && !currentPlayingChannel.fetchIcyMetadata) {
                        songInfoHandler.removeMessages(0);
                        songInfoHandler.sendEmptyMessageDelayed(0, SONG_INFO_HANDLER_FIRST_START_DELAY);
                    }
                }

                // Routes the two published custom actions to the standard rewind and fast-forward
                // handlers; any other action is ignored.
                @Override
                public void onCustomAction(String action, Bundle extras) {
                    super.onCustomAction(action, extras);
                    Log.d(TAG, "onCustomAction :: " + action);
                    if (StringUtils.equalsIgnoreCase(action, AUTO_REWIND_ACTION)) {
                        onRewind();
                    } else if (StringUtils.equalsIgnoreCase(action, AUTO_FAST_FORWARD_ACTION)) {
                        onFastForward();
                    }
                }

                @Override
                public void onFastForward() {
                    super.onFastForward();
                    Log.d(TAG, "onFastForward");
                    // Ignored for unseekable content, for example live streams.
                    if (player != null && player.isCurrentWindowSeekable()) {
                        seekToOffset(player, mKonsoleAutoConfig.fastForwardIncrementMs);
                    }
                }

                @Override
                public void onRewind() {
                    super.onRewind();
                    Log.d(TAG, "onRewind");
                    if (player != null && player.isCurrentWindowSeekable()) {
                        seekToOffset(player, -mKonsoleAutoConfig.rewindIncrementMs);
                    }
                }

                // Clamps the target to the item. Example: at 5000 ms a 10000 ms rewind gives
                // -5000, clamped to 0. At 55000 ms with a 60000 ms duration, a 10000 ms skip gives
                // 65000, clamped to 60000. When the duration is TIME_UNSET only the lower clamp
                // applies.
                private void seekToOffset(Player player, long offsetMs) {
                    long position = player.getCurrentPosition() + offsetMs;
                    long duration = player.getDuration();
                    if (duration != C.TIME_UNSET) {
                        position = Math.min(position, duration);
                    }
                    position = Math.max(position, 0);
                    player.seekTo(position);
                    Log.d(TAG, "seekToOffset :: " + position);
                    // Stored so a BUFFERING state after the seek still publishes the seek actions,
                    // which require a saved position above zero.
                    playbackPosition = position;
                }

                @Override
                public void onStop() {
                    super.onStop();
                    Log.d(TAG, "onStop");
                    // Stopping resets the player, then polling is cancelled and the session is
                    // deactivated, so later song-info results are no longer applied.
                    stopStream();
                    // Stop the song info handler
                    songInfoHandler.removeMessages(0);
                    mediaSession.setActive(false);
                }

                // Seeks only seekable content, then publishes PLAYING right away without waiting
                // for the player to report its state, and sends a seek event carrying the
                // requested and current positions.
                @Override
                public void onSeekTo(long pos) {
                    Log.d(TAG, "onSeekTo: " + pos);
                    super.onSeekTo(pos);
                    if (player != null && player.isCurrentWindowSeekable()) {
                        playbackPosition = pos;
                        player.seekTo(pos);
                        setMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                        if (mKonsoleAutoConfig.mPlayerAnalyticsListener != null) {
                            analyticsExtras.putLong("position", player.getCurrentPosition());
                            mKonsoleAutoConfig.mPlayerAnalyticsListener.onPlayerSeekEvent(currentPlayingChannel.channelKey,
                                    pos, new Bundle(analyticsExtras));
                        }
                    }
                }
            };

    /**
     * Load retry policy for the player's media sources. Both values are read from the static
     * config on each call, so a config set through setConfig later also affects a running player.
     */
    static class CustomErrorHandlingPolicy extends DefaultLoadErrorHandlingPolicy {

        public CustomErrorHandlingPolicy() {
        }

        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
            // Returns the configured delay for every load error, so this override never reports an
            // error as non-retryable.
            return mKonsoleAutoConfig.retryDelay;
        }

        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            return mKonsoleAutoConfig.retryCount;
        }

    }

    /**
     * Counts a connecting network as available; a missing ConnectivityManager or no active network
     * gives false.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Settings shared through the static mKonsoleAutoConfig field. The constructors are private,
     * so code outside this service gets instances from Builder, and a null
     * mPlayerAnalyticsListener turns off every analytics event.
     */
    public static class KonsoleAutoConfig {
        public int retryCount = DEFAULT_RETRY_COUNT; // retry count; default is 5
        public long retryDelay = DEFAULT_RETRY_DELAY; // retry delay; default is 3 seconds
        public boolean retryWhenNetworkRestored = DEFAULT_RETRY_WHEN_NETWORK_RESTORED; // retry when network connection restored; default is true
        public PlayerAnalyticsListener mPlayerAnalyticsListener = null; // Player analytics events listener
        public long fastForwardIncrementMs = DEFAULT_FAST_FORWARD_MS; // the number fast forward milliseconds
        public long rewindIncrementMs = DEFAULT_REWIND_MS; // the number rewind milliseconds

        private KonsoleAutoConfig() {
        }

        private KonsoleAutoConfig(int retryCount,
                                  long retryDelay,
                                  boolean retryWhenNetworkRestored,
                                  PlayerAnalyticsListener playerAnalyticsListener,
                                  long fastForwardIncrementMs,
                                  long rewindIncrementMs) {
            this.retryCount = retryCount;
            this.retryDelay = retryDelay;
            this.retryWhenNetworkRestored = retryWhenNetworkRestored;
            this.mPlayerAnalyticsListener = playerAnalyticsListener;
            this.fastForwardIncrementMs = fastForwardIncrementMs;
            this.rewindIncrementMs = rewindIncrementMs;
        }

        public int getRetryCount() {
            return this.retryCount;
        }

        public long getRetryDelay() {
            return this.retryDelay;
        }

        public boolean isRetryWhenNetworkRestored() {
            return this.retryWhenNetworkRestored;
        }

        public long getFastForwardIncrementMs() {
            return this.fastForwardIncrementMs;
        }

        public long getRewindIncrementMs() {
            return this.rewindIncrementMs;
        }

        /**
         * Starts from the same defaults as KonsoleAutoConfig, and build() corrects out-of-range
         * numbers rather than rejecting them.
         */
        public static class Builder {

            int retryCount = DEFAULT_RETRY_COUNT;
            long retryDelay = DEFAULT_RETRY_DELAY;
            boolean retryWhenNetworkRestored = DEFAULT_RETRY_WHEN_NETWORK_RESTORED;
            long fastForwardIncrementMs = DEFAULT_FAST_FORWARD_MS;
            long rewindIncrementMs = DEFAULT_REWIND_MS;
            PlayerAnalyticsListener playerAnalyticsListener = null;

            public Builder() {

            }

            public Builder setRetryCount(int retryCount) {
                this.retryCount = retryCount;
                return this;
            }

            public Builder setRetryDelay(long retryDelay) {
                this.retryDelay = retryDelay;
                return this;
            }

            public Builder setRetryWhenNetworkRestored(boolean retryWhenNetworkRestored) {
                this.retryWhenNetworkRestored = retryWhenNetworkRestored;
                return this;
            }

            public Builder setPlayerAnalyticsListener(PlayerAnalyticsListener playerAnalyticsListener) {
                this.playerAnalyticsListener = playerAnalyticsListener;
                return this;
            }

            public Builder setFastForwardIncrementMs(long fastForwardIncrementMs) {
                this.fastForwardIncrementMs = fastForwardIncrementMs;
                return this;
            }

            public Builder setRewindIncrementMs(long rewindIncrementMs) {
                this.rewindIncrementMs = rewindIncrementMs;
                return this;
            }

            /**
             * Normalises values before constructing: a retry count of zero or less becomes 5, a
             * delay of 500 ms or less becomes 3000 while 501 is kept, and increments of zero or
             * less become 10000. The retry flag and listener are passed through unchecked.
             */
            public KonsoleAutoConfig build() {
                if (this.retryCount <= 0) {
                    this.retryCount = DEFAULT_RETRY_COUNT;
                }
                if (this.retryDelay <= 500) {
                    // must be more than 500ms
                    this.retryDelay = DEFAULT_RETRY_DELAY;
                }
                if (this.fastForwardIncrementMs <= 0) {
                    this.fastForwardIncrementMs = DEFAULT_FAST_FORWARD_MS;
                }
                if (this.rewindIncrementMs <= 0) {
                    this.rewindIncrementMs = DEFAULT_REWIND_MS;
                }
                return new KonsoleAutoConfig(this.retryCount, this.retryDelay, this.retryWhenNetworkRestored, this.playerAnalyticsListener,
                        this.fastForwardIncrementMs, this.rewindIncrementMs);
            }
        }
    }


}
