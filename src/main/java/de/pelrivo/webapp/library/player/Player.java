/*
 * Keeps one shared player façade that binds to ExoPlayerService and drives playback for the app's
 * activities, web bridge and notification. startStream turns a PlayerPlayData into MediaInfos
 * (notification, MediaMetadata, optional playlist) and hands them to the bound service, while the
 * service calls back into the listener methods, which forward state to JavaScriptDispatcher,
 * MediaNotification, the Obleno object and the tracking modules. currentMetaData,
 * currentTrackingData and exoPlayerService are shared by all paths, and for audio streams
 * metadataRunnable polls a metadata URL on metadataHandler and refreshes the notification. setup
 * or bindService must run first, because later calls read parentActivity, playerView and the
 * service reference; while no service is connected, most accessors return neutral defaults.
 */
package de.pelrivo.webapp.library.player;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cloudant.sync.documentstore.Attachment;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.pelrivo.media.library.service.ExoPlayerService.ExoPlayerListener;
import com.pelrivo.media.library.service.ExoPlayerService.IcyMetaDataListener;
import com.pelrivo.media.library.service.ExoPlayerService.LiveStreamData;
import com.pelrivo.media.library.service.ExoPlayerService.MediaInfos;
import com.pelrivo.media.library.service.ExoPlayerService.MediaMetadata;
import com.pelrivo.media.library.service.ExoPlayerService.PlayerAnalyticsListener;
import com.pelrivo.media.library.service.ExoPlayerService.PlayerTimelineListener;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.INFOnlineModuleInterface;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.player.notification.receiver.MediaActionReceiver;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four listener interfaces are wired up in mConnection's onServiceConnected, which registers
 * this instance as listener, analytics listener and timeline listener on the service. The ICY
 * metadata listener is attached per media item instead, and only for audio stream types, inside
 * startStream.
 */
public class Player implements PlayerAnalyticsListener, PlayerTimelineListener, ExoPlayerListener, IcyMetaDataListener {

    /**
     * The stream type is chosen once in setup() and is not taken from the item being played. Only
     * STREAM_TYPE_AUDIO turns on metadata polling, foreground service start and the ICY listener.
     */
    public static final int STREAM_TYPE_UNKNOWN = 0;
    public static final int STREAM_TYPE_AUDIO = 1;
    /**
     * isFullScreenVideo() is the only check against this value.
     */
    public static final int STREAM_TYPE_FULLSCREEN_VIDEO = 2;
    private static final String TAG = Player.class.getSimpleName();
    private static final String SERVICE_BIND_TAG = TAG + "-SERVICE_BIND";
    /**
     * The string is only used as the monitor for the synchronized blocks that guard
     * exoPlayerService, mIsBound and pendingServiceBind during connect, unbind and
     * isServiceBound().
     */
    private static final String SYNC_TAG = "SERVICE_BIND_TAG";
    /**
     * Created lazily by getInstance(), and never reset.
     */
    private static Player instance = null;
    private PlayerView playerView;
    private PlayerControlView playerControlView;
    /**
     * Holds either the Activity given to setup() or any Context given to bindService(). The
     * no-argument pause and stop methods and the onPlayer*Event methods call
     * getApplicationContext() on it, so it must be non-null when those run.
     */
    private Context parentActivity;
    private ExoPlayerService.ExoPlayerListener exoPlayerListener;
    /**
     * Null until mConnection connects, and null again after a disconnect or doUnbindService. Most
     * accessors check it, but goLive, seekTo and the state dispatches in the onStream* callbacks
     * assume it is set.
     */
    private ExoPlayerService exoPlayerService = null;
    private int streamType = STREAM_TYPE_UNKNOWN;

    /**
     * Cached copy of the service's session token, so getMediaSessionToken() can still return the
     * last known token while no service is connected.
     */
    private MediaSessionCompat.Token mediaSessionToken;

    /**
     * True between the bindService call and onServiceConnected. doUnbindService also unbinds in
     * this state, so a bind still in flight is released as well.
     */
    private boolean pendingServiceBind = false;
    /**
     * Replaced with a new object for each new stream rather than updated in place, except for the
     * fields written by metadata polling and urlHash.
     */
    private MetaData currentMetaData = null;
    private TrackingData currentTrackingData = null;
    /**
     * The no-argument Handler constructor ties this handler to the Looper of the thread that first
     * calls getInstance(). All metadata polling and retries run on that thread.
     */
    private Handler metadataHandler = null;
    /**
     * Holds the URL actually handed to the player, which can differ from the requested one when it
     * has been decorated; it is an empty string before the first start.
     */
    private String currentStreamURL = "";
    private boolean playingVideo;
    /**
     * Last wall-clock stream position reported by the timeline listener, or -1 if none has arrived
     * yet. metadataRunnable uses it as the timestamp source while the service is not bound.
     */
    private long lastPlayerPositionInUnixTimeMs = -1;

