/*
 * Wraps a single ExoPlayer in an Android service so that bound clients can play one MediaInfos or
 * a playlist of them, with optional IMA ads, ICY stream metadata, subtitles, a media session and a
 * foreground notification. Clients bind through LocalBinder and hand over media with
 * setCurrentMediaInfos or addToPlaylistQueue. They then call play, which runs playStart, playAudio
 * and preparePlayer and starts playback only once audio focus is granted. Player callbacks flow
 * into maybeReportPlayerState and reportPlayerStateChange, which update the media session, the
 * ExoPlayerListener list, the PlayerAnalyticsListener and an explicit broadcast to the media's
 * receiver class. The current MediaInfos is the shared state: pause, stop, seek, item transitions
 * and state changes write positions, durations, notifications and metadata into it, and HTTP open
 * and read errors are retried through retryHandler after a fixed delay, up to a fixed count.
 */
package com.pelrivo.media.library.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.pelrivo.media.R;
import com.pelrivo.media.library.service.helper.MediaDataObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * An android Service for playing Audio or Video with ExoPlayer.
 * Playback is only started when the audio focus could be obtained. Requires the Permission: android.Manifest.permission.WAKE_LOCK
 */
public class ExoPlayerService extends Service implements Player.EventListener,
    VideoAdPlayer.VideoAdPlayerCallback,
    AudioManager.OnAudioFocusChangeListener,
    VideoListener,
    MetadataOutput {

    private static final String TAG = "ExoPlayerService";

    /**
     * tryReconnect increments the counter first and then compares it with this bound. Failures 1
     * through 10 in a row each schedule a retry; the 11th reports the error to listeners and
     * resets the counter to 0.
     */
    private static final int MAX_RECONNECT_TRY_COUNT = 10;

    /**
     * Delay in milliseconds (5 s) before retryHandler's message 1 runs preparePlayer(true) again.
     */
    private static final int RECONNECT_TRY_DELAY = 5 * 1000;

    /**
     * Action of the explicit intent that sendPlayerStateBroadcastToAppReceiver sends to the
     * media's receiver class; receivers can filter on it.
     */
    public static final String ACTION_UPDATE_NOTIFICATION_METADATA = "com.pelrivo.mediaplayer.update.METADATA";

    /**
     * Notification id shared by startForeground with a custom notification, by onBind and by
     * onTaskRemoved, so the notification cancelled on task removal is the one posted in the
     * foreground.
     */
    private static int customNotificationId = 1;

    /**
     * Extra key that onBind reads; a Notification stored under it puts the service in the
     * foreground on bind.
     */
    public static String intentCustomNotificationKey = "KEY_CUSTOM_NOTIFICATION";

    /**
     * Default channel id given to every NotifactionInfos.Builder unless notificationChannelID is
     * called.
     */
    public static final String PUSH_STREAM_CHANNEL_ID = "10001";

    /**
     * Created lazily by createExoPlayer and set back to null only by releasePlayer; most public
     * getters return a fallback value (-1, 0, null or false) while it is null.
     */
    protected SimpleExoPlayer player;
    /**
     * Set when focus is lost with ducking while the player is READY; the next focus gain raises
     * the music stream one step and clears it.
     */
    protected boolean mVolumeWasLowered;
    /**
     * Records whether playback was running at a transient focus loss. While true,
     * abandonAudioFocus keeps the focus request, so the later AUDIOFOCUS_GAIN arrives and restarts
     * playback through playStart(true).
     */
    protected boolean mWasPlayingWhenTransientLoss;
    protected AudioManager mAudioManager;

    DefaultTrackSelector trackSelector;

    /**
     * Created in onCreate. Each notification loop iterates over a copy, so a listener may register
     * or unregister from inside its own callback.
     */
    private List<ExoPlayerListener> mExoPlayerListeners;

    /**
     * Mirrors the player's media item list in the same order; the add, remove and clear methods
     * change both lists together. onCreate replaces this initializer with a new list.
     */
    private List<MediaInfos> mCurrentMediaInfosPlaylist = new ArrayList<>();
    /**
     * The media the service acts on. It is set by setCurrentMediaInfos, by
     * startSpecificPlaylistItem when none is set, and replaced from the item tag on each media
     * item transition.
     */
    private MediaInfos mCurrentMediaInfos;
    /**
     * The media last started by preparePlayer or playAudio; stop clears it. hasMediaInfosChanged
     * and the READY branch of playAudio compare it with mCurrentMediaInfos.
     */
    private MediaInfos mPlayingMediaInfos = null;

    /**
     * Holds the playback state that was last reported before the most recent reported change;
     * getPreviousPlaybackState returns it together with previousPlayWhenReady.
     */
    private int previousPlaybackState                          = 0;
    private boolean previousPlayWhenReady                      = false;

    /**
     * Set to true after a player is created, after stop, after an error, at STATE_ENDED and before
     * a re-prepare in playAudio. preparePlayer calls prepare only while it is true and clears it
     * afterwards.
     */
    private boolean playerNeedsPrepare;

    private AudioTrack mCurrentAudioTrack;

    /**
     * Video listeners, kept in a CopyOnWriteArrayList so onVideoSizeChanged and
     * onRenderedFirstFrame can iterate while clients register or unregister.
     */
    private CopyOnWriteArrayList<ExoVideoPlayerListener> listeners;

    /**
     * Returned from onBind; clients call getService on it to reach this instance directly in the
     * same process.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Rebuilt each time createExoPlayer builds a new player. It captures the user agent, ad view
     * and ads loader provider of the media current at that moment, and media set later use this
     * factory until the player is recreated.
     */
    private DefaultMediaSourceFactory defaultMediaSourceFactory;

    /**
     * The last reported player state, used to report only actual state changes
     */
    private int lastReportedPlaybackState;
    /**
     * Forms a pair with lastReportedPlaybackState that maybeReportPlayerState compares. Both start
     * at false and 0, and 0 matches no player state, so the first callback counts as a change.
     */
    private boolean lastReportedPlayWhenReady;
    /**
     * Service-wide analytics sink set by setAnalyticsListener. It is separate from the per-media
     * ExoPlayer AnalyticsListener that checkAndSetAnalyticsListeners registers on the player.
     */
    private PlayerAnalyticsListener mAnalyticsListener;
    /**
     * When set, receives the wall-clock player position from onTimelineChanged.
     */
    private PlayerTimelineListener mPlayerTimelineListener;

    /**
     * One-shot request for a state broadcast. It is set on entering IDLE, on READY without
     * playWhenReady, on a noisy-output pause and on a seek transition. reportPlayerStateChange
     * clears it when it posts the broadcast in its IDLE or READY branch.
     */
    private boolean sendPlayerStateBroadcast            = false;

    /**
     * Counts consecutive HTTP failures handled by tryReconnect. It resets to 0 when the player
     * reaches READY with playWhenReady, or once the limit is passed.
     */
    private int reconnectTryCount;

    private Uri contentUri;
    /**
     * Ad tag that the current adsLoader was built for. buildAdsLoader compares against it to
     * decide on reuse, and releaseAdsLoader sets it to null.
     */
    private Uri loadedAdTagUri = Uri.EMPTY;
    /**
     * IMA loader shared by all media items with the same ad tag; it is released together with the
     * player.
     */
    private ImaAdsLoader adsLoader;

    /**
     * Set when seekToUnixTimeStampMs cannot yet resolve a wall-clock target (empty timeline or no
     * window start time); onTimelineChanged then repeats the seek. A completed or rejected seek
     * clears it.
     */
    private boolean needToSeekAfterTimelineChanged = false;

    /**
     * The media session that publishes playback state and metadata to the system and remote controls
     */
    private MediaSessionCompat mediaSession;

    /**
     * Holds the global playback speed. It is built in onCreate with 1f and replaced by
     * setPlaybackSpeed; its builder raises values below 1f to 1f.
     */
    private PlayerConfig mPlayerConfig;

    /**
     * Created on first use and then reused, so setPlaybackSpeedToPlayerAndMediaSession can read
     * back the state last published.
     */
    private PlaybackStateCompat.Builder mPlaybackStateBuilder;

    /**
     * Reused across tracks. Keys are only overwritten, so artwork from an earlier track stays in
     * the metadata when a later call passes no artwork.
     */
    private MediaMetadataCompat.Builder mMediaMetadataBuilder;

    /**
     * Set once in onCreate through setSessionToken; getMediaSessionToken hides it after the
     * session is released.
     */
    private MediaSessionCompat.Token    mSessionToken               = null;

    /**
     * Maps media session transport controls (notification buttons, headsets, remote controllers)
     * onto the service's own play, pause, stop, skip and seek methods; each override acts first
     * and then calls the super implementation.
     */
    private final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            Log.i(TAG, "MediaSessionCallback <-> onMediaButtonEvent :: " + mediaButtonEvent.getAction());

            // Read only for logging; the super call below does the dispatch.
            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null) {
                Log.w(TAG, "Key Event Code :: " + event.getKeyCode());
            } else {
                Log.w(TAG, "KeyEvent is null");
            }

            // The default implementation turns supported media button key events into calls to
            // onPlay, onPause, onSkipToNext and the other callbacks of this object.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPrepare() {
            Log.i(TAG, "MediaSessionCallback <-> onPrepare");
            super.onPrepare();
        }

        @Override
        public void onPlay() {
            Log.i(TAG, "MediaSessionCallback <-> onPlay");
            // play() runs playStart(true), so a session play request also resumes after a pause or
            // re-prepares a stopped player.
            play();
            super.onPlay();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.i(TAG, "MediaSessionCallback <-> onPlayFromMediaId :: " + mediaId);
            super.onPlayFromMediaId(mediaId, extras);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            Log.i(TAG, "MediaSessionCallback <-> onPlayFromSearch ");
            super.onPlayFromSearch(query, extras);
        }

        @Override
        public void onPause() {
            Log.i(TAG, "MediaSessionCallback <-> onPause");
            // Leaves the foreground state but keeps the notification visible, so the user can
            // resume.
            pause(true, false);
            super.onPause();
        }

        @Override
        public void onSkipToNext() {
            Log.i(TAG, "MediaSessionCallback <-> onSkipToNext");
            // playNext stores the current item's progress before moving, because the following
            // onMediaItemTransition replaces mCurrentMediaInfos.
            playNext();
            super.onSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            Log.i(TAG, "MediaSessionCallback <-> onSkipToPrevious");
            playPrevious();
            super.onSkipToPrevious();
        }

        @Override
        public void onFastForward() {
            Log.i(TAG, "MediaSessionCallback <-> onFastForward");

            // While playback is paused, the service leaves the foreground state, keeping its
            // notification, before seeking.
            if (!isPlaying()) {
                stopForeground(false);
            }

            // The step comes from resources, and seek uses it as milliseconds. Example: with a
            // step of 10000 at position 30000, fast forward seeks to 40000, capped at the duration
            // when the duration is known.
            int iSkipFwdTime  = getResources().getInteger(R.integer.player_rel_seek_default);
            if (canSeek()) {
                seek(true, iSkipFwdTime);
            }
            super.onFastForward();
        }

        @Override
        public void onRewind() {
            Log.i(TAG, "MediaSessionCallback <-> onRewind");

            if (!isPlaying()) {
                stopForeground(false);
            }

            int iSkipBackWardTime  = getResources().getInteger(R.integer.player_rel_seek_default);
            if (canSeek()) {
                // Uses the same step, negated; relative seeks add it to the player's window
                // position.
                seek(true, -iSkipBackWardTime);
            }
            super.onRewind();
        }

        @Override
        public void onStop() {
            Log.i(TAG, "MediaSessionCallback <-> onStop");
            // stop(true, false) leaves the foreground but keeps the notification, unlike the
            // public stop(), which dismisses it.
            stop(true, false);
            super.onStop();
        }

        @Override
        public void onSeekTo(long pos) {
            Log.i(TAG, "MediaSessionCallback <-> onSeekTo :: " + pos);
            // seek treats the session position as absolute and adds the period-in-window offset
            // for clipped items; the value is cast to int.
            seek(false, (int) pos);
            super.onSeekTo(pos);
        }
    };

    /**
     * Resetting loadedAdTagUri makes the next buildAdsLoader build a new loader instead of reusing
     * this one.
     */
    private void releaseAdsLoader() {
        if (adsLoader != null) {
            loadedAdTagUri = null;
            adsLoader.release();
            adsLoader = null;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            if (mCurrentMediaInfos != null) {
                // The position must be read before release, because getCurrentPosition needs the
                // live player. prepare later passes a startPosition above 0 to setMediaItem, so
                // the media resumes there.
                mCurrentMediaInfos.startPosition = (int) getCurrentPosition();
            }
            player.release();
            player = null;
            // The ads loader is bound to the released player and is freed along with it.
            releaseAdsLoader();
        }
    }

    /**
     * Returns the live ExoPlayer, or null before createExoPlayer or after releasePlayer.
     */
    public SimpleExoPlayer getPlayer() {
        if (player != null) {
            return player;
        }
        return null;
    }

    /**
     * Based on Subtitle URL extension, determine the corresponding mimeType, that can later on be set to the MediaItem by buildMediaItem()
     * @param subtitleURL local or remote URI to subtitle resource.
     * @return new Subtitle configuration instance
     */
    private MediaItem.Subtitle getSubtitleMediaItem(String subtitleURL) {
        // lastIndexOf returns -1 when there is no slash, so the substring below then keeps the
        // whole string.
        int lastIndex = subtitleURL.lastIndexOf('/');
        // Takes the last three characters of the final path segment as the extension.
        String subtitleExtension = StringUtils.right((subtitleURL.substring(lastIndex + 1)), 3);

        // Only a "vtt" ending, in any case, selects WebVTT; every other ending becomes SubRip.
        // Example: "subs/en.vtt" gives "vtt" and TEXT_VTT, "subs/en.srt" gives "srt" and SubRip,
        // and "subs/en.vtt?v=2" ends in "v=2" and also gives SubRip.
        String mimeType = subtitleExtension.equalsIgnoreCase("vtt") ? MimeTypes.TEXT_VTT : MimeTypes.APPLICATION_SUBRIP;
        return new MediaItem.Subtitle(Uri.parse(subtitleURL), mimeType, null);
    }

    /**
     * Loads media into an existing player and calls player.prepare. A single MediaInfos (empty
     * playlist) is built and set here; a playlist was already set by
     * createMediaItemListAndSetToPlayer and is only rewound when it has ended. The player must be
     * non-null, so callers run createExoPlayer first, and the method returns silently when no
     * media is current.
     */
    public void prepare() {
        if (mCurrentMediaInfos == null) {
            return;
        }
        // Reset the ICY Metadata Listener
        addMetadataListener();
        // Initialize the Analytics Listener
        checkAndSetAnalyticsListeners();

        // One MediaInfos item created
        if (mCurrentMediaInfosPlaylist.size() <= 0) {
            // A saved start position above 0 is passed to setMediaItem instead of clipping, so the
            // item keeps its full timeline. Example: startPosition 45000 starts playback 45 s into
            // the unclipped media, while startPosition 0 takes the else branch and gets a clip
            // that starts at 0.
            if (mCurrentMediaInfos.startPosition > 0) {
                MediaItem mediaItem = buildMediaItem(mCurrentMediaInfos, false);
                if (mediaItem != null) {
                    // A null item (empty url) leaves the player's items unchanged.
                    player.setMediaItem(mediaItem, mCurrentMediaInfos.startPosition);
                }
            }
            else {
                player.setMediaItem(buildMediaItem(mCurrentMediaInfos));
            }
        }
        // Playlist with MediaInfos
        else {
            // Media Item list already set by media infos update
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                // An ended playlist moves back to the default position of the current item, so the
                // next prepare plays again instead of reporting ENDED.
                player.seekToDefaultPosition();
            }
        }
        // Moves the player out of IDLE; preparePlayer clears playerNeedsPrepare right after this
        // returns.
        player.prepare();
    }

    /**
     * Builds the player only when none exists, but attaches it to the current media's views on
     * every call, so a new MediaInfos with different views gets the existing player.
     */
    private void createExoPlayer() {
        if (player == null) {
            // The source factory must exist before the builder runs, so its data source and ad
            // providers are built into the player.
            buildDefaultMediaSourceFactory();
            SimpleExoPlayer.Builder exoPlayerBulider = new SimpleExoPlayer.Builder(this);

            if (defaultMediaSourceFactory != null) {
                exoPlayerBulider.setMediaSourceFactory(defaultMediaSourceFactory);
            }
            player = exoPlayerBulider.build();
            // Holds wake and Wi-Fi locks while playing, which is why the service needs the
            // WAKE_LOCK permission.
            player.setWakeMode(C.WAKE_MODE_NETWORK);
            // The player pauses by itself when audio output becomes noisy; onPlayWhenReadyChanged
            // reacts to that reason.
            player.setHandleAudioBecomingNoisy(true);
            player.addListener(this);
            player.addVideoListener(this);
            // Calls from a thread other than the player's application thread are then logged by
            // the player instead of throwing.
            player.setThrowsWhenUsingWrongThread(false);
            // A fresh player has no media, so the next preparePlayer must call prepare.
            playerNeedsPrepare = true;
        }
        // Attach the player to the media's player view
        if (mCurrentMediaInfos != null && mCurrentMediaInfos.playerView != null) {
            // Runs for both new and existing players, so the view of the media set last shows this
            // player.
            mCurrentMediaInfos.playerView.setPlayer(player);
        }

        // Attach the player to the media's separate control view
        if (mCurrentMediaInfos != null && mCurrentMediaInfos.playerControlView != null) {
            mCurrentMediaInfos.playerControlView.setPlayer(player);
        }
    }

    private void buildDefaultMediaSourceFactory() {
        String userAgent = mCurrentMediaInfos != null ? mCurrentMediaInfos.getUserAgent() : null;
        // Media without their own user agent fall back to the JVM's http.agent system property.
        if (StringUtils.isEmpty(userAgent)) {
            userAgent = System.getProperty("http.agent");
        }
        Log.d(TAG, "User-Agent :: " + userAgent);
        // Every HTTP request of the player goes through this factory and carries the chosen user
        // agent.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
        defaultMediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

        // Without current media, the factory is left without any ad support.
        if(mCurrentMediaInfos == null) {
            return;
        }

        // Ads need Google Play Services
        if (!checkPlayServices()) {
            return;
        }

        // The player view doubles as the container for ad overlays.
        if (mCurrentMediaInfos.playerView != null) {
            defaultMediaSourceFactory.setAdViewProvider(mCurrentMediaInfos.playerView);
        }
        //this one checks if we have found an adsURL String instance
        if (StringUtils.isNotEmpty(mCurrentMediaInfos.getAdsURL())) {
            // The provider is installed only when the media current at player creation has an ads
            // URL.
            defaultMediaSourceFactory.setAdsLoaderProvider(adsLoaderProvider);
        }
    }

    /**
     * The media source factory calls this for each media item that has an ad tag URI. It returns
     * null for an empty tag, and the item then plays without ads.
     */
    private final DefaultMediaSourceFactory.AdsLoaderProvider adsLoaderProvider = new DefaultMediaSourceFactory.AdsLoaderProvider() {
        @Override
        public AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
            // Passes the item's own ad tag, so each distinct tag gets its own loader.
            return buildAdsLoader(adsConfiguration.adTagUri);
        }
    };

    /**
     * Returns the cached IMA loader for an ad tag or builds a new one, then binds it to the
     * current player.
     */
    private AdsLoader buildAdsLoader(Uri adTagUri) {
        if (adTagUri == null || StringUtils.isEmpty(adTagUri.toString())) {
            return null;
        }
        // The ads loader is reused as long as the ad tag stays the same.
        if (!adTagUri.equals(loadedAdTagUri)) {
            // Releasing sets loadedAdTagUri to null, so the assignment must come after this call.
            // Example: an item with tag A that follows tag B releases B's loader and builds a new
            // one, while two items with tag A share one loader.
            releaseAdsLoader();
            loadedAdTagUri = adTagUri;
        }
        if (adsLoader == null) {
            ImaAdsLoader.Builder builder = new ImaAdsLoader.Builder(this);
            // Companion slots and ad callbacks are fixed when the loader is built and are taken
            // from the media current at that time.
            if (mCurrentMediaInfos != null && mCurrentMediaInfos.companionView != null) {
                builder.setCompanionAdSlots(getCompanionViewSlots());
            }
            // The service registers itself as callback only when the media has callbacks, so the
            // forwarding methods further down have a list to iterate.
            if (mCurrentMediaInfos != null && mCurrentMediaInfos.getVideoAdPlayerCallbacks() != null && mCurrentMediaInfos.getVideoAdPlayerCallbacks().size() > 0) {
                // forward the ad player events to the callbacks of the current media
                builder.setVideoAdPlayerCallback(this);
            }
            adsLoader = builder.build();
        }
        // Also runs for reused loaders, so a loader kept across items is attached to the player in
        // use.
        adsLoader.setPlayer(player);
        return adsLoader;
    }

    /**
     * Builds one IMA companion slot of fixed size 300 by 250 inside the current media's companion
     * view; buildAdsLoader calls it only when that view is set.
     */
    private List<CompanionAdSlot> getCompanionViewSlots() {
        CompanionAdSlot slot = ImaSdkFactory.getInstance().createCompanionAdSlot();

        slot.setContainer(mCurrentMediaInfos.companionView);

        slot.setSize(300, 250);

        List<CompanionAdSlot> companionAdSlots = new ArrayList<CompanionAdSlot>();
        companionAdSlots.add(slot);

        return companionAdSlots;
    }

    private void addMetadataListener() {
        // Removing first keeps the output registered at most once across repeated prepare calls,
        // and unregisters it for media without an ICY listener.
        player.removeMetadataOutput(this);//avoid registering the output twice
        //only if ICY Metadata is enabled for current media, we add the metadata listener
        if (getCurrentMediaInfos() != null && getCurrentMediaInfos().isIcyMetaDataEnabled()) {
            Log.d(TAG, "ICY MetaData Enabled");
            // onMetadata below receives entries only while this output is registered.
            player.addMetadataOutput(this);
        }
    }

    /**
     * Converts a MediaInfos into an ExoPlayer MediaItem, or returns null for an empty url. The
     * MediaInfos itself is stored as the item's tag, which is how onMediaItemTransition and the
     * playlist getters get it back, and its random mediaInfoId becomes the media id.
     */
    private MediaItem buildMediaItem(MediaInfos mediaInfos, boolean applyStartPosition) {
        if(StringUtils.isEmpty(mediaInfos.url)) {
            return null;
        }
        MediaItem.Builder builder = new MediaItem.Builder()
            .setUri(mediaInfos.url)
            .setTag(mediaInfos)
            .setMediaId(mediaInfos.mediaInfoId);
        // A negative startPosition skips clipping entirely. With applyStartPosition true and
        // startPosition 30000, the item is clipped to start at 30 s, so getCurrentPosition and
        // getDuration take their clipped branches and report positions in the full media.
        if (mediaInfos.startPosition >= 0) {
            // For live streams, the clip positions are counted from the live window instead of
            // from the period start.
            builder.setClipRelativeToLiveWindow(true);
            if (applyStartPosition) {
                builder.setClipStartPositionMs(mediaInfos.startPosition);
            }
        }
        // Uses the same Play Services condition as buildDefaultMediaSourceFactory, so an ad tag is
        // set only when an ads loader provider can exist.
        if(StringUtils.isNotEmpty(mediaInfos.adsURL) && checkPlayServices()) {
            // the ads loader is requested for media items with an ad tag
            builder.setAdTagUri(mediaInfos.adsURL);
        }
        // Only the title is copied into the ExoPlayer metadata; artist and artwork reach the media
        // session through setMediaSessionMetadata instead.
        if (mediaInfos.mediaMetadata != null) {
            com.google.android.exoplayer2.MediaMetadata metadata = new com.google.android.exoplayer2.MediaMetadata.Builder()
                .setTitle(mediaInfos.mediaMetadata.title)
                .build();
            builder.setMediaMetadata(metadata);
        }
        // getSubtitleMediaItem chooses the subtitle type from the URL ending.
        if(StringUtils.isNotEmpty(mediaInfos.subtitleUrl)) {
            builder.setSubtitles(Collections.singletonList(getSubtitleMediaItem(mediaInfos.subtitleUrl)));
        }
        return builder.build();
    }

    /**
     * Playlist items use this form, so their start position becomes a clip start.
     */
    private MediaItem buildMediaItem(MediaInfos mediaInfos) {
        return buildMediaItem(mediaInfos, true);
    }

    /**
     * Replaces the player's media items with items built from the playlist mirror; an empty
     * playlist leaves the player's current items untouched.
     */
    private void createMediaItemListAndSetToPlayer() {
        if(player == null || mCurrentMediaInfosPlaylist == null) {
            return;
        }
        List<MediaItem> mediaItems = new ArrayList<>();
        for (MediaInfos mediaInfos : mCurrentMediaInfosPlaylist) {
            mediaItems.add(buildMediaItem(mediaInfos));
        }
        // Skipping an empty list keeps a single item set by prepare from being cleared.
        if(mediaItems.size() > 0) {
            player.setMediaItems(mediaItems);
        }
    }

    private void checkAndSetAnalyticsListeners() {
        if(mCurrentMediaInfos != null && mCurrentMediaInfos.analyticsListener != null) {
            // Removing before adding keeps the listener registered only once, even when prepare
            // runs several times for the same media.
            player.removeAnalyticsListener(mCurrentMediaInfos.analyticsListener);
            player.addAnalyticsListener(mCurrentMediaInfos.analyticsListener);
        }
    }

    /**
     * Creates the player if needed. Only once audio focus is granted does it prepare the player
     * once, set playWhenReady, apply a pending wall-clock start, set the playback speed and
     * activate the media session. Without focus it returns before any of these steps, leaving the
     * player unprepared.
     */
    private void preparePlayer(boolean playWhenReady) {
        // The player must exist before the log line below reads its state.
        createExoPlayer();
        if(mCurrentMediaInfos != null) {
            Log.d(TAG, "called preparePlayer: " + mCurrentMediaInfos+ " ("+player.getPlaybackState()+")");
        }
        else {
            Log.e(TAG, "called preparePlayer: " + mCurrentMediaInfos+ " ("+player.getPlaybackState()+")");
        }
        // Focus is requested before prepare, so a denied request leaves playerNeedsPrepare true
        // for the next attempt.
        if (!requestAudioFocus()) {
            return;
        }
        if (mCurrentMediaInfos != null) {
            // The flag is cleared only after prepare, so a repeated call does not load the media
            // again.
            if(playerNeedsPrepare) {
                prepare();
                playerNeedsPrepare = false;
            }
            player.setPlayWhenReady(playWhenReady);
            // Does nothing when the stored timestamp is unset, because C.TIME_UNSET is negative
            // and seekToUnixTimeStampMs rejects negative values.
            seekToUnixTimeStampMs(mCurrentMediaInfos.playPositionUnixTimestamp);
            // a media specific playback speed above 1f wins over the global playback speed
            setPlaybackSpeedToPlayerAndMediaSession((mCurrentMediaInfos.playbackSpeed > 1f) ? mCurrentMediaInfos.playbackSpeed : mPlayerConfig.getGlobalPlaybackSpeed());
            if(mediaSession != null) {
                mediaSession.setActive(true);//needs to be de-activated after playback has been stop or completed
            }
            // Marks this media as the one playing; hasMediaInfosChanged and playAudio read it.
            mPlayingMediaInfos = mCurrentMediaInfos;//remember which media is playing
        }
    }

    /**
     * Pause the player and removes the custom notification
     */
    public void pause() {
        // Leaves the foreground and dismisses the notification.
        pause(true, true);
    }

    /**
     * Pause the player and removes the custom notification
     * @param needsAudioFocusAbandon whether the service leaves the foreground state
     */
    public void pause(boolean needsAudioFocusAbandon) {
        // Always dismisses the notification; the flag only decides whether the foreground state
        // ends.
        pause(needsAudioFocusAbandon, true);
    }

    /**
     * Pause the player
     * @param needsAudioFocusAbandon whether the service leaves the foreground state
     * @param dismissCustomNotification This will remove the custom notification, that can be reattached afterwards using startForegroundWith
     */
    public void pause(boolean needsAudioFocusAbandon, boolean dismissCustomNotification) {
        //remove pending reconnect attempts
        retryHandler.removeMessages(1);

        // Pending reconnect attempts are dropped first, so a scheduled preparePlayer(true) cannot
        // restart playback after this pause. The player check comes after, so the removal happens
        // even without a player.
        if (player == null) {
            return;
        }
        if(mCurrentMediaInfos != null) {
            Log.i(TAG, "called pause: " + mCurrentMediaInfos+ " ("+player.getPlaybackState()+")");
        }
        else {
            Log.i(TAG, "called preparePlayer: " + mCurrentMediaInfos+ " ("+player.getPlaybackState()+")");
        }

        // Logging only; the pause below runs in every state.
        if(player.getPlaybackState() == Player.STATE_IDLE) {
            Log.i(TAG, "pause called in state '" + player.getPlaybackState() + "' => keep the saved position");
        }

        if (player != null) {
            Log.i(TAG, "called pause while playing with MediaPlayer => player.pause()");
            player.pause();
            // Track Position here and update the current playback position in ms
            if(mCurrentMediaInfos != null && player.getPlaybackState() != Player.STATE_IDLE) {
                // The position is stored only outside IDLE, because getCurrentPosition returns 0
                // there and would overwrite the resume point. startPosition is what prepare and
                // playAudio resume from.
                mCurrentMediaInfos.startPosition = (int) getCurrentPosition();
                mCurrentMediaInfos.playProgressPos = mCurrentMediaInfos.startPosition;
                // track duration here and update the current Media Infos duration in ms
                mCurrentMediaInfos.trackDuration = getDuration();
            }
            // Notify listeners about the pause
            for(ExoPlayerListener exoPlayerListener : new ArrayList<>(mExoPlayerListeners)) {
                // Listeners hear about this pause directly. reportPlayerStateChange also calls
                // onStreamPause when the player then reports READY without playWhenReady.
                exoPlayerListener.onStreamPause();
            }
            // Focus is kept when the pause comes from a transient loss; see abandonAudioFocus.
            abandonAudioFocus();
            //can stop the custom notification
            stopForegroundService(needsAudioFocusAbandon, dismissCustomNotification);
        }
    }

    /**
     * Stop the player, abandon the Audiofocus and remove the custom notification
     */
    public void stop() {
        // Leaves the foreground and dismisses the notification.
        stop(true, true);
    }

    /**
     * Stop the player, abandon the Audiofocus and remove the custom notification
     * @param needsAudioFocusAbandon whether the service leaves the foreground state
     */
    public void stop(boolean needsAudioFocusAbandon) {
        // Always dismisses the notification; the flag only decides whether the foreground state
        // ends.
        stop(needsAudioFocusAbandon, true);
    }

    /**
     * Stop the player and abandon the Audiofocus
     * @param needsAudioFocusAbandon whether the service leaves the foreground state
     * @param dismissCustomNotification This will remove the custom notification, that can be reattached afterwards using startForegroundWith
     */
    public void stop(boolean needsAudioFocusAbandon, boolean dismissCustomNotification) {
        // Drops scheduled reconnects so they cannot re-prepare the stopped player.
        retryHandler.removeMessages(1);

        if (player == null) {
            return;
        }
        Log.i(TAG, "called stop: " + mCurrentMediaInfos+ " ("+player.getPlaybackState()+")");

        if(player.getPlaybackState() == Player.STATE_IDLE) {
            Log.i(TAG, "stop called in state '" + player.getPlaybackState() + "' => keep the saved progress");
        }

        if (player != null) {
            Log.i(TAG, "called stop while playing with MediaPlayer => set state to IDLE");
            // Stop records progress and duration but, unlike pause, leaves startPosition as it
            // was, so a later prepare starts from the previously stored start.
            if(mCurrentMediaInfos != null && player.getPlaybackState() != Player.STATE_IDLE) {
                mCurrentMediaInfos.playProgressPos = getCurrentPosition();
                mCurrentMediaInfos.trackDuration = getDuration();
            }
            // The player returns to IDLE and keeps its media items; the flag below makes the next
            // play call prepare again.
            player.stop();
            playerNeedsPrepare = true;
            // No more media playing
            mPlayingMediaInfos = null;
            // Send Message to UI that playback has been stopped
            for(ExoPlayerListener exoPlayerListener : new ArrayList<>(mExoPlayerListeners)) {
                // Listeners are told only after the player has stopped and the playing media was
                // cleared, so hasMediaInfosChanged already returns true here.
                exoPlayerListener.onStreamStop();
            }
            abandonAudioFocus();
            //can stop the custom notification
            stopForegroundService(needsAudioFocusAbandon, dismissCustomNotification);
        }
    }

    /**
     * Used to start a playback. Must be used after the media infos has been set using setCurrentMediaInfos
     */
    public void play() {
        // Starts playback as soon as the player is ready.
        playStart(true);
    }

    /**
     * Used to start a playback. Must be used after the media infos has been set using setCurrentMediaInfos
     */
    public void play(boolean playWhenReady) {
        // With false, the media is prepared and positioned but waits for a later play call.
        playStart(playWhenReady);
    }

    /**
     * Used to start a playback. Must be used after the media infos has been set using setCurrentMediaInfos
     */
    protected void playStart(boolean playWhenReady) {
        // Continues when either a current media or a playlist exists. With only a playlist,
        // mCurrentMediaInfos is filled in later by onMediaItemTransition.
        if (mCurrentMediaInfos == null && getCurrentMediaInfosList().isEmpty()) {
            Log.e(TAG, "called playStart without mCurrentMediaInfos => return");
            return;
        }
        createExoPlayer();
        // Chooses between resuming, seeking and re-preparing based on the player's state.
        playAudio(playWhenReady);
    }

    /**
     * Plays / Starts the set mCurrentMediaInfos
     */
    private void playAudio(boolean playWhenReady) {
        Log.i(TAG, "called playAudio: " + mCurrentMediaInfos + " (" + player.getPlaybackState() + ")");
        // Branches on the player's current state: IDLE prepares, READY resumes or reloads, and
        // BUFFERING and ENDED reload.
        switch (player.getPlaybackState()) {
            case Player.STATE_IDLE:
                preparePlayer(playWhenReady);
                break;
            case Player.STATE_READY:
                // Resuming needs seekable media whose url equals the playing media's url, compared
                // ignoring case; every other READY case reloads below.
                if (mCurrentMediaInfos != null && mPlayingMediaInfos != null && mCurrentMediaInfos.needsSeek && StringUtils.equalsIgnoreCase(mCurrentMediaInfos.url, mPlayingMediaInfos.url)) {
                    // Seeks only when the requested start differs from the start of the media
                    // already playing.
                    if(mCurrentMediaInfos.startPosition != mPlayingMediaInfos.startPosition) {
                        //only seek if media supports seek
                        try {
                            long duration = getDuration();
                            // A known duration caps the target. Example: with duration 120000 and
                            // startPosition 300000 the player seeks to 120000; with a duration of
                            // 0 or less it seeks to 300000 unchanged.
                            long desiredSeekPosition = duration > 0? Math.min(duration, mCurrentMediaInfos.startPosition) : mCurrentMediaInfos.startPosition;
                            player.seekTo(desiredSeekPosition);
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    // Resuming also needs focus; without it, playWhenReady stays as it was.
                    if (!requestAudioFocus()) {return;}
                    player.setPlayWhenReady(playWhenReady);
                    seekToUnixTimeStampMs(mCurrentMediaInfos.playPositionUnixTimestamp);
                    mPlayingMediaInfos = mCurrentMediaInfos;//let us remind what has recently been played
                    // Progress restarts at the start position that was just sought to.
                    mPlayingMediaInfos.playProgressPos = mCurrentMediaInfos.startPosition;
                    if(mediaSession != null) {
                        mediaSession.setActive(true);//needs to be de-activated after playback has been stop or completed
                        if(mCurrentMediaInfos.mediaMetadata != null) {
                            // Republishes the metadata; the duration is included only when seeking
                            // is possible.
                            setMediaSessionMetadata(mCurrentMediaInfos.mediaMetadata.title, mCurrentMediaInfos.mediaMetadata.artist, mCurrentMediaInfos.mediaMetadata.albumArt, (canSeek() && mCurrentMediaInfos.needsSeek));
                        }
                    }
                }
                else {
                    if (mCurrentMediaInfos != null && mCurrentMediaInfos.needsSeek) {//only seek if media supports seek
                        // Seekable media move to 0 before the reload; for a single media, prepare
                        // then replaces the item with the current media.
                        player.seekTo(0);
                    }
                    // Forces preparePlayer to call prepare even though the player is already
                    // READY.
                    playerNeedsPrepare = true;
                    preparePlayer(playWhenReady);
                }
                break;
            case Player.STATE_BUFFERING:
            case Player.STATE_ENDED:
                Log.i(TAG, "called playInternal in playing state => call stop, set state to playStart after stopping and return");
                // A buffering or ended player is reloaded; for a playlist, prepare seeks back to
                // the default position only in STATE_ENDED.
                playerNeedsPrepare = true;
                preparePlayer(playWhenReady);
                break;
            default:
                Log.i(TAG, "playInternal called in state '" + player.getPlaybackState() + "' => do nothing");
        }
    }

    /**
     * Set the Volume of the player.
     *
     * @param volume Valid values are >= 0.0f and <= 1.0f
     */
    public void setVolume(float volume) {
        // Sets the player's own gain, separate from the system stream volume that ducking changes;
        // the call is ignored without a player.
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * @return the current Volume
     */
    public float getVolume() {
        if (player != null) {
            return player.getVolume();
        }
        // 1.0f is the player's default and is reported while no player exists.
        return 1.0f;
    }

    /**
     * Asks for permanent focus on the music stream, with this service as listener;
     * onAudioFocusChange receives later changes. Returns false when the request is not granted,
     * and callers then skip starting playback.
     */
    protected boolean requestAudioFocus() {
        // start play only, if we are allowed to obtain audio focus
        int iAudioFocusResult = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (iAudioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "can't start stream/audio as we can't get the audio focus");
            return false;
        }
        return true;
    }

    /**
     * Returns the offset of the current period relative to its window, in milliseconds. seek uses
     * it to turn an absolute media position into a window position. Items without a clip start, an
     * IDLE player, no media and an empty timeline all give 0.
     */
    private long getPeriodPositionInWindow() {
        long windowPositionInPeriod = 0L;
        if (mCurrentMediaInfos != null && player != null && player.getPlaybackState() != Player.STATE_IDLE) {
            Timeline currentTimeline = player.getCurrentTimeline();
            if(currentTimeline == null || currentTimeline.isEmpty()) {
                return 0L;
            }
            // media items without a clip start position have no offset
            MediaItem currentMediaItem = player.getCurrentMediaItem();
            if(currentMediaItem != null) {
                if (currentMediaItem.clippingProperties.startPositionMs <= 0) {
                    return 0L;
                }
            }
            Timeline.Period period = currentTimeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
            // For a clipped item the period starts before the window, so the value is negative.
            // Example: a clip start of 30000 gives -30000, so seek(false, 60000) becomes
            // seekTo(30000) in the window, which is 60 s into the media.
            windowPositionInPeriod = period.getPositionInWindowMs();
        }
        return windowPositionInPeriod;
    }

    /**
     * Returns the playback position within the current period in milliseconds, or 0 if not available.
     * Media items without a clip start position return the player's position directly.
     */
    public long getCurrentPosition() {
        // Returns 0 without media, without a player, in IDLE and with an empty timeline.
        long currentPositionInMillis = 0L;
        if (mCurrentMediaInfos != null && player != null && player.getPlaybackState() != Player.STATE_IDLE) {
            Timeline currentTimeline = player.getCurrentTimeline();
            if(currentTimeline == null || currentTimeline.isEmpty()) {
                return currentPositionInMillis;
            }
            MediaItem currentMediaItem = player.getCurrentMediaItem();
            if(currentMediaItem != null) {
                if (currentMediaItem.clippingProperties.startPositionMs <= 0) {
                    // Unclipped items report the player's window position unchanged.
                    currentPositionInMillis = player.getCurrentPosition();
                    return currentPositionInMillis;
                }
            }
            Timeline.Period period = currentTimeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());

            Timeline.Window window = currentTimeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());

            long currentPlayerPosition     = player.getCurrentPosition();
            // Converts the window position into a position within the period. Example: an item
            // clipped at 30000 and playing 10000 into the window gives 40000, the position in the
            // full media.
            Pair<Object, Long> periodPositionUs = currentTimeline.getPeriodPosition(window, period, player.getCurrentWindowIndex(), C.msToUs(currentPlayerPosition));
            if(periodPositionUs != null) {
                // getPeriodPosition returns microseconds, which are converted back to milliseconds
                // here.
                currentPositionInMillis = C.usToMs(periodPositionUs.second);
            }
        }
        return currentPositionInMillis;
    }

    /**
     * Returns the duration in the same time base as getCurrentPosition: the player's duration for
     * unclipped items and, for clipped items, the full period duration once the window starts
     * inside the period. Returns 0 without media or player, in IDLE, or with an empty timeline.
     */
    public long getDuration() {
        long duration = 0L;
        if (mCurrentMediaInfos != null && player != null && player.getPlaybackState() != Player.STATE_IDLE) {
            Timeline currentTimeline = player.getCurrentTimeline();
            if(currentTimeline == null || currentTimeline.isEmpty()) {
                return duration;
            }
            MediaItem currentMediaItem = player.getCurrentMediaItem();
            if(currentMediaItem != null) {
                if (currentMediaItem.clippingProperties.startPositionMs <= 0) {
                    duration = player.getDuration();
                    return duration;
                }
            }
            Timeline.Period curPeriod = currentTimeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());

            Timeline.Window window = currentTimeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
            // a window that starts inside its period reports the period duration
            if(window.positionInFirstPeriodUs <= 0) {
                duration = player.getDuration();
            }
            else {
                // Example: media of 120000 clipped at 30000 has its window starting 30 s into the
                // period, so 120000 is returned instead of the 90000 window duration.
                duration = curPeriod != null ? curPeriod.getDurationMs() : 0;
            }
        }
        return duration;
    }

    public long getBufferedPosition() {
        // Returns -1 without media, unlike the 0 returned further down for a missing player or an
        // IDLE player.
        if (mCurrentMediaInfos == null) {
            return -1L;
        }
        long bufferedPositionInMillis = 0L;
        if (player != null && player.getPlaybackState() != Player.STATE_IDLE) {
            Timeline currentTimeline = player.getCurrentTimeline();
            if(currentTimeline == null || currentTimeline.isEmpty()) {
                return bufferedPositionInMillis;
            }
            Timeline.Period period = currentTimeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
            Timeline.Window window = currentTimeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
            long bufferedPlayerPosition     = player.getBufferedPosition();
            // Every item is converted from window time to period time here; there is no separate
            // unclipped branch as in getCurrentPosition.
            Pair<Object, Long> periodPositionUs = currentTimeline.getPeriodPosition(window, period, player.getCurrentWindowIndex(), C.msToUs(bufferedPlayerPosition));
            if(periodPositionUs != null) {
                bufferedPositionInMillis = C.usToMs(periodPositionUs.second);
            }
        }
        return bufferedPositionInMillis;
    }

    public long getBufferedDuration() {
        // Returns -1 without a player; otherwise the player's buffered span ahead of the playback
        // position.
        long totalBufferedDuration = -1L;
        if (player != null) {
            totalBufferedDuration = player.getTotalBufferedDuration();
        }
        return totalBufferedDuration;
    }

    public long getCurrentLiveOffset() {
        // Returns -1 without a player; otherwise the player's live offset.
        long currentLiveOffset = -1L;
        if (player != null) {
            currentLiveOffset = player.getCurrentLiveOffset();
        }
        return currentLiveOffset;
    }

    /**
     * Wall-clock time of the live stream now, according to the current window; -1 without a player
     * or timeline.
     */
    public long getCurrentStreamUnixTimeMs() {
        if(player == null) {
            return -1L;
        }
        Timeline currentTimeline = player.getCurrentTimeline();
        if(currentTimeline == null || currentTimeline.isEmpty()) {
            return -1L;
        }

        Timeline.Window window = currentTimeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
        long currentStreamUnixTimeMs = window.getCurrentUnixTimeMs();
        return currentStreamUnixTimeMs;
    }

    public long getCurrentPositionInUnixTimeMs() {
        if(player == null) {
            return -1L;
        }
        Timeline currentTimeline = player.getCurrentTimeline();
        if(currentTimeline == null || currentTimeline.isEmpty()) {
            return -1L;
        }

        Timeline.Window window = currentTimeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
        // Window start time plus the window position. Example: window start S and position 15000
        // give S + 15000; for windows without a start time the sum is not a wall-clock value.
        long currentPositionInUnixTimeMs = window.windowStartTimeMs + player.getCurrentPosition();
        return currentPositionInUnixTimeMs;
    }

    /**
     * Both values come from the same window, so they belong to one timeline snapshot; both are -1
     * without a player or timeline.
     */
    public Pair<Long, Long> getCurrentStreamAndPositionUnixTimeMs() {
        if(player == null) {
            return new Pair<>(-1L,-1L);
        }
        Timeline currentTimeline = player.getCurrentTimeline();
        if(currentTimeline == null || currentTimeline.isEmpty()) {
            return new Pair<>(-1L,-1L);
        }

        Timeline.Window window = currentTimeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
        return new Pair<>(window.getCurrentUnixTimeMs(), window.windowStartTimeMs + player.getCurrentPosition());
    }

    public long getDefaultLivePosition() {
        if(player == null) {
            return -1L;
        }
        Timeline currentTimeline = player.getCurrentTimeline();
        if(currentTimeline == null || currentTimeline.isEmpty()) {
            return -1L;
        }

        Timeline.Window window = currentTimeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
        // The position, in milliseconds, where the player starts this window by default.
        long defaultLivePositionInMs = window.getDefaultPositionMs();
        return defaultLivePositionInMs;
    }

    public long getDefaultLivePositionUnixTimeMs() {
        if(player == null) {
            return -1L;
        }
        Timeline currentTimeline = player.getCurrentTimeline();
        if(currentTimeline == null || currentTimeline.isEmpty()) {
            return -1L;
        }

        Timeline.Window window = currentTimeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
        // Applies the same start-time sum as getCurrentPositionInUnixTimeMs to the default
        // position.
        long defaultLivePositionInUnixTimeMs = window.windowStartTimeMs + window.getDefaultPositionMs();
        return defaultLivePositionInUnixTimeMs;
    }

    /**
     * Gathers the offset, the default position and three wall-clock values from one window; all
     * five are -1 without a player or timeline.
     */
    public LiveStreamData getCurrentLiveStreamData() {
        if(player == null) {
            return new LiveStreamData(-1L, -1L, -1L, -1L, -1L);
        }
        Timeline currentTimeline = player.getCurrentTimeline();
        if(currentTimeline == null || currentTimeline.isEmpty()) {
            return new LiveStreamData(-1L, -1L, -1L, -1L, -1L);
        }

        Timeline.Window window = currentTimeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
        long windowStartTimeMs = window.windowStartTimeMs;
        long defaultLivePositionInMs = window.getDefaultPositionMs();
        long currentStreamUnixTimeMs = window.getCurrentUnixTimeMs();
        long currentPositionInUnixTimeMs = window.windowStartTimeMs + player.getCurrentPosition();
        long defaultLivePositionInUnixTimeMs = window.windowStartTimeMs + defaultLivePositionInMs;

        // The argument order matches the LiveStreamData constructor.
        return new LiveStreamData(player.getCurrentLiveOffset(), defaultLivePositionInMs, currentStreamUnixTimeMs, currentPositionInUnixTimeMs, defaultLivePositionInUnixTimeMs);
    }

    public void goLive() {
        if(player != null) {
            // Jumps to the window's default position, which for a live stream is near the live
            // edge.
            player.seekToDefaultPosition();
        }
    }

    public boolean isLiveStream() {
        return player != null && player.isCurrentWindowLive();
    }

    public boolean canSeek() {
        // Requires both the media's needsSeek flag and a window the player reports as seekable;
        // needsSeek alone does not allow seeking.
        return mCurrentMediaInfos != null && mCurrentMediaInfos.needsSeek && player != null && player.isCurrentWindowSeekable();
    }

    public MediaInfos getCurrentMediaInfos() {
        return mCurrentMediaInfos;
    }

    public List<MediaInfos> getCurrentMediaInfosList() {
        // Returns a copy; changing it does not change the playlist mirror.
        return new ArrayList<>(mCurrentMediaInfosPlaylist);
    }

    /**
     * Returns the MediaInfos instance from the given mediaInfosId that is a String (Class MediaInfos' property mediaInfoId)
     * @param mediaInfosId the mediaInfoId associated to a MediaInfos. This is used as an identifier to get the instance from the List of MediaInfos
     * @return the found MediaInfos instance or null
     */
    public MediaInfos getMediaInfos(String mediaInfosId) {
        if(mediaInfosId == null) {
            return null;
        }
        // Searches only the playlist mirror, so a single media set without a playlist is not
        // found.
        for (MediaInfos infos : mCurrentMediaInfosPlaylist) {
            if (StringUtils.equals(infos.mediaInfoId, mediaInfosId)) {
                return infos;
            }
        }
        return null;
    }
    public int getCurrentMediaInfosListSize() {
        return mCurrentMediaInfosPlaylist.size();
    }

    public MediaInfos getPlayingMediaInfos() {
        return this.mPlayingMediaInfos;
    }

    public boolean hasMediaInfosChanged() {
        Log.d(TAG, "hasMediaInfosChanged: " + mCurrentMediaInfos + ", " + mPlayingMediaInfos);
        // Both null means unchanged, exactly one null means changed, and otherwise the urls are
        // compared case-sensitively.
        if (mCurrentMediaInfos == null && mPlayingMediaInfos == null) {
            return false;
        }
        if(mCurrentMediaInfos == null) {
            return true;
        }
        else if (mPlayingMediaInfos == null) {
            return true;
        }
        else {
            Log.d(TAG, "hasMediaInfosChanged: " + mCurrentMediaInfos.url + ", " + mPlayingMediaInfos.url + " = " + mCurrentMediaInfos.url.equals(mPlayingMediaInfos.url));
            // Two different MediaInfos with the same url count as unchanged here.
            return ! mCurrentMediaInfos.url.equals(mPlayingMediaInfos.url);
        }
    }

    /**
     * @param notification the new Notification
     */
    public void updateNotificationForCurrentMediaInfos(Notification notification) {
        // Stored on the current media; startForeground posts it the next time it runs.
        if (mCurrentMediaInfos != null) {
            mCurrentMediaInfos.setCustomNotification(notification);
        }
    }

    /**
     * @param builder the new Notfication Builder
     */
    public void updateNotificationBuilderForCurrentMediaInfos(NotificationCompat.Builder builder) {
        if(mCurrentMediaInfos != null) {
            // An initial notification is built only when none is set, so startForeground finds a
            // custom notification; startForeground rebuilds it from this builder in any case.
            if(mCurrentMediaInfos.customNotification == null) {
                mCurrentMediaInfos.customNotification = builder.build();//build an initial notification if none is set yet
            }
            mCurrentMediaInfos.setMediaNotificationBuilder(builder);
        }
    }

    /**
     * Stores new metadata on the current media and, if it differs from what is stored, publishes
     * it to the media session. Does nothing without a player, media or metadata, or below API 21.
     */
    public void updateMetadataForCurrentMediaInfos(MediaMetadata metadata) {
        if(player == null || mCurrentMediaInfos == null || metadata == null) {
            return;
        }
        if (Build.VERSION.SDK_INT>=21) {
            MediaMetadata currentMetadata = mCurrentMediaInfos.getMediaMetadata();
            // Changes the passed object in place: a missing album art is replaced by its fallback.
            if (metadata.albumArt == null) {//in case there is no album art assign the fallback bitmap to it
                metadata.albumArt = metadata.fallbackAlbumArt;
            }
            // isEqual compares strings ignoring case and bitmaps by reference, so a newly decoded
            // bitmap counts as a change.
            if (currentMetadata != null && currentMetadata.isEqual(metadata)) {
                mCurrentMediaInfos.setMediaMetadata(metadata);//unchanged, no media session update needed
            } else {
                mCurrentMediaInfos.setMediaMetadata(metadata);//we want to update the current Media Metadata in ExoPlayerservice
                setMediaSessionMetadata(metadata.title, metadata.artist, metadata.albumArt, (canSeek() && mCurrentMediaInfos.needsSeek) );
            }
        }
    }

    /**
     * Reacts on audio focus gain, loss, transient loss and transient loss with ducking
     *
     * @param focusChange
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange: " +focusChange);
        // Gain restores playback or volume. Permanent loss pauses or stops and leaves the
        // foreground; transient loss does the same but keeps the foreground; ducking lowers the
        // stream volume.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Restarting after a transient loss takes priority over restoring a ducked volume.
                if (mWasPlayingWhenTransientLoss) {
                    Log.d(TAG, "gain audio focus after transient loss => playStart again");
                    mWasPlayingWhenTransientLoss = false;
                    // playStart(true) follows the normal play path, including a new focus request.
                    playStart(true);
                } else if (mVolumeWasLowered) {
                    Log.d(TAG, "gain audio focus after transient loss with duck => increase volume");
                    mVolumeWasLowered = false;
                    // Raises the system music stream one step, undoing the step taken on ducking.
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                } else {
                    Log.d(TAG, "gain audio focus with no transient loss or lowered volume => do nothing");
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "lost audio focus => stop");
                // seekable non-live media is paused, everything else is stopped
                if(getPlayingMediaInfos() != null && getPlayingMediaInfos().needsSeek && !isLiveStream()) {
                    // Seekable, non-live media keep their position, while live or unseekable media
                    // are stopped; both keep the notification.
                    pause(true, false);
                } else {
                    stop(true, false);
                }
                // The app receiver is told right away, with default flags.
                sendPlayerStateBroadcastToAppReceiver();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if(player == null) {
                    return;
                }
                Log.d(TAG, "transient loss of audio focus => pause");

                // Recorded before pause or stop, because abandonAudioFocus checks this flag and
                // must keep the focus request so the gain callback can arrive.
                mWasPlayingWhenTransientLoss = player.isPlaying();
                // seekable non-live media is paused, everything else is stopped
                if(getPlayingMediaInfos() != null && getPlayingMediaInfos().needsSeek && !isLiveStream()) {
                    // false keeps the foreground state during the transient loss.
                    pause(false, false);
                } else {
                    stop(false, false);
                }
                sendPlayerStateBroadcastToAppReceiver();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if(player == null) {
                    return;
                }
                // Only a ready player ducks, and it lowers the system stream by one step rather
                // than the player's volume.
                if (player.getPlaybackState() == Player.STATE_READY) {
                    Log.d(TAG, "transient loss of audio focus with duck => lower volume");
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    mVolumeWasLowered = true;
                }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Any error requires a fresh prepare before the next playback.
        playerNeedsPrepare = true;
        if (error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
            // Open and read failures are handled by tryReconnect and not reported as errors here;
            // other causes fall through.
            if (tryReconnect((Exception) error.getCause())) return;
        }
        // Iterates over a copy so listeners can unregister while being notified.
        List<ExoPlayerListener> exoPlayerListeners = new ArrayList<>(mExoPlayerListeners);
        for (ExoPlayerListener exoPlayerListener : exoPlayerListeners) {
            exoPlayerListener.onStreamError(error);
        }
        if (mAnalyticsListener != null) {
            mAnalyticsListener.onPlayerErrorEvent(error.getMessage());
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // report seeks to the analytics listener
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            // Only seeks are forwarded; other discontinuity reasons are ignored.
            if (mAnalyticsListener != null) {
                mAnalyticsListener.onPlayerSeekEvent();
            }
        }
    }

    /**
     * Switches the service's current media to the MediaInfos stored as the new item's tag, and
     * carries over the notification, playback speed, session state and metadata. Runs only with a
     * player, a non-empty playlist mirror and an item that has playback properties.
     */
    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        if(player == null) {
            return;
        }
        // The callback argument is replaced by the player's current item.
        mediaItem = player.getCurrentMediaItem();
        if(mediaItem != null && mCurrentMediaInfosPlaylist.size() > 0 && mediaItem.playbackProperties != null) {
            // Listeners and analytics receive a copy of the item.
            MediaItem playingMediaItem = mediaItem.buildUpon().build();
            MediaInfos currentPlayingMediaInfos = null;
            // Listeners get null as the MediaInfos when the tag is not a MediaInfos.
            if(playingMediaItem.playbackProperties != null && playingMediaItem.playbackProperties.tag instanceof MediaInfos) {
                currentPlayingMediaInfos = (MediaInfos) playingMediaItem.playbackProperties.tag;
            }
            // Listeners and analytics hear of the transition before mCurrentMediaInfos changes, so
            // during these calls it still names the previous media.
            for(ExoPlayerListener exoPlayerListener : new ArrayList<>(mExoPlayerListeners)) {
                exoPlayerListener.onMediaItemTransition(playingMediaItem, currentPlayingMediaInfos);
            }
            if (mAnalyticsListener != null) {
                mAnalyticsListener.onPlayItemTransition(playingMediaItem, currentPlayingMediaInfos);
            }

            Log.w(TAG, "onMediaItemTransition :: " + mediaItem.mediaMetadata.title);
            Log.w(TAG, "MediaItemTransitionReason :: " + reason);

            // carry the notification over to the new media infos
            NotificationCompat.Builder notificationBuilder = null;
            // The previous media's notification is captured before mCurrentMediaInfos is replaced;
            // a notification builder takes precedence over a stored notification.
            Notification notification = null;
            if(mCurrentMediaInfos != null) {
                if(mCurrentMediaInfos.mediaNotificationBuilder != null) {
                    notificationBuilder = mCurrentMediaInfos.mediaNotificationBuilder;
                    notification = mCurrentMediaInfos.mediaNotificationBuilder.build();
                }
                else {
                    notification = mCurrentMediaInfos.getCustomNotification();
                }
            }

            String recentPlayedMediaItemId = null;
            //update the MediaInfos playProgressPos for the just recent played media item
            if(mCurrentMediaInfos != null && reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                // A transition caused by reaching the end marks the previous media as fully played
                // by setting its progress to its stored duration.
                mCurrentMediaInfos.playProgressPos = mCurrentMediaInfos.trackDuration;
            }
            if(mCurrentMediaInfos != null) {
                // remember the id of the media infos that was played before the transition
                String recentMediaInfosId = mCurrentMediaInfos.mediaInfoId;
                // Kept so the broadcast can name the media played before the switch.
                recentPlayedMediaItemId = recentMediaInfosId;
                Log.d(TAG, "Recent Media Infos :: " + mCurrentMediaInfos.mediaMetadata.title + " ==> " + recentMediaInfosId);
                Log.d(TAG, "Recently Played Media Progress :: " + mCurrentMediaInfos.playProgressPos + " Duration :: " + mCurrentMediaInfos.trackDuration);
            }
            // Without a tag, both the current and the playing media become null and nothing
            // further runs.
            mCurrentMediaInfos = (MediaInfos) mediaItem.playbackProperties.tag;
            mPlayingMediaInfos = mCurrentMediaInfos;
            if(mCurrentMediaInfos == null) {
                return;
            }
            // a media specific playback speed above 1f wins over the global playback speed
            setPlaybackSpeedToPlayerAndMediaSession((mCurrentMediaInfos.playbackSpeed > 1f) ? mCurrentMediaInfos.playbackSpeed : mPlayerConfig.getGlobalPlaybackSpeed());

            // The new media gets the previous notification, so the foreground notification
            // continues across items.
            if(notification != null) {
                mCurrentMediaInfos.setCustomNotification(notification);
            }
            if(notificationBuilder != null) {
                mCurrentMediaInfos.setMediaNotificationBuilder(notificationBuilder);
            }
            // A transition to the same media, for example on repeat, sends no recent id.
            if(StringUtils.equals(recentPlayedMediaItemId, mCurrentMediaInfos.mediaInfoId)) {
                recentPlayedMediaItemId = null;//remove recentPlayedMediaItemId as it's still the same
            }

            // The flag goes into the broadcast only while the player is IDLE.
            boolean dontUpdateProgressAndNotification = (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
            if(reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                // A seek transition sends a broadcast without control updates now and requests a
                // second one for the player's next reported IDLE or READY state.
                sendPlayerStateBroadcast = true;//the state broadcast is also sent once the player reports its new state
                sendPlayerStateBroadcastToAppReceiver(false, recentPlayedMediaItemId, false, false);
            } else {
                // Example: a playlist change while IDLE broadcasts with updateControls true and
                // dontUpdateProgressAndNotification true.
                sendPlayerStateBroadcastToAppReceiver(true, recentPlayedMediaItemId, dontUpdateProgressAndNotification, false);
            }
            if(player.isPlaying()) {
                if(mediaSession != null) {
                    mediaSession.setActive(true);//needs to be de-activated after playback has been stop or completed
                }
                // Only a playing player republishes PLAYING; paused transitions are handled by the
                // state callbacks.
                setMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                // Records the duration of the new item while it is playing.
                mCurrentMediaInfos.trackDuration = getDuration();
            }
            // The fallback image is shown at once and replaced later, when FetchCoverTask finishes
            // loading coverURL.
            if(mCurrentMediaInfos.mediaMetadata != null && mCurrentMediaInfos.mediaMetadata.isBitmapFallback) {
                MediaMetadata metadata = mCurrentMediaInfos.mediaMetadata;
                setMediaSessionMetadata(metadata.title, metadata.artist, metadata.albumArt, (canSeek() && mCurrentMediaInfos.needsSeek));
                // check if with have a coverBitmapReference
                if (StringUtils.isNotEmpty(metadata.coverURL)) {
                    FetchCoverTask fetchCoverTask = new FetchCoverTask(this);
                    // Runs on the shared thread pool; onPostExecute applies the result on the main
                    // thread.
                    fetchCoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, metadata.coverURL);
                }
            }
        }
    }

    /**
     * Sends a broadcast (if current mCurrentMediaInfos instance's mediaActionReceiver instance was found!) with the following parameters:
     *
     * --- ALWAYS ---
     * Contains key 'playbackPos' of Class Long
     * Contains key 'playbackLen' of Class Long
     * Contains key 'isLive' of Class boolean or Boolean
     * Contains key 'canSeek' of Class boolean or Boolean
     * Contains key 'isPlaying' of Class boolean or Boolean
     * Contains key 'isCompleted' of Class boolean or Boolean
     * Contains key 'hasPlaylist' of Class boolean or Boolean
     * Contains key 'updateControls' of Class boolean or Boolean
     *
     * --- OPTIONAL ---
     * Contains key 'mediaSessionActive' of Class boolean or Boolean
     * Contains key 'recentPlayedMediaItemId' of Class String
     * Contains key 'dontUpdateProgressAndNotification' of Class boolean or Boolean
     */
    private void sendPlayerStateBroadcastToAppReceiver(boolean isCompleted) {
        // Reports the current state with control updates and no extra flags; isCompleted decides
        // which position values are sent.
        boolean updateControls = true;
        boolean dontUpdateProgressAndNotification = false;
        sendPlayerStateBroadcastToAppReceiver(updateControls, null, dontUpdateProgressAndNotification, isCompleted);
    }

    /**
     * To send broadcast with default values.
     */
    private void sendPlayerStateBroadcastToAppReceiver() {
        // Default broadcast used by focus changes, state callbacks and onIsPlayingChanged.
        boolean isCompleted = false;
        sendPlayerStateBroadcastToAppReceiver(isCompleted);
    }

    /**
     * Builds and sends the explicit state broadcast. Nothing is sent without current media, a
     * receiver class or a player, and any exception while building or sending is only logged.
     */
    private void sendPlayerStateBroadcastToAppReceiver(boolean updateControls, String recentPlayedMediaItemId, boolean dontUpdateProgressAndNotification, boolean isCompleted) {
        if (mCurrentMediaInfos != null && mCurrentMediaInfos.mediaActionReceiver != null && player != null) {
            try {
                // Explicit intent that names the receiver class.
                Intent intent = new Intent(getApplicationContext(), mCurrentMediaInfos.mediaActionReceiver);
                intent.setAction(ACTION_UPDATE_NOTIFICATION_METADATA);
                // add the given play bundle instance if any key-value are set
                if(mCurrentMediaInfos.playBundle != null) {
                    // The play bundle goes in first, so the fixed keys below overwrite bundle
                    // entries with the same names.
                    intent.putExtras(mCurrentMediaInfos.playBundle);
                }

                intent.putExtra("playbackPos", getCurrentPosition());
                intent.putExtra("playbackLen", getDuration());
                intent.putExtra("isLive", player.isCurrentWindowLive());
                intent.putExtra("canSeek", canSeek());
                intent.putExtra("isPlaying", player.isPlaying());
                intent.putExtra("isCompleted", isCompleted);
                // More than one item in the player counts as a playlist.
                intent.putExtra("hasPlaylist", player.getMediaItemCount() > 1);
                intent.putExtra("updateControls", updateControls);
                if(mediaSession != null) {
                    intent.putExtra("mediaSessionActive", mediaSession.isActive());
                }
                //MEDIA ITEM TRANSITION (BroadcastReceiver)
                if(StringUtils.isNotEmpty(recentPlayedMediaItemId)) {
                    intent.putExtra("recentPlayedMediaItemId", recentPlayedMediaItemId);
                }
                // Example: dontUpdateProgressAndNotification true while the player is READY adds
                // no extra.
                if(dontUpdateProgressAndNotification && player.getPlaybackState() == Player.STATE_IDLE) {
                    intent.putExtra("dontUpdateProgressAndNotification", true);
                }
                //MEDIA ITEM COMPLETED: report the stored progress of the finished media
                if(isCompleted) {
                    // A completed media reports the progress and duration that
                    // reportPlayerStateChange stored at STATE_ENDED, instead of the live values
                    // above.
                    intent.putExtra("playbackPos", mCurrentMediaInfos.getPlayProgressPosition());
                    intent.putExtra("playbackLen", mCurrentMediaInfos.getTrackDuration());
                }
                Log.i(TAG, "Sending Metadata Broadcast to App (" + updateControls + ") :: " + ACTION_UPDATE_NOTIFICATION_METADATA);
                // Sent with Context.sendBroadcast, not through the LocalBroadcastManager that
                // mMetadataReceiver uses.
                sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the new playback parameters.
     * @param playbackParameters new playback parameters
     */
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        String parameterRepresentation = String.format("[speed=%.2f, pitch=%.2f]", playbackParameters.speed, playbackParameters.pitch);
        Log.d(TAG, "playbackParameters " + parameterRepresentation);
    }

    /**
     * Sets one media with an empty playlist, so createMediaItemListAndSetToPlayer sets nothing and
     * prepare later builds the single item.
     */
    public void setCurrentMediaInfos(MediaInfos mediaInfos) {
        setCurrentMediaInfos(mediaInfos, new ArrayList<>());
        // The three-argument form has already created the player; this call re-attaches the views.
        createExoPlayer();
    }

    /**
     * Replaces the playlist but leaves mCurrentMediaInfos as it was; the new current media comes
     * from the tag of the item the player moves to.
     */
    public void setCurrentMediaInfos(List<MediaInfos> mediaInfosList) {
        // A null or empty list clears the playlist and, because createMediaItemListAndSetToPlayer
        // skips empty lists, leaves the player's items in place.
        mCurrentMediaInfosPlaylist.clear();
        if(mediaInfosList != null && mediaInfosList.size() > 0) {
            mCurrentMediaInfosPlaylist.addAll(mediaInfosList);
        }
        createExoPlayer();
        createMediaItemListAndSetToPlayer();
    }


    public void setCurrentMediaInfos(MediaInfos mediaInfos, List<MediaInfos> relatedMediainfosList) {
        // Assigned before createExoPlayer, so the source factory and view attachment use this
        // media.
        this.mCurrentMediaInfos = mediaInfos;
        mCurrentMediaInfosPlaylist.clear();
        if(relatedMediainfosList != null && relatedMediainfosList.size() > 0) {
            mCurrentMediaInfosPlaylist.addAll(relatedMediainfosList);
        }

        // A new player is built only when none exists; otherwise the existing player keeps its
        // source factory.
        createExoPlayer();
        createMediaItemListAndSetToPlayer();
    }


    /**
     * Delegates to the player's own next-item check; false without a player.
     */
    public boolean hasNext() {
        return player != null && player.hasNext();
    }

    public boolean hasPrevious() {
        return player != null && player.hasPrevious();
    }

    public void playNext() {
        // The outgoing item's progress is stored first, because the next item transition replaces
        // mCurrentMediaInfos.
        if(mCurrentMediaInfos != null && player != null) {
            mCurrentMediaInfos.playProgressPos = getCurrentPosition();
            mCurrentMediaInfos.trackDuration = getDuration();
        }

        // Does nothing at the last item.
        if(player != null && player.hasNext()) {
            player.next();
        }
    }

    /**
     * Saves progress as playNext does, then moves back when the player has a previous item.
     */
    public void playPrevious() {
        if(mCurrentMediaInfos != null && player != null) {
            mCurrentMediaInfos.playProgressPos = getCurrentPosition();
            mCurrentMediaInfos.trackDuration = getDuration();
        }

        if(player != null && player.hasPrevious()) {
            player.previous();
        }
    }

    /**
     * Returns true only for an index inside the player's list whose item carries a MediaInfos tag;
     * startSpecificPlaylistItem checks the same conditions.
     */
    public boolean isStartPlaylistItemPossible(int index) {
        if(player == null || index < 0) {
            return false;
        }
        if(index > player.getMediaItemCount() - 1) {
            return false;
        }
        MediaItem mediaItem = player.getMediaItemAt(index);
        if(mediaItem == null || mediaItem.playbackProperties == null) {
            return false;
        }
        if(!(mediaItem.playbackProperties.tag instanceof MediaInfos)) {
            return false;
        }
        return true;
    }

    /**
     * Jumps to a playlist index and plays it. Callers check isStartPlaylistItemPossible first,
     * because the tag is cast here without a type check.
     */
    public void startSpecificPlaylistItem(int index) {
        if(player == null || index < 0) {
            return;
        }
        if(index > player.getMediaItemCount() - 1) {
            return;
        }
        MediaItem mediaItem = player.getMediaItemAt(index);
        if(mediaItem == null || mediaItem.playbackProperties == null) {
            return;
        }
        MediaInfos mediaInfos = (MediaInfos) mediaItem.playbackProperties.tag;
        if(mediaInfos == null) {
            return;
        }
        // Read first, so the outgoing item's progress is saved only if it was actually playing.
        boolean isPlaying = player.isPlaying();
        if(isPlaying && mCurrentMediaInfos != null) {
            mCurrentMediaInfos.playProgressPos = getCurrentPosition();
            mCurrentMediaInfos.trackDuration = getDuration();
        }
        // The started item's progress begins at its stored start.
        mediaInfos.playProgressPos = mediaInfos.startPosition; //the progress of the started item begins at its start position
        // prepare returns early without current media, so one is set first.
        if(mCurrentMediaInfos == null) {
            mCurrentMediaInfos = mediaInfos;
        }
        // With a playlist, prepare leaves the items alone, rewinds only an ended player and then
        // prepares it.
        prepare();
        playerNeedsPrepare = false;
        // Moves to the chosen item's default position in the list.
        player.seekToDefaultPosition(index);
        // A player that was already playing continues with the new item without another play call.
        if(!isPlaying) {
            player.play();
        }
        // Example: an item with speed 1.5 plays at 1.5, while one with 1.0 gets the global speed.
        setPlaybackSpeedToPlayerAndMediaSession(mediaInfos.playbackSpeed > 1f? mediaInfos.playbackSpeed : mPlayerConfig.getGlobalPlaybackSpeed());
        if(mediaSession != null) {
            mediaSession.setActive(true);//needs to be de-activated after playback has been stop or completed
        }
    }

    /**
     * Appends one media to the playlist. Without a player, it starts a new playlist with this
     * media as current and creates the player.
     */
    public void addToPlaylistQueue(MediaInfos mediaInfos) {
        if(mediaInfos == null) {
            return;
        }
        if(player == null) {
            List<MediaInfos> mediaInfosList = new ArrayList<>();
            mediaInfosList.add(mediaInfos);
            setCurrentMediaInfos(mediaInfos, mediaInfosList);
        }
        else {
            // The mirror and the player's list change together, so their indexes stay aligned.
            mCurrentMediaInfosPlaylist.add(mediaInfos);
            MediaItem mediaItem = buildMediaItem(mediaInfos);
            player.addMediaItem(mediaItem);
        }
    }

    /**
     * Inserts at a position. A position beyond the last index, or a missing player, replaces the
     * whole playlist with this single media instead. Example: with 3 items, position 2 inserts
     * before the last item and position 3 replaces the playlist.
     */
    public void addToPlaylistQueue(int position, MediaInfos mediaInfos) {
        if(mediaInfos == null || position < 0) {
            return;
        }
        if(player == null || position > mCurrentMediaInfosPlaylist.size() - 1) {
            List<MediaInfos> mediaInfosList = new ArrayList<>();
            mediaInfosList.add(mediaInfos);
            setCurrentMediaInfos(mediaInfos, mediaInfosList);
        }
        else {
            // The mirror and the player insert at the same index, keeping both in the same order.
            mCurrentMediaInfosPlaylist.add(position, mediaInfos);
            MediaItem mediaItem = buildMediaItem(mediaInfos);
            player.addMediaItem(position, mediaItem);
        }
    }

    /**
     * Appends several media; without a player, the first becomes current and the list becomes the
     * playlist.
     */
    public void addToPlaylistQueue(List<MediaInfos> mediaInfosList) {
        if(mediaInfosList == null || mediaInfosList.size() == 0) {
            return;
        }
        if(player == null) {
            List<MediaInfos> list = new ArrayList<>(mediaInfosList);
            setCurrentMediaInfos(mediaInfosList.get(0), list);
        }
        else {
            // Items are built in list order, so mirror and player indexes match.
            mCurrentMediaInfosPlaylist.addAll(mediaInfosList);
            List<MediaItem> mediaItems = new ArrayList<>();
            for (MediaInfos mediaInfos : mediaInfosList) {
                mediaItems.add(buildMediaItem(mediaInfos));
            }
            player.addMediaItems(mediaItems);
        }
    }

    /**
     * Works like the single-item form: a position beyond the last index replaces the playlist,
     * with the first given media as current.
     */
    public void addToPlaylistQueue(int position, List<MediaInfos> mediaInfosList) {
        if(mediaInfosList == null || mediaInfosList.size() == 0) {
            return;
        }
        if(player == null || position > mCurrentMediaInfosPlaylist.size() - 1) {
            List<MediaInfos> list = new ArrayList<>(mediaInfosList);
            setCurrentMediaInfos(mediaInfosList.get(0), list);
        }
        else {
            // The mirror and the player insert at the same index.
            mCurrentMediaInfosPlaylist.addAll(position, mediaInfosList);
            List<MediaItem> mediaItems = new ArrayList<>();
            for (MediaInfos mediaInfos : mediaInfosList) {
                mediaItems.add(buildMediaItem(mediaInfos));
            }
            player.addMediaItems(position, mediaItems);
        }
    }

    /**
     * Clears both lists; mCurrentMediaInfos and mPlayingMediaInfos keep their values.
     */
    public void clearPlaylistQueue() {
        if(player == null) {
            return;
        }
        player.clearMediaItems();
        mCurrentMediaInfosPlaylist.clear();
    }

    public void removeFromPlaylist(int position) {
        if(player == null) {
            return;
        }
        // Ignores indexes outside the player's list.
        if(position < 0 || position >= player.getMediaItemCount()) {
            return;
        }
        MediaItem mediaItem = player.getMediaItemAt(position);
        if(mediaItem == null || mediaItem.playbackProperties == null) {
            return;
        }
        MediaInfos mediaInfoToRemove = (MediaInfos) mediaItem.playbackProperties.tag;
        // Removes from the mirror the same MediaInfos instance that the player item carried.
        mCurrentMediaInfosPlaylist.remove(mediaInfoToRemove);
        player.removeMediaItem(position);
    }

    /**
     * Reads the MediaInfos from the player's current item; null without a player or playback
     * properties.
     */
    public MediaInfos getCurrentPlaylistItem() {
        if(player == null) {
            return null;
        }
        MediaItem currentMediaItem = player.getCurrentMediaItem();
        if(currentMediaItem == null || currentMediaItem.playbackProperties == null) {
            return null;
        }

        return (MediaInfos) currentMediaItem.playbackProperties.tag;
    }

    public int getCurrentPlaylistIndex() {
        if(player == null) {
            return -1;
        }
        // The player's window index, which in a playlist is the position of the current item; -1
        // without a player.
        return player.getCurrentWindowIndex();
    }

    /**
     * Builds the queue from the player's items, not from the mirror. Returns null without a
     * player, and items without playback properties are left out.
     */
    public List<MediaInfos> getPlaylistQueue() {
        if(player == null) {
            return null;
        }
        int mediaItemCount = player.getMediaItemCount();
        List<MediaInfos> queue = new ArrayList<>();
        for(int i = 0; i <= mediaItemCount-1; i++) {
            MediaItem mediaItem = player.getMediaItemAt(i);
            if(mediaItem != null && mediaItem.playbackProperties != null) {
                queue.add((MediaInfos) mediaItem.playbackProperties.tag);
            }
        }
        return queue;
    }


    /**
     * Returns null for a missing player, an out-of-range index or an item without playback
     * properties.
     */
    public MediaInfos getPlaylistItemAt(int position) {
        if(player == null || position < 0 || position >= player.getMediaItemCount()) {
            return null;
        }
        MediaItem mediaItem = player.getMediaItemAt(position);
        if(mediaItem == null || mediaItem.playbackProperties == null) {
            return null;
        }
        return (MediaInfos) mediaItem.playbackProperties.tag;
    }

    /**
     * Counts items in the player; 0 without a player.
     */
    public int getPlaylistCount() {
        if(player == null) {
            return 0;
        }
        return player.getMediaItemCount();
    }

    public void movePlaylistItem(int fromIndex, int toIndex) {
        if(fromIndex == toIndex) {
            return;
        }
        if(player == null) {
            return;
        }
        int mediaItemCount = player.getMediaItemCount();
        // Only checks that both indexes are below the count. The move changes only the player's
        // list, and getPlaylistQueue reflects it because it reads from the player.
        if(fromIndex < mediaItemCount && toIndex < mediaItemCount) {
            player.moveMediaItem(fromIndex, toIndex);
        }
    }

    /**
     * Returns -1 without a player; otherwise one of the Player.STATE_ constants.
     */
    public int getPlaybackState() {
        if(player == null) {
            return -1;
        }
        return player.getPlaybackState();
    }

    public boolean getPlayWhenReady() {
        return player != null && player.getPlayWhenReady();
    }

    /**
     * State and playWhenReady as they were before the latest reported change.
     */
    public Pair<Integer, Boolean> getPreviousPlaybackState() {
        return new Pair<>(previousPlaybackState, previousPlayWhenReady);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Returns true if Player is currently in STATE_BUFFERING or hasMessages(1) of retryHandler.
     */
    public boolean isBuffering() {
        // A scheduled reconnect counts as buffering even while the player itself is IDLE after the
        // error.
        return player != null && (player.getPlaybackState() == Player.STATE_BUFFERING || retryHandler.hasMessages(1));
    }

    public boolean isLoading() {
        return player != null && player.isLoading();
    }

    /**
     * Seeks a seekable stream to a wall-clock time by using the window's start time. The stored
     * timestamp is applied once: a resolved target resets it, and an unresolvable timeline defers
     * the seek to onTimelineChanged.
     */
    public void seekToUnixTimeStampMs(long unixTimeStampMs) {
        if(player == null || mCurrentMediaInfos == null) {
            return;
        }
        //when needs seek is not set:
        if(!mCurrentMediaInfos.needsSeek) {
            // Media without needsSeek never seek, and any deferred seek is cancelled.
            Log.e(TAG, "seek is only supported, if 'needsSeek' in media infos is set to true");
            needToSeekAfterTimelineChanged = false;
            return;
        }
        //when given position parameter is invalid:
        if (unixTimeStampMs < 0) {
            // Also reached for C.TIME_UNSET, the value meaning that no start time was requested.
            Log.e(TAG, "Invalid seekToRealTimeMs position");
            needToSeekAfterTimelineChanged = false;
            return;
        }

        Log.d(TAG, "seekToUnixTimeStampMs :: " + unixTimeStampMs);

        Timeline currentTimeline = player.getCurrentTimeline();
        if (currentTimeline == null || currentTimeline.isEmpty()) {
            Log.e(TAG, "seekToUnixTimeStampMs :: Timeline is EMPTY");
            // The seek is deferred, and onTimelineChanged retries it once the player has a
            // timeline.
            needToSeekAfterTimelineChanged = true;
            return;
        }

        Timeline.Window window = currentTimeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
        if(window.windowStartTimeMs == C.TIME_UNSET) {
            Log.e(TAG, "HLS playlist don't have EXT-X-PROGRAM-DATE-TIME");
            // Streams without a window start time cannot map wall-clock times, so the seek waits
            // for a later timeline update.
            needToSeekAfterTimelineChanged = true;
            return;
        }
        // Example: window start S and target S + 45000 give a window position of 45000.
        long assumedHlsPositionInMS = unixTimeStampMs - window.windowStartTimeMs;
        Log.d(TAG, "seekToUnixTimeStampMs :: seekToPosition = " + assumedHlsPositionInMS);
        // only seek to positions inside the window
        if (assumedHlsPositionInMS >= 0 && assumedHlsPositionInMS <= C.usToMs(window.durationUs)) {
            // Targets before the window or after its duration are dropped without seeking, but the
            // timestamp is still reset below.
            player.seekTo(assumedHlsPositionInMS);
        }

        needToSeekAfterTimelineChanged = false;
        // Resetting keeps preparePlayer and playAudio from jumping back to this time on later
        // calls.
        mCurrentMediaInfos.setPlayPositionUnixTimestamp(C.TIME_UNSET);//reset, so the position is only applied once
    }

    /**
     * @param relativePosition True to add the current playback position with the given position value
     * @param position the value to adjust the position by
     */
    public void seek(boolean relativePosition, int position) {
        // Without current media the seek is allowed; with media, needsSeek must be true.
        if(mCurrentMediaInfos != null && !mCurrentMediaInfos.needsSeek) {
            Log.e(TAG, "seek is only supported, if 'needsSeek' in media infos is set to true");
            return;
        }
        Log.i(TAG, "seek " + (relativePosition ? "by " : "to ") + position + " milliseconds");
        // Uses the player directly, so a player must exist before this is called.
        long mediaDuration = player.getDuration();
        long seekPosition;
        // A known duration caps the target. Example: a relative +10000 at 115000 of 120000 seeks
        // to 120000.
        if (mediaDuration > 0) {
            long currentPlayerPosition     = player.getCurrentPosition();
            long periodPositionInWindow    = getPeriodPositionInWindow();

            // Relative seeks add to the window position. Absolute ones are media positions,
            // converted to window positions by the period offset, which is 0 for unclipped items;
            // for example, seek(false, 60000) on an item clipped at 30000 seeks to 30000 in the
            // window.
            seekPosition = relativePosition ? currentPlayerPosition + position : position + periodPositionInWindow;
            player.seekTo(Math.min(seekPosition, mediaDuration));
            //update progress slider when not playing
            if (mCurrentMediaInfos != null && !isPlaying()) {
                //remember the new position as start position for the next playback
                mCurrentMediaInfos.startPosition = (int) getCurrentPosition();
                // While paused, the new position becomes both the resume point for the next
                // playback and the progress shown.
                mCurrentMediaInfos.playProgressPos = mCurrentMediaInfos.startPosition;
                mCurrentMediaInfos.trackDuration = mediaDuration;
            }
        }
        // Media duration is unknown, seek without an upper bound
        else {
            // With an unknown duration there is no upper bound on the target.
            try {
                long currentPlayerPosition     = player.getCurrentPosition();
                long periodPositionInWindow    = getPeriodPositionInWindow();

                seekPosition = relativePosition ? currentPlayerPosition + position : position + periodPositionInWindow;

                player.seekTo(seekPosition);
                //update progress slider when not playing
                if (mCurrentMediaInfos != null && !isPlaying()) {
                    //remember the position as start position for the next playback
                    mCurrentMediaInfos.startPosition = (int) getCurrentPosition();
                    mCurrentMediaInfos.playProgressPos = mCurrentMediaInfos.startPosition;
                    mCurrentMediaInfos.trackDuration = mediaDuration;
                }
            }
            catch (Exception e) {
                // A seek the player rejects stops the player.
                player.stop();
                Log.w(TAG, "seekTo out of bounds");
            }
        }
    }

    /**
     * Starts playback and seeks to a position in milliseconds.
     *
     * @param positionMs The seek position in milliseconds.
     * @deprecated Do not use this method, use seek(boolean relativePosition, int position) instead
     */
    @Deprecated
    public void seekTo(long positionMs) {
        // Starts or resumes playback first, then seeks to a window position without the
        // period-offset conversion that seek uses.
        play();
        // Uses the player directly; play creates it when a current media or a playlist exists.
        player.seekTo(positionMs);
    }

    /**
     * Invoked when the value returned from {@link Player#getPlaybackState()} changes.
     *
     * @param playbackState The new playback state. One of {@link Player#STATE_IDLE}, {@link Player#STATE_BUFFERING}, {@link Player#STATE_READY} or {@link Player#STATE_ENDED}.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Read through the wrapper, which returns false without a player.
        boolean playWhenReady = getPlayWhenReady();
        // Entering IDLE, or READY while paused, requests a broadcast, which
        // reportPlayerStateChange then sends.
        if (playbackState == Player.STATE_IDLE || (playbackState == Player.STATE_READY && !playWhenReady)) {
            sendPlayerStateBroadcast = true;
        }
        maybeReportPlayerState(playWhenReady, playbackState);
    }

    /**
     * Invoked when the value returned from {@link Player#getPlayWhenReady()} changes.
     *
     * @param playWhenReady Whether playback will proceed when ready.
     * @param reason The {@link Player.PlayWhenReadyChangeReason} for the change.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // The player issues audio-becoming-noisy pauses itself, because
        // setHandleAudioBecomingNoisy is on.
        if(!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) {
            // paused because the audio output became noisy, e.g. headphones unplugged
            stopForeground(false);
            // Requests a broadcast so the app sees the pause.
            sendPlayerStateBroadcast = true;
        }
        // The wrapper returns -1 without a player, which matches none of the states below.
        int playbackState = getPlaybackState();
        // Same rule as in onPlaybackStateChanged: IDLE, or READY while paused, requests a
        // broadcast.
        if (playbackState == Player.STATE_IDLE || (playbackState == Player.STATE_READY && !playWhenReady)) {
            sendPlayerStateBroadcast = true;
        }
        maybeReportPlayerState(playWhenReady, playbackState);
    }

    /**
     * Invoked when timeline and/or manifest has been refreshed.
     *
     * @param timeline The latest timeline. Never null, but may be empty.
     * @param reason The {@link Player.TimelineChangeReason} responsible for this timeline change.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // Reports the wall-clock position to the timeline listener and retries a deferred
        // wall-clock seek.
        Log.w(TAG, "onTimelineChanged :: isTimelineEmpty? - " + timeline.isEmpty());
        if(mPlayerTimelineListener != null && !timeline.isEmpty()) {
            // The listener gets window start time plus player position in milliseconds. Windows
            // without a start time give no wall-clock value; an empty timeline (a cleared playlist) has no window.
            Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
            long currentPositionInUnixTimeMs = window.windowStartTimeMs + player.getCurrentPosition();
            mPlayerTimelineListener.onPlayerPositionInUnixTimeMs(currentPositionInUnixTimeMs);
        }
        // The deferred seek is retried on each timeline change until seekToUnixTimeStampMs clears
        // the flag.
        if(needToSeekAfterTimelineChanged) {
            if(mCurrentMediaInfos != null) {
                seekToUnixTimeStampMs(mCurrentMediaInfos.playPositionUnixTimestamp);
            }
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Log.d(TAG, "onIsPlayingChanged :: " + isPlaying);
        // Only the change to playing is handled here; pauses and stops go through the state
        // callbacks.
        if(isPlaying) {
            if(mCurrentMediaInfos != null) {
                // Records progress and duration when playback begins.
                mCurrentMediaInfos.playProgressPos = getCurrentPosition();
                mCurrentMediaInfos.trackDuration = getDuration();
            }
            setMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            sendPlayerStateBroadcastToAppReceiver();
        }
    }

    /**
     * Called when the tracks change selection or source info is updated.
     *
     * @param trackGroups the available track groups
     * @param trackSelections the available track selections
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Logging only.
        Log.i(TAG, "onTracksChanged :: " + getCurrentMediaInfos().url);
    }

    /**
     * Forwards a state to reportPlayerStateChange only when the state or playWhenReady differs
     * from what was last reported.
     */
    private void maybeReportPlayerState(boolean playWhenReady, int playbackState) {

        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
            // The previous pair is taken from the last reported values before those values are
            // overwritten below.
            if(previousPlaybackState != lastReportedPlaybackState) {
                previousPlaybackState = lastReportedPlaybackState;
            }
            if(previousPlayWhenReady != lastReportedPlayWhenReady) {
                previousPlayWhenReady = lastReportedPlayWhenReady;
            }
            // Runs before the lastReported values are updated, so inside it
            // lastReportedPlaybackState still names the old state; the IDLE branch relies on that.
            reportPlayerStateChange(playWhenReady, playbackState);

            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
        }
    }

    /**
     * Turns a reported state into media session state, listener and analytics calls and the app
     * broadcast. Calls that must see the new state settled are posted to the main looper, so they
     * run after this call returns.
     */
    private void reportPlayerStateChange(final boolean playWhenReady, final int playbackState) {
        // One copy of the listeners serves the immediate calls in this switch.
        List<ExoPlayerListener> exoPlayerListeners = new ArrayList<>(mExoPlayerListeners);
        switch (playbackState) {
            case Player.STATE_IDLE:
                Log.d(TAG, "entered player state STATE_IDLE");
                setMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                // The stop event is sent only when the player enters IDLE from another state.
                if (lastReportedPlaybackState != Player.STATE_IDLE) {
                    if (mAnalyticsListener != null) {
                        mAnalyticsListener.onPlayerStopEvent();
                    }
                }
                if(sendPlayerStateBroadcast) {
                    sendPlayerStateBroadcast = false;
                    // Posted to the main looper, so the broadcast runs after the current callback
                    // finishes.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            sendPlayerStateBroadcastToAppReceiver();
                        }
                    });
                }
                break;
            case Player.STATE_BUFFERING:
                Log.d(TAG, "entered player state STATE_BUFFERING");
                // Buffering reaches the session, the listeners and analytics at once.
                setMediaSessionPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                for (ExoPlayerListener exoPlayerListener : exoPlayerListeners) {
                    exoPlayerListener.onStreamBuffering();
                }
                if (mAnalyticsListener != null) {
                    mAnalyticsListener.onPlayerBufferEvent();
                }
                break;
            case Player.STATE_READY:
                Log.d(TAG, "entered player state STATE_READY with playWhenReady " +playWhenReady);
                // A ready player that will play resets the reconnect counter, ending a run of
                // retries.
                if (playWhenReady) {
                    //if it is playing, reset the reconnect try count
                    reconnectTryCount = 0;
                    // Start callbacks are posted to the main looper and iterate over a fresh copy
                    // of the listeners.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            for (ExoPlayerListener exoPlayerListener : new ArrayList<>(mExoPlayerListeners)) {
                                exoPlayerListener.onStreamStart();
                            }
                            if (mAnalyticsListener != null) {
                                mAnalyticsListener.onPlayerStartEvent();
                            }
                        }
                    });
                } else {
                    // A ready but paused player reports a pause.
                    for (ExoPlayerListener exoPlayerListener : exoPlayerListeners) {
                        exoPlayerListener.onStreamPause();
                    }
                    if (mAnalyticsListener != null) {
                        mAnalyticsListener.onPlayerPauseEvent();
                    }
                }

                // The metadata, session state and broadcast below run only on API 21 and above.
                if (Build.VERSION.SDK_INT>=21) {
                    //publish the current metadata to the media session
                    if(mCurrentMediaInfos.mediaMetadata != null) {
                        // The session is activated whenever metadata is published for a ready
                        // player.
                        if(mediaSession != null) {
                            mediaSession.setActive(true);
                        }
                        setMediaSessionMetadata(mCurrentMediaInfos.mediaMetadata.title, mCurrentMediaInfos.mediaMetadata.artist, mCurrentMediaInfos.mediaMetadata.albumArt, (canSeek() && mCurrentMediaInfos.needsSeek));
                    }
                    if(playWhenReady) {
                        setMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    }
                    else {
                        setMediaSessionPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    }
                    // The duration is known once the player is READY.
                    mCurrentMediaInfos.trackDuration = getDuration();
                    if(sendPlayerStateBroadcast) {
                        sendPlayerStateBroadcast = false;
                        // Recorded again just before the posted broadcast reads it.
                        mCurrentMediaInfos.trackDuration = getDuration();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                sendPlayerStateBroadcastToAppReceiver();
                            }
                        });
                    }
                }
                break;
            case Player.STATE_ENDED:
                Log.d(TAG, "entered player state STATE_ENDED");
                // Save the current Media Info Playback Position and Track Duration
                if(mCurrentMediaInfos != null) {
                    // Stored before the completion broadcast, which reports these values.
                    mCurrentMediaInfos.playProgressPos = getCurrentPosition();
                    mCurrentMediaInfos.trackDuration = getDuration();
                }
                // Completed playback deactivates the session; preparePlayer and playAudio activate
                // it again.
                if(mediaSession != null) {
                    mediaSession.setActive(false);
                }
                // The next play call must prepare the player again.
                playerNeedsPrepare = true;
                for (ExoPlayerListener exoPlayerListener : exoPlayerListeners) {
                    exoPlayerListener.onStreamComplete();
                }
                if (mAnalyticsListener != null) {
                    mAnalyticsListener.onPlayerEndedEvent();
                }
                // Focus is kept only if a transient loss was recorded.
                abandonAudioFocus();
                // Leaves the foreground but keeps the notification.
                stopForeground(false);// keep the notification, but leave the foreground state

                // Sent with isCompleted true, so the stored progress and duration are reported.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        sendPlayerStateBroadcastToAppReceiver(true);
                    }
                });
                setMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                break;
        }
    }

    /**
     * Start the service using <code>startForeground()</code> with given notification
     * @param id The identifier for this notification; must not be 0.
     * @param notification The Notification to be displayed.
     */
    public void startForegroundWith(int id, Notification notification) {
        // Lets clients post their own foreground notification, for example one dismissed earlier
        // by pause or stop.
        startForeground(id, notification);
    }

    /**
     * Starts the service in the foreground with either the custom notification or one built from the NotificationInfos.
     */
    private void startForeground() {
        // Posts the foreground notification for the current media: a custom notification first,
        // otherwise one built from NotifactionInfos. With neither, the service does not enter the
        // foreground. Called from onStartCommand.
        if (mCurrentMediaInfos == null) {
            Log.e(TAG, "CurrentMediaInfos is null, So here we will not startForeground()");
            return;
        }
        //either a custom notification or else create one by the given NotificationInfos
        if (mCurrentMediaInfos.customNotification != null) {
            //set a custom notification as foreground
            Log.w(TAG, "inside startForeground with custom Notification");
            // A notification builder takes precedence and is rebuilt here, so the latest builder
            // state is shown.
            if(mCurrentMediaInfos.mediaNotificationBuilder != null) {
                //rebuild the notification from the current builder
                mCurrentMediaInfos.customNotification = mCurrentMediaInfos.mediaNotificationBuilder.build();
            }
            // Uses the shared custom notification id, which onTaskRemoved cancels.
            startForeground(customNotificationId, mCurrentMediaInfos.customNotification);
        }
        else if (mCurrentMediaInfos.notifactionInfos != null) {
            Log.w(TAG, "inside startForeground with NotificationInfos");
            // Title, text and small icon come from NotifactionInfos; the channel is set below.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(mCurrentMediaInfos.notifactionInfos.smallIcon)
                    .setContentTitle(mCurrentMediaInfos.notifactionInfos.title)
                    .setContentText(mCurrentMediaInfos.notifactionInfos.text);
            if (mCurrentMediaInfos.notifactionInfos.largeIcon != null) {
                builder.setLargeIcon(mCurrentMediaInfos.notifactionInfos.largeIcon);
            }
            // NotifactionInfos built with the deprecated constructors carry no channel id.
            builder.setChannelId(mCurrentMediaInfos.notifactionInfos.notificationChannelID);
            // Creates an Intent for the Activity
            Intent notifyIntent = new Intent(this,
                    mCurrentMediaInfos.notifactionInfos.targetIntentClass);
            // Creates the PendingIntent
            PendingIntent notifyPendingIntent =
                    PendingIntent.getActivity(
                            this,
                            0,
                            notifyIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            // Tapping the notification opens the target activity; request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras.
            builder.setContentIntent(notifyPendingIntent);
            // the small icon resource id is used as notification id
            startForeground(mCurrentMediaInfos.notifactionInfos.smallIcon, builder.build());
        }
        else {
            // Without any notification, the service runs without foreground state.
            Log.e(TAG, "Neither CustomNotification nor NotificationInfo set -> Could not start as Foreground Service");
            return;
        }
    }

    /**
     * Lets clients update or cancel the custom notification under the same id.
     */
    public static int getCustomNotificationId() {
        return customNotificationId;
    }

    private void abandonAudioFocus() {
        // Focus is kept after a transient loss so the system can return it with AUDIOFOCUS_GAIN.
        if (!mWasPlayingWhenTransientLoss) {
            mAudioManager.abandonAudioFocus(this);
        }
    }

    private void stopForegroundService(boolean needsAudioFocusAbandon, boolean dismissNotification) {
        // The first flag decides whether to leave the foreground at all, the second whether the
        // notification is removed when leaving.
        if (needsAudioFocusAbandon) {
            stopForeground(dismissNotification);
        }
    }

    /**
     * Handles an HTTP error. It first stores the position of seekable media; then, for open and
     * read failures, it schedules a delayed re-prepare or, past the limit, reports the error.
     * Returns true when the error was handled here.
     */
    private boolean tryReconnect(Exception exception) {
        // Counted before the type check, so other HTTP error types also raise the counter.
        reconnectTryCount = reconnectTryCount + 1;
        if (getCurrentMediaInfos() != null && getCurrentMediaInfos().needsSeek) {
            try {
                long playPos = getCurrentPosition();
                if (playPos > 0 && getCurrentMediaInfos() != null) {
                    // A position above 0 becomes the start position, which prepare then hands to
                    // the player for a single media.
                    getCurrentMediaInfos().setStartPosition((int) playPos);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        // Only open and read failures are retried; other HTTP exception types return false, and
        // onPlayerError reports them.
        if (exception instanceof HttpDataSource.HttpDataSourceException
            && ( (((HttpDataSource.HttpDataSourceException) exception).type == HttpDataSource.HttpDataSourceException.TYPE_OPEN)
                || (((HttpDataSource.HttpDataSourceException) exception).type == HttpDataSource.HttpDataSourceException.TYPE_READ) )) {
            // Example: the 10th failure in a row still schedules a retry, and the 11th reports the
            // error.
            if (reconnectTryCount <= MAX_RECONNECT_TRY_COUNT) {
                Log.d(TAG, "tryReconnect - reconnectTryCount:" + reconnectTryCount);
                List<ExoPlayerListener> exoPlayerListeners = new ArrayList<>(mExoPlayerListeners);
                // Listeners see buffering while the retry is pending.
                for (ExoPlayerListener exoPlayerListener : exoPlayerListeners) {
                    exoPlayerListener.onStreamBuffering();
                }
                if (mAnalyticsListener != null) {
                    mAnalyticsListener.onPlayerBufferEvent();
                }
                // At most one retry is pending at a time.
                retryHandler.removeMessages(1);
                retryHandler.sendEmptyMessageDelayed(1, RECONNECT_TRY_DELAY);
            } else {
                // Reset so a later run of failures starts counting from 1.
                reconnectTryCount = 0;
                List<ExoPlayerListener> exoPlayerListeners = new ArrayList<>(mExoPlayerListeners);
                for (ExoPlayerListener exoPlayerListener : exoPlayerListeners) {
                    exoPlayerListener.onStreamError(exception);
                }
                if (mAnalyticsListener != null) {
                    mAnalyticsListener.onPlayerErrorEvent(exception.getMessage());
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Bound to the looper of the thread that creates the service instance. Message 1 is the only
     * message used; it re-prepares with playWhenReady true.
     */
    Handler retryHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Prepare the player again for the next reconnect attempt
            preparePlayer(true);
            // Returning false means the callback did not fully handle the message.
            return false;
        }
    });

    /**
     * Sets the global speed and applies either it or the current media's own speed when that is
     * above 1f. Returns whether a speed was applied to the player.
     */
    public boolean setPlaybackSpeed(float playbackSpeed) {
        // The config raises values below 1f to 1f, but the last line applies the raw value.
        // Example: setPlaybackSpeed(0.5f) plays at 0.5 now, while the next preparePlayer or item
        // transition applies 1.
        mPlayerConfig = new PlayerConfig.Builder().setGlobalPlaybackSpeed(playbackSpeed).build();
        // a media specific playback speed above 1f wins over the global playback speed
        if (mCurrentMediaInfos != null && mCurrentMediaInfos.playbackSpeed > 1f) {
            PlaybackParameters playbackParameters = getPlaybackParameters();
            // Returns false when the player already runs at the media's speed, or when there is no
            // player.
            if (playbackParameters != null && playbackParameters.speed != mCurrentMediaInfos.playbackSpeed) {
                return setPlaybackSpeedToPlayerAndMediaSession(mCurrentMediaInfos.playbackSpeed);
            }
            return false;
        }
        return setPlaybackSpeedToPlayerAndMediaSession(playbackSpeed);
    }

    private boolean setPlaybackSpeedToPlayerAndMediaSession(float playbackSpeed) {
        // Rejects zero and negative speeds.
        if (playbackSpeed <= 0f) {
            Log.e(TAG, "Invalid Playback Speed");
            return false;
        }
        if (player != null) {
            PlaybackParameters playbackParameters = player.getPlaybackParameters();
            // Only the speed changes; the current pitch is kept.
            player.setPlaybackParameters(new PlaybackParameters(playbackSpeed, playbackParameters.pitch));
            if (mediaSession != null) {
                if (mPlaybackStateBuilder != null) {
                    PlaybackStateCompat playbackStateCompat = mPlaybackStateBuilder.build();
                    // publish the current state again, so the media session gets the new speed
                    if (Build.VERSION.SDK_INT >= 21 && playbackStateCompat.getPlaybackState() instanceof PlaybackState) {
                        // Republishes the last published state so the session carries the new
                        // speed; on API 21 and above the compat state wraps a framework
                        // PlaybackState.
                        setMediaSessionPlaybackState(((PlaybackState) playbackStateCompat.getPlaybackState()).getState());
                    }
                }
            }
            // Returns true whenever a player exists, whether or not the session was updated.
            return true;
        }
        return false;
    }

    public boolean setPlaybackPitch(float pitch) {
        if (player != null) {
            PlaybackParameters playbackParameters = player.getPlaybackParameters();
            // Changes the pitch and keeps the speed; false without a player.
            player.setPlaybackParameters(new PlaybackParameters(playbackParameters.speed, pitch));
            return true;
        }
        return false;
    }

    /**
     * Returns null without a player.
     */
    public PlaybackParameters getPlaybackParameters() {
        if (player != null) {
            return player.getPlaybackParameters();
        }
        return null;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Forwarded to every registered video listener.
        for (ExoVideoPlayerListener exoVideoPlayerListener : listeners) {
            exoVideoPlayerListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        for (ExoVideoPlayerListener exoVideoPlayerListener : listeners) {
            exoVideoPlayerListener.onRenderedFirstFrame();
        }
    }

    /**
     * Delivered only while addMetadataListener has registered this output, that is, for media with
     * an ICY listener.
     */
    @Override
    public void onMetadata(Metadata metadata) {
        if (metadata != null) {
            int length = metadata.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    Metadata.Entry oneMetadata = metadata.get(i);
                    //If metadata that is ICY info...
                    if (oneMetadata instanceof IcyInfo) {
                        // Stream title and url from in-stream ICY data.
                        IcyInfo icyMetadata = (IcyInfo) oneMetadata;
                        Log.d(TAG, "ICY Metadata :: title " + icyMetadata.title);
                        Log.d(TAG, "ICY Metadata :: url " + icyMetadata.url);
                        if (getCurrentMediaInfos() != null && getCurrentMediaInfos().icyMetaDataListener != null) {
                            // The map holds the title under the key "StreamTitle".
                            HashMap<String, String> icyMetadataMap = new HashMap<>();
                            //If metadata that is ICY info...add an Icy Metadata key-value pair
                            icyMetadataMap.put("StreamTitle", icyMetadata.title);
                            getCurrentMediaInfos().icyMetaDataListener.onIcyMetaDataReceived(icyMetadata.title, icyMetadata.url, icyMetadataMap);
                        }
                    }
                    else if(oneMetadata instanceof IcyHeaders) {
                        // Header values sent with the stream response.
                        IcyHeaders icyHeaders = (IcyHeaders) oneMetadata;
                        Log.d("IcyHeaders :: ", icyHeaders.name + " " + icyHeaders.url);
                        if (getCurrentMediaInfos() != null && getCurrentMediaInfos().icyMetaDataListener != null) {
                            //If metadata that is Icy Header info, pass it to the listener
                            getCurrentMediaInfos().icyMetaDataListener.onIcyHeadersReceived(icyHeaders.bitrate, icyHeaders.genre, icyHeaders.name, icyHeaders.url, icyHeaders.isPublic);
                        }
                    }
                }
            }
        }
    }

    /**
     * VideoAdPlayerCallback methods
     */
    @Override
    public void onPlay(AdMediaInfo adMediaInfo) {
        // Forwards IMA ad player events to the callbacks of the media that is current when the
        // event arrives; the ad callbacks below follow the same pattern. buildAdsLoader registers
        // this service only when that list is non-empty.
        for (VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback : mCurrentMediaInfos.getVideoAdPlayerCallbacks()) {
            videoAdPlayerCallback.onPlay(adMediaInfo);
        }
    }

    @Override
    public void onVolumeChanged(AdMediaInfo adMediaInfo, int i) {
        for (VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback : mCurrentMediaInfos.getVideoAdPlayerCallbacks()) {
            videoAdPlayerCallback.onVolumeChanged(adMediaInfo, i);
        }
    }

    @Override
    public void onPause(AdMediaInfo adMediaInfo) {
        for (VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback : mCurrentMediaInfos.getVideoAdPlayerCallbacks()) {
            videoAdPlayerCallback.onPause(adMediaInfo);
        }
    }

    @Override
    public void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate videoProgressUpdate) {
        for (VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback : mCurrentMediaInfos.getVideoAdPlayerCallbacks()) {
            videoAdPlayerCallback.onAdProgress(adMediaInfo, videoProgressUpdate);
        }
    }

    @Override
    public void onLoaded(AdMediaInfo adMediaInfo) {
        for (VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback : mCurrentMediaInfos.getVideoAdPlayerCallbacks()) {
            videoAdPlayerCallback.onLoaded(adMediaInfo);
        }
    }

    @Override
    public void onResume(AdMediaInfo adMediaInfo) {
        for (VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback : mCurrentMediaInfos.getVideoAdPlayerCallbacks()) {
            videoAdPlayerCallback.onResume(adMediaInfo);
        }
    }

    @Override
    public void onEnded(AdMediaInfo adMediaInfo) {
        for (VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback : mCurrentMediaInfos.getVideoAdPlayerCallbacks()) {
            videoAdPlayerCallback.onEnded(adMediaInfo);
        }
    }

    @Override
    public void onContentComplete() {
        // Reports the end of content to the current media's ad callbacks.
        for (VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback : mCurrentMediaInfos.getVideoAdPlayerCallbacks()) {
            videoAdPlayerCallback.onContentComplete();
        }
    }

    @Override
    public void onError(AdMediaInfo adMediaInfo) {
        for (VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback : mCurrentMediaInfos.getVideoAdPlayerCallbacks()) {
            videoAdPlayerCallback.onError(adMediaInfo);
        }
    }

    @Override
    public void onBuffering(AdMediaInfo adMediaInfo) {
        for (VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback : mCurrentMediaInfos.getVideoAdPlayerCallbacks()) {
            videoAdPlayerCallback.onBuffering(adMediaInfo);
        }
    }


    // VideoPlayer Analytics Listener Methods

    public void setAnalyticsListener(PlayerAnalyticsListener listener) {
        // Replaces any earlier analytics listener; only one is held.
        mAnalyticsListener = listener;
    }

    public void removeAnalyticsListener() {
        mAnalyticsListener = null;
    }

    /**
     * Replaces any earlier timeline listener; only one is held.
     */
    public void setPlayerTimelineListener(PlayerTimelineListener playerTimelineListener) {
        mPlayerTimelineListener = playerTimelineListener;
    }

    public void removePlayerTimelineListener() {
        mPlayerTimelineListener = null;
    }

    public PlayerTimelineListener getPlayerTimelineListener() {
        return mPlayerTimelineListener;
    }

    /**
     * Sets up the lists, the audio manager, the optional media session and the global speed
     * config, then starts listening for metadata broadcasts. Runs before any binding, so the lists
     * exist for the public methods.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "ExoPlayerService created");

        mExoPlayerListeners     = new ArrayList<>();
        // Replaces the field initializer, so each service instance starts with an empty playlist.
        mCurrentMediaInfosPlaylist = new ArrayList<>();
        mAnalyticsListener      = null;

        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        //init VIDEO PLAYER
        listeners = new CopyOnWriteArrayList<>();

        //build mediaSession
        if(!getResources().getBoolean(R.bool.disable_media_session) && Build.VERSION.SDK_INT >= 21) {
            // No media session is created when the resource flag disables it or below API 21;
            // media buttons are then handled by handleKeyEvent.
            mediaSession = new MediaSessionCompat(this, ExoPlayerService.class.getSimpleName());
        }

        if(mediaSession != null) {
            mediaSession.setMediaButtonReceiver(null);
        }
        if (mediaSession != null) {
            // setSessionToken rejects null; the token is stored before any client can ask for it.
            setSessionToken(mediaSession.getSessionToken());
            mediaSession.setCallback(mediaSessionCallback);
        }
        if (Build.VERSION.SDK_INT>=21) {
            setMediaSessionPlaybackState(PlaybackStateCompat.STATE_NONE);
        }

        //create a PlayerConfig instance with default playback speed of 1f
        mPlayerConfig = new PlayerConfig.Builder().build();

        // For Broadcasting
        LocalBroadcastManager.getInstance(this).registerReceiver(mMetadataReceiver,
                new IntentFilter(BROADCAST_ACTION_UPDATE_METADATA));
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy()");
        // remove pending reconnect attempts
        retryHandler.removeMessages(1);
        // Listeners are dropped first, so stopping below reports nothing to analytics or the
        // timeline listener.
        mAnalyticsListener = null;
        mPlayerTimelineListener = null;
        if (player != null) {
            if(player.isPlaying()) {
                // A playing player is stopped, keeping the notification, before release, so
                // listeners receive onStreamStop.
                stop(true, false);
            }
            // Stores the position into the current media, then releases the player and the ads
            // loader.
            releasePlayer();
        }
        if(mAudioManager != null) {
            // Focus is abandoned here even after a recorded transient loss.
            mAudioManager.abandonAudioFocus(this);
        }
        mAudioManager = null;
        mPlayerConfig = null;
        mCurrentMediaInfosPlaylist.clear();
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMetadataReceiver);
        // The session may already be null after onTaskRemoved.
        if(mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        mediaSession = null;
    }

    /**
     * Enters the foreground when media is set, then passes the intent to the media session or,
     * without a session, to handleKeyEvent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand()");
        if(mCurrentMediaInfos != null) {
            startForeground();
        }
        if(mediaSession != null) {
            // Dispatches media button intents to the session callback above.
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        } else {
            handleKeyEvent(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Handles media button intents when no media session is available
     *
     * @param intent
     */
    private void handleKeyEvent(Intent intent) {
        // Handles only media button intents that carry a key event; a null intent is rejected.
        if (intent == null || !(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_KEY_EVENT))) {
            Log.e(TAG, "Can't handle key event here...");
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null)
            return;

        int keycode = event.getKeyCode();

        // Maps media keys to service calls; pause and stop keep the notification.
        switch (keycode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                Log.i(TAG, "handleKeyEvent => playStart");
                play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                Log.i(TAG, "handleKeyEvent => pause");
                pause(true, false);
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                Log.i(TAG, "handleKeyEvent => stop");
                stop(true, false);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Log.i(TAG, "handleKeyEvent => skip next");
                playNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                Log.i(TAG, "handleKeyEvent => skip prev");
                playPrevious();
                break;
            // Both fast-forward and skip-forward keys seek by the resource step, as onFastForward
            // does.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                Log.i(TAG, "handleKeyEvent => fast forward");
                if (!isPlaying()) {
                    stopForeground(false);
                }
                // Follows the same step and seek rules as the session callback's onFastForward.
                int iSkipFwdTime  = getResources().getInteger(R.integer.player_rel_seek_default);
                if (canSeek()) {
                    seek(true, iSkipFwdTime);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                Log.i(TAG, "handleKeyEvent => rewind");
                if (!isPlaying()) {
                    stopForeground(false);
                }
                int iSkipBackWardTime  = getResources().getInteger(R.integer.player_rel_seek_default);
                if (canSeek()) {
                    seek(true, -iSkipBackWardTime);
                }
                break;
            default:
                break;
        }
    }

    private void setSessionToken(final MediaSessionCompat.Token token) {
        // Rejects a null token.
        if(token == null) {
            throw new IllegalArgumentException("Session token may not be null.");
        }
        mSessionToken = token;
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        // Returns null once onDestroy or onTaskRemoved has released the session.
        if (mediaSession == null) {
            return null;
        }
        return mSessionToken;
    }


    /**
     *
     * @param title the title of the media.
     * @param artist the artist.
     * @param artwork the artist or album art or video frame.
     * @param withSeek whether the duration is published, if the notification seekbar is enabled.
     */
    private void setMediaSessionMetadata(String title, String artist, Bitmap artwork, boolean withSeek) {
        // Publishes title, artist, artwork and duration to the session; does nothing without a
        // session or current media.
        if (mediaSession != null && mCurrentMediaInfos != null) {
            Log.d(TAG, "setMediaSessionMetadata :: " + title + " - " + artist + " (canSeek? :: " + withSeek + ") -> Cover : " + artwork);
            if (mMediaMetadataBuilder == null) {
                mMediaMetadataBuilder = new MediaMetadataCompat.Builder();
            }

            mMediaMetadataBuilder
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist);
            // Without artwork, the builder keeps the bitmaps of the previous call.
            if(artwork != null) {
                mMediaMetadataBuilder
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, artwork)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
            }

            // The duration is published only when seeking is allowed and the media shows a
            // seekbar; otherwise -1 is published, so controllers show no seekbar.
            if(withSeek && mCurrentMediaInfos.showNotificationSeekbar) {
                mMediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration());
            }
            else {
                mMediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
            }
            mediaSession.setMetadata(mMediaMetadataBuilder.build());
        }
    }

    /**
     * Publishes state, position, speed and the allowed actions to the session; does nothing
     * without a session or current media.
     */
    private void setMediaSessionPlaybackState(int playbackState) {
        if (mediaSession != null && mCurrentMediaInfos != null) {
            Log.d(TAG, "setMediaSessionPlaybackState :: " + playbackState);
            // PLAYBACK_POSITION_UNKNOWN remains for media without a seekbar.
            long playbackPos = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
            // the position is only published if the player has a duration and the MediaInfos has the seekbar enabled
            if(player != null && getDuration() >= 0 && mCurrentMediaInfos.showNotificationSeekbar) {
                // For an unknown duration, getDuration passes through the player's C.TIME_UNSET,
                // which is negative and keeps the position unknown.
                playbackPos = getCurrentPosition();
            }

            // Play, pause, stop and both skips are always offered, whether or not the player has
            // neighbouring items.
            long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;

            boolean canSeek = canSeek();
            // Example: seekable media without a seekbar offer fast forward and rewind but not
            // SEEK_TO.
            if(canSeek && mCurrentMediaInfos.showNotificationSeekbar) {
                actions = actions | PlaybackStateCompat.ACTION_SEEK_TO;
            }
            if(canSeek) {
                actions = actions | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND;
            }

            if (mPlaybackStateBuilder == null) {
                mPlaybackStateBuilder = new PlaybackStateCompat.Builder();
            }

            // Speed 1 is published when there is no player.
            float currentPlayBackSpeed = 1f;
            if(player != null) {
                currentPlayBackSpeed = player.getPlaybackParameters().speed;
            }
            mPlaybackStateBuilder.setState(playbackState, playbackPos, currentPlayBackSpeed).setActions(actions);
            mediaSession.setPlaybackState(mPlaybackStateBuilder.build());
        }
    }

    /**
     * When the user swipes the task away, removes the custom notification, stops the service and
     * releases the media session.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        //remove the notification when the user swipes the task away
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the custom notification id; a notification posted from NotifactionInfos
        // uses its small icon as id.
        notificationManager.cancel(customNotificationId);
        //Now stop the Service
        stopSelf();
        // Released here, so onDestroy, which may follow, finds the session null.
        if(mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        mediaSession = null;
    }

    public void registerListener(ExoPlayerListener exoPlayerListener) {
        Log.d(TAG, "registerListener: " + exoPlayerListener);
        // Duplicates are not checked, so a listener added twice is called twice.
        mExoPlayerListeners.add(exoPlayerListener);
    }

    public void unregisterListener(ExoPlayerListener exoPlayerListener) {
        Log.v(TAG, "unregisterListener " + exoPlayerListener);
        mExoPlayerListeners.remove(exoPlayerListener);
    }

    /**
     * Video listeners are kept apart from ExoPlayerListener instances.
     */
    public void registerVideoListener(ExoVideoPlayerListener listener) {
        Log.d(TAG, "registerListener: " + listener);
        listeners.add(listener);
    }

    public void unregisterVideoListener(ExoVideoPlayerListener exoVideoPlayerListener) {
        Log.v(TAG, "unregisterListener " + exoVideoPlayerListener);
        listeners.remove(exoVideoPlayerListener);
    }

    /**
     * Starts the service in the foreground if the binding intent carries a custom notification.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Enters the foreground when the binding intent carries a Notification under
        // intentCustomNotificationKey, then returns the local binder.
        Log.w(TAG, "inside onBind()");
        if(intent != null) {
            if(intent.getParcelableExtra(intentCustomNotificationKey) != null && intent.getParcelableExtra(intentCustomNotificationKey) instanceof Notification) {
                //set a custom notification as foreground
                startForeground(customNotificationId, (Notification) intent.getParcelableExtra(intentCustomNotificationKey));
            }
        }
        return mBinder;
    }

    private boolean checkPlayServices() {
        // 0 is ConnectionResult.SUCCESS; ads are set up only when Play Services are available.
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this) == 0;
    }

    /**
     * Class used for the client Binder. This is running in the same process as our service so there
     * is no need to handle IPC. Just return the ExoPlayerService object.
     */
    public class LocalBinder extends Binder {
        /**
         * Gives bound clients direct access to this service instance.
         */
        public ExoPlayerService getService() {
            return ExoPlayerService.this;
        }
    }

    public void enableDisableSubtitle(boolean shouldEnable) {
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    /**
     * Action of the in-process broadcast that mMetadataReceiver listens for; the keys below name
     * its extras.
     */
    public static final String BROADCAST_ACTION_UPDATE_METADATA = "com.pelrivo.mediasession.metadata.update";
    public static final String KEY_RELATIVE_SEEK_TIME_KEY = "seek.relative.time";
    public static final String BROADCAST_METADATA_TITLE_KEY = "metaTitle";
    public static final String BROADCAST_METADATA_ARTIST_KEY = "metaArtist";
    public static final String BROADCAST_METADATA_COVER_KEY = "metaCover";

    /**
     * Handles in-app metadata updates sent through LocalBroadcastManager. It builds new metadata
     * from the extras, publishes it with the fallback art right away and, if a cover URL is given,
     * loads the cover in the background.
     */
    private final BroadcastReceiver mMetadataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                Log.e(TAG, "mMetadataReceiver intent NULL");
                return;
            }
            Log.d(TAG, "onReceive :: " + intent.getAction() + " Package :: " + intent.getPackage());
            if(StringUtils.equals(BROADCAST_ACTION_UPDATE_METADATA, intent.getAction())) {
                // Needs a player, a session, current media and existing metadata; otherwise it
                // only logs.
                if(player != null && mediaSession != null) {
                    if(mCurrentMediaInfos != null && mCurrentMediaInfos.mediaMetadata != null) {
                        String title  = intent.getStringExtra(BROADCAST_METADATA_TITLE_KEY);
                        String artist = intent.getStringExtra(BROADCAST_METADATA_ARTIST_KEY);
                        String coverImageURL  = intent.getStringExtra(BROADCAST_METADATA_COVER_KEY);
                        // Both bitmaps start as the current fallback, so the session shows it
                        // until the cover loads.
                        Bitmap fallbackArt = mCurrentMediaInfos.mediaMetadata.fallbackAlbumArt;
                        Bitmap coverImage  = mCurrentMediaInfos.mediaMetadata.fallbackAlbumArt;
                        // isBitmapFallback is false here, so a later onMediaItemTransition does
                        // not fetch this cover again.
                        MediaMetadata mediaMetadata = new MediaMetadata(title, artist, coverImageURL, coverImage, fallbackArt, false);

                        // Stored before publishing, so later comparisons in
                        // updateMetadataForCurrentMediaInfos see it.
                        mCurrentMediaInfos.setMediaMetadata(mediaMetadata);
                        setMediaSessionMetadata(title, artist, mediaMetadata.albumArt, (canSeek() && mCurrentMediaInfos.needsSeek));
                        // check if with have a coverBitmapReference
                        if (StringUtils.isNotEmpty(coverImageURL)) {
                            FetchCoverTask fetchCoverTask = new FetchCoverTask(ExoPlayerService.this);
                            // The task applies the loaded bitmap through
                            // updateMetadataForCurrentMediaInfos.
                            fetchCoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, coverImageURL);
                        } else {
                            // don't forget to update the cover image in the media notification
                            updateMetadataForCurrentMediaInfos(mediaMetadata);
                        }
                    } else {
                        Log.e(TAG, "CurrentMediaInfos or it's Metadata is NULL, can't update Metadata...");
                    }
                }
                else {
                    Log.e(TAG, "PLAYER or MEDIA SESSION is NULL, can't update Metadata...");
                }
            }
        }
    };

    /**
     * Downloads a cover image off the main thread and applies it to the current media's metadata.
     */
    static class FetchCoverTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * A weak reference, so a pending download does not keep a destroyed service alive.
         */
        private final WeakReference<ExoPlayerService> playerService;

        FetchCoverTask(ExoPlayerService service) {
            playerService = new WeakReference<>(service);
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Only the first URL is used; no URL gives null.
            if (strings.length <= 0)
                return null;

            String url = strings[0];
            Bitmap albumArt = null;
            if (StringUtils.isEmpty(url)) {
                return albumArt;
            }
            try {
                URL imageURI = new URL(url);
                URLConnection urlConnection = imageURI.openConnection();
                try (InputStream is = urlConnection.getInputStream()) {
                    // null when the data cannot be decoded as a bitmap.
                    albumArt = BitmapFactory.decodeStream(is);
                } finally {
                    // The stream closes through try-with-resources, and HTTP connections are then
                    // disconnected.
                    if (urlConnection instanceof HttpURLConnection) {
                        ((HttpURLConnection) urlConnection).disconnect();
                    }
                }
            } catch (IOException e) {
                // An IO failure yields null, and no update follows.
                e.printStackTrace();
            }
            return albumArt;
        }

        @Override
        protected void onPostExecute(Bitmap albumArt) {
            // Runs on the main thread; does nothing once the service has been garbage-collected.
            ExoPlayerService service = playerService.get();
            if (service == null) {
                return;
            }
            // update the metadata with the fetched cover
            if(albumArt != null && service.mCurrentMediaInfos != null) {
                // Applies to whatever media is current when the download finishes.
                MediaMetadata mediaMetadata = service.mCurrentMediaInfos.getMediaMetadata();
                // A copy is changed, so the stored metadata stays untouched until the update
                // compares and replaces it.
                MediaMetadata updatedMediaMetadata = new MediaMetadata(mediaMetadata);
                updatedMediaMetadata.albumArt = albumArt;
                updatedMediaMetadata.isBitmapFallback = false;//the fallback is no more needed as the Bitmap is now fetched over Internet!
                // The new bitmap reference makes isEqual false, so the session is updated.
                service.updateMetadataForCurrentMediaInfos(updatedMediaMetadata);
            }
        }
    }

    /**
     * Object used to keep several parameters together needed to start the Stream.
     * Contains the stream url, the notification infos, views and listeners used while playing it.
     */
    public static class MediaInfos {

        /**
         * The url(a least a web page) of the stream/song.
         */
        private String url;

        /**
         * The url(a least a web page) of the subtitle of the stream/song.
         */
        private String subtitleUrl;

        /**
         * Data Object that the media represents
         */
        private MediaDataObject mediaObject;

        /**
         * Ad player callbacks that the service forwards IMA events to; the constructor shares the
         * builder's list instance.
         */
        protected ArrayList<VideoAdPlayer.VideoAdPlayerCallback> videoAdPlayerCallbacks = new ArrayList<>();

        /**
         * Whether the playhead can be seeked to arbitrary positions.
         */
        private boolean needsSeek;

        /**
         * The position in milliseconds at which the stream should start;
         * if the position is not set, we assume, that the start position is 0
         */
        private int startPosition;

        /**
         * The current MediaInfos player play progress position.
         * This is used to track the playing MediaInfos non-livestream playback position
         */
        private long playProgressPos;

        /**
         * The current MediaInfos player track duration.
         * This is used to track the playing MediaInfos non-livestream track duration
         */
        private long trackDuration;

        /**
         * A value above 1f overrides the global speed in preparePlayer, item transitions and
         * startSpecificPlaylistItem; values of 1f or less use the global speed.
         */
        private float playbackSpeed = 1f;

        /**
         * The position in the range of milliseconds in Unix Timestamp which the stream should start playin case the
         * playhead position should be set to a specific start
         */
        private long playPositionUnixTimestamp = C.TIME_UNSET;

        /**
         * The infos object needed to show a notification when a service is started as a foreground service.
         */
        private NotifactionInfos notifactionInfos;

        private boolean playInBackground;

        private boolean isLocal = false;

        /**
         * A random unique identifier of this instance.
         */
        private final String mediaInfoId = UUID.randomUUID().toString();

        /**
         * Player view that createExoPlayer attaches the player to; it also hosts ad overlays.
         */
        private PlayerView playerView;

        private PlayerControlView playerControlView;

        /**
         * Container for the IMA companion ad slot.
         */
        private ViewGroup companionView;

        /**
         * Notification posted by startForeground; on playlist transitions it is carried over to
         * the next item.
         */
        private Notification customNotification;

        /**
         * When set, startForeground builds the notification from it instead of using
         * customNotification as stored.
         */
        private NotificationCompat.Builder mediaNotificationBuilder;

        /**
         * Ad tag URI; with Play Services available, it enables IMA ads for this media.
         */
        private String adsURL;
        /**
         * A user agent for the HTTP requests of the player; if empty, the system's http.agent is used
         */
        private final String userAgent;

        /**
         * Its presence turns on ICY metadata delivery (isIcyMetaDataEnabled).
         */
        private IcyMetaDataListener icyMetaDataListener;

        /**
         * ExoPlayer analytics listener that checkAndSetAnalyticsListeners registers on the player
         * during prepare.
         */
        private AnalyticsListener analyticsListener;

        private final String tag;

        /**
         * Extras copied into every state broadcast before the fixed keys.
         */
        private Bundle playBundle;

        /**
         * Receiver class the state broadcast targets; without it, no broadcast is sent.
         */
        private Class mediaActionReceiver;

        /**
         * Never null after construction, because the constructor substitutes empty metadata.
         */
        private MediaMetadata mediaMetadata;

        /**
         * Defaults to true through the builder; controls whether the session gets the duration,
         * the position and SEEK_TO.
         */
        private final boolean showNotificationSeekbar;

        /**
         * Public, but normally reached through Builder.build, which checks the url first.
         */
        public MediaInfos(Builder builder) {
            this.url = builder.url;
            this.subtitleUrl = builder.subtitleurl;
            this.mediaObject = builder.mediaObject;
            this.needsSeek = builder.needsSeek;
            this.startPosition = builder.startPosition;
            this.notifactionInfos = builder.notifactionInfos;
            this.playInBackground = builder.playInBackground;
            this.isLocal = builder.isLocal;
            this.playbackSpeed = builder.playbackSpeed;
            this.playerView = builder.playerView;
            this.companionView = builder.companionView;
            this.customNotification = builder.customNotification;
            // The same list as the builder's, so callbacks added to the builder later also reach
            // this media.
            this.videoAdPlayerCallbacks = builder.videoAdPlayerCallbacks;
            this.adsURL = builder.adsURL;
            this.userAgent = builder.userAgent;
            this.icyMetaDataListener = builder.icyMetaDataListener;
            this.playerControlView = builder.playerControlView;
            this.analyticsListener = builder.analyticsListener;
            this.tag = builder.tag;
            this.playBundle = builder.playBundle;
            this.mediaActionReceiver = builder.mediaActionReceiver;

            if(builder.mediaMetadata != null) {
                this.mediaMetadata = builder.mediaMetadata;
            }
            else {
                // Empty metadata keeps later reads of title and art from failing on null.
                this.mediaMetadata = new MediaMetadata();
            }
            this.mediaNotificationBuilder = builder.mediaNotificationBuilder;
            this.showNotificationSeekbar = builder.showNotificationSeekbar;
            this.playPositionUnixTimestamp = builder.playPositionUnixTimestamp;
        }

        public MediaDataObject getMediaObject() {
            return mediaObject;
        }

        public String getUrl() {
            return url;
        }

        public String getSubtitleUrl() {
            return subtitleUrl;
        }

        public boolean needsSeek() {
            return needsSeek;
        }

        public int getStartPosition() {
            return startPosition;
        }

        public float getPlaybackSpeed() {
            return playbackSpeed;
        }

        public NotifactionInfos getNotifactionInfos() {
            return notifactionInfos;
        }

        public boolean playInBackground() {
            return playInBackground;
        }

        public boolean isLocal() {
            return isLocal;
        }

        /**
         * tryReconnect changes it so a single media resumes after a reconnect.
         */
        public void setStartPosition(int startPosition) {
            this.startPosition = startPosition;
        }

        public long getPlayPositionUnixTimestamp() {
            return playPositionUnixTimestamp;
        }

        /**
         * seekToUnixTimeStampMs sets it back to C.TIME_UNSET once applied.
         */
        public void setPlayPositionUnixTimestamp(long playPositionUnixTimestamp) {
            this.playPositionUnixTimestamp = playPositionUnixTimestamp;
        }

        public Notification getCustomNotification() {
            return customNotification;
        }

        public void setCustomNotification(Notification notification) {
            this.customNotification = notification;
        }

        public void setMediaNotificationBuilder(NotificationCompat.Builder builder) {
            this.mediaNotificationBuilder = builder;
        }

        public NotificationCompat.Builder getMediaNotificationBuilder() {
            return mediaNotificationBuilder;
        }

        /**
         * Will return true, if {@link IcyMetaDataListener} has been set, meaning after rendering that metadata
         * the listener will be called
         *
         * @return true if this stream is icy stream and has been created by MediaInfoBuilder.setIcyMetaDataListener
         */
        public boolean isIcyMetaDataEnabled() {
            // Tied only to the ICY listener; there is no separate flag.
            return icyMetaDataListener != null;
        }

        public String getAdsURL() {
            return adsURL;
        }

        public PlayerView getView() { return playerView; }

        public PlayerControlView getPlayerControlView() {
            return playerControlView;
        }

        public ViewGroup getCompanionView() {
            return companionView;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public ArrayList<VideoAdPlayer.VideoAdPlayerCallback> getVideoAdPlayerCallbacks() {
            return videoAdPlayerCallbacks;
        }

        public String getTag() {
            return tag;
        }

        public Bundle getPlayBundle() {
            return playBundle;
        }

        public Class getMediaActionReceiver() {
            return mediaActionReceiver;
        }

        public MediaMetadata getMediaMetadata() { return mediaMetadata; }

        public void setMediaMetadata(MediaMetadata metadata) {
            this.mediaMetadata = metadata;
        }

        public long getPlayProgressPosition() {
            return this.playProgressPos;
        }

        public long getTrackDuration() {
            return this.trackDuration;
        }

        public boolean showNotificationSeekbar() {
            return showNotificationSeekbar;
        }

        @Override
        public String toString() {
            // Used in log lines; shows the url and needsSeek.
            return url + " | " + needsSeek + " | ";
        }

        /**
         * Builder for MediaInfos; only the url is required, and build rejects an empty one.
         */
        public static class Builder {
            private String                      url;
            private String                      subtitleurl;
            private MediaDataObject             mediaObject;
            private boolean                     needsSeek;
            private int                         startPosition;
            private float                       playbackSpeed           = 1f;
            private NotifactionInfos            notifactionInfos;
            private boolean                     playInBackground;
            private boolean                     isLocal                 = false;
            private PlayerView                  playerView;
            private PlayerControlView           playerControlView;
            private ViewGroup                   companionView;
            private Notification                customNotification;
            private NotificationCompat.Builder  mediaNotificationBuilder;
            private String                      adsURL;
            private ArrayList<VideoAdPlayer.VideoAdPlayerCallback> videoAdPlayerCallbacks           = new ArrayList<>();
            private String                      userAgent;
            private IcyMetaDataListener         icyMetaDataListener;
            private AnalyticsListener           analyticsListener;
            private String                      tag;
            private Bundle                      playBundle;
            private Class                       mediaActionReceiver;
            private MediaMetadata               mediaMetadata;
            /**
             * The seekbar is shown by default.
             */
            private boolean                     showNotificationSeekbar     = true;
            /**
             * C.TIME_UNSET means no wall-clock start position.
             */
            private long                        playPositionUnixTimestamp   = C.TIME_UNSET;

            /**
             * Creates a builder with the required url.
             *
             * @param url url that can either be a direct url or adaptive
             */
            public Builder(String url) {
                this.url = url;
            }

            /**
             * Creates a builder with the required url and the corresponding subtitle of the media.
             *
             * @param url Adaptive or direct url
             * @param subtitleurl Subtitle url of the corrsponding media
             */
            public Builder(String url, String subtitleurl) {
                this.url = url;
                this.subtitleurl = subtitleurl;
            }

            public Builder mediaObject(MediaDataObject mediaObject) {
                this.mediaObject = mediaObject;
                return this;
            }

            public Builder needsSeek(boolean needsSeek) {
                this.needsSeek = needsSeek;
                return this;
            }

            public Builder setUserAgent(String userAgent) {
                this.userAgent = userAgent;
                return this;
            }

            public Builder playbackSpeed(float playbackSpeed) {
                this.playbackSpeed = playbackSpeed;
                return this;
            }

            public Builder isLocal(boolean isLocal) {
                this.isLocal = isLocal;
                return this;
            }

            public Builder notifactionInfos(NotifactionInfos notifactionInfos) {
                this.notifactionInfos = notifactionInfos;
                return this;
            }

            /**
             * In milliseconds; a value above 0 makes prepare start a single media there, while
             * playlist items are clipped at it.
             */
            public Builder startPosition(int startPosInMilliseconds) {
                this.startPosition = startPosInMilliseconds;
                return this;
            }

            @Deprecated
            public Builder playInBackground(boolean playInBackground) {
                this.playInBackground = playInBackground;
                return this;
            }

            public Builder videoPlayerView(PlayerView playerView) {
                this.playerView = playerView;
                return this;
            }

            public Builder companionAdView(ViewGroup companionView) {
                this.companionView = companionView;
                return this;
            }

            public Builder customNotification(Notification notification) {
                this.customNotification = notification;
                return this;
            }

            public Builder adsURL(String vastURL) {
                this.adsURL = vastURL;
                return this;
            }

            public Builder tag(String tag) {
                this.tag = tag;
                return this;
            }

            public Builder addVideoAdsCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                this.videoAdPlayerCallbacks.add(videoAdPlayerCallback);
                return this;
            }

            public Builder setIcyMetaDataListener(IcyMetaDataListener icyMetaDataListener) {
                this.icyMetaDataListener = icyMetaDataListener;
                return this;
            }

            public Builder setPlayerControlView(PlayerControlView controlView) {
                this.playerControlView = controlView;
                return this;
            }

            public Builder setAnalyticsListener(AnalyticsListener listener) {
                this.analyticsListener = listener;
                return this;
            }

            public Builder setPlayBundle(Bundle bundle) {
                this.playBundle = bundle;
                return this;
            }

            public Builder setMediaActionReceiver(Class clazz) {
                this.mediaActionReceiver = clazz;
                return this;
            }

            public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
                this.mediaMetadata = mediaMetadata;
                return this;
            }

            public Builder setMediaNotificationBuilder(NotificationCompat.Builder builder) {
                this.mediaNotificationBuilder = builder;
                return this;
            }

            public Builder setShowNotificationSeekbar(boolean show) {
                this.showNotificationSeekbar = show;
                return this;
            }

            /**
             * Set the unix timestamp at which a seekable stream should start playing.
             * @param unixTimestampInMs the time/duration since January 1, 1970 (midnight UTC/GMT) in milliseconds
             */
            public Builder setPlayPositionUnixTimestamp(long unixTimestampInMs) {
                this.playPositionUnixTimestamp = unixTimestampInMs;
                return this;
            }

            public MediaInfos build() {
                // An empty or null url throws IllegalStateException.
                if (StringUtils.isEmpty(url)) {
                    throw new IllegalStateException("url must be set");
                }
                return new MediaInfos(this);
            }
        }
    }

    /**
     * Data needed to build the notification shown when the service runs in the foreground.
     */
    public static class NotifactionInfos<T extends Activity> {
        /**
         * Small icon resource id; startForeground also uses it as the notification id.
         */
        private int smallIcon;

        private String title;

        private String text;

        /**
         * Activity class opened when the notification is tapped.
         */
        private Class<T> targetIntentClass;

        private Bitmap largeIcon;

        /**
         * Channel id passed to the notification builder; null when the deprecated constructors
         * were used.
         */
        private String notificationChannelID;

        /**
         * Copies the builder's values.
         */
        public NotifactionInfos(Builder builder) {
            this.title = builder.title;
            this.text = builder.text;
            this.smallIcon = builder.smallIcon;
            this.largeIcon = builder.largeIcon;
            this.targetIntentClass = builder.targetIntentClass;
            this.notificationChannelID = builder.notificationChannelID;
        }

        @Deprecated
        public NotifactionInfos(int smallIcon, String title, String text, Class targetIntentClass) {
            // Delegates with no large icon.
            this(smallIcon, null, title, text, targetIntentClass);
        }

        @Deprecated
        public NotifactionInfos(int smallIcon, Bitmap largeIcon, String title, String text, Class targetIntentClass) {
            this.smallIcon = smallIcon;
            this.largeIcon = largeIcon;
            this.title = title;
            this.text = text;
            this.targetIntentClass = targetIntentClass;
        }

        /**
         * Requires title and text; the channel defaults to PUSH_STREAM_CHANNEL_ID.
         */
        public static class Builder<T extends Activity> {
            private String notificationChannelID    = PUSH_STREAM_CHANNEL_ID;
            private String title;
            private String text;
            private int smallIcon;
            private Bitmap largeIcon;
            private Class targetIntentClass;

            public Builder(String title, String text) {
                this.title = title;
                this.text = text;
            }

            public NotifactionInfos.Builder smallIcon(int smallIcon) {
                this.smallIcon = smallIcon;
                return this;
            }

            public NotifactionInfos.Builder largeIcon(Bitmap largeIcon) {
                this.largeIcon = largeIcon;
                return this;
            }

            public NotifactionInfos.Builder notificationChannelID(String notificationChannelID) {
                this.notificationChannelID = notificationChannelID;
                return this;
            }

            public NotifactionInfos.Builder targetIntentClass(Class<T> targetIntentClass) {
                this.targetIntentClass = targetIntentClass;
                return this;
            }

            /**
             * Validates no fields; an unset small icon stays 0.
             */
            public NotifactionInfos build() {
                return new NotifactionInfos(this);
            }
        }
    }

    /**
     * Display metadata (title, artist, art, cover URL) for the media session; the fields are
     * public, and several service methods change them in place.
     */
    public static class MediaMetadata {
        public    String  title;
        public    String  artist;
        /**
         * Bitmap shown now; it may be the fallback until a fetched cover replaces it.
         */
        public    Bitmap  albumArt;
        /**
         * Fallback Bitmap, that could be resolved from a resource and might be used initially.
         * We don't want to lose the original Bitmap, when there is any or another image is fetched over Network for instance.
         */
        public    Bitmap  fallbackAlbumArt;
        /**
         * Remote cover image URL that FetchCoverTask loads.
         */
        public    String  coverURL;
        /**
         * True while albumArt is only the fallback; onMediaItemTransition then loads coverURL.
         */
        public    boolean isBitmapFallback;

        /**
         * Used by broadcast receiver to pass-on updated MediaMetadata while playing.
         */
        public MediaMetadata(String title, String artist, String coverURL, Bitmap albumArt, Bitmap fallbackAlbumArt, boolean isBitmapFallback) {
            // Calls the private method of the same name, an ordinary method that sets all fields,
            // not a constructor.
            MediaMetadata(title, artist, coverURL, albumArt, fallbackAlbumArt, isBitmapFallback);
        }

        public MediaMetadata(MediaMetadata mediaMetadata) {
            // A null source leaves every field at its default.
            if (mediaMetadata == null) {
                return;
            }
            MediaMetadata(mediaMetadata.title, mediaMetadata.artist, mediaMetadata.coverURL, mediaMetadata.albumArt, mediaMetadata.fallbackAlbumArt, mediaMetadata.isBitmapFallback);
        }

        /**
         * Empty metadata, used when a MediaInfos is built without any.
         */
        public MediaMetadata() {}

        public MediaMetadata(String title, String artist, Bitmap artwork) {
            // The artwork serves as both album art and fallback.
            MediaMetadata(title, artist, null, artwork, artwork, false);
        }

        public MediaMetadata(String title, String artist, String coverURL, Bitmap artwork) {
            MediaMetadata(title, artist, coverURL, artwork, artwork, false);
        }

        public MediaMetadata(String title, String artist, String coverURL, Bitmap artwork, Bitmap fallbackArtwork) {
            MediaMetadata(title, artist, coverURL, artwork, fallbackArtwork, false);
        }

        public MediaMetadata(String title, String artist, String coverURL, Bitmap artwork, boolean isBitmapFallback) {
            MediaMetadata(title, artist, coverURL, artwork, artwork, isBitmapFallback);
        }

        /**
         * Shared initializer for the constructors; because it is declared void, Java treats it as
         * a method even though it has the class name.
         */
        private void MediaMetadata(String title, String artist, String coverURL, Bitmap albumArt, Bitmap fallbackArtwork, boolean isBitmapFallback) {
            this.title = title;
            this.artist = artist;
            this.albumArt = albumArt;
            this.fallbackAlbumArt = fallbackArtwork;
            this.coverURL = coverURL;
            this.isBitmapFallback = isBitmapFallback;
        }

        public boolean isEqual(MediaMetadata metadata) {
            // Strings are compared ignoring case and allowing null, bitmaps by reference; the
            // argument must not be null.
            return (StringUtils.equalsIgnoreCase(this.title, metadata.title)
                    && StringUtils.equalsIgnoreCase(this.artist, metadata.artist)
                    && StringUtils.equalsIgnoreCase(this.coverURL, metadata.coverURL)
                    && this.isBitmapFallback == metadata.isBitmapFallback
                    && this.albumArt == metadata.albumArt
                    && this.fallbackAlbumArt == metadata.fallbackAlbumArt);
        }
    }

    /**
     * Immutable holder of the global playback speed, created in onCreate and by setPlaybackSpeed.
     */
    private static class PlayerConfig {
        private float globalPlaybackSpeed   = 1f;

        private PlayerConfig(Builder builder) {
            this.globalPlaybackSpeed = builder.globalPlaybackSpeed;
        }

        /**
         * Sets the PlaybackSpeed without further checks and used 1f as default value if the global given speed is < 1f.
         */
        private static class Builder {
            /**
             * Starts at 0, so a builder without a speed yields 1f after build.
             */
            private float globalPlaybackSpeed;

            public Builder setGlobalPlaybackSpeed(float globalPlaybackSpeed) {
                this.globalPlaybackSpeed = globalPlaybackSpeed;
                return this;
            }

            /**
             * Will create an instance of PlayerConfig that has the given globalPlaybackSpeed initially for the running player
             */
            public PlayerConfig build() {
                // Example: 0.5f becomes 1f, while 1.5f stays 1.5f.
                if(this.globalPlaybackSpeed < 1f) {
                    this.globalPlaybackSpeed = 1f;
                }
                return new PlayerConfig(this);
            }
        }

        public float getGlobalPlaybackSpeed() {
            return globalPlaybackSpeed;
        }
    }

    /**
     * ExoPlayer Analytics Listener
     */
    public interface PlayerAnalyticsListener {
        /**
         * Called from onMediaItemTransition before the service switches media.
         */
        default void onPlayItemTransition(MediaItem mediaItem, MediaInfos mediaInfos) {}

        /**
         * Posted when the player reaches READY with playWhenReady.
         */
        default void onPlayerStartEvent() {}

        /**
         * Sent when the player enters IDLE from another state.
         */
        default void onPlayerStopEvent() {}

        /**
         * Sent when the player reports READY without playWhenReady.
         */
        default void onPlayerPauseEvent() {}

        /**
         * Sent at STATE_ENDED, after progress and duration are stored.
         */
        default void onPlayerEndedEvent() {}

        /**
         * Receives the exception message of unhandled errors and of a reconnect run that passed
         * the limit.
         */
        default void onPlayerErrorEvent(String message) { }

        /**
         * Sent for seek discontinuities only.
         */
        default void onPlayerSeekEvent() {}

        /**
         * Sent on entering BUFFERING and on each scheduled reconnect.
         */
        default void onPlayerBufferEvent() {}
    }

    /**
     * Receives the player position as unix timestamp when the timeline changes
     */
    public interface PlayerTimelineListener {
        /**
         * Called from onTimelineChanged with the window start plus the player position.
         */
        default void onPlayerPositionInUnixTimeMs(long currentPositionInUnixTimeMs) {}
    }

    /**
     * Snapshot of live stream timing taken from one timeline window; every field is -1 when no
     * player or timeline exists.
     */
    public static class LiveStreamData {
        /**
         * Offset from the live edge, as the player reports it.
         */
        public final long currentLiveOffsetMs;
        public final long defaultLivePositionMs;
        /**
         * The stream's wall-clock time now, according to the window.
         */
        public final long currentStreamRealUnixTimeMs;
        public final long currentPositionInUnixTimeMs;
        public final long defaultLivePositionUnixTimeMs;

        public LiveStreamData(long currentLiveOffsetMs, long defaultLivePositionMs, long currentStreamRealUnixTimeMs, long currentPositionInUnixTimeMs, long defaultLivePositionUnixTimeMs) {
            this.currentLiveOffsetMs = currentLiveOffsetMs;
            this.defaultLivePositionMs = defaultLivePositionMs;
            this.currentStreamRealUnixTimeMs = currentStreamRealUnixTimeMs;
            this.currentPositionInUnixTimeMs = currentPositionInUnixTimeMs;
            this.defaultLivePositionUnixTimeMs = defaultLivePositionUnixTimeMs;
        }
    }


    /**
     * Listener for the playback events of the service.
     * */
    public interface ExoPlayerListener {

        /**
         * Called when ExoPlayer switches to another item within the playlist.
         * @param mediaItem The current mediaItem
         */
        default void onMediaItemTransition(MediaItem mediaItem, MediaInfos mediaInfos) {}

        /**
         * Used by android clients to update the Metadata.
         *
         * @param title Metadata title
         * @param artist additional Data artist
         */
        void onMetaDataUpdate(String title, String artist);

        /**
         * Called when the player is ready and playing
         */
        void onStreamStart();

        /**
         * Called on playback errors
         */
        void onStreamError(Exception e);

        /**
         * Called when the playback has been stopped
         */
        void onStreamStop();

        /**
         * Called at STATE_ENDED, after progress and duration are stored.
         */
        void onStreamComplete();

        /**
         * Called from pause and also when the player reports READY without playWhenReady.
         */
        void onStreamPause();

        /**
         * Called at STATE_BUFFERING and whenever a reconnect is scheduled.
         */
        void onStreamBuffering();

        /**
         * Called with an {@link AudioTrack}, e.g. to change equalizer settings
         **/
        void onAudioTrackCreated(AudioTrack mCurrentAudioTrack);

    }

    /**
     * Receives ICY data from onMetadata; set only through
     * MediaInfos.Builder.setIcyMetaDataListener.
     */
    public interface IcyMetaDataListener {

        /**
         * Called by the Metadata Interface, while playing a stream, that uses the ICY meta-data
         *
         * @param streamTitle use this for fast display of the current playing song information
         * @param streamURI nullable, should be used to get further information.
         * @param metadata can be used to parse for other values
         */
        void onIcyMetaDataReceived(String streamTitle, String streamURI, HashMap<String, String> metadata);

        /**
         * Called by the Metadata Interface, while playing a stream, that uses the ICY headers.
         *
         * @param bitrate of the stream
         * @param genre defined
         * @param name of the stream
         * @param url url of the stream
         * @param isPublic is this stream public to other listener
         */
        void onIcyHeadersReceived(int bitrate, String genre, String name, String url, boolean isPublic);
    }

    /**
     * Receives the video size and first-frame events forwarded from the player; registered through
     * registerVideoListener.
     */
    public interface ExoVideoPlayerListener {
        /**
         * Called each time there's a change to the size of the video being rendered.
         *
         * @param width The video width in pixels.
         * @param height The video height in pixels.
         * @param unappliedRotationDegrees For videos that require a rotation, this is the clockwise rotation in degrees that the application should apply for the video for it to be rendered in the correct orientation.
         * @param pixelWidthHeightRatio The width to height ratio of each pixel.
         */
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        /**
         * Called when a frame is rendered for the first time since setting the surface, and when a frame is rendered for the first time since the renderer was reset.
         */
        void onRenderedFirstFrame();

    }
}
