package de.pelrivo.webapp.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import de.pelrivo.webapp.library.activity.FullscreenVideoPlayerActivity;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.start.AppHost;
import de.pelrivo.webapp.library.start.CastHostShadows;
import de.pelrivo.webapp.library.start.PageWebViewShadow;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The player jobs, driven by the page's player.* and videoplayer.* requests, with audio from the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, CastHostShadows.ShadowCastContext.class, CastHostShadows.ShadowSessionManager.class},
        instrumentedPackages = "com.google.android.gms.cast.framework")
public class PlayerJobsTest {

    @After
    public void end() {
        AppHost.endLatest();
    }
    private static final String TONE = "http://127.0.0.1:5984/static/tone.wav";
    private static final String LIVE = "http://127.0.0.1:5984/live.wav";

    @Test
    public void playSeekAndStopChangeTheStateThePageGets() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        host.page.request("player.play", "{\"url\":\"" + TONE + "\"}");
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerChangedState") && c.contains("\"state\":\"PLAYING\"")));
        host.runFor(100);
        Notification notification = shadowOf(AppHost.playerService()).getLastForegroundNotification();
        assertNotNull("playing in the foreground with the media notification", notification);
        assertEquals("10001", notification.getChannelId());
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerChangedState") && c.contains("\"state\":\"FINISHED\"")));

        assertEquals(10, new JSONObject(host.page.request("player.seek", "{\"toTime\":10}")).getInt("position"));

        host.page.request("player.play", "{\"url\":\"" + LIVE + "\"}");
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerChangedState") && c.contains("\"state\":\"BUFFERING\"")));
        host.page.request("player.stop", "{}");
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerChangedState") && c.contains("\"state\":\"STOPPED\"")));
    }

    @Test
    public void playlistMovesToTheNextItem() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        host.page.request("player.play", "{\"url\":\"" + TONE + "\"}");
        host.page.request("player.addtoplaylist", "{\"item\":{\"url\":\"" + TONE + "\",\"tag\":\"second\"}}");
        host.runFor(200);
        assertEquals(2, new JSONObject(host.page.request("player.getplaylist", "{}")).getJSONArray("playlist").length());
        host.page.request("player.playnext", "{}");
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.currentPlayerItemChanged") && c.contains("\"hasPrevious\":true")));
        assertEquals(1, new JSONObject(host.page.request("player.getcurrentplaylistitem", "{}")).getInt("position"));
    }

    @Test
    public void sleepTimerLengthIsInSecondsAndStopsPlaybackWhenItRunsOut() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        host.page.request("player.play", "{\"url\":\"" + LIVE + "\"}");
        host.runFor(200);
        assertEquals("404", new JSONObject(host.page.request("player.setsleeptimer", "{\"length\":60}")).getString("error"));
        host.page.request("player.setsleeptimer", "{\"length\":120}");
        host.runFor(200);
        double seconds = new JSONObject(host.page.request("player.getsleeptimer", "{}")).getDouble("sec");
        assertTrue("seconds left: " + seconds, seconds > 110 && seconds <= 120);
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerSleepTimer") && c.contains("ELAPSING")));

        host.advanceClock(121000);
        host.runFor(200);
        assertFalse(TimerManager.getInstance().isSleepTimerActive(host.activity()));
        assertEquals("NO_TIMER", SettingsHelper.getString(host.activity(), TimerManager.PREF_TIMER_STATE));
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerChangedState") && c.contains("\"state\":\"STOPPED\"")));
    }

    private static MotionEvent touch(long down, int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 50 * i;
            coords[i].y = 300;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void twoFingerTap(MainActivity activity, long down) {
        activity.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 1));
        activity.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
        activity.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
        activity.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 1));
    }

    @Test
    public void twoFingerDoubleTapResumesTheStream() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        host.page.request("player.play", "{\"url\":\"" + TONE + "\"}");
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerChangedState") && c.contains("\"state\":\"FINISHED\"")));
        long down = SystemClock.uptimeMillis();
        twoFingerTap(host.activity(), down);
        twoFingerTap(host.activity(), down);
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerChangedState") && c.contains("\"state\":\"PLAYING\"")));
    }

    @Test
    public void videoOpensTheFullscreenPlayerWithTheUrl() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        host.page.request("videoplayer.play", "{\"url\":\"" + TONE + "\"}");
        host.runFor(200);
        Intent started = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(FullscreenVideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(TONE, started.getStringExtra("streamURL"));
    }
}
