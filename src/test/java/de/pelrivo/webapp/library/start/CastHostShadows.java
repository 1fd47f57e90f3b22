package de.pelrivo.webapp.library.start;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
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
 * remote media client plays what it is given, by the clock, as the device's receiver would.
 */
public class CastHostShadows {
    private CastHostShadows() {
    }

    @Implements(CastContext.class)
    public static class ShadowCastContext {
        private static CastContext instance;
        private static SessionManager sessionManager;

        @Implementation
        public static CastContext getSharedInstance(Context context) {
            if (instance == null) {
                instance = Shadow.newInstanceOf(CastContext.class);
                sessionManager = Shadow.newInstanceOf(SessionManager.class);
            }
            return instance;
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
        protected void startSession(Intent intent) {
            STARTED_SESSIONS.add(intent);
        }
    }

    /** A Cast device on the network: MediaRouter learns of it as a remote playback route; picking the route starts a session with it, unpicking ends it. */
    public static void castDeviceAppears(Context context, String id, String name) {
        IntentFilter remotePlayback = new IntentFilter();
        remotePlayback.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        MediaRouteProvider device = new MediaRouteProvider(context) {
            @Override
            public RouteController onCreateRouteController(String routeId) {
                return new RouteController() {
                    @Override
                    public void onSelect() {
                        if (ShadowSessionManager.currentSession == null) startSession();
                    }

                    @Override
                    public void onUnselect(int reason) {
                        if (ShadowSessionManager.currentSession != null) endSession(ShadowSessionManager.currentSession);
                    }
                };
            }
        };
        device.setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder(id, name)
                .addControlFilter(remotePlayback).setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).setEnabled(true).build()).build());
        MediaRouter.getInstance(context).addProvider(device);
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

    /** The user ends the session. */
    @SuppressWarnings("unchecked")
    public static void endSession(CastSession session) {
        for (SessionManagerListener<?> listener : ShadowSessionManager.LISTENERS) ((SessionManagerListener<CastSession>) listener).onSessionEnding(session);
        ShadowSessionManager.currentSession = null;
        for (SessionManagerListener<?> listener : ShadowSessionManager.LISTENERS) ((SessionManagerListener<CastSession>) listener).onSessionEnded(session, 0);
    }

    @Implements(com.google.android.gms.cast.framework.Session.class)
    public static class ShadowSession {
        @Implementation
        protected boolean isConnected() {
            return ShadowSessionManager.currentSession != null;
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
    }

    /** The device's receiver: plays the loaded media from its start position by the clock; pause, play and seek act on it. */
    @Implements(RemoteMediaClient.class)
    public static class ShadowRemoteMediaClient {
        public MediaLoadRequestData loaded;
        /** The length the receiver found when it read the media (the sender's media info carries none). */
        public long mediaLength = -1;
        public final List<RemoteMediaClient.ProgressListener> progressListeners = new CopyOnWriteArrayList<>();
        private final List<RemoteMediaClient.Callback> callbacks = new CopyOnWriteArrayList<>();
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

        private void statusChanged() {
            for (RemoteMediaClient.Callback callback : callbacks) callback.onStatusUpdated();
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
}
