package de.pelrivo.webapp.library.start;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's Cast part for the start and the tests, where Google Play services are absent: a cast
 * context whose session manager has no device session until one is started, and records the
 * listeners and the session requests it gets.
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
}
