package de.pelrivo.webapp.library.start;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's Cast part for the start and the tests, where Google Play services and Cast devices are absent: a cast
 * context whose session manager has no device session until one is started, and records the listeners and the
 * session requests it gets; a Cast device that appears on the network as a media route; a session with it whose
 * remote media client plays what it is given, by the clock, as the device's receiver would. As Google's Cast framework
 * does, the cast context takes its options from the provider the manifest names, and while a session plays something
 * the host posts the framework's Cast notification from those options, whose actions reach the framework's own
 * MediaIntentReceiver.
 */
public class CastHostShadows {
    private CastHostShadows() {
    }

    @Implements(CastContext.class)
    public static class ShadowCastContext {
        private static CastContext instance;
        private static SessionManager sessionManager;
        private static CastOptions options;

        /** Made once, as the framework does: the options come from the provider class the manifest's meta-data names. */
        @Implementation
        public static CastContext getSharedInstance(Context context) {
            if (instance == null) {
                try {
                    Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    OptionsProvider provider = (OptionsProvider) Class.forName(metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY)).getDeclaredConstructor().newInstance();
                    options = provider.getCastOptions(context.getApplicationContext());
                } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                    throw new IllegalStateException("The cast options provider could not be made", e);
                }
                instance = Shadow.newInstanceOf(CastContext.class);
                sessionManager = Shadow.newInstanceOf(SessionManager.class);
            }
            return instance;
        }

        @Implementation
        protected CastOptions getCastOptions() {
            return options;
        }

        /** The routes the Cast buttons look for: Cast devices that run the options' receiver application. */
        @Implementation
        protected androidx.mediarouter.media.MediaRouteSelector getMergedSelector() {
            return new androidx.mediarouter.media.MediaRouteSelector.Builder()
                    .addControlCategory(com.google.android.gms.cast.CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId())).build();
        }

        @Implementation
        protected SessionManager getSessionManager() {
            return sessionManager;
        }
    }

    @Implements(SessionManager.class)
    public static class ShadowSessionManager {
        public static final List<SessionManagerListener<?>> LISTENERS = new CopyOnWriteArrayList<>();
        public static final List<Intent> STARTED_SESSIONS = new CopyOnWriteArrayList<>();
        public static CastSession currentSession;

        @Implementation
        protected CastSession getCurrentCastSession() {
            return currentSession;
        }

        @Implementation
        protected void addSessionManagerListener(SessionManagerListener<?> listener, Class<?> sessionClass) {
            LISTENERS.add(listener);
        }

        @Implementation
        protected void removeSessionManagerListener(SessionManagerListener<?> listener, Class<?> sessionClass) {
            LISTENERS.remove(listener);
        }

        @Implementation
        protected com.google.android.gms.cast.framework.Session getCurrentSession() {
            return currentSession;
        }

        @Implementation
        protected void startSession(Intent intent) {
            STARTED_SESSIONS.add(intent);
        }

        @Implementation
        protected void endCurrentSession(boolean stopCasting) {
            if (currentSession != null) endSession(currentSession);
        }
    }

    /** A Cast device on the network: MediaRouter learns of it as a remote playback route of the default receiver; picking the route starts a session with it, unpicking ends it. */
    public static void castDeviceAppears(Context context, String id, String name) {
        IntentFilter remotePlayback = new IntentFilter();
        remotePlayback.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        // it runs Google's default media receiver, which the Cast buttons look for
        remotePlayback.addCategory(com.google.android.gms.cast.CastMediaControlIntent.categoryForCast(com.google.android.gms.cast.CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID));
        MediaRouteProvider device = new MediaRouteProvider(context) {
            @Override
            public RouteController onCreateRouteController(String routeId) {
                return new RouteController() {
                    @Override
                    public void onSelect() {
                        deviceName = name;
                        if (ShadowSessionManager.currentSession == null) startSession();
                    }

                    @Override
                    public void onUnselect(int reason) {
                        if (ShadowSessionManager.currentSession != null) sessionEnds(ShadowSessionManager.currentSession);
                    }
                };
            }
        };
        device.setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder(id, name)
                .addControlFilter(remotePlayback).setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).setEnabled(true).build()).build());
        MediaRouter.getInstance(context).addProvider(device);
        deviceName = name;
    }

    /** The device the session is with: the one that last appeared on the network, or was picked. */
    private static String deviceName;
    /** The application the framework's receiver is registered with (each test has its own). */
    private static Context receiverContext;

    /**
     * The framework's Cast notification, posted, changed or removed as the session's device plays: the title of what it
     * plays, "Casting to" the device, an action for each of the options' notification actions (as the framework titles
     * them) that goes to the framework's MediaIntentReceiver, and the options' target activity as its tap.
     */
    static void castNotification() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        int id = com.google.android.gms.cast.framework.R.id.cast_notification_id;
        CastSession session = ShadowSessionManager.currentSession;
        ShadowRemoteMediaClient device = session == null ? null : Shadow.extract(session.getRemoteMediaClient());
        if (device == null || device.loaded == null) {
            manager.cancel(id);
            return;
        }
        NotificationOptions options = ShadowCastContext.getSharedInstance(context).getCastOptions().getCastMediaOptions().getNotificationOptions();
        if (receiverContext != context) {
            // the framework's manifest declares its receiver; the host registers it for the options' actions
            IntentFilter actions = new IntentFilter();
            for (String action : options.getActions()) actions.addAction(action);
            context.registerReceiver(new MediaIntentReceiver(), actions, Context.RECEIVER_NOT_EXPORTED);
            receiverContext = context;
        }
        manager.createNotificationChannel(new NotificationChannel("cast_media_notification", "Cast", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder notification = new Notification.Builder(context, "cast_media_notification")
                .setSmallIcon(options.getSmallIconDrawableResId())
                .setContentTitle(device.loaded.getMediaInfo().getMetadata().getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE))
                .setContentText(deviceName == null ? null : context.getString(options.getCastingToDeviceStringResId(), deviceName))
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent().setClassName(context, options.getTargetActivityClassName())
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        for (String action : options.getActions()) {
            int icon;
            int title;
            if (action.equals(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK)) {
                icon = device.isPlaying() ? options.getPauseDrawableResId() : options.getPlayDrawableResId();
                title = device.isPlaying() ? com.google.android.gms.cast.framework.R.string.cast_pause : com.google.android.gms.cast.framework.R.string.cast_play;
            } else if (action.equals(MediaIntentReceiver.ACTION_STOP_CASTING)) {
                icon = options.getDisconnectDrawableResId();
                title = com.google.android.gms.cast.framework.R.string.cast_disconnect;
            } else {
                continue;
            }
            Intent intent = new Intent(action).setComponent(new ComponentName(context, MediaIntentReceiver.class));
            notification.addAction(new Notification.Action.Builder(Icon.createWithResource(context, icon), context.getString(title),
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        }
        manager.notify(id, notification.build());
    }

    /** The user picks the device: a connected session starts and the session manager's listeners hear of it. */
    @SuppressWarnings("unchecked")
    public static CastSession startSession() {
        CastSession session = Shadow.newInstanceOf(CastSession.class);
        ShadowSessionManager.currentSession = session;
        for (SessionManagerListener<?> listener : ShadowSessionManager.LISTENERS) {
            ((SessionManagerListener<CastSession>) listener).onSessionStarting(session);
            ((SessionManagerListener<CastSession>) listener).onSessionStarted(session, "session-1");
        }
        return session;
    }

    /** The session ends: the session manager's listeners hear of it and, as on a device, MediaRouter goes back to its default route. */
    public static void endSession(CastSession session) {
        sessionEnds(session);
        MediaRouter router = MediaRouter.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        if (!router.getSelectedRoute().isDefault()) router.getDefaultRoute().select();
    }

    /** The session ends, as the session manager's listeners hear of it. */
    @SuppressWarnings("unchecked")
    private static void sessionEnds(CastSession session) {
        for (SessionManagerListener<?> listener : ShadowSessionManager.LISTENERS) ((SessionManagerListener<CastSession>) listener).onSessionEnding(session);
        ShadowSessionManager.currentSession = null;
        castNotification();
        for (SessionManagerListener<?> listener : ShadowSessionManager.LISTENERS) ((SessionManagerListener<CastSession>) listener).onSessionEnded(session, 0);
    }

    @Implements(com.google.android.gms.cast.framework.Session.class)
    public static class ShadowSession {
        @Implementation
        protected boolean isConnected() {
            return ShadowSessionManager.currentSession != null;
        }

        @Implementation
        protected boolean isConnecting() {
            return false;
        }
    }

    @Implements(CastSession.class)
    public static class ShadowCastSession extends ShadowSession {
        private RemoteMediaClient client;

        @Implementation
        protected RemoteMediaClient getRemoteMediaClient() {
            if (client == null) client = Shadow.newInstanceOf(RemoteMediaClient.class);
            return client;
        }

        @Implementation
        protected com.google.android.gms.cast.CastDevice getCastDevice() {
            return null;
        }

        /** The device's volume: muted or not; its listeners hear of a change. */
        private boolean muted;
        private final List<com.google.android.gms.cast.Cast.Listener> castListeners = new CopyOnWriteArrayList<>();

        @Implementation
        protected boolean isMute() {
            return muted;
        }

        @Implementation
        protected void setMute(boolean mute) {
            muted = mute;
            for (com.google.android.gms.cast.Cast.Listener listener : castListeners) listener.onVolumeChanged();
        }

        @Implementation
        protected void addCastListener(com.google.android.gms.cast.Cast.Listener listener) {
            castListeners.add(listener);
        }

        @Implementation
        protected void removeCastListener(com.google.android.gms.cast.Cast.Listener listener) {
            castListeners.remove(listener);
        }
    }

    /** The device's receiver: plays the loaded media from its start position by the clock; pause, play and seek act on it. */
    @Implements(RemoteMediaClient.class)
    public static class ShadowRemoteMediaClient {
        public MediaLoadRequestData loaded;
        /** The length the receiver found when it read the media (the sender's media info carries none). */
        public long mediaLength = -1;
        public final List<RemoteMediaClient.ProgressListener> progressListeners = new CopyOnWriteArrayList<>();
        private final List<RemoteMediaClient.Callback> callbacks = new CopyOnWriteArrayList<>();
        private final List<RemoteMediaClient.Listener> listeners = new CopyOnWriteArrayList<>();
        private long position;
        private long playingSince = -1;

        @Implementation
        protected com.google.android.gms.common.api.PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
            loaded = request;
            position = Math.max(0, request.getCurrentTime());
            playingSince = Boolean.TRUE.equals(request.getAutoplay()) ? SystemClock.uptimeMillis() : -1;
            statusChanged();
            return null;
        }

        @Implementation
        protected com.google.android.gms.common.api.PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
            position = getApproximateStreamPosition();
            playingSince = -1;
            statusChanged();
            return null;
        }

        @Implementation
        protected com.google.android.gms.common.api.PendingResult<RemoteMediaClient.MediaChannelResult> play() {
            if (playingSince < 0) playingSince = SystemClock.uptimeMillis();
            statusChanged();
            return null;
        }

        @Implementation
        protected com.google.android.gms.common.api.PendingResult<RemoteMediaClient.MediaChannelResult> stop() {
            pause();
            return null;
        }

        @Implementation
        protected com.google.android.gms.common.api.PendingResult<RemoteMediaClient.MediaChannelResult> seek(MediaSeekOptions options) {
            position = options.getPosition();
            if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
            return null;
        }

        @Implementation
        protected void togglePlayback() {
            if (isPlaying()) pause();
            else play();
        }

        private void statusChanged() {
            for (RemoteMediaClient.Callback callback : callbacks) callback.onStatusUpdated();
            for (RemoteMediaClient.Listener listener : listeners) listener.onStatusUpdated();
            castNotification();
        }

        /** The framework's own controls (the expanded controls screen) listen to the client this older way. */
        @Implementation
        protected void addListener(RemoteMediaClient.Listener listener) {
            listeners.add(listener);
        }

        @Implementation
        protected void removeListener(RemoteMediaClient.Listener listener) {
            listeners.remove(listener);
        }

        /** The receiver's status as it reports it: what it plays, its state and position; it can pause and seek. */
        @Implementation
        protected com.google.android.gms.cast.MediaStatus getMediaStatus() {
            if (loaded == null) return null;
            try {
                com.google.android.gms.cast.MediaStatus status = new com.google.android.gms.cast.MediaStatus(new org.json.JSONObject().put("mediaSessionId", 1));
                status.setMediaInfo(loaded.getMediaInfo());
                status.setPlayerState(getPlayerState());
                status.setStreamPosition(getApproximateStreamPosition());
                status.setSupportedMediaCommands(com.google.android.gms.cast.MediaStatus.COMMAND_PAUSE | com.google.android.gms.cast.MediaStatus.COMMAND_SEEK);
                return status;
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected com.google.android.gms.cast.MediaInfo getMediaInfo() {
            return loaded == null ? null : loaded.getMediaInfo();
        }

        @Implementation
        protected void registerCallback(RemoteMediaClient.Callback callback) {
            callbacks.add(callback);
        }

        @Implementation
        protected void unregisterCallback(RemoteMediaClient.Callback callback) {
            callbacks.remove(callback);
        }

        @Implementation
        protected int getPlayerState() {
            return loaded == null ? com.google.android.gms.cast.MediaStatus.PLAYER_STATE_IDLE
                    : isPlaying() ? com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING : com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PAUSED;
        }

        @Implementation
        protected long getApproximateStreamPosition() {
            return playingSince < 0 ? position : position + SystemClock.uptimeMillis() - playingSince;
        }

        @Implementation
        protected long getStreamDuration() {
            return loaded == null ? 0 : mediaLength;
        }

        @Implementation
        protected boolean isPlaying() {
            return playingSince >= 0;
        }

        @Implementation
        protected MediaQueueItem getCurrentItem() {
            return loaded == null ? null : new MediaQueueItem.Builder(loaded.getMediaInfo()).build();
        }

        @Implementation
        protected boolean addProgressListener(RemoteMediaClient.ProgressListener listener, long periodMs) {
            progressListeners.add(listener);
            return true;
        }

        @Implementation
        protected void removeProgressListener(RemoteMediaClient.ProgressListener listener) {
            progressListeners.remove(listener);
        }

        /** The receiver reports its progress, as it does every period. */
        public void reportProgress() {
            for (RemoteMediaClient.ProgressListener listener : progressListeners) listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
        }
    }

    /**
     * The framework's image fetcher for the current item's picture (the expanded controls' background and cover): it
     * asks Google Play services' image module, which is absent here, so the host fetches and decodes the image itself
     * and hands it on after the request, as the module's task does.
     */
    @Implements(className = "com.google.android.gms.cast.framework.media.internal.zza")
    public static class ShadowImageFetcher {
        @org.robolectric.annotation.RealObject
        private Object fetcher;

        @Implementation
        protected boolean zza(android.net.Uri uri) {
            if (uri == null) return true;
            android.graphics.Bitmap image = null;
            try (java.io.InputStream in = new java.net.URL(uri.toString()).openStream()) {
                image = android.graphics.BitmapFactory.decodeStream(in);
            } catch (java.io.IOException e) {
                // no image, as when the module's fetch fails
            }
            android.graphics.Bitmap fetched = image;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(fetcher, "onPostExecute",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.graphics.Bitmap.class, fetched)));
            return false;
        }
    }
}
