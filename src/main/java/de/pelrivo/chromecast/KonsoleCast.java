/*
 * Wraps the Google Cast sender framework and the AndroidX media router in one eagerly created
 * singleton that loads, controls and reports on media playing on a remote receiver. The static
 * feature switch must be on and init() must have run before most methods act. After that,
 * setKonsoleCastListener registers the router, session and media-client callbacks, and clean()
 * removes them. Session callbacks keep mCastSession and the isConnected flag current, while the
 * status callback and progress listener turn receiver updates into CastPlayerState ordinals and
 * millisecond positions for the single listener. The router callback and a delayed runnable keep a
 * map of discovered remote-playback routes and report the current connection state.
 */
package de.pelrivo.chromecast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import de.pelrivo.chromecast.listeners.KonsoleCastListener;
import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;
import de.pelrivo.chromecast.model.KonsoleCastMedia;
import de.pelrivo.chromecast.utils.CastPlayerState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//*********************************************************************************//
public class KonsoleCast {
    // Debugging
    private static final String TAG = "KonsoleCast";

    // Member Fields
    private static KonsoleCast instance = new KonsoleCast();

    /**
     * Shared CastContext set by init(). It is null before init and after clean(), and the
     * session-listener helpers return early while it is null.
     */
    private CastContext mCastContext;
    /**
     * Session used by every playback control. Session callbacks and the route runnable reassign
     * it, either to the session they were given or to the session manager's current session, so it
     * may be null when no session is active.
     */
    private CastSession mCastSession;
    /**
     * The single receiver of all events. Every callback checks it for null first, so events are
     * dropped while no listener is set.
     */
    private KonsoleCastListener mKonsoleCastListener;
    private MediaRouter mMediaRouter;
    /**
     * Selector for routes that support remote playback. It is passed to MediaRouter.addCallback,
     * so router callbacks and discovery are limited to that category.
     */
    private MediaRouteSelector mMediaSelector;

    /**
     * Discovered routes keyed by DiscoveredDevice.deviceId. A route reported twice replaces its
     * entry instead of duplicating it, and the listener always receives a new ArrayList copy of
     * the values.
     */
    private Map<String, DiscoveredDevice> mDiscoveredList = new HashMap<>();

    /**
     * Static so it can be set before the singleton is initialised. init() does nothing while it is
     * false, and the guarded methods check it on every call.
     */
    private static boolean enableCastFeature = false;
    private boolean isInitialized = false;
    /**
     * Connection flag written by the session callbacks and the route runnable. It is separate from
     * isConnected(), which asks the session directly each time.
     */
    private boolean isConnected = false;

    /**
     * Last stream position and duration in milliseconds, stored by the progress listener, with -1
     * meaning unknown. They are handed to the listener when a session ends or is suspended.
     */
    private long mStreamCurrentPosition = -1;
    private long mStreamDuration = -1;

    // delays the initial route list update
    private Handler routeListHandler;

    // access singleton
    public static KonsoleCast getInstance(){
        // The instance is created when the class loads, so this never returns null.
        return instance;
    }

    // singleton, callers use getInstance()
    KonsoleCast() {

    }

    // enable sender cast feature
    public static void enableCastFeature( boolean _enableCastService ){
        // Only flips the switch. An instance that is already initialised keeps its fields, but
        // guarded calls return early while the switch is false.
        enableCastFeature = _enableCastService;
    }


    // init sender
    public void init( Context _context ){

        // With the feature off nothing is built, and isInitialized stays false, so every method
        // that checks it returns early.
        if( !isCastFeatureEnabled() ){
            Log.e(TAG,"Cast Feature isn't enabled for this App, Ignoring init call....");
            isInitialized = false;
            return;
        }

        Log.d(TAG,"cast - init");

        // scanned devices list
        mDiscoveredList = new HashMap<>();

        // Handler's
        routeListHandler = new Handler();

        // init cast context
        mCastContext = CastContext.getSharedInstance(_context);

        // Current Remote Cast session
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();

        // sender router
        mMediaRouter = MediaRouter.getInstance(_context);

        // supports remote video playback sessions
        mMediaSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();

        // Set last, after the context, router and selector exist. setKonsoleCastListener and the
        // dialog methods check this flag before they use those fields.
        isInitialized = true;
    }

