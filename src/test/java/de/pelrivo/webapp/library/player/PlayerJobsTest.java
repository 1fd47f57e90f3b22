/*
 * Drives the app's audio player through player.* and videoplayer.* requests sent from the loaded
 * page, and checks four kinds of result: the answers, the calls the app makes back into the page,
 * the player service's notification and media session, and the sleep timer. Each test starts with
 * AppHost.launchAndLoad, which resets process-wide state, creates the player service, loads the
 * page and discards the page calls made during startup. The @After hook tears that activity down
 * again. Waits either step the main looper in real time (runFor, runUntil, pageGets) or jump its
 * clock (advanceClock, advanceUntil). Every read of page calls returns only calls not read before,
 * so an event consumed by one wait is not seen by the next.
 */
package de.pelrivo.webapp.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.os.SystemClock;
import android.view.MotionEvent;

import de.pelrivo.webapp.library.activity.FullscreenVideoPlayerActivity;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.player.notification.receiver.MediaActionReceiver;
import de.pelrivo.webapp.library.start.AppHost;
import de.pelrivo.webapp.library.start.CastHostShadows;
import de.pelrivo.webapp.library.start.MediaSessionHostShadows;
import de.pelrivo.webapp.library.start.PageWebViewShadow;
import de.pelrivo.webapp.library.start.SpeakerHostShadow;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The player jobs, driven by the page's player.* and videoplayer.* requests, with audio from the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, SpeakerHostShadow.class, MediaSessionHostShadows.HostSession.class, MediaSessionHostShadows.HostController.class,
        MediaSessionHostShadows.HostTransportControls.class, CastHostShadows.ShadowCastContext.class, CastHostShadows.ShadowSessionManager.class},
        instrumentedPackages = "com.google.android.gms.cast.framework")
public class PlayerJobsTest {

    // Pauses, stops and destroys the latest activity only as far as its lifecycle state requires,
    // so no running activity carries into the next test.
    @After
    public void end() {
        AppHost.endLatest();
    }
    // Treated as a finite file: the assertions below expect it to be about 20 s long and seekable.
    private static final String TONE = "http://127.0.0.1:5984/static/tone.wav";
    // Played as a stream; in the remembered-state test it is never played, so it has no saved
    // state.
    private static final String LIVE = "http://127.0.0.1:5984/live.wav";

    // Waits up to 10 s for a playerChangedState call whose JSON starts with this state; the
    // closing quote in the prefix makes the state name match exactly, so "PLAY" would not match
    // "PLAYING". The calls read here are consumed.
    private static boolean state(AppHost host, String state) {
        return host.pageGets(c -> c.startsWith("AppEventBridge.playerChangedState({\"state\":\"" + state + "\""));
    }

    /** The media notification on the player's channel, as the shade shows it. */
    private static Notification mediaNotification(AppHost host) {
        // Robolectric records every posted notification, and the player's media notification is
        // picked out by its channel id.
        NotificationManager manager = (NotificationManager) host.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        // reduce((a, b) -> b) keeps the last match, the most recently posted one; the result is
        // null when none has been posted, which the notification test's runUntil checks before
        // reading extras.
        return shadowOf(manager).getAllNotifications().stream().filter(n -> "10001".equals(n.getChannelId())).reduce((a, b) -> b).orElse(null);
    }

