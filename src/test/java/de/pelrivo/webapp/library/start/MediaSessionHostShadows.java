package de.pelrivo.webapp.library.start;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's media session service, which Robolectric's framework sessions lack: a controller reaches the session
 * whose token it holds, so its media buttons and transport controls arrive at the session's callback, and it reads
 * the metadata the session shows.
 */
public class MediaSessionHostShadows {
    private static final Map<MediaSession.Token, MediaSession> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<MediaSession, MediaMetadata> METADATA = new ConcurrentHashMap<>();

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);
    }

    @Implements(MediaSession.class)
    public static class HostSession extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            reflector(SessionReflector.class, session).setCallback(callback, handler);
            SESSIONS.put(session.getSessionToken(), session);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, session).setMetadata(metadata);
            if (metadata == null) METADATA.remove(session); else METADATA.put(session, metadata);
        }
    }

    /** Hands a controller's command to its session, as the session service does: "Play" calls dispatchPlay. */
    static void dispatch(MediaController controller, String command, ClassParameter<?>... arguments) {
        MediaSession session = SESSIONS.get(controller.getSessionToken());
        if (session == null) return;
        ClassParameter<?>[] all = new ClassParameter<?>[arguments.length + 1];
        all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                new MediaSessionManager.RemoteUserInfo(controller.getPackageName(), Process.myPid(), Process.myUid()));
        System.arraycopy(arguments, 0, all, 1, arguments.length);
        ReflectionHelpers.callInstanceMethod(MediaSession.class, session, "dispatch" + command, all);
    }

    @Implements(MediaController.class)
    public static class HostController extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            dispatch(controller, "MediaButton", ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)));
            return true;
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            MediaSession session = SESSIONS.get(controller.getSessionToken());
            return session != null && METADATA.containsKey(session) ? METADATA.get(session) : super.getMetadata();
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class HostTransportControls {
        @RealObject
        private MediaController.TransportControls controls;

        private MediaController controller() {
            return ReflectionHelpers.getField(controls, "this$0");
        }

        @Implementation protected void play() { dispatch(controller(), "Play"); }
        @Implementation protected void pause() { dispatch(controller(), "Pause"); }
        @Implementation protected void stop() { dispatch(controller(), "Stop"); }
        @Implementation protected void skipToNext() { dispatch(controller(), "Next"); }
        @Implementation protected void skipToPrevious() { dispatch(controller(), "Previous"); }
        @Implementation protected void fastForward() { dispatch(controller(), "FastForward"); }
        @Implementation protected void rewind() { dispatch(controller(), "Rewind"); }
        @Implementation protected void seekTo(long position) { dispatch(controller(), "SeekTo", ClassParameter.from(long.class, position)); }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            dispatch(controller(), "PlayFromMediaId", ClassParameter.from(String.class, mediaId), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            dispatch(controller(), "PlayFromSearch", ClassParameter.from(String.class, query), ClassParameter.from(Bundle.class, extras));
        }
    }
}