    // release all resources
    public void clean(){
        // After this, guarded calls return early. The registered callbacks are removed here, the
        // listener field is not touched.
        removeMediaRouterCallback();
        removeSessionManagerListener();
        removeMediaClientCallback();
        isInitialized = false;
        mDiscoveredList.clear();
        // The fields are nulled only after the remove helpers above have run, because each helper
        // returns early on a null field and would otherwise leave its callback registered.
        mMediaRouter = null;
        mMediaSelector = null;
        mCastSession = null;
        mCastContext = null;
    }

    // check if chromecast feature is enabled for this application
    public boolean isCastFeatureEnabled(){
        return enableCastFeature;
    }

    // check if sender is initialised
    public boolean isInitialized(){
        return isInitialized;
    }

    /**
     * Returns false unless the feature is on, init has run and a connected session with a
     * RemoteMediaClient exists. A true result means the load request was sent, not that playback
     * started.
     */
    public boolean playCastMedia( KonsoleCastMedia media ){
        Log.d(TAG,"playCastMedia");
        if( !enableCastFeature || !isInitialized || mCastSession==null || !mCastSession.isConnected() ) return false;
        // get the RemoteMediaClient instance which we will use to control
        // remote playback on the receiver
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if( remoteMediaClient==null ) return false;
        // Registers the status callback on this session's client, so receiver state reaches the
        // listener even when the session began after setKonsoleCastListener.
        addMediaClientCallback();


        // define Meta Data of Media
        MediaMetadata mediaMetadata = new MediaMetadata();
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, media.getSubTitle());
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, media.getTitle());
        // The cover image is added only when the URL has non-blank text; for example, "  " trims
        // to length 0 and is skipped.
        if( media.getCoverUrl()!=null && media.getCoverUrl().trim().length()>0 )
            mediaMetadata.addImage(new WebImage(Uri.parse(media.getCoverUrl())));

        MediaInfo mediaInfo = new MediaInfo.Builder(media.getContentUrl())
                .setStreamType(media.getStreamType())
                .setContentType(media.getContentType())
                .setMetadata(mediaMetadata)
                .build();

        MediaLoadRequestData.Builder mediaLoadRequestDataBuild = new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true);
        // The start position is sent only when it is positive; 0 or less leaves the receiver's
        // default start point.
        if( media.getStartPos()>0 )
            mediaLoadRequestDataBuild.setCurrentTime(media.getStartPos());

        remoteMediaClient.load(mediaLoadRequestDataBuild.build());
        // Removing first keeps a single registration of progressListener. The 10000 ms interval
        // gives roughly one progress update every ten seconds.
        remoteMediaClient.removeProgressListener(progressListener);
        remoteMediaClient.addProgressListener(progressListener, 10000);

        return true;
    }

    public void startIntentSession( Intent _i ){
        // Does nothing before init, after clean(), or when given a null intent.
        if( mCastContext==null || _i==null ) return;
        mCastContext.getSessionManager().startSession(_i);
    }

    public void pause(){
        if( !enableCastFeature || !isInitialized || mCastSession==null || !mCastSession.isConnected() ) return;
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if( remoteMediaClient==null ) return;

        remoteMediaClient.pause();
    }

    public void stop(){
        // Checks only for a connected session, not the feature switch or the init flag.
        if( mCastSession==null || !mCastSession.isConnected() ) return;
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if( remoteMediaClient == null ) return;
        remoteMediaClient.stop();
    }

    public boolean resume(){
        if( !enableCastFeature || !isInitialized || mCastSession==null || !mCastSession.isConnected() ) return false;
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if( remoteMediaClient==null ) return false;
        // Returns false when the receiver has no current item, so resuming never starts a new
        // load; playCastMedia is needed for that.
        if( remoteMediaClient.getCurrentItem()==null ) return false;
        addMediaClientCallback();

        remoteMediaClient.play();
        remoteMediaClient.removeProgressListener(progressListener);
        remoteMediaClient.addProgressListener(progressListener, 10000);
        return true;
    }

    /**
     * True only for a current item with a positive duration. Streams reporting a duration of 0 or
     * less count as not seekable.
     */
    public boolean canSeek(){
        if( mCastSession==null || !mCastSession.isConnected() ) return false;
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if( remoteMediaClient ==null ) return false;
        if( remoteMediaClient.getCurrentItem() ==null ) return false;

        if(remoteMediaClient.getStreamDuration() > 0) {
            return true;
        }
        return false;
    }

    public boolean isLiveStream(){
        if( !isConnected() ) return false;
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if( remoteMediaClient ==null ) return false;
        if( remoteMediaClient.getCurrentItem() ==null ) return false;

        // The opposite of canSeek's duration test, applied once connected with a current item.
        return remoteMediaClient.getStreamDuration() <= 0;
    }

    public boolean isPlaying(){
        if( !isConnected() ) return false;
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if( remoteMediaClient ==null ) return false;
        return remoteMediaClient.isPlaying();
    }

    public boolean seek( boolean seekRelative, long _seekPos ){
        if( mCastSession==null || !mCastSession.isConnected() ) return false;
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if( remoteMediaClient ==null ) return false;
        if( remoteMediaClient.getCurrentItem() ==null ) return false;

        if(remoteMediaClient.getStreamDuration() > 0) {
            // Example: a relative seek of 30000 at position 100000 in a 120000 ms stream gives
            // 130000, which the next line clamps to 120000.
            if( seekRelative ) _seekPos += remoteMediaClient.getApproximateStreamPosition();
            _seekPos = Math.min(_seekPos, remoteMediaClient.getStreamDuration());
        }
        else{
            // no known duration, so the target is not clamped
            if( seekRelative ) _seekPos += remoteMediaClient.getApproximateStreamPosition();
        }

        // RESUME_STATE_UNCHANGED leaves playing or paused as it was before the seek.
        remoteMediaClient.seek(new MediaSeekOptions.Builder()
                .setPosition(_seekPos)
                .setResumeState(RemoteMediaClient.RESUME_STATE_UNCHANGED)
                .build());
        return true;
    }

    public long getDuration(){
        // Returns -1 when not connected or when there is no media client, matching the unknown
        // value used by the cached fields.
        if( !isConnected() ) return -1;
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if( remoteMediaClient ==null ) return -1;
        return remoteMediaClient.getStreamDuration();
    }

    public long getCurrentPosition(){
        if( !isConnected() ) return -1;
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if( remoteMediaClient ==null ) return -1;
        return remoteMediaClient.getApproximateStreamPosition();
    }

    public boolean hasCurrentMediaItem(){
        // Locks the instance; isConnected() takes the same lock, which works because Java monitors
        // are re-entrant.
        synchronized (this) {
            if( !isConnected() ) return false;
            final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
            if( remoteMediaClient ==null ) return false;
            return remoteMediaClient.getCurrentItem() !=null;
        }
    }

    public void updateCurrentMediaItemMetadata( String _artist, String _title, String _coverUrl ){
    }


    public void playerStateChangeUpdate(){
        if( !isConnected() ) return;
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if( remoteMediaClient==null ) return;

        // UNKNOWN stays as the result for any player state not matched below. For example, both
        // LOADING and BUFFERING map to BUFFERING.
        int state = CastPlayerState.UNKNOWN.ordinal();
        switch (remoteMediaClient.getPlayerState()){
            case MediaStatus.PLAYER_STATE_IDLE:
                state = CastPlayerState.IDLE.ordinal();
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
            case MediaStatus.PLAYER_STATE_LOADING:
                state = CastPlayerState.BUFFERING.ordinal();
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                state = CastPlayerState.PLAYING.ordinal();
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                state = CastPlayerState.PAUSED.ordinal();
                break;
        }

        Log.d(TAG,"onStatusUpdated :: "+state);
        // The listener gets the new state, UNKNOWN as the previous state, and the client's current
        // duration and approximate position.
        if( mKonsoleCastListener!=null )
            mKonsoleCastListener.onPlayerStateChanged( state, CastPlayerState.UNKNOWN.ordinal(), remoteMediaClient.getStreamDuration(), remoteMediaClient.getApproximateStreamPosition() );
    }

    public boolean isConnected(){
        synchronized(this) {
            // True only when all four hold: feature on, initialised, session present, and that
            // session reports connected.
            if (!enableCastFeature || !isInitialized || mCastSession == null || !mCastSession.isConnected())
                return false;
            return true;
        }
    }

    public boolean isCastDeviceConnected(){
        synchronized (this) {
            // Returns the flag kept by the session callbacks and the route runnable, rather than
            // asking the session.
            if (!isInitialized ) return false;
            return isConnected;
        }
    }

    public void showCastConnectionDialog(Context context){
        Log.d(TAG,"showCastConnectionDialog");
        if (!enableCastFeature || !isInitialized ) return;

        // Builds its own selector with the same remote-playback category as mMediaSelector, so the
        // chooser lists the same kind of routes that discovery tracks.
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();

        MediaRouteChooserDialog mediaRouteChooserDialog = new MediaRouteChooserDialog(context);
        mediaRouteChooserDialog.setRouteSelector(selector);
        mediaRouteChooserDialog.show();
    }

    public void showCastControllerDialog(Context context){
        if (!enableCastFeature || !isInitialized ) return;
        Log.d(TAG,"showCastControllerDialog");

        MediaRouteControllerDialog mediaRouteChooserDialog = new MediaRouteControllerDialog(context);
        mediaRouteChooserDialog.show();
    }


    /**
     * Ignored until init has run. The router and media-client helpers unregister before
     * registering, so a repeated call does not double those callbacks. Adding the router callback
     * also posts routeListRunnable, which reports initial state after 1300 ms.
     */
    public void setKonsoleCastListener( KonsoleCastListener _handler ){
        if( !enableCastFeature || !isInitialized ) return;
        mKonsoleCastListener = _handler;
        addMediaRouterCallback();
        addSessionManagerListener();
        addMediaClientCallback();
    }

    /**
     * Also ignored once isInitialized is false. clean() also unregisters the router, session
     * and media client callbacks.
     */
    public void removeKonsoleCastListener(){
        if( !enableCastFeature || !isInitialized ) return;
        // The listener is cleared before the callbacks are unregistered, so any event delivered in
        // between is dropped by the null checks.
        mKonsoleCastListener = null;
        removeMediaRouterCallback();
        removeSessionManagerListener();
        removeMediaClientCallback();
    }


    /**************************************************************************/
    /* private methods & Listeners
    /**************************************************************************/
    RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            // The values are cached so the session-end and suspend callbacks can report a position
            // after the client is gone.
            mStreamCurrentPosition = progressMs;
            mStreamDuration = durationMs;
            if( mKonsoleCastListener!=null )
                mKonsoleCastListener.onStreamProgressUpdate(progressMs, durationMs );
        }
    };

    /**
     * Each callback resyncs mCastSession. Start and resume take the session they were given, while
     * failure, ending and suspension re-read the session manager's current session.
     */
    private final SessionManagerListener<CastSession> mSessionManagerListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
            if( mKonsoleCastListener!=null )
                mKonsoleCastListener.onCastDeviceConnecting(null);
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            mCastSession = session;
            if( mKonsoleCastListener!=null )
                mKonsoleCastListener.onCastDeviceConnected(new KonsoleCastDevice(session.getCastDevice()));
            // The flag is set after the listener call, so isCastDeviceConnected() still returns
            // the old value inside onCastDeviceConnected.
            isConnected = true;
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            if( mKonsoleCastListener!=null )
                mKonsoleCastListener.onCastDeviceConnectionError(null);
            isConnected = false;
        }

        @Override
        public void onSessionEnding(CastSession session) {
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            // Reads the position from the ending session while its client still exists;
            // onSessionEnded then reports this value.
            RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
            if( remoteMediaClient != null )
                mStreamCurrentPosition = remoteMediaClient.getApproximateStreamPosition();
            if( mKonsoleCastListener!=null )
                mKonsoleCastListener.onCastDeviceDisconnecting(null);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            if( mKonsoleCastListener!=null ){
                // An ended session is reported as PAUSED with PLAYING as the previous state, using
                // the cached duration and position, followed by a disconnect carrying the same
                // position.
                mKonsoleCastListener.onPlayerStateChanged(CastPlayerState.PAUSED.ordinal(), CastPlayerState.PLAYING.ordinal(), mStreamDuration, mStreamCurrentPosition);
                mKonsoleCastListener.onCastDeviceDisconnected(new KonsoleCastDevice(session.getCastDevice()), mStreamCurrentPosition);
            }
            // Only the position is reset here, while the suspend handler below resets both
            // position and duration.
            mStreamCurrentPosition = -1;
            isConnected = false;
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            if( mKonsoleCastListener!=null )
                mKonsoleCastListener.onCastDeviceConnecting(null);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            mCastSession = session;
            if( mKonsoleCastListener!=null )
                mKonsoleCastListener.onCastDeviceConnected(new KonsoleCastDevice(session.getCastDevice()));
            isConnected = true;
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            if( mKonsoleCastListener!=null )
                mKonsoleCastListener.onCastDeviceConnectionError(null);
            isConnected = false;
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            if( mKonsoleCastListener!=null ){
                // A suspension is reported the same way as an ending: a pause from PLAYING, then a
                // disconnect with the last cached position.
                mKonsoleCastListener.onPlayerStateChanged( CastPlayerState.PAUSED.ordinal(), CastPlayerState.PLAYING.ordinal(), mStreamDuration, mStreamCurrentPosition);
                mKonsoleCastListener.onCastDeviceDisconnected(new KonsoleCastDevice(session.getCastDevice()), mStreamCurrentPosition);
            }
            mStreamCurrentPosition = -1;
            mStreamDuration = -1;
            isConnected = false;
        }
    };

    private void addSessionManagerListener(){
        if( mCastContext==null ) return;
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    private void removeSessionManagerListener(){
        if( mCastContext==null ) return;
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    private final RemoteMediaClient.Callback statusCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            // Every receiver status change goes through playerStateChangeUpdate, which maps the
            // state and notifies the listener.
            super.onStatusUpdated();
            Log.d(TAG , "onStatusUpdated");
            playerStateChangeUpdate();
        }

        @Override
        public void onMetadataUpdated() {
            super.onMetadataUpdated();
        }
    };

    private void addMediaClientCallback(){
        if( mCastSession!=null && mCastSession.getRemoteMediaClient()!=null ) {
            // Unregistering first keeps statusCallback registered once on this client however
            // often playback methods call this.
            mCastSession.getRemoteMediaClient().unregisterCallback(statusCallback);
            mCastSession.getRemoteMediaClient().registerCallback(statusCallback);
        }
    }
    private void removeMediaClientCallback(){
        if( mCastSession!=null && mCastSession.getRemoteMediaClient()!=null ) {
            mCastSession.getRemoteMediaClient().unregisterCallback(statusCallback);
        }
    }

    private final MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            Log.d(TAG,"onRouteAdded");
            // Routes without the remote-playback category are ignored, matching the filter in
            // routeListRunnable.
            if(!route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) ) return;
            DiscoveredDevice castDeviceName = new DiscoveredDevice(route);
            mDiscoveredList.put( castDeviceName.deviceId, castDeviceName );
            if( mKonsoleCastListener!=null )
                mKonsoleCastListener.availableCastDevices( new ArrayList<>(mDiscoveredList.values()) );
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            Log.d(TAG,"onRouteRemoved");
            if(!route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) ) return;
            DiscoveredDevice castDeviceName = new DiscoveredDevice(route);
            // A DiscoveredDevice is built from the route only to get the same key that was used
            // when the route was added.
            mDiscoveredList.remove( castDeviceName.deviceId );
            if( mKonsoleCastListener!=null )
                mKonsoleCastListener.availableCastDevices( new ArrayList<>(mDiscoveredList.values()) );
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            Log.d(TAG,"onRouteChanged");
            if(!route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) ) return;
            DiscoveredDevice castDeviceName = new DiscoveredDevice(route);
            // A changed route overwrites its entry, or adds it if it was not yet known.
            mDiscoveredList.put( castDeviceName.deviceId, castDeviceName );
            if( mKonsoleCastListener!=null )
                mKonsoleCastListener.availableCastDevices( new ArrayList<>(mDiscoveredList.values()) );
        }
    };

    private void addMediaRouterCallback(){
        if( mMediaRouter==null )  return;

        // Removing first avoids a duplicate registration. CALLBACK_FLAG_REQUEST_DISCOVERY asks the
        // router to scan actively while the callback is registered.
        mMediaRouter.removeCallback(mediaRouterCallback);
        mMediaRouter.addCallback( mMediaSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY );

        mMediaRouter.getRoutes();
        // Each call posts another run after 1300 ms, so calling setKonsoleCastListener repeatedly
        // runs the runnable several times.
        routeListHandler.postDelayed(routeListRunnable, 1300);
    }

    private void removeMediaRouterCallback(){
        if( mMediaRouter==null )  return;

        mMediaRouter.removeCallback(mediaRouterCallback);
    }

    private final Runnable routeListRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns early once clean() has nulled the router, so a run that fires after cleanup
            // does nothing.
            if( mMediaRouter ==null ) return;
            List<MediaRouter.RouteInfo> mRouteList = mMediaRouter.getRoutes();

            // An empty or null route list leaves the previous map in place and skips all the state
            // reporting below.
            if( mRouteList==null || mRouteList.size()<=0) return;

            // The map is cleared before rebuilding, so routes that disappeared since the last
            // update are dropped.
            mDiscoveredList.clear();
            for( MediaRouter.RouteInfo route : mRouteList ){
                if(!route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) ) continue;

                DiscoveredDevice castDeviceName = new DiscoveredDevice(route);
                mDiscoveredList.put( castDeviceName.deviceId, castDeviceName );
            }

            // Resyncs the session, because one may have been resumed before any session callback
            // was registered.
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();

            if( mCastSession!=null && mCastSession.isConnected() ){
                if( mKonsoleCastListener!=null )
                    mKonsoleCastListener.onCastDeviceConnected( new KonsoleCastDevice(mCastSession.getCastDevice()) );
                isConnected = true;
            }
            else{
                // With no connected session, the listener gets an empty device and a position of
                // -1.
                if( mKonsoleCastListener!=null )
                    mKonsoleCastListener.onCastDeviceDisconnected( new KonsoleCastDevice(), -1 );
            }

            if( mKonsoleCastListener!=null )
                mKonsoleCastListener.availableCastDevices( new ArrayList<>(mDiscoveredList.values()) );


            // set initial player State
            playerStateChangeUpdate();

            // restart update progress listener
            if( mCastSession != null && isPlaying() ) {
                // The progress listener is re-added only while media is playing, at the same
                // 10-second interval that playCastMedia and resume use.
                RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                if( remoteMediaClient != null ){
                    remoteMediaClient.removeProgressListener(progressListener);
                    remoteMediaClient.addProgressListener(progressListener, 10000);
                }
            }
        }
    };


}