    // Titles in action order, so comparing the list's string also checks the order of the buttons;
    // the notification must not be null.
    private static List<String> buttons(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    // Fires the PendingIntent of each action whose title equals the button exactly and
    // case-sensitively, then steps 300 ms so the intent reaches the player. An unknown title sends
    // nothing, and with no media notification the loop throws NullPointerException.
    private static void press(AppHost host, String button) throws PendingIntent.CanceledException {
        for (Notification.Action action : mediaNotification(host).actions) {
            if (action.title.toString().equals(button)) action.actionIntent.send();
        }
        host.runFor(300);
    }

    @Test
    public void playControlAndAnswersFollowTheLivePlayer() throws Exception {
        // 1500 ms of settling after the page loads; calls made until then are discarded, so every
        // wait below sees only calls this test caused.
        AppHost host = AppHost.launchAndLoad(1500);
        host.page.request("player.play", "{\"url\":\"" + TONE + "\"}");
        assertTrue(state(host, "PLAYING"));
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerPosition({\"position\":")));
        // Robolectric's record of the service's startForeground call; it is null if the service
        // never went to the foreground.
        assertNotNull("playing in the foreground", shadowOf(AppHost.playerService()).getLastForegroundNotification());
        host.runFor(1000);
        // runFor sleeps 50 ms per step, so this second also passes in wall time, and the position
        // must have passed 0.5 s.
        assertTrue(host.page.ask("player.getposition", "{}").getDouble("position") > 0.5);
        assertEquals(20.0, host.page.ask("player.getlength", "{}").getDouble("length"), 0.1);
        assertEquals(1, host.page.ask("player.canseek", "{}").getInt("canSeek"));

        host.page.request("player.pause", "{}");
        assertTrue(state(host, "PAUSED"));
        // getstate reports the position under "pos" and getposition under "position"; a second
        // later the two must agree within 0.05 s, which shows that the pause froze the position.
        double paused = host.page.ask("player.getstate", "{}").getDouble("pos");
        host.runFor(1000);
        assertEquals("PAUSED", host.page.ask("player.getstate", "{}").getString("state"));
        assertEquals(paused, host.page.ask("player.getposition", "{}").getDouble("position"), 0.05);
        host.page.request("player.resume", "{}");
        assertTrue(state(host, "PLAYING"));

        assertEquals(10, host.page.ask("player.seek", "{\"toTime\":10}").getDouble("position"), 0.01);
        assertTrue(state(host, "PLAYING"));
        // From the absolute seek to 10 s, a relative seek of -5 lands near 5 s; the tolerance of 1
        // covers play time passed in between.
        double relative = host.page.ask("player.seek", "{\"relative\":-5}").getDouble("position");
        assertEquals(5, relative, 1);
        host.runFor(300);
        assertEquals(relative, host.page.ask("player.getposition", "{}").getDouble("position"), 1);

        host.page.request("player.setplaybackspeed", "{\"playbackSpeed\":1.5}");
        host.runFor(200);
        assertEquals(1.5, host.page.ask("player.getplaybackspeed", "{}").getDouble("playbackSpeed"), 0.01);
        host.page.request("player.setvolume", "{\"volume\":0.5}");
        host.runFor(200);
        assertEquals(0.5, host.page.ask("player.getvolume", "{}").getDouble("volume"), 0.1);

        host.page.request("player.stop", "{}");
        assertTrue(state(host, "STOPPED"));
        // A play request with no url after a stop is answered with action "resume" and restarts
        // the stopped item.
        assertEquals("resume", host.page.ask("player.play", "{}").getString("action"));
        assertTrue(state(host, "PLAYING"));

        // the service tries a failing stream again ten times, 5 s apart, before the page hears of it
        host.page.request("player.play", "{\"url\":\"http://127.0.0.1:5984/static/nosuch.wav\"}");
        // Calls are gathered across iterations because each newJavascriptCalls read returns only
        // the calls that arrived since the last read.
        List<String> calls = new ArrayList<>();
        // Jumps the clock a second at a time for up to 120 s, enough for ten retries 5 s apart.
        host.advanceUntil(() -> {
            calls.addAll(host.newJavascriptCalls());
            return calls.stream().anyMatch(c -> c.startsWith("AppEventBridge.playerError("));
        }, 120);
        // advanceUntil's own result is ignored; this check on the gathered calls is what fails on
        // a timeout.
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("AppEventBridge.playerError(")));
    }

    @Test
    public void playlistIndexMovesAndTheirEvents() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        // The url item plays first and the playlist array follows it, so two items exist and
        // hasNext is true.
        host.page.request("player.play", "{\"url\":\"" + TONE + "\",\"tag\":\"first\",\"playlist\":[{\"url\":\"" + TONE + "\",\"tag\":\"second\"}]}");
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.currentPlayerItemChanged") && c.contains("\"hasNext\":true")));
        host.page.request("player.addtoplaylist", "{\"itemList\":[{\"url\":\"" + TONE + "\",\"tag\":\"third\"},{\"url\":\"" + TONE + "\",\"tag\":\"fourth\"}]}");
        // Position 1 places the item right after the first, pushing second, third and fourth one
        // index further.
        host.page.request("player.addtoplaylist", "{\"item\":{\"url\":\"" + TONE + "\",\"tag\":\"inserted\"},\"position\":1}");
        host.runFor(200);
        assertEquals("[first, inserted, second, third, fourth]", tags(host.page.ask("player.getplaylist", "{}")));
        // Trace: moving index 4 (fourth) to index 2 of [first, inserted, second, third, fourth]
        // gives [first, inserted, fourth, second, third]; removing index 1 drops inserted and
        // leaves the list expected below.
        host.page.request("player.moveplaylistitem", "{\"itemPosition\":4,\"targetPosition\":2}");
        host.page.request("player.removefromplaylist", "{\"position\":1}");
        host.runFor(200);
        assertEquals("[first, fourth, second, third]", tags(host.page.ask("player.getplaylist", "{}")));
        // An index past the end of the four-item list is answered with error "404" rather than
        // moved.
        assertEquals("404", host.page.ask("player.moveplaylistitem", "{\"itemPosition\":9,\"targetPosition\":0}").getString("error"));

        // From index 0 the next item is index 1, fourth, which now has a previous item.
        host.page.request("player.playnext", "{}");
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.currentPlayerItemChanged") && c.contains("fourth") && c.contains("\"hasPrevious\":true")));
        // Six seconds of real-time stepping put the position past the 5 s threshold named below.
        host.runFor(6000);
        // past 5 s, previous starts the item again
        host.page.request("player.playprevious", "{}");
        host.runFor(500);
        assertEquals(1, host.page.ask("player.getcurrentplaylistitem", "{}").getInt("position"));
        // Still index 1, but the position is back near zero.
        assertTrue(host.page.ask("player.getposition", "{}").getDouble("position") < 2);
        // This comes within 5 s of the restart, so it moves to index 0.
        host.page.request("player.playprevious", "{}");
        host.runFor(500);
        assertEquals(0, host.page.ask("player.getcurrentplaylistitem", "{}").getInt("position"));

        // Index 3 is third, the last of four items, so hasNext is false.
        host.page.request("player.startspecificplaylistitem", "{\"position\":3}");
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.currentPlayerItemChanged") && c.contains("third") && c.contains("\"hasNext\":false")));
        // the last item runs out; play starts it again
        host.page.request("player.seek", "{\"toTime\":19}");
        assertTrue(state(host, "FINISHED"));
        host.page.request("player.play", "{}");
        assertTrue(state(host, "PLAYING"));
        host.page.request("player.clearplaylist", "{}");
        host.runFor(200);
        // Up to one remaining entry is accepted after a clear.
        assertTrue(host.page.ask("player.getplaylist", "{}").getJSONArray("playlist").length() <= 1);
    }

    // optString turns an item without a tag into an empty string instead of throwing;
    // List.toString gives the bracketed form compared above.
    private static String tags(JSONObject playlist) throws Exception {
        JSONArray items = playlist.getJSONArray("playlist");
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) tags.add(items.getJSONObject(i).optString("tag"));
        return tags.toString();
    }

    @Test
    public void rememberedPositionIsSavedReadBackAndExpires() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        // The test reads rememberTimeout as seconds: the state is readable about 1.8 s after
        // starting and is gone after 3.5 s more.
        host.page.request("player.play", "{\"url\":\"" + TONE + "\",\"rememberLastPos\":true,\"rememberTimeout\":2}");
        assertTrue(state(host, "PLAYING"));
        host.runFor(1500);
        host.page.request("player.pause", "{}");
        assertTrue(state(host, "PAUSED"));
        host.runFor(300);
        JSONObject remembered = host.page.ask("player.getrememberedstate", "{\"url\":\"" + TONE + "\"}");
        assertTrue(remembered.toString(), remembered.getDouble("pos") > 0.5);
        // Entries come back in request order; an item with no saved state is an empty JSON object.
        JSONArray list = host.page.ask("player.getrememberedstatelist", "{\"itemList\":[{\"url\":\"" + TONE + "\"},{\"url\":\"" + LIVE + "\"}]}").getJSONArray("data");
        assertEquals(remembered.getDouble("pos"), list.getJSONObject(0).getDouble("pos"), 0.001);
        assertEquals(0, list.getJSONObject(1).length());

        host.runFor(3500);
        // An expired state is answered as an empty object, like one never saved.
        assertEquals("expired", 0, host.page.ask("player.getrememberedstate", "{\"url\":\"" + TONE + "\"}").length());
        // Removes expired documents directly from the local data store; afterwards the id taken
        // from the remembered state answers 404 through localdata.getdoc.
        PlayerSaveStateHelper.deleteExpiredPlayInfoStates(host.activity(), de.pelrivo.webapp.library.datasources.DocumentStoreManager.getLocalDataStore());
        assertEquals("404", host.page.ask("localdata.getdoc", "{\"id\":\"" + remembered.getString("id") + "\"}").getString("error"));
    }

    @Test
    public void nowPlayingReachesTheNotificationAndTheSessionWhoseButtonsControlThePlayer() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        // metaUrl supplies the now-playing data that the notification and session are expected to
        // show.
        host.page.request("player.play", "{\"url\":\"" + TONE + "\",\"metaUrl\":\"http://127.0.0.1:5984/nowplaying\"}");
        assertTrue(state(host, "PLAYING"));
        assertTrue(host.runUntil(() -> mediaNotification(host) != null
                && "Local Tone".contentEquals(mediaNotification(host).extras.getCharSequence(Notification.EXTRA_TITLE)), 10000));
        assertEquals("Local Server", mediaNotification(host).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the session shows it too, with the cover once that is loaded
        MediaControllerCompat session = new MediaControllerCompat(host.activity(), AppHost.playerService().getMediaSessionToken());
        assertTrue(host.runUntil(() -> session.getMetadata() != null && "Local Tone".equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                && "Local Server".equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST)), 10000));
        // While playing, the middle button is Pause; after the pause it becomes Play.
        assertEquals("[back, Pause, Forward]", buttons(mediaNotification(host)).toString());

        press(host, "Pause");
        assertTrue(state(host, "PAUSED"));
        assertEquals("[back, Play, Forward]", buttons(mediaNotification(host)).toString());
        press(host, "Play");
        assertTrue(state(host, "PLAYING"));
        double before = host.page.ask("player.getposition", "{}").getDouble("position");
        press(host, "Forward");
        // Forward is expected to add about 15 s; back is then expected to return near the earlier
        // position, allowing 1.5 s for the two 300 ms steps of playing.
        assertEquals(before + 15, host.page.ask("player.getposition", "{}").getDouble("position"), 1);
        press(host, "back");
        assertEquals(before, host.page.ask("player.getposition", "{}").getDouble("position"), 1.5);

        // a headset's stop key, through the app's media button receiver
        host.activity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(host.activity(), MediaActionReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        assertTrue(state(host, "STOPPED"));

        // another app takes the audio focus: playback pauses
        host.page.request("player.play", "{\"url\":\"" + TONE + "\"}");
        assertTrue(state(host, "PLAYING"));
        AudioManager audio = (AudioManager) host.activity().getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener of the last audio focus request directly with AUDIOFOCUS_LOSS, as the
        // system would when focus is taken.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(state(host, "PAUSED"));
    }

    @Test
    public void liveStreamTitlesReachThePage() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        host.page.request("player.play", "{\"url\":\"" + LIVE + "\"}");
        // A live stream's title reaches the page as a playerMeta call.
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerMeta(") && c.contains("Local Tone")));
    }

    @Test
    public void sleepTimerLengthIsInSecondsAndStopsPlaybackWhenItRunsOut() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        host.page.request("player.play", "{\"url\":\"" + LIVE + "\"}");
        host.runFor(200);
        // A 60 s length is refused with "404", while 120 s below is accepted.
        assertEquals("404", host.page.ask("player.setsleeptimer", "{\"length\":60}").getString("error"));
        host.page.request("player.setsleeptimer", "{\"length\":120}");
        host.runFor(200);
        double seconds = host.page.ask("player.getsleeptimer", "{}").getDouble("sec");
        // After about 200 ms the seconds left must be in (110, 120], which shows that the length
        // was read as seconds.
        assertTrue("seconds left: " + seconds, seconds > 110 && seconds <= 120);
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerSleepTimer") && c.contains("ELAPSING")));
        host.page.request("player.removesleeptimer", "{}");
        host.runFor(200);
        // Checks the TimerManager singleton itself, not the page, to confirm the timer was
        // removed.
        assertFalse(TimerManager.getInstance().isSleepTimerActive(host.activity()));

        host.page.request("player.setsleeptimer", "{\"length\":120}");
        host.runFor(200);
        // Jumps 121 s at once, 1 s past the length, running whatever falls due; the following
        // runFor lets the resulting stop reach the page.
        host.advanceClock(121000);
        host.runFor(200);
        assertFalse(TimerManager.getInstance().isSleepTimerActive(host.activity()));
        // When the timer runs out, the stored timer state reads NO_TIMER.
        assertEquals("NO_TIMER", SettingsHelper.getString(host.activity(), TimerManager.PREF_TIMER_STATE));
        assertTrue(state(host, "STOPPED"));
    }

    // One event with `pointers` pointers, ids 0 upward, at x 100, 150, … and y 300; all share the
    // given down time, and the event time is now. The trailing arguments are metaState,
    // buttonState, x and y precision of 1, and zero device, edge flags, source and flags.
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

    // Down, second finger down, second finger up, up, all with one down time: a complete
    // two-finger tap.
    private static void twoFingerTap(MainActivity activity, long down) {
        activity.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 1));
        // Pointer index 1 is shifted into the action's index bits, so the event concerns the
        // second pointer.
        activity.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
        activity.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
        activity.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 1));
    }

    @Test
    public void twoFingerDoubleTapResumesTheStream() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        host.page.request("player.play", "{\"url\":\"" + TONE + "\"}");
        assertTrue(state(host, "PLAYING"));
        host.page.request("player.stop", "{}");
        assertTrue(state(host, "STOPPED"));
        // Both taps use the same down time and dispatch back to back, with no looper step between
        // them, so they count as a double tap.
        long down = SystemClock.uptimeMillis();
        twoFingerTap(host.activity(), down);
        twoFingerTap(host.activity(), down);
        // A double tap while stopped starts playback again.
        assertTrue(state(host, "PLAYING"));
    }

    @Test
    public void videoStopsTheAudioAndOpensTheFullscreenPlayerWithTheUrl() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        host.page.request("player.play", "{\"url\":\"" + TONE + "\"}");
        assertTrue(state(host, "PLAYING"));
        // Starting video playback while audio plays is expected to open the fullscreen player and
        // stop the audio.
        host.page.request("videoplayer.play", "{\"url\":\"" + TONE + "\"}");
        host.runFor(200);
        // Robolectric's record of the next startActivity intent; it is null if none was started,
        // and the next line then throws.
        Intent started = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(FullscreenVideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The video URL is handed over in the "streamURL" extra.
        assertEquals(TONE, started.getStringExtra("streamURL"));
        assertTrue(state(host, "STOPPED"));
    }
}