    /**
     * A second, independent binding that only keeps the service alive for an activity. It never
     * stores the service reference and only flips the two activity flags.
     */
    private final ServiceConnection mActivityServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ExoPlayerService audioService = ((ExoPlayerService.LocalBinder) binder).getService();
            Log.d(SERVICE_BIND_TAG, "mActivityServiceConnection - onServiceConnected ==>>" + audioService.toString());
            // Connecting clears the pending flag, so unbindActivityService can later tell a live
            // binding from one still being set up.
            isActivityServiceBound = true;
            isPendingActivityServiceBind = false;
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.w(SERVICE_BIND_TAG, "mActivityServiceConnection - onServiceDisconnected");
            isActivityServiceBound = false;
        }
    };
    private boolean isActivityServiceBound = false;
    private boolean isPendingActivityServiceBind = false;
    private boolean mIsBound = false;
    /**
     * Main binding. On connect it stores the service, registers this object for callbacks and then
     * pushes the current state to the web view, the cast module and the notification metadata.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ExoPlayerService audioService = ((ExoPlayerService.LocalBinder) binder).getService();
            Log.d(SERVICE_BIND_TAG, "mConnection - onServiceConnected ==>> " + audioService.toString());
            // Setting the service, the listeners and the flags under the same lock as
            // doUnbindService keeps an unbind from running halfway through this setup.
            synchronized (SYNC_TAG) {
                exoPlayerService = ((ExoPlayerService.LocalBinder) binder).getService();
                exoPlayerService.registerListener(Player.this);
                exoPlayerService.setAnalyticsListener(Player.this);
                exoPlayerService.setPlayerTimelineListener(Player.this);
                mIsBound = true;

                pendingServiceBind = false;
            }

            // Tells the web side that the player is reachable before any state messages are sent.
            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchPlayerConnectedFunction();
            }

            // currentBundleData stays null when the service has no current playlist item, and the
            // web message and metadata restore below both accept null.
            Bundle currentBundleData = null;
            ExoPlayerService.MediaInfos currentPlaylistItem = exoPlayerService.getCurrentPlaylistItem();
            if (currentPlaylistItem != null) {
                currentBundleData = currentPlaylistItem.getPlayBundle();
            }

            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchCurrentPlayerItemChangedMessage(currentBundleData, hasNext(), hasPrevious());
            }

            // State, position and sleep-timer updates are sent only when the attached context is a
            // MainActivity. A service-only binding skips them.
            if (parentActivity instanceof MainActivity) {
                // Send the current player state to the web view
                sendPlayerStateToWebView();

                // Notify the cast module about the current player state
                KonsoleCast.getInstance().playerStateChangeUpdate();

                ((MainActivity) parentActivity).sendPlayerPositionToWebView();
                // The sleep timer is sent only while one is running.
                if (TimerManager.getInstance().isTimerEnabled()) {
                    ((MainActivity) parentActivity).sendPlayerSleepTimerToWebView();
                }
            }

            // Caches the token now, so later callers get it even after the service disconnects.
            mediaSessionToken = exoPlayerService.getMediaSessionToken();

            // When the service is idle, currentMetaData is rebuilt from the service's current item
            // so the notification and later metadata calls match it. isPlayingVideo() is false
            // here because it requires playback, and hasPlaylist is true only for more than one
            // queued item.
            if (!isPlaying()) {
                updateCurrentPlayerMetadataFromPlayBundle(parentActivity.getApplicationContext(), currentBundleData, isPlayingVideo(), exoPlayerService.getPlaylistCount() > 1);
            }
        }

        // Only the service reference is cleared here. Accessors then fall back to their defaults
        // until a new connection arrives.
        public void onServiceDisconnected(ComponentName className) {
            Log.w(SERVICE_BIND_TAG, "mConnection - onServiceDisconnected");
            exoPlayerService = null;
        }
    };
    /**
     * Polls a stream's metadata endpoint. Each run builds the URL, queues an asynchronous OkHttp
     * request and re-arms itself 15 s later, and the response then writes title, artist and cover
     * onto the MetaData it was started for.
     */
    private Runnable metadataRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentMetaData == null) {
                // Without metadata there is nothing to update
                return;
            }

            String metaUrl = currentMetaData.metaUrl;
            if (StringUtils.isEmpty(metaUrl)) {
                return;
            }

            // The <timestamp> placeholder is replaced with a Unix time in seconds. The source is
            // the player's wall-clock position when bound, otherwise the last reported position,
            // and the device clock when neither is positive. Example: 90500 ms becomes "90"
            // through integer division.
            if (StringUtils.contains(metaUrl, "<timestamp>")) {
                long referenceTimeStamp = 0;
                // isServiceBound() reads mIsBound, and getInstance() is this same singleton.
                if (isServiceBound()) {
                    referenceTimeStamp = getInstance().getCurrentPositionInUnixTimeMs();
                } else {
                    referenceTimeStamp = lastPlayerPositionInUnixTimeMs;
                }
                // Both sources report -1 when unknown, which falls through to
                // System.currentTimeMillis().
                if (referenceTimeStamp <= 0) {
                    referenceTimeStamp = System.currentTimeMillis();
                }
                metaUrl = StringUtils.replace(metaUrl, "<timestamp>", Long.toString((referenceTimeStamp / 1000)));
            }

            Log.d(TAG, "Fetching Stream metadata from url " + metaUrl);

            Request request = new Request.Builder().url(metaUrl).build();
            // The request runs on an OkHttp background thread. The callbacks below therefore write
            // the request's metadata off the handler thread and only post the notification update
            // back to metadataHandler.
            final MetaData requestMetaData = currentMetaData;
            // enqueue returns at once, so the re-scheduling after this call runs before the
            // response arrives.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // After a network failure while playing, the next poll is scheduled 15 s later.
                    // removeCallbacks first keeps at most one pending run in the queue.
                    call.cancel();

                    // scheduleMetadataRetry re-posts the 15 s delay from the moment of failure,
                    // which replaces the run already scheduled at the end of this runnable.
                    scheduleMetadataRetry();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any status other than 200 skips parsing and goes to the retry path below.
                    if (response.code() == 200 && response.body() != null) {
                        String responseBody = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            // The JSON key names come from app resources, so endpoints with
                            // different field names need no code change.
                            ResourceHelper resourceHelper = Application.getResourceHelper();
                            String titleKey = resourceHelper.getMetadataTitleKey();
                            String artistKey = resourceHelper.getMetadataArtistKey();
                            String coverKey = resourceHelper.getMetadataCoverKey();
                            // getString turns non-string JSON values into text, and a missing key
                            // yields null.
                            String title = jsonObject.has(titleKey) ? jsonObject.getString(titleKey) : null;
                            String artist = jsonObject.has(artistKey) ? jsonObject.getString(artistKey) : null;
                            String cover = jsonObject.has(coverKey) ? jsonObject.getString(coverKey) : null;

                            // These fields are written on the metadata the request was built
                            // from, so a newer stream's metadata is left alone. A key missing
                            // from the JSON overwrites the previous value with null.
                            requestMetaData.metaTitle = title;
                            // A title or artist missing from the JSON clears the previous value.
                            requestMetaData.metaArtist = artist;
                            // If we have a metadata cover URL, use it, if not, use the fallback
                            // cover from the play bundle
                            if (StringUtils.isNotEmpty(cover)) {
                                requestMetaData.metaCover = cover;
                            } else {
                                requestMetaData.metaCover = requestMetaData.metaCoverFallback;
                            }

                            // The notification update runs on the handler's thread, not on the
                            // OkHttp thread that delivered the response.
                            metadataHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateNotificationWithCurrentMetadata();
                                }
                            });
                            // Success returns without a retry, because the run scheduled at the
                            // end of this runnable already covers the next poll.
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A non-200 status, a missing body or unparseable JSON all end here and,
                    // while playing, retry in 15 s.
                    response.close();
                    // Also covers the case where parsing threw after the fields were read, since
                    // both catch blocks fall through to here.
                    scheduleMetadataRetry();
                }
            });

            // Removing before posting keeps at most one pending run, even when
            // startMetaDataHandler or startStream has already queued one.
            metadataHandler.removeCallbacks(metadataRunnable);
            metadataHandler.postDelayed(metadataRunnable, 15000);
        }
    };

    /**
     * Connect timeout is 5 s and read timeout is 3 s, both well below the 15 s poll interval, so
     * one request normally finishes before the next is queued.
     */
    private final OkHttpClient okHttpClient;

    /**
     * Private so that getInstance() is the only way to get an instance. The TrackingData starts
     * with empty sub-objects, so tracking calls before the first stream do not hit null.
     */
    private Player() {
        metadataHandler = new Handler();
        okHttpClient = new OkHttpClient.Builder().connectTimeout(5000, TimeUnit.MILLISECONDS).readTimeout(3000, TimeUnit.MILLISECONDS).build();
        currentTrackingData = new TrackingData();
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }

        return instance;
    }

    /**
     * Returns null before any metadata exists or after a MetaData built without a bundle.
     */
    public Bundle getCurrentBundleData() {
        if (currentMetaData == null) {
            return null;
        } else {
            return currentMetaData.playBundle;
        }
    }

    /**
     * Expects currentMetaData to be set. The hash is set whenever metadata is built from a bundle.
     */
    public String getCurrentMetadataUrlHash() {
        return currentMetaData.urlHash;
    }

    public TrackingData getCurrentTrackingData() {
        return this.currentTrackingData;
    }

    /**
     * Only swaps the reference. It neither refreshes the notification nor restarts polling.
     */
    public void updateMetaData(MetaData metaData) {
        currentMetaData = metaData;
    }

    /**
     * Polling ends itself here once the notification is no longer visible, so a dismissed
     * notification stops further metadata requests.
     */
    public void updateNotificationWithCurrentMetadata() {
        if (!MediaNotification.getInstance().isVisible()) {
            metadataHandler.removeCallbacks(metadataRunnable);
            return;
        }
        MediaNotification.getInstance().updateMetaData(currentMetaData, false);
    }

    /**
     * Rebuilds currentMetaData and tracking data from a web-side play bundle, then refreshes the
     * notification, restarts metadata polling, updates saved progress and informs the web view.
     * dontUpdateProgressAndNotification skips both the notification update and the progress save.
     * Polling stays off for video stream types.
     */
    public void updatePlayerMetadataAndNotification(Context context, Bundle requestBundle, boolean isPlaying, boolean isLive, boolean canSeek, boolean hasPlaylist, boolean updateControls, boolean dontUpdateProgressAndNotification, String recentPlayedMediaItemId) {
        Log.d(TAG, "updatePlayerMetadataAndNotification");
        String streamUrl = requestBundle.getString("url", null);
        String metaTitle = requestBundle.getString("metaTitle", null);
        String metaArtist = requestBundle.getString("metaArtist", null);
        String metaCover = requestBundle.getString("metaCover", null);
        String metaUrl = requestBundle.getString("metaUrl", null);
        // The two tracking parameter strings default to empty, which the tracking parsers treat as
        // "no data".
        String quantyooAdditionalParameter = requestBundle.getString("quantyooParameter", "");
        String matomoParameter = requestBundle.getString("matomoParameter", "");
        boolean playVideo = requestBundle.getBoolean("isVideo", false);
        // When the bundle has no trackingTitle, the stream URL is used as the tracking title.
        String trackingTitle = requestBundle.getString("trackingTitle", streamUrl);

        // remove all pending runnables
        metadataHandler.removeCallbacks(metadataRunnable);

        // hidePrevNextButtons overrides the caller's hasPlaylist for the notification. When the
        // service is bound, the web message below still uses the service's own next and previous
        // values.
        if (requestBundle.getBoolean("hidePrevNextButtons")) {
            hasPlaylist = false;
        }

        // new Bundle(requestBundle) copies the mappings, so later puts on the caller's bundle do
        // not reach the stored metadata.
        currentMetaData = new MetaData(metaTitle, metaArtist, metaCover, metaUrl, playVideo, new Bundle(requestBundle), hasPlaylist);
        // The MD5 of the stream URL serves as the key under which saved progress is stored.
        currentMetaData.urlHash = Utils.convertUrlToMD5(requestBundle.getString("url", null));

        if (!dontUpdateProgressAndNotification) {
            MediaNotification.getInstance().with(context).updateNotificationWithMetadata(currentMetaData, isPlaying, isLive, canSeek, updateControls);
        }

        // The first fetch comes after 100 ms, and the runnable then keeps a 15 s cadence by
        // itself.
        if (isAudioStream() && StringUtils.isNotEmpty(currentMetaData.metaUrl)) {
            metadataHandler.postDelayed(metadataRunnable, 100);
        }

        // Both titles take the same value. The tracking object is mutated in place, so references
        // held elsewhere see the change.
        currentTrackingData.setFirebaseTitle(trackingTitle);
        currentTrackingData.setAtinternetTitle(trackingTitle);

        currentTrackingData.quantyooTrackingData.setIdentifier(trackingTitle);
        currentTrackingData.quantyooTrackingData.setLive(isLive);
        currentTrackingData.quantyooTrackingData.setTitle(metaTitle);
        currentTrackingData.quantyooTrackingData.setArtist(metaArtist);
        currentTrackingData.quantyooTrackingData.setAdditionalParams(quantyooAdditionalParameter);

        // Replaced rather than updated, so Matomo fields from the previous stream never carry
        // over.
        currentTrackingData.matomoTrackingData = new MatomoTrackingData(matomoParameter);

        if (!dontUpdateProgressAndNotification) {
            checkAndSendUpdatedMetadataInfoToSaveStateHelper(context, currentMetaData.playBundle, recentPlayedMediaItemId);
        }

        // Without a bound service, hasPrevious mirrors hasPlaylist, so both buttons show or hide
        // together.
        if (JavaScriptDispatcher.getInstance() != null && JavaScriptDispatcher.getInstance().isAllowJSFuncCalls()) {
            boolean hasPrevious;
            if (isServiceBound()) {
                hasPlaylist = hasNext();
                hasPrevious = hasPrevious();
            } else {
                hasPrevious = hasPlaylist;
            }

            JavaScriptDispatcher.getInstance().dispatchCurrentPlayerItemChangedMessage(currentMetaData.playBundle, hasPlaylist, hasPrevious);
        }
    }

    /**
     * With rememberLastPos, the bundle is turned into a progress record and handed to
     * PlayerSaveStateHelper. Without it, any running progress updates stop. Example: {url:u,
     * rememberLastPos:true, rememberTimeout:30} becomes {url:u, id:md5(u),
     * typ:"player.state.progress.info", ts:now, timeout:30}.
     */
    private void checkAndSendUpdatedMetadataInfoToSaveStateHelper(Context context, Bundle bundle, String recentPlayedMediaItemId) {
        if (bundle.getBoolean("rememberLastPos", false)) {
            String streamUrl = bundle.getString("url", null);
            // An empty URL returns without stopping updates already running for a previous stream.
            if (StringUtils.isEmpty(streamUrl)) {
                return;
            }

            String urlHash = Utils.convertUrlToMD5(streamUrl);

            Map<String, Object> playerStateMap = Utils.bundleToMap(bundle);
            playerStateMap.put("id", urlHash);
            playerStateMap.put("typ", "player.state.progress.info");
            playerStateMap.put("ts", Utils.getUnixTimestamp());
            // The flag only selects this branch and is not stored in the record.
            playerStateMap.remove("rememberLastPos");
            if (playerStateMap.containsKey("rememberTimeout")) {
                playerStateMap.put("timeout", playerStateMap.get("rememberTimeout"));
                playerStateMap.remove("rememberTimeout");
            }

            // Stores the same hash again, because the caller already built currentMetaData from
            // this bundle's URL.
            currentMetaData.urlHash = urlHash;
            PlayerSaveStateHelper.getInstance().updatePlayerStateForThisStream(context, playerStateMap, recentPlayedMediaItemId);
        } else if (PlayerSaveStateHelper.getInstance().isPlayerStateUpdateRunning()) {
            PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context);
        }
    }

    /**
     * The isPlaying check and the re-arm run on the handler's thread rather than on the OkHttp
     * callback thread.
     */
    private void scheduleMetadataRetry() {
        metadataHandler.post(new Runnable() {
            @Override
            public void run() {
                // A pause or stop has already removed the pending run, so nothing is re-armed then.
                if (isPlaying()) {
                    metadataHandler.removeCallbacks(metadataRunnable);
                    metadataHandler.postDelayed(metadataRunnable, 15000);
                }
            }
        });
    }

    /**
     * Used when playback resumes. Waiting 1 s gives the resumed player time to report its position
     * before a <timestamp> URL is built.
     */
    public void startMetaDataHandler() {
        metadataHandler.removeCallbacks(metadataRunnable);
        metadataHandler.postDelayed(metadataRunnable, 1000);
    }

    /**
     * Removes only the pending run. A request already in flight still writes its result and may
     * post a notification update.
     */
    public void stopMetaDataHandler() {
        metadataHandler.removeCallbacks(metadataRunnable);
    }

    public MetaData getMetaData() {
        return currentMetaData;
    }

    /**
     * Requires a play bundle. Obleno handling is active when the bundle asks for it or when the
     * Obleno object already holds client-side ad data.
     */
    public boolean isOblenoEnabled() {
        return currentMetaData != null && currentMetaData.playBundle != null && (currentMetaData.playBundle.getBoolean("withObleno", false) || Application.getInstance().getObleno().hasClientSideAdResponseData());
    }

    public String getCurrentStreamURL() {
        return currentStreamURL;
    }

    /**
     * Refreshes the cache while connected and otherwise returns the last cached token, which may
     * be null if the service never connected.
     */
    public MediaSessionCompat.Token getMediaSessionToken() {
        if (exoPlayerService != null) {
            mediaSessionToken = exoPlayerService.getMediaSessionToken();
        }

        return mediaSessionToken;
    }

    /**
     * The three forwarders below drop their argument silently when no service is connected.
     */
    public void updateNotificationToService(Notification notification) {
        if (exoPlayerService != null) {
            exoPlayerService.updateNotificationForCurrentMediaInfos(notification);
        }
    }

    public void updateNotificationBuilderToService(NotificationCompat.Builder notificationBuilder) {
        if (exoPlayerService != null) {
            exoPlayerService.updateNotificationBuilderForCurrentMediaInfos(notificationBuilder);
        }
    }

    public void updateMediaMetadataToService(MediaMetadata mediaMetadata) {
        if (exoPlayerService != null) {
            exoPlayerService.updateMetadataForCurrentMediaInfos(mediaMetadata);
        }
    }

    // region Service connection methods

    /**
     * Stores the activity, the player views and the stream type used for playback
     */
    public void setup(Activity parentActivity, PlayerView playerView, PlayerControlView playerControlView, int streamType) {
        // startStream reads the player views stored here when it builds each MediaInfos, so setup
        // must come before any playback call that shows video or controls.
        this.parentActivity = parentActivity;
        this.playerView = playerView;
        this.playerControlView = playerControlView;
        this.streamType = streamType;
    }

    /**
     * Reset all ui stuff that is set via the setup method.
     */
    public void reset() {
        // Does not unbind or stop anything. Until setup or bindService runs again, the no-argument
        // pauseStream and stopStream and the onPlayer*Event methods need parentActivity and cannot
        // be used.
        parentActivity = null;
        playerView = null;
        playerControlView = null;
        streamType = STREAM_TYPE_UNKNOWN;
    }

    /**
     * Save the context for later use and call the private doBindService method
     *
     * @param context the context used to bind the service
     * @return if binding started or not. False means already bound.
     */
    public boolean bindService(Context context) {
        // Replaces the stored context even when binding is skipped because the service is already
        // bound.
        parentActivity = context;
        return doBindService(context);
    }

    public void unBindService(Context context) {
        Log.i(TAG, "unBindService");

        // A MainActivity only unbinds the service if it is also the activity the player is attached to
        if (context instanceof MainActivity && !(parentActivity instanceof MainActivity)) {
            return;
        }
        // Callers that are not MainActivity always reach this point. doUnbindService ignores the
        // call when nothing is bound or pending.
        doUnbindService(context);
    }

    /**
     * Check if the service is bound or not
     *
     * @return true if the service is bound
     */
    public boolean isServiceBound() {
        // Read under the same lock the connection callback uses, so a caller sees either the old
        // state or the fully set-up connection.
        synchronized (SYNC_TAG) {
            return mIsBound;
        }
    }

    public void handleStopFromNotification(Context context) {
        // Non-audio streams are only paused; audio streams are stopped together with the service
        if (!isAudioStream() && isPlaying()) {
            // isPlaying() has already shown that exoPlayerService is non-null, so this call needs
            // no extra check.
            exoPlayerService.pause();
            return;
        }

        // For audio, the player is stopped first and then the service is stopped as well. A
        // non-audio stream that is not playing is left as it is.
        if (exoPlayerService != null && isAudioStream()) {
            exoPlayerService.stop();
        }

        if (isAudioStream()) {
            context.stopService(new Intent(context, ExoPlayerService.class));
        }
    }

    /**
     * The flag from the last startStream, whether or not anything is playing now. isPlayingVideo()
     * additionally requires active playback.
     */
    public boolean isVideo() {
        return playingVideo;
    }

    public boolean isFullScreenVideo() {
        return streamType == STREAM_TYPE_FULLSCREEN_VIDEO;
    }

    public boolean isPlayingVideo() {
        return this.isPlaying() && this.playingVideo;
    }

    /**
     * relative chooses between an offset from the current position and an absolute value. The call
     * needs a connected service and is ignored when no media is loaded.
     */
    public void seekTo(boolean relative, int value) {
        if (exoPlayerService.getCurrentMediaInfos() != null) {
            exoPlayerService.seek(relative, value);
        }
    }

    /**
     * Takes a wall-clock time in milliseconds. It is ignored when there is no service or no
     * current media.
     */
    public void seekToUnixTimestampMs(long realTime) {
        if (exoPlayerService != null && exoPlayerService.getCurrentMediaInfos() != null) {
            exoPlayerService.seekToUnixTimeStampMs(realTime);
        }
    }
    // endregion

    public ExoPlayerService.MediaInfos getCurrentMediaInfos() {
        if (exoPlayerService != null) {
            return exoPlayerService.getCurrentMediaInfos();
        }

        return null;
    }

    /**
     * The numeric getters below return 0 for positions and durations, -1 for live offset and Unix
     * times, and null for objects when no service is connected, so callers must treat these as
     * "unknown".
     */
    public long getCurrentPosition() {
        if (this.exoPlayerService != null) {
            return this.exoPlayerService.getCurrentPosition();
        }

        return 0;
    }

    public long getDuration() {
        if (this.exoPlayerService != null) {
            return this.exoPlayerService.getDuration();
        }

        return 0;
    }

    public long getBufferedPosition() {
        if (exoPlayerService != null) {
            return exoPlayerService.getBufferedPosition();
        }

        return 0;
    }

    public long getBufferedDuration() {
        if (exoPlayerService != null) {
            return exoPlayerService.getBufferedDuration();
        }

        return 0;
    }

    public long getCurrentLiveOffset() {
        if (exoPlayerService != null) {
            return exoPlayerService.getCurrentLiveOffset();
        }

        return -1;
    }

    public long getCurrentStreamUnixTimeMs() {
        if (exoPlayerService != null) {
            return exoPlayerService.getCurrentStreamUnixTimeMs();
        }

        return -1;
    }

    public long getCurrentPositionInUnixTimeMs() {
        if (exoPlayerService != null) {
            return exoPlayerService.getCurrentPositionInUnixTimeMs();
        }

        return -1;
    }

    public Pair<Long, Long> getCurrentStreamAndPositionUnixTimeMs() {
        if (exoPlayerService != null) {
            return exoPlayerService.getCurrentStreamAndPositionUnixTimeMs();
        }

        // Both halves of the pair are -1 so they match the single-value getters' sentinel.
        return new Pair<>(-1L, -1L);
    }

    public LiveStreamData getCurrentLiveStreamData() {
        if (exoPlayerService != null) {
            return exoPlayerService.getCurrentLiveStreamData();
        }

        return null;
    }

    /**
     * Needs a connected service.
     */
    public void goLive() {
        exoPlayerService.goLive();
    }

    /**
     * -1 marks "no service". Otherwise it returns the ExoPlayer Player.STATE_* value from the
     * service.
     */
    public int getPlayerState() {
        if (exoPlayerService != null) {
            return exoPlayerService.getPlaybackState();
        }

        return -1;
    }

    /**
     * Normal speed, 1.0, is reported when there is no service or no playback parameters.
     */
    public float getPlaybackSpeed() {
        if (exoPlayerService != null && exoPlayerService.getPlaybackParameters() != null) {
            return exoPlayerService.getPlaybackParameters().speed;
        }

        return 1.0f;
    }

    /**
     * false means the speed was not applied, either because no service is connected or because the
     * service refused it.
     */
    public boolean setPlaybackSpeed(float speed) {
        if (exoPlayerService != null) {
            return exoPlayerService.setPlaybackSpeed(speed);
        }

        return false;
    }

    public boolean getPlayWhenReady() {
        return exoPlayerService != null && exoPlayerService.getPlayWhenReady();
    }

    /**
     * Callers such as handleStopFromNotification and scheduleMetadataRetry rely on this being
     * false whenever the service is missing.
     */
    public boolean isPlaying() {
        return exoPlayerService != null && exoPlayerService.isPlaying();
    }

    public boolean isLoading() {
        return exoPlayerService != null && exoPlayerService.isLoading();
    }

    public boolean isBuffering() {
        return exoPlayerService != null && exoPlayerService.isBuffering();
    }

    public boolean canSeek() {
        return exoPlayerService != null && exoPlayerService.canSeek();
    }

    public boolean isLiveStream() {
        return exoPlayerService != null && exoPlayerService.isLiveStream();
    }

    /**
     * Compares the setup() stream type, not the media currently loaded.
     */
    public boolean isAudioStream() {
        return streamType == STREAM_TYPE_AUDIO;
    }

    /**
     * Runs when the service reports playback start. It updates the live flag, sends PLAYING to the
     * web view and the position to MainActivity, shows the notification, then reports start to
     * Obleno and to both tracking modules, initialising each module on first use. Worked example:
     * a 180000 ms on-demand stream passes 180000 as length, and a live stream passes 0.
     */
    @Override
    public void onStreamStart() {
        Log.v(TAG, "onStreamStart :: " + getCurrentMediaInfos());

        if (currentTrackingData != null) {
            currentTrackingData.quantyooTrackingData.setLive(isLiveStream());
        }

        if (JavaScriptDispatcher.getInstance() != null) {
            // The tag lookup needs the service to have a current item when this callback fires.
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.PLAYING, getPlayerPreviousState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), exoPlayerService.getCurrentMediaInfos().getTag(), hasNext(), hasPrevious());
        }

        if (parentActivity instanceof MainActivity) {
            ((MainActivity) parentActivity).sendPlayerPositionToWebView();
        }

        // The notification is made visible here, and from then on
        // updateNotificationWithCurrentMetadata keeps metadata polling alive.
        MediaNotification.getInstance().show();

        // Tell the obleno SDK that a stream has begun playback
        if (isOblenoEnabled() && getCurrentMediaInfos() != null) {
            Log.d(TAG, "Obleno :: onStreamStart - " + getCurrentMediaInfos().getUrl());
            Application.getInstance().getObleno().onPlayerStarted(getCurrentMediaInfos().getUrl());
        }

        // Tracking modules are initialised lazily, so the first start after launch sets them up
        // before use.
        if (Application.getInstance() instanceof ATInternetModuleInterface && currentTrackingData != null) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            if (playingVideo) {
                // A video start is only tracked when an ATInternet title exists, while an audio
                // start is tracked even with a null or empty title.
                if (StringUtils.isNotEmpty(currentTrackingData.getAtinternetTitle())) {
                    ((ATInternetModuleInterface) Application.getInstance()).atinternetStartTrackVideo(currentTrackingData.getAtinternetTitle(), !isLiveStream() ? (int) getDuration() : 0);
                }
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStartTrackAudio(currentTrackingData.getAtinternetTitle(), !isLiveStream() ? (int) getDuration() : 0);
            }
        }

        if (Application.getInstance() instanceof INFOnlineModuleInterface && currentTrackingData != null) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(parentActivity);
            }

            // The INFOnline calls reuse the ATInternet title, and their second argument is always
            // empty.
            if (playingVideo) {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStartTrackVideo(currentTrackingData.getAtinternetTitle(), "");
            } else {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStartTrackAudio(currentTrackingData.getAtinternetTitle(), "");
            }
        }
    }

    /**
     * Runs when the service reports completion. It sends FINISHED together with a separate
     * finished message whose reason is "none", refreshes the notification, stops saving progress
     * and reports a stop to Obleno and both tracking modules.
     */
    @Override
    public void onStreamComplete() {
        Log.v(TAG, "onStreamComplete");
        String streamId = "";
        // An empty stream id is sent when the service no longer has a current item.
        if (exoPlayerService.getCurrentMediaInfos() != null) {
            streamId = exoPlayerService.getCurrentMediaInfos().getTag();
        }

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.FINISHED, getPlayerPreviousState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), streamId, hasNext(), hasPrevious());
            JavaScriptDispatcher.getInstance().dispatchPlayerFinishedFunction("none", streamId);
        }

        MediaNotification.getInstance().update();

        // Saved progress stops here because the item played to its end. It needs parentActivity to
        // be set.
        PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(parentActivity.getApplicationContext());

        // Tell the obleno SDK that a stream has finished playback
        if (isOblenoEnabled()) {
            // An empty URL is reported when the current item is already gone.
            String streamUrl = getCurrentMediaInfos() != null ? getCurrentMediaInfos().getUrl() : "";
            Application.getInstance().getObleno().onPlayerStopped(streamUrl);
        }

        if (Application.getInstance() instanceof ATInternetModuleInterface) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            if (playingVideo) {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackVideo();
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof INFOnlineModuleInterface && currentTrackingData != null) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(parentActivity);
            }

            if (playingVideo) {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackVideo();
            } else {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackAudio();
            }
        }
    }

    /**
     * Same reporting as completion, but sends STOPPED. Progress saving is stopped by the
     * stopStream() wrapper rather than here.
     */
    @Override
    public void onStreamStop() {
        Log.v(TAG, "onStreamStop ");

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.STOPPED, getPlayerPreviousState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), exoPlayerService.getCurrentMediaInfos().getTag(), hasNext(), hasPrevious());
        }

        MediaNotification.getInstance().update();

        // Tell the obleno SDK that a stream has finished playback
        if (isOblenoEnabled()) {
            String streamUrl = getCurrentMediaInfos() != null ? getCurrentMediaInfos().getUrl() : "";
            Application.getInstance().getObleno().onPlayerStopped(streamUrl);
        }

        if (Application.getInstance() instanceof ATInternetModuleInterface) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            if (playingVideo) {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackVideo();
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof INFOnlineModuleInterface && currentTrackingData != null) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(parentActivity);
            }

            if (playingVideo) {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackVideo();
            } else {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackAudio();
            }
        }
    }

    /**
     * On-demand pause is reported exactly like a stop to Obleno and to both tracking modules, and
     * only the web state differs.
     */
    @Override
    public void onStreamPause() {
        Log.v(TAG, "onStreamPause");

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.PAUSED, getPlayerPreviousState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), exoPlayerService.getCurrentMediaInfos().getTag(), hasNext(), hasPrevious());
        }

        MediaNotification.getInstance().update();

        // Tell the obleno SDK that a stream has finished playback
        if (isOblenoEnabled()) {
            String streamUrl = getCurrentMediaInfos() != null ? getCurrentMediaInfos().getUrl() : "";
            Application.getInstance().getObleno().onPlayerStopped(streamUrl);
        }

        if (Application.getInstance() instanceof ATInternetModuleInterface) {
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }

            if (playingVideo) {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackVideo();
            } else {
                ((ATInternetModuleInterface) Application.getInstance()).atinternetStopTrackAudio();
            }
        }

        if (Application.getInstance() instanceof INFOnlineModuleInterface && currentTrackingData != null) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(parentActivity);
            }

            if (playingVideo) {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackVideo();
            } else {
                ((INFOnlineModuleInterface) Application.getInstance()).infonlineStopTrackAudio();
            }
        }
    }

    /**
     * Passes a null message to the web side when the exception or its message is missing. No
     * tracking module is told about the error here; onPlayerErrorEvent handles that separately.
     */
    @Override
    public void onStreamError(Exception error) {
        Log.e(TAG, "onStreamError");

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerErrorFunction(error != null ? error.getMessage() : null);
        }

        if (error != null && error.getMessage() != null) {
            Log.e(TAG, error.getMessage());
        }

        MediaNotification.getInstance().update();
    }

    /**
     * Buffering is reported only to the web view. The notification and trackers are not touched.
     */
    @Override
    public void onStreamBuffering() {
        Log.v(TAG, "onStreamBuffering");

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.BUFFERING, getPlayerPreviousState(), getDuration(), getCurrentPosition(), getBufferedDuration(), getBufferedPosition(), exoPlayerService.getCurrentMediaInfos().getTag(), hasNext(), hasPrevious());
        }
    }

    /**
     * When Obleno is active, it is told about a stop carrying the URL of the item being switched
     * to.
     */
    @Override
    public void onMediaItemTransition(MediaItem item, MediaInfos newStream) {
        Log.w(TAG, "onMediaItemTransition :: " + item.mediaId);

        if (isOblenoEnabled()) {
            Application.getInstance().getObleno().onPlayerStopped(newStream.getUrl());
        }
    }

    /**
     * Sends BUFFERING with zeroed timing and no next or previous entries, for example before the
     * real state is known. It needs a connected service whenever the dispatcher exists.
     */
    public void sendFakeBufferingPlayerStateToWeb() {
        if (JavaScriptDispatcher.getInstance() != null) {
            String streamId = "";

            if (exoPlayerService.getCurrentMediaInfos() != null) {
                streamId = exoPlayerService.getCurrentMediaInfos().getTag();
            }
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(PlayerState.BUFFERING, getPlayerPreviousState(), 0, 0, 0, 0, streamId, false, false);
        }
    }

    /**
     * Sends a Matomo event with category "start" built from the current stream's Matomo data.
     */
    private void sendMatomoPlayStartEvent() {
        if (this.currentTrackingData != null && this.currentTrackingData.matomoTrackingData != null) {
            sendMatomoMediaTrackingEvent(this.currentTrackingData.matomoTrackingData, "start");
        }
    }

    /**
     * For live streams, position and duration are forced to -1 so sendQuantyooMediaTrackingEvent
     * omits both fields. Example: an on-demand stream at 65000 ms of 180000 ms sends
     * "fix:media:start" with position 65 and total 180.
     */
    public void sendQuantyooPlayStartEvent(Context context, long streamPosition, long streamDuration) {
        if (this.currentTrackingData != null) {
            if (this.currentTrackingData.quantyooTrackingData.isLive) {
                streamPosition = -1;
                streamDuration = -1;
            }
            sendQuantyooMediaTrackingEvent(this.currentTrackingData.quantyooTrackingData.isLive ? "fix:stream:start" : "fix:media:start", context, streamPosition, streamDuration);
        }
    }

    public void sendQuantyooPlayStopEvent(Context context, long streamPosition, long streamDuration) {
        if (this.currentTrackingData != null) {
            if (this.currentTrackingData.quantyooTrackingData.isLive) {
                streamPosition = -1;
                streamDuration = -1;
            }
            // On-demand stops are sent as "fix:media:pause", so a stop and a pause look the same
            // to this tracker.
            sendQuantyooMediaTrackingEvent(this.currentTrackingData.quantyooTrackingData.isLive ? "fix:stream:stop" : "fix:media:pause", context, streamPosition, streamDuration);
        }
    }

    public void sendQuantyooPlayCompleteEvent(Context context, long streamPosition, long streamDuration) {
        if (this.currentTrackingData != null) {
            // Unlike start and stop, completion keeps position and duration even for live streams.
            sendQuantyooMediaTrackingEvent("fix:media:complete", context, streamPosition, streamDuration);
        }
    }

    public void sendMatomoMediaTrackingEvent(final MatomoTrackingData data, String method) {
        // getMatomoTrackingParameter builds a new map on each call, so adding "category" leaves
        // the stored data unchanged.
        Map<String, Object> trackingInfo = data.getMatomoTrackingParameter();
        trackingInfo.put("category", method);

        Application.getInstance().getMatomoTracker().matomoEvent(trackingInfo);
    }

    /**
     * Converts milliseconds to whole seconds by integer division. The total is added only when
     * positive and the position only when not negative, so position 0 is sent but duration 0 is
     * not. Example: position 999 ms becomes 0.
     */
    public void sendQuantyooMediaTrackingEvent(String event, Context context, long streamPosition, long streamDuration) {
        Map<String, Object> payloadMap = QuantyooTrackingData.getPayloadMap(currentTrackingData.quantyooTrackingData);
        if (streamDuration > 0) {
            payloadMap.put("playback-total", streamDuration / 1000);
        }
        if (streamPosition >= 0) {
            payloadMap.put("playback-position", streamPosition / 1000);
        }
        Application.getInstance().getQuantyooTracker().fireMediaTrackingEvent(context, event, payloadMap);
    }

    public String getQuantyooStreamIdentifier() {
        if (currentTrackingData != null) {
            return currentTrackingData.quantyooTrackingData.identifier;
        }

        return null;
    }

    @Override
    public void onAudioTrackCreated(AudioTrack track) {
        Log.v(TAG, "onAudioTrackCreated");
    }

    /**
     * Only logs. The value is not stored or forwarded.
     */
    public void onMetaDataUpdate(String key, final String value) {
        Log.v(TAG, "onMetaDataUpdate - Key: " + key + " value: " + value);
    }

    public void onIcyHeadersReceived(int bitrate, String genre, String name, String url, boolean isPublicRadio) {
    }

    /**
     * Each ICY key and value goes to the Obleno object, and only the title goes to the web view.
     * The map must not be null.
     */
    public void onIcyMetaDataReceived(String title, String program, HashMap<String, String> metaData) {
        for (String key : metaData.keySet()) {
            Application.getInstance().getObleno().oblenoOnMetadata(key, metaData.get(key));
        }

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerMetaFunction(title);
        }
    }

    /**
     * Reports a start to the Quantyoo, Firebase and Matomo trackers. Matomo receives action, name
     * and value when an action is set, and otherwise the Firebase title. Needs parentActivity and
     * currentTrackingData.
     */
    public void onPlayerStartEvent() {
        Log.d(TAG, "onPlayerStartEvent");
        sendQuantyooPlayStartEvent(parentActivity.getApplicationContext(), getCurrentPosition(), getDuration());
        Application.getInstance().getFirebaseTracker().onStreamStart(currentTrackingData.getFirebaseTitle());
        if (!(currentTrackingData.matomoTrackingData == null || StringUtils.isEmpty(currentTrackingData.matomoTrackingData.getAction()))) {
            Application.getInstance().getMatomoTracker().onStreamStart(currentTrackingData.matomoTrackingData.getAction(), currentTrackingData.matomoTrackingData.getName(), currentTrackingData.matomoTrackingData.getValue());
        } else {
            Application.getInstance().getMatomoTracker().onStreamStart(currentTrackingData.getFirebaseTitle());
        }
    }

    public void onPlayerStopEvent() {
        Log.d(TAG, "onPlayerStopEvent");
        sendQuantyooPlayStopEvent(parentActivity.getApplicationContext(), getCurrentPosition(), getDuration());
        Application.getInstance().getFirebaseTracker().onStreamStop(currentTrackingData.getFirebaseTitle());
        if (!(currentTrackingData.matomoTrackingData == null || StringUtils.isEmpty(currentTrackingData.matomoTrackingData.getAction()))) {
            Application.getInstance().getMatomoTracker().onStreamStop(currentTrackingData.matomoTrackingData.getAction(), currentTrackingData.matomoTrackingData.getName(), currentTrackingData.matomoTrackingData.getValue());
        } else {
            Application.getInstance().getMatomoTracker().onStreamStop(currentTrackingData.getFirebaseTitle());
        }
    }

    /**
     * Identical to onPlayerStopEvent, so every tracker records a pause as a stop.
     */
    public void onPlayerPauseEvent() {
        Log.d(TAG, "onPlayerPauseEvent");
        sendQuantyooPlayStopEvent(parentActivity.getApplicationContext(), getCurrentPosition(), getDuration());
        Application.getInstance().getFirebaseTracker().onStreamStop(currentTrackingData.getFirebaseTitle());
        if (!(currentTrackingData.matomoTrackingData == null || StringUtils.isEmpty(currentTrackingData.matomoTrackingData.getAction()))) {
            Application.getInstance().getMatomoTracker().onStreamStop(currentTrackingData.matomoTrackingData.getAction(), currentTrackingData.matomoTrackingData.getName(), currentTrackingData.matomoTrackingData.getValue());
        } else {
            Application.getInstance().getMatomoTracker().onStreamStop(currentTrackingData.getFirebaseTitle());
        }
    }

    /**
     * Quantyoo gets a completion event, while Firebase and Matomo receive the same stop calls used
     * for a stop.
     */
    public void onPlayerEndedEvent() {
        Log.d(TAG, "onPlayerEndedEvent");
        sendQuantyooPlayCompleteEvent(parentActivity.getApplicationContext(), getCurrentPosition(), getDuration());
        Application.getInstance().getFirebaseTracker().onStreamStop(currentTrackingData.getFirebaseTitle());
        if (!(currentTrackingData.matomoTrackingData == null || StringUtils.isEmpty(currentTrackingData.matomoTrackingData.getAction()))) {
            Application.getInstance().getMatomoTracker().onStreamStop(currentTrackingData.matomoTrackingData.getAction(), currentTrackingData.matomoTrackingData.getName(), currentTrackingData.matomoTrackingData.getValue());
        } else {
            Application.getInstance().getMatomoTracker().onStreamStop(currentTrackingData.getFirebaseTitle());
        }
    }

    public void onPlayerBufferEvent() {
        Log.d(TAG, "onPlayerBufferEvent");
    }

    /**
     * Only Quantyoo is told, with a stop or pause event. Firebase and Matomo get nothing for
     * errors.
     */
    public void onPlayerErrorEvent(String errorMessage) {
        Log.d(TAG, "onPlayerEndedEvent :: " + errorMessage);
        sendQuantyooPlayStopEvent(parentActivity.getApplicationContext(), getCurrentPosition(), getDuration());
    }

    @Override
    public void onPlayItemTransition(MediaItem item, MediaInfos newStream) {
        Log.w(TAG, "onPlayItemTransition :: " + item.mediaId);
    }

    public void onPlayerSeekEvent() {
        Log.d(TAG, "onPlayerSeekEvent");
    }

    // region Player methods

    public void playStream(PlayerPlayData playData) {
        // Start the stream
        startStream(playData);
    }

    // pauses the audio stream if we have one
    public void pauseStream() {
        // Progress saving is halted before the pause. Needs parentActivity.
        PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(parentActivity.getApplicationContext());

        // Pauses as an on-pause action without forcing the notification away.
        pauseStream(true, false);
    }

    /**
     * Does nothing without a service. Playback is paused only if it is running, but pending
     * metadata polling is always removed.
     */
    public void pauseStream(boolean isOnPause, boolean forceNotificationDismiss) {
        Log.w(TAG, "pauseStream :: " + isOnPause);

        if (exoPlayerService == null) {
            return;
        }

        Utils.verifyThread();
        if (exoPlayerService.isPlaying()) {
            exoPlayerService.pause(isOnPause, forceNotificationDismiss);
        }

        // Because scheduleMetadataRetry checks isPlaying, a request still in flight will not
        // re-arm polling after this point.
        metadataHandler.removeCallbacks(metadataRunnable);
    }

    /**
     * Restarts a loaded but idle stream. For audio it also promotes the service to the foreground
     * and restarts metadata polling, and it restarts progress saving keyed by
     * currentMetaData.urlHash, so currentMetaData must be set.
     */
    public void resumeStream(Context context) {
        if (exoPlayerService == null) {
            return;
        }

        if (!exoPlayerService.isPlaying()) {
            // we have a stream that is not playing, so we can play it
            if (exoPlayerService.getCurrentMediaInfos() != null) {
                exoPlayerService.play();
                if (isAudioStream()) {
                    ContextCompat.startForegroundService(context, new Intent(context, ExoPlayerService.class));
                    startMetaDataHandler();
                }

                PlayerSaveStateHelper.getInstance().startPlayerStateUpdate(context.getApplicationContext(), currentMetaData.urlHash);
            }
        }
    }


    /**
     * Builds the MediaInfos for a new stream and an optional playlist, then hands both to the
     * connected service and starts playback. An empty URL still replaces currentMetaData and
     * currentTrackingData but plays nothing. It needs exoPlayerService to be connected.
     */
    private void startStream(PlayerPlayData playData) {
        final Context context = playData.context;

        String streamURL = playData.streamURL;
        Log.i(TAG, "startStream " + streamURL);

        Utils.verifyThread();
        // These three assignments happen before the URL check, so they take effect even when
        // nothing is played.
        playingVideo = playData.playVideo;
        currentMetaData = (playData.metaData != null ? playData.metaData : new MetaData());
        currentTrackingData = (playData.trackingData != null ? playData.trackingData : new TrackingData());
        if (!StringUtils.isEmpty(streamURL)) {
            // Decoration needs the bundle flag and a URL starting with "http", which covers both
            // http and https.
            boolean withObleno = currentMetaData.playBundle != null && currentMetaData.playBundle.getBoolean("withObleno", false) && StringUtils.startsWith(streamURL, "http");

            if (withObleno) {
                streamURL = Application.getInstance().getObleno().decorateURL(streamURL);
            }

            Log.i(TAG, "starting Stream and showing Notification");
            currentStreamURL = streamURL;
            MediaInfos.Builder mediaInfoBuilder = new MediaInfos.Builder(streamURL, playData.subtitleUrl);

            // Missing title or artist fall back to the app name in the notification, and the
            // MediaMetadata below copies those final values.
            final String appName = context.getString(R.string.app_name);
            final MediaNotification mediaNotification = MediaNotification.getInstance().with(context);
            mediaNotification.setContentTitle(StringUtils.isNotEmpty(currentMetaData.metaTitle) ? currentMetaData.metaTitle : appName);
            mediaNotification.setContentText(StringUtils.isNotEmpty(currentMetaData.metaArtist) ? currentMetaData.metaArtist : appName);

            final Bitmap fallbackImage = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());

            // getLargeIcon() is read before the new cover URL is set just below, so this uses
            // whatever large icon the notification holds at this moment.
            MediaMetadata mediaMetadata = new MediaMetadata(MediaNotification.getInstance().getContentTitle(), MediaNotification.getInstance().getContentText(), currentMetaData.metaCover, MediaNotification.getInstance().getLargeIcon(), fallbackImage, true);

            if (StringUtils.isNotEmpty(currentMetaData.metaCover)) {
                mediaNotification.setLargeIconURL(currentMetaData.metaCover);
            } else {
                mediaNotification.setLargeIconURL(null);
            }

            final boolean isStandalone = true;
            final boolean isServiceForeground = false;

            // This notification is built again once the playlist decision is made, and that later
            // build replaces this one on the finished MediaInfos.
            mediaInfoBuilder.customNotification(mediaNotification.buildNotification(isStandalone, isServiceForeground, false));
            mediaInfoBuilder.setMediaNotificationBuilder(mediaNotification.getNotificationBuilder());

            // A missing isSeekable key means seekable, the same as the default of the lookup
            // itself.
            if (currentMetaData.playBundle != null && currentMetaData.playBundle.containsKey("isSeekable")) {
                mediaInfoBuilder.needsSeek(currentMetaData.playBundle.getBoolean("isSeekable", true));
            } else {
                mediaInfoBuilder.needsSeek(true);
            }

            // A wall-clock start time takes precedence over an offset. Example: startPosDTTS 0 and
            // startPos 30000 give startPosition(30000), and both at 0 start from the beginning.
            if (playData.startPosDTTS > 0) {
                mediaInfoBuilder.setPlayPositionUnixTimestamp(playData.startPosDTTS);
            } else if (playData.startPos > 0) {
                mediaInfoBuilder.startPosition((int) playData.startPos);
            }

            // A speed of zero or less leaves the player's default.
            if (playData.playbackSpeed > 0) {
                mediaInfoBuilder.playbackSpeed(playData.playbackSpeed);
            }

            // Set the video player view here
            mediaInfoBuilder.videoPlayerView(playerView);
            // The control view is attached only for non-video playback, and the video view is
            // always passed.
            if (!playData.playVideo) {
                mediaInfoBuilder.setPlayerControlView(playerControlView);
            }

            // Custom user agent
            if (parentActivity != null && StringUtils.isNotEmpty(Application.getResourceHelper().getCustomUserAgent(parentActivity))) {
                mediaInfoBuilder.setUserAgent(Application.getResourceHelper().getCustomUserAgent(parentActivity));
            }

            // IcyMetadata listener needed in audio app
            if (streamType == STREAM_TYPE_AUDIO) {
                // ICY callbacks are registered only when the setup() type is audio.
                mediaInfoBuilder.setIcyMetaDataListener(this);
            }

            mediaInfoBuilder.tag(playData.tag);
            mediaInfoBuilder.setPlayBundle(currentMetaData.playBundle);

            mediaInfoBuilder.setMediaActionReceiver(MediaActionReceiver.class);

            mediaInfoBuilder.setMediaMetadata(mediaMetadata);

            MediaInfos currentMediaInfos = mediaInfoBuilder.build();

            List<MediaInfos> playlistArray = null;
            // The playlist starts with the current item and then lists every entry of
            // mediaItemList in order. Example: three extra items produce a queue of four. A null
            // or empty list leaves playlistArray null.
            if (playData.mediaItemList != null && playData.mediaItemList.size() > 0) {
                playlistArray = new ArrayList<>();
                playlistArray.add(currentMediaInfos);

                // One image store is opened per call and shared by all cover lookups in the loop.
                File cloudantStoreFile = Utils.getCloudantStoreFile(context);
                SyncDocumentStore imgStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, cloudantStoreFile);

                for (PlaylistMediaItem playlistItem : playData.mediaItemList) {
                    String subtitlesUrl = null;
                    if (StringUtils.isNotEmpty(playlistItem.subtitleUrl)) {
                        subtitlesUrl = playlistItem.subtitleUrl;
                    }
                    MediaInfos.Builder playlistBuilder = new MediaInfos.Builder(playlistItem.url, subtitlesUrl);
                    if (playlistItem.playBundle != null && playlistItem.playBundle.containsKey("isSeekable")) {
                        playlistBuilder.needsSeek(playlistItem.playBundle.getBoolean("isSeekable", true));
                    } else {
                        playlistBuilder.needsSeek(true);
                    }

                    // Every entry uses the main stream's playVideo flag to decide whether it gets
                    // the control view.
                    playlistBuilder.videoPlayerView(playerView);
                    if (!playData.playVideo) {
                        playlistBuilder.setPlayerControlView(playerControlView);
                    }

                    // Only positive offsets are applied, and the value is cast to int.
                    if (playlistItem.pos > 0) {
                        playlistBuilder.startPosition((int) playlistItem.pos);
                    }

                    // Custom user agent
                    if (parentActivity != null && StringUtils.isNotEmpty(Application.getResourceHelper().getCustomUserAgent(parentActivity))) {
                        playlistBuilder.setUserAgent(Application.getResourceHelper().getCustomUserAgent(parentActivity));
                    }

                    playlistBuilder.tag(playlistItem.tag);
                    playlistBuilder.setPlayBundle(playlistItem.playBundle);

                    playlistBuilder.setMediaActionReceiver(MediaActionReceiver.class);

                    // Entries without a bundle get no MediaMetadata at all.
                    if (playlistItem.playBundle != null) {
                        // Bundle.getString with a default returns the app name when the key is
                        // absent or null, while an empty string is kept as it is.
                        String itemTitle = playlistItem.playBundle.getString("metaTitle", appName);
                        String itemArtist = playlistItem.playBundle.getString("metaArtist", appName);
                        String itemCover = playlistItem.playBundle.getString("metaCover", null);
                        Bitmap bitmap = null;
                        boolean largeIconIsFromDocumentStore = false;
                        // The flag is true for any non-empty cover, whether it is a store path or
                        // not.
                        if (StringUtils.isEmpty(itemCover)) {
                            largeIconIsFromDocumentStore = false;
                        } else {
                            largeIconIsFromDocumentStore = true;
                        }

                        // Covers starting with "/" are read as document-store attachments. Other
                        // covers and failed reads use the fallback bitmap.
                        if (StringUtils.startsWith(itemCover, "/")) {
                            bitmap = getBitmapFromDocumentStore(imgStore, itemCover);
                            if (bitmap == null) {
                                bitmap = fallbackImage;
                            }
                        } else {
                            bitmap = fallbackImage;
                        }

                        playlistBuilder.setMediaMetadata(new MediaMetadata(itemTitle, itemArtist, itemCover, bitmap, fallbackImage, largeIconIsFromDocumentStore));
                    }

                    // Add the new mediaInfoBuilder to the collection
                    playlistArray.add(playlistBuilder.build());
                }
            }

            // hasPlaylist is true only when a playlist was built and the bundle does not hide the
            // buttons.
            boolean hidePrevNextButtons = currentMetaData.playBundle != null && currentMetaData.playBundle.getBoolean("hidePrevNextButtons");
            if (playlistArray == null || playlistArray.size() < 1 || hidePrevNextButtons) {
                currentMetaData.hasPlaylist = false;
            } else {
                currentMetaData.hasPlaylist = true;
            }

            // Rebuilt now that hasPlaylist is settled, and set on the already built item.
            currentMediaInfos.setCustomNotification(mediaNotification.buildNotification(isStandalone, isServiceForeground, false));
            currentMediaInfos.setMediaNotificationBuilder(mediaNotification.getNotificationBuilder());

            // Needs a connected service. A null playlist means the current item plays alone.
            exoPlayerService.setCurrentMediaInfos(currentMediaInfos, playlistArray);
            exoPlayerService.play(playData.startPlayNow);

            MediaNotification.getInstance().update();

            // For audio, the service enters the foreground only when playback starts immediately,
            // and the first metadata poll runs after 500 ms. Other stream types clear any pending
            // poll.
            if (isAudioStream()) {
                if (playData.startPlayNow) {
                    ContextCompat.startForegroundService(context, new Intent(context, ExoPlayerService.class));
                }

                metadataHandler.removeCallbacks(metadataRunnable);
                metadataHandler.postDelayed(metadataRunnable, 500);
            } else {
                metadataHandler.removeCallbacks(metadataRunnable);
            }
        }
    }

    /**
     * Returns null when the document has no attachment, when BitmapFactory cannot decode the data,
     * or when reading fails. try-with-resources closes the stream in every case.
     */
    private Bitmap getBitmapFromDocumentStore(SyncDocumentStore imgStore, String itemCover) {
        Attachment attachment = imgStore.getAttachmentFromDoc(itemCover);
        if (attachment == null) {
            return null;
        }

        Bitmap bitmap = null;

        try (InputStream inputStream = attachment.getInputStream()) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    // stops the audio stream if we have one
    public void stopStream() {
        // Progress saving stops before the stop. Needs parentActivity.
        PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(parentActivity.getApplicationContext());

        stopStream(true, false);
    }

    /**
     * Metadata polling is cleared even when no service is connected.
     */
    public void stopStream(boolean isOnPause, boolean forceNotificationDismiss) {
        Log.w(TAG, "stopStream :: " + isOnPause);
        Utils.verifyThread();
        if (exoPlayerService != null) {
            Log.i(TAG, "stopStream im if");
            exoPlayerService.stop(isOnPause, forceNotificationDismiss);
        }

        metadataHandler.removeCallbacks(metadataRunnable);
    }

    /**
     * Maps the live service state for the web view. A non-positive state stays UNKNOWN, STATE_IDLE
     * becomes IDLE, and any other state becomes BUFFERING or PLAYING or else UNKNOWN. Example: a
     * ready but paused player is reported as UNKNOWN here.
     */
    private void sendPlayerStateToWebView() {
        if (exoPlayerService == null) {
            return;
        }
        PlayerState state = PlayerState.UNKNOWN;
        int playerState = exoPlayerService.getPlaybackState();
        if (playerState > 0) {
            if (playerState == com.google.android.exoplayer2.Player.STATE_IDLE) {
                state = PlayerState.IDLE;
            } else {
                if (exoPlayerService.isBuffering()) {
                    state = PlayerState.BUFFERING;
                } else if (exoPlayerService.isPlaying()) {
                    state = PlayerState.PLAYING;
                }
            }
        }

        long playerDuration = exoPlayerService.getDuration();
        long playerPosition = exoPlayerService.getCurrentPosition();
        long bufferedPosition = exoPlayerService.getBufferedPosition();
        long bufferedDuration = exoPlayerService.getBufferedDuration();
        String streamId = "";
        if (exoPlayerService.getCurrentMediaInfos() != null) {
            streamId = exoPlayerService.getCurrentMediaInfos().getTag();
        }

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(state, getPlayerPreviousState(), playerDuration, playerPosition, bufferedDuration, bufferedPosition, streamId, hasNext(), hasPrevious());
        }
    }

    /**
     * Maps the service's previous state. STATE_READY is split by the pair's boolean into PLAYING
     * or PAUSED, and unknown values stay UNKNOWN. Example: (STATE_READY, false) gives PAUSED.
     * Needs a non-null pair from the service.
     */
    private PlayerState getPlayerPreviousState() {
        PlayerState previousState = PlayerState.UNKNOWN;

        if (exoPlayerService == null) {
            return previousState;
        }

        Pair<Integer, Boolean> previousStateInfo = exoPlayerService.getPreviousPlaybackState();
        if (previousStateInfo.first == com.google.android.exoplayer2.Player.STATE_IDLE) {
            previousState = PlayerState.IDLE;
        } else if (previousStateInfo.first == com.google.android.exoplayer2.Player.STATE_BUFFERING) {
            previousState = PlayerState.BUFFERING;
        } else if (previousStateInfo.first == com.google.android.exoplayer2.Player.STATE_ENDED) {
            previousState = PlayerState.FINISHED;
        } else if (previousStateInfo.first == com.google.android.exoplayer2.Player.STATE_READY) {
            if (previousStateInfo.second) {
                previousState = PlayerState.PLAYING;
            } else {
                previousState = PlayerState.PAUSED;
            }
        }

        return previousState;
    }
    // endregion Player methods

    // Bind player to specific activity
    public boolean isActivityServiceBound() {
        return isActivityServiceBound;
    }

    /**
     * Returns early only once connected. Otherwise it binds and marks the bind as pending until
     * onServiceConnected.
     */
    public void bindActivityService(Context context) {
        Log.d(SERVICE_BIND_TAG, "Trying to bindActivityService");
        if (isActivityServiceBound) {
            return;
        }

        context.bindService(new Intent(context, ExoPlayerService.class), mActivityServiceConnection, Context.BIND_AUTO_CREATE);

        isPendingActivityServiceBind = true;
    }

    /**
     * Both flags are cleared here, because Android does not call onServiceDisconnected for a
     * deliberate unbind.
     */
    public void unbindActivityService(Context context) {
        Log.w(SERVICE_BIND_TAG, "Trying to unbindActivityService");
        if (isActivityServiceBound || isPendingActivityServiceBind) {
            Log.w(SERVICE_BIND_TAG, "Calling unbindService for ActivityServiceConnection");
            context.unbindService(mActivityServiceConnection);

            isActivityServiceBound = false;
            isPendingActivityServiceBind = false;
        }
    }

    /**
     * Binds to the player service
     *
     * @param context the context used to bind the service
     *
     * @return if binding started or not. False means already bound.
     */
    private boolean doBindService(Context context) {
        // Returns false when already bound.
        if (isServiceBound()) {
            return false;
        }

        Log.w(SERVICE_BIND_TAG, "Trying to bindService ");
        // Bind explicitly to our own service implementation
        context.bindService(new Intent(parentActivity, ExoPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);

        // Marked pending so doUnbindService can cancel the bind before it completes.
        pendingServiceBind = true;
        return true;
    }

    /**
     * Detach our existing connection.
     */
    private void doUnbindService(Context context) {
        // Uses the same lock as onServiceConnected, so a connection cannot finish registering
        // listeners while this unbind runs.
        synchronized (SYNC_TAG) {
            if (mIsBound || pendingServiceBind) {
                Log.w(SERVICE_BIND_TAG, "Trying to unbindService ");
                // Detach our existing connection.
                context.unbindService(mConnection);
                mIsBound = false;
                pendingServiceBind = false;

                // Listeners are removed before the reference is dropped, so the service stops
                // calling back into this object. After that, all accessors return their defaults.
                if (exoPlayerService != null) {
                    exoPlayerService.unregisterListener(this);
                    exoPlayerService.removeAnalyticsListener();
                }
                exoPlayerService = null;
            }
        }
    }

    //region Service Listener methods
    public void registerVideoListener(ExoPlayerService.ExoVideoPlayerListener videoListener) {
        // Registration is forwarded only while connected. A listener passed earlier is dropped,
        // not queued.
        if (exoPlayerService != null) {
            exoPlayerService.registerVideoListener(videoListener);
        }
    }

    public void unregisterVideoListener(ExoPlayerService.ExoVideoPlayerListener videoListener) {
        if (exoPlayerService != null) {
            exoPlayerService.unregisterVideoListener(videoListener);
        }
    }

    public void registerPlayerListener(ExoPlayerListener listener) {
        if (exoPlayerService != null) {
            exoPlayerService.registerListener(listener);
        }
    }

    public void unregisterPlayerListener(ExoPlayerListener listener) {
        if (exoPlayerService != null) {
            exoPlayerService.unregisterListener(listener);
        }
    }
    //endregion

    public void seekTo(int progress) {
        // Only seek while playing
        if (exoPlayerService.isPlaying()) {
            // relative=false makes progress an absolute position. The call needs a connected
            // service.
            exoPlayerService.seek(false, progress);
        }
    }

    @Override
    public void onPlayerPositionInUnixTimeMs(long streamPositionInUnixTimeMs) {
        Log.d(TAG, "onPlayerPositionInUnixTimeMs :: " + streamPositionInUnixTimeMs);
        // Stored for metadataRunnable, which uses it for <timestamp> URLs while the service is not
        // bound.
        lastPlayerPositionInUnixTimeMs = streamPositionInUnixTimeMs;
    }
    // region Playlist

    public void addAudioToPlaylist(List<PlaylistMediaItem> playlistMediaItems, int at) {
        // Builds queue items much like startStream's playlist entries, but always seekable, always
        // with the control view and without start positions. A negative at appends, and any other
        // value inserts at that index. Needs a connected service for anything to happen, and then
        // also parentActivity.
        if (exoPlayerService != null) {
            List<MediaInfos> mediaInfosList = new ArrayList<MediaInfos>();

            Bitmap fallbackImage = BitmapFactory.decodeResource(parentActivity.getResources(), Application.getResourceHelper().getNotificationLargeIcon());

            File cloudantStoreFile = Utils.getCloudantStoreFile(parentActivity.getApplicationContext());
            SyncDocumentStore imgStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, cloudantStoreFile);

            for (PlaylistMediaItem playlistMediaItem : playlistMediaItems) {
                String subtitlesUrl = null;
                if (StringUtils.isNotEmpty(playlistMediaItem.subtitleUrl)) {
                    subtitlesUrl = playlistMediaItem.subtitleUrl;
                }
                MediaInfos.Builder mediaInfoBuilder = new MediaInfos.Builder(playlistMediaItem.url, subtitlesUrl);
                mediaInfoBuilder.needsSeek(true);

                mediaInfoBuilder.videoPlayerView(playerView);
                mediaInfoBuilder.setPlayerControlView(playerControlView);

                if (parentActivity != null && StringUtils.isNotEmpty(Application.getResourceHelper().getCustomUserAgent(parentActivity))) {
                    mediaInfoBuilder.setUserAgent(Application.getResourceHelper().getCustomUserAgent(parentActivity));
                }

                mediaInfoBuilder.tag(playlistMediaItem.tag);
                mediaInfoBuilder.setPlayBundle(playlistMediaItem.playBundle);

                mediaInfoBuilder.setMediaActionReceiver(MediaActionReceiver.class);

                if (playlistMediaItem.playBundle != null) {

                    // When the bundle has no title or artist, the app name is used, the same as in
                    // startStream.
                    String itemTitle = playlistMediaItem.playBundle.getString("metaTitle", parentActivity.getString(R.string.app_name));
                    String itemArtist = playlistMediaItem.playBundle.getString("metaArtist", parentActivity.getString(R.string.app_name));
                    String itemCover = playlistMediaItem.playBundle.getString("metaCover", null);
                    Bitmap bitmap = null;
                    boolean largeIconIsFromDocumentStore = false;
                    if (StringUtils.isEmpty(itemCover)) {
                        largeIconIsFromDocumentStore = false;
                    } else {
                        largeIconIsFromDocumentStore = true;
                    }

                    if (StringUtils.startsWith(itemCover, "/")) {
                        bitmap = getBitmapFromDocumentStore(imgStore, itemCover);
                        if (bitmap == null) {
                            bitmap = fallbackImage;
                        }
                    } else {
                        bitmap = fallbackImage;
                    }

                    mediaInfoBuilder.setMediaMetadata(new MediaMetadata(itemTitle, itemArtist, itemCover, bitmap, fallbackImage, largeIconIsFromDocumentStore));
                }

                // Add the new mediaInfos to the collection
                mediaInfosList.add(mediaInfoBuilder.build());
            }

            // An empty input list leaves the queue untouched.
            if (mediaInfosList.size() > 0) {
                if (at < 0) {
                    exoPlayerService.addToPlaylistQueue(mediaInfosList);
                } else {
                    exoPlayerService.addToPlaylistQueue(at, mediaInfosList);
                }
            }
        }
    }

    public void removePlaylistItem(int index) {
        if (exoPlayerService != null) {
            exoPlayerService.removeFromPlaylist(index);
        }
    }

    /**
     * Active playback is stopped, and otherwise only the notification is hidden. The queue is
     * cleared in both cases.
     */
    public void clearPlaylist(Context context) {
        if (exoPlayerService != null) {
            if (exoPlayerService.isPlaying() || exoPlayerService.isBuffering() || exoPlayerService.isLoading()) {
                exoPlayerService.stop();
            } else {
                MediaNotification.getInstance().with(context).hide();
            }
            exoPlayerService.clearPlaylistQueue();
        }
    }

    public void movePlaylistItem(int from, int to) {
        if (exoPlayerService != null) {
            exoPlayerService.movePlaylistItem(from, to);
        }
    }

    public MediaInfos getCurrentPlaylistItem() {
        if (exoPlayerService != null) {
            return exoPlayerService.getCurrentPlaylistItem();
        }

        return null;
    }

    /**
     * -1 means no service is connected.
     */
    public int getCurrentPlaylistItemPosition() {
        if (exoPlayerService != null) {
            return exoPlayerService.getCurrentPlaylistIndex();
        }

        return -1;
    }

    public List<MediaInfos> getPlaylist() {
        if (exoPlayerService != null) {
            return exoPlayerService.getPlaylistQueue();
        }

        return null;
    }

    /**
     * A negative index returns null without asking the service.
     */
    public MediaInfos getPlaylistItemForPosition(int position) {
        if (position < 0) {
            return null;
        }
        if (exoPlayerService != null) {
            return exoPlayerService.getPlaylistItemAt(position);
        }

        return null;
    }

    /**
     * Both checks report false while no service is connected, so the web view hides navigation
     * then.
     */
    public boolean hasNext() {
        if (exoPlayerService != null) {
            return exoPlayerService.hasNext();
        }
        return false;
    }

    public boolean hasPrevious() {
        if (exoPlayerService != null) {
            return exoPlayerService.hasPrevious();
        }
        return false;
    }

    public void playNextPlaylistItem() {
        if (exoPlayerService != null) {
            exoPlayerService.playNext();
        }
    }

    public void playPreviousPlaylistItem() {
        if (exoPlayerService != null) {
            exoPlayerService.playPrevious();
        }
    }

    /**
     * Only an index the service accepts is started. The service is then promoted to the foreground
     * and progress saving is updated for the new item. Here any non-empty queue counts as a
     * playlist.
     */
    public void startSpecificPlaylistItem(Context context, int playlistIndex) {
        if (exoPlayerService != null) {
            // Start the stream
            if (exoPlayerService.isStartPlaylistItemPossible(playlistIndex)) {
                exoPlayerService.startSpecificPlaylistItem(playlistIndex);
                ContextCompat.startForegroundService(context, new Intent(context, ExoPlayerService.class));

                checkAndSaveProgressForThisMediaInfos(context, exoPlayerService.getCurrentMediaInfos(), exoPlayerService.getPlaylistCount() > 0);
            }
        }
    }

    /**
     * Rebuilds currentMetaData from the item's bundle with playingVideo false, refreshes the
     * notification and, with rememberLastPos, sends a progress record keyed by the new urlHash.
     * Unlike checkAndSendUpdatedMetadataInfoToSaveStateHelper, it does not stop running updates
     * when the flag is absent.
     */
    public void checkAndSaveProgressForThisMediaInfos(Context context, MediaInfos infos, boolean hasPlaylist) {
        if (infos == null || infos.getPlayBundle() == null) {
            return;
        }

        Bundle bundle = infos.getPlayBundle();
        updateCurrentPlayerMetadataFromPlayBundle(context, bundle, false, hasPlaylist);
        MediaNotification.getInstance().with(context).updateMetaData(currentMetaData, false);
        if (bundle.getBoolean("rememberLastPos", false)) {
            String urlHash = currentMetaData.urlHash;

            Map<String, Object> playerStateMap = Utils.bundleToMap(infos.getPlayBundle());
            playerStateMap.put("id", urlHash);
            playerStateMap.put("typ", "player.state.progress.info");
            playerStateMap.put("ts", Utils.getUnixTimestamp());
            playerStateMap.remove("rememberLastPos");
            if (playerStateMap.containsKey("rememberTimeout")) {
                playerStateMap.put("timeout", playerStateMap.get("rememberTimeout"));
                playerStateMap.remove("rememberTimeout");
            }

            PlayerSaveStateHelper.getInstance().updatePlayerStateForThisStream(context.getApplicationContext(), playerStateMap, null);
        }
    }

    /**
     * A null bundle yields an empty MetaData. When title, artist and metaUrl are all empty, the
     * fallback metadata URL from resources is polled instead. Example: a bundle with only url and
     * metaCover gets the fallback URL, while one with metaTitle set keeps metaUrl null.
     */
    public void updateCurrentPlayerMetadataFromPlayBundle(Context context, Bundle playBundle, boolean playingVideo, boolean hasPlaylist) {
        if (playBundle == null) {
            currentMetaData = new MetaData();
            return;
        }

        String metaTitle = playBundle.getString("metaTitle", null);
        String metaArtist = playBundle.getString("metaArtist", null);
        String metaCover = playBundle.getString("metaCover", null);
        String metaUrl = playBundle.getString("metaUrl", null);

        // Use the fallback metadata URL when the bundle provides no metadata at all
        if (StringUtils.isEmpty(metaTitle) && StringUtils.isEmpty(metaArtist) && StringUtils.isEmpty(metaUrl)) {
            metaUrl = context.getString(R.string.metadata_fallback_url);
        }

        currentMetaData = new MetaData(metaTitle, metaArtist, metaCover, metaUrl, playingVideo, new Bundle(playBundle), hasPlaylist);
        currentMetaData.urlHash = Utils.convertUrlToMD5(playBundle.getString("url", null));
    }

    //endregion

    public static class QuantyooTrackingData {
        /**
         * getPayloadMap always sends the identifier, even when it is null.
         */
        public String identifier;
        public String title;
        public String artist;
        public boolean isLive;

        /**
         * Raw JSON text. Recognised keys are parsed into the fields below, and the text itself is
         * kept as given.
         */
        public String additionalParams;
        public String url;
        public String media_series_name;
        public String media_series_episode;
        public String type;
        public String genre;
        public String event;

        /**
         * Parses params as a JSON object and copies each known key's value as text via
         * String.valueOf, so a number 42 becomes "42". Hyphenated JSON keys map to the underscore
         * fields. Unknown keys are logged, and invalid JSON is caught, leaving any fields set
         * before the error.
         */
        public QuantyooTrackingData(String identifier, String title, String artist, String params, boolean isLive) {
            this.identifier = identifier;
            this.title = title;
            this.artist = artist;
            this.isLive = isLive;
            this.additionalParams = params;

            try {
                if (StringUtils.isNotEmpty(params)) {
                    JSONObject json = new JSONObject(params);
                    Iterator keys = json.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        switch (key) {
                            case "url":
                                this.url = String.valueOf(json.get(key));
                                break;
                            case "media-series-name":
                                this.media_series_name = String.valueOf(json.get(key));
                                break;
                            case "media-series-episode":
                                this.media_series_episode = String.valueOf(json.get(key));
                                break;
                            case "type":
                                this.type = String.valueOf(json.get(key));
                                break;
                            case "event":
                                this.event = String.valueOf(json.get(key));
                                break;
                            case "genre":
                                this.genre = String.valueOf(json.get(key));
                                break;
                            default:
                                Log.e(TAG, "No implemented var found for key:" + key + " and value:" + json.get(key));
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setArtist(String artist) {
            this.artist = artist;
        }

        /**
         * Parses the same way as the constructor. Fields whose keys are absent from the new JSON
         * keep their previous values. Example: with type "a" set, params {"genre":"b"} leave type
         * as "a".
         */
        public void setAdditionalParams(String params) {
            this.additionalParams = params;
            try {
                if (StringUtils.isNotEmpty(params)) {
                    JSONObject json = new JSONObject(params);
                    Iterator keys = json.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        switch (key) {
                            case "url":
                                this.url = String.valueOf(json.get(key));
                                break;
                            case "media-series-name":
                                this.media_series_name = String.valueOf(json.get(key));
                                break;
                            case "media-series-episode":
                                this.media_series_episode = String.valueOf(json.get(key));
                                break;
                            case "type":
                                this.type = String.valueOf(json.get(key));
                                break;
                            case "event":
                                this.event = String.valueOf(json.get(key));
                                break;
                            case "genre":
                                this.genre = String.valueOf(json.get(key));
                                break;
                            default:
                                Log.e(TAG, "No implemented var found for key:" + key + " and value:" + json.get(key));
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }

        public void setLive(boolean live) {
            this.isLive = live;
        }

        /**
         * Builds a new map each call, and the optional fields are added only when non-empty.
         * Example: a live item with type "x" and nothing else gives {identifier, type:"x"}.
         */
        public static Map<String, Object> getPayloadMap(final QuantyooTrackingData data) {
            Map<String, Object> map = new HashMap<>();

            map.put("identifier", data.identifier);

            if (StringUtils.isNotEmpty(data.type)) {
                map.put("type", data.type);
            }
            if (StringUtils.isNotEmpty(data.genre)) {
                map.put("genre", data.genre);
            }
            if (StringUtils.isNotEmpty(data.media_series_episode)) {
                map.put("media-series-episode", data.media_series_episode);
            }
            if (StringUtils.isNotEmpty(data.media_series_name)) {
                map.put("media-series-name", data.media_series_name);
            }
            if (StringUtils.isNotEmpty(data.url)) {
                map.put("url", data.url);
            }

            // Title and artist are only sent for non-live streams
            if (!data.isLive) {
                map.put("title", data.title);
                map.put("artist", data.artist);
            }

            return map;
        }
    }

    /**
     * Matomo action, name and value parsed from one JSON string. All three stay null for empty or
     * invalid input.
     */
    public static class MatomoTrackingData {
        public String action;
        public String name;
        public Float value;

        public MatomoTrackingData(String dataString) {
            try {
                if (StringUtils.isNotEmpty(dataString)) {
                    JSONObject json = new JSONObject(dataString);
                    Iterator keys = json.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        switch (key) {
                            case "action":
                                this.action = String.valueOf(json.get(key));
                                break;
                            case "name":
                                this.name = String.valueOf(json.get(key));
                                break;
                            case "value":
                                try {
                                    // A value that cannot be converted becomes 0.0f instead of
                                    // null, so it is still sent.
                                    this.value = SubCommandInterface.convertToFloat(json.get(key));
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage());
                                    this.value = 0.0f;
                                }
                                break;
                            default:
                                Log.e(TAG, "No implemented var found for key:" + key + " and value:" + json.get(key));
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Float getValue() {
            return value;
        }

        public void setValue(Float value) {
            this.value = value;
        }

        /**
         * A new map each call. Action and name are included only when non-empty, and value
         * whenever it is non-null, including 0.0.
         */
        public Map<String, Object> getMatomoTrackingParameter() {
            Map<String, Object> trackingInfo = new HashMap<>();

            if (StringUtils.isNotEmpty(getAction())) {
                trackingInfo.put("action", getAction());
            }

            if (StringUtils.isNotEmpty(getName())) {
                trackingInfo.put("name", getName());
            }

            if (getValue() != null) {
                trackingInfo.put("value", getValue());
            }

            return trackingInfo;
        }
    }

    /**
     * Per-stream tracking state. The default constructor fills both sub-objects, so callers can
     * set fields without null checks.
     */
    public static class TrackingData {
        private String atinternetTitle;
        private String firebaseTitle;
        public QuantyooTrackingData quantyooTrackingData;
        public MatomoTrackingData matomoTrackingData;

        /**
         * The Quantyoo default is not live and has no identifier, and the Matomo default has all
         * fields null.
         */
        public TrackingData() {
            quantyooTrackingData = new QuantyooTrackingData(null, null, null, null, false);
            matomoTrackingData = new MatomoTrackingData(null);
        }

        public String getAtinternetTitle() {
            return atinternetTitle;
        }

        public void setAtinternetTitle(String atinternetTitle) {
            this.atinternetTitle = atinternetTitle;
        }

        public String getFirebaseTitle() {
            return firebaseTitle;
        }

        public void setFirebaseTitle(String firebaseTitle) {
            this.firebaseTitle = firebaseTitle;
        }

        public void setQuantyooTrackingData(QuantyooTrackingData data) {
            quantyooTrackingData = data;
        }

        public QuantyooTrackingData getQuantyooTrackingData() {
            return quantyooTrackingData;
        }

        public MatomoTrackingData getMatomoTrackingData() {
            return matomoTrackingData;
        }

        public void setMatomoTrackingData(MatomoTrackingData data) {
            matomoTrackingData = data;
        }
    }

    /**
     * Per-stream display metadata. Polling overwrites metaTitle, metaArtist and metaCover in
     * place, and metaCoverFallback is what the cover falls back to when the fetched JSON has none.
     * urlHash is set by callers after construction.
     */
    public static class MetaData {
        public String urlHash = null;
        public String metaTitle;
        public String metaArtist;
        public String metaCover;
        public String metaCoverFallback;
        public String metaUrl;
        public boolean isVideo;
        public Bundle playBundle;
        public boolean hasPlaylist;

        public MetaData() {
        }

        /**
         * Uses the given cover as both current and fallback cover, and sets hasPlaylist to false.
         */
        public MetaData(String metaTitle, String metaArtist, String metaCoverUrl, String metaUrl, boolean isVideo, Bundle playBundle) {
            this.metaTitle = metaTitle;
            this.metaArtist = metaArtist;
            this.metaCover = metaCoverUrl;
            this.metaCoverFallback = metaCoverUrl;
            this.metaUrl = metaUrl;
            this.isVideo = isVideo;
            this.playBundle = playBundle;
            this.hasPlaylist = false;
        }

        /**
         * Sets the same fields as the six-argument form except metaCoverFallback, and takes
         * hasPlaylist from the caller.
         */
        public MetaData(String metaTitle, String metaArtist, String metaCoverUrl, String metaUrl, boolean isVideo, Bundle playBundle, boolean hasPlaylist) {
            this.metaTitle = metaTitle;
            this.metaArtist = metaArtist;
            this.metaCover = metaCoverUrl;
            this.metaUrl = metaUrl;
            this.isVideo = isVideo;
            this.playBundle = playBundle;
            this.hasPlaylist = hasPlaylist;
        }
    }

    /**
     * Immutable input for playStream. startPosDTTS takes precedence over startPos, a non-positive
     * playbackSpeed is ignored, and a null or empty mediaItemList means the stream plays alone.
     * The fields are package-private and read directly by startStream.
     */
    public static class PlayerPlayData {
        final Context context;
        final String streamURL;
        final String subtitleUrl;
        final String tag;
        final boolean playVideo;
        final MetaData metaData;
        final TrackingData trackingData;
        final long startPos;
        final long startPosDTTS;
        final float playbackSpeed;
        final List<PlaylistMediaItem> mediaItemList;
        final boolean startPlayNow;

        public PlayerPlayData(Context context, String streamURL, String subtitleUrl, String tag, boolean playVideo, MetaData metaData, TrackingData trackingData, long startPos, long startPosDTTS, float playbackSpeed, List<PlaylistMediaItem> mediaItemList, boolean startPlayNow) {
            this.context = context;
            this.streamURL = streamURL;
            this.subtitleUrl = subtitleUrl;
            this.tag = tag;
            this.playVideo = playVideo;
            this.metaData = metaData;
            this.trackingData = trackingData;
            this.startPos = startPos;
            this.startPosDTTS = startPosDTTS;
            this.playbackSpeed = playbackSpeed;
            this.mediaItemList = mediaItemList;
            this.startPlayNow = startPlayNow;
        }
    }
}
