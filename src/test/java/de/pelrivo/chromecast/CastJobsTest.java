/*
 * Runs the cast flows end to end under Robolectric, with the cast framework replaced by the
 * CastHostShadows shadows. Each test launches the app through AppHost and sends bridge requests as
 * the page would. It then checks two things: the AppEventBridge calls the app makes back into the
 * page, and what the app loaded on the shadowed remote media client. The first test follows the
 * whole handover: a device appears, local playback moves into a session with its metadata and
 * position, the page pauses, resumes and seeks remotely, and ending the session hands the position
 * back. The other two tests cover a play request while already connected and the cast deep link.
 */
package de.pelrivo.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;

import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.start.AppHost;
import de.pelrivo.webapp.library.start.CastHostShadows;
import de.pelrivo.webapp.library.start.PageWebViewShadow;
import de.pelrivo.webapp.library.start.SpeakerHostShadow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** Cast: devices found, playback handed to a session and back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, SpeakerHostShadow.class, CastHostShadows.ShadowCastContext.class, CastHostShadows.ShadowSessionManager.class,
        CastHostShadows.ShadowSession.class, CastHostShadows.ShadowCastSession.class, CastHostShadows.ShadowRemoteMediaClient.class},
        instrumentedPackages = "com.google.android.gms.cast.framework")
public class CastJobsTest {
    private static final String TONE = "http://127.0.0.1:5984/static/tone.wav";

    // Runs after each test so the host launched by one test is ended before the next launches its
    // own.
    @After
    public void end() {
        AppHost.endLatest();
    }

    @Test
    public void aSessionTakesOverThePlaybackAndHandsItBack() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        // The page must hear of the device through castDevicesAvailable, carrying the friendly
        // name, before the dialog request below can offer it.
        CastHostShadows.castDeviceAppears(host.activity(), "living-room", "Living Room");
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.castDevicesAvailable(") && c.contains("Living Room")));

        host.page.request("player.showcastdialog", "{}");
        host.runFor(200);
        // With no session yet the cast dialog request opens the device chooser; once a session is
        // connected, the same request opens the controller dialog, as checked further down.
        assertTrue("the device chooser", ShadowDialog.getLatestDialog() instanceof MediaRouteChooserDialog);
        // metaTitle, metaArtist and metaCover come back below as the device's title, subtitle and
        // first image.
        host.page.request("player.play", "{\"url\":\"" + TONE + "\",\"metaTitle\":\"Tone\",\"metaArtist\":\"Local\",\"metaCover\":\"http://127.0.0.1:5984/static/cover.png\"}");
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerChangedState({\"state\":\"PLAYING\"")));
        // Two seconds of local playback leave a position above one second for the handover to
        // carry, checked with getCurrentTime below.
        host.runFor(2000);
        CastSession session = CastHostShadows.startSession();
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.castDeviceConnected(")));
        CastHostShadows.ShadowRemoteMediaClient device = Shadow.extract(session.getRemoteMediaClient());
        // loaded stays null until the app calls load on the remote client after the session
        // starts, so it is polled for up to five seconds.
        assertTrue(host.runUntil(() -> device.loaded != null, 5000));
        assertFalse("the local player pauses", Player.getInstance().isPlaying());
        MediaMetadata metadata = device.loaded.getMediaInfo().getMetadata();
        assertEquals(TONE, device.loaded.getMediaInfo().getContentId());
        assertEquals("Tone", metadata.getString(MediaMetadata.KEY_TITLE));
        assertEquals("Local", metadata.getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals(Uri.parse("http://127.0.0.1:5984/static/cover.png"), metadata.getImages().get(0).getUrl());
        assertTrue("from the local position", device.loaded.getCurrentTime() > 1000);

        host.page.request("player.showcastdialog", "{}");
        host.runFor(200);
        assertTrue("connected: the controller", ShadowDialog.getLatestDialog() instanceof MediaRouteControllerDialog);
        // While a session is connected, pause, resume and seek from the page go to the remote
        // client instead of the local player.
        host.page.request("player.pause", "{}");
        host.runFor(200);
        assertFalse(session.getRemoteMediaClient().isPlaying());
        host.page.request("player.resume", "{}");
        host.runFor(200);
        assertTrue(session.getRemoteMediaClient().isPlaying());
        host.page.request("player.seek", "{\"toTime\":12}");
        host.runFor(200);
        // toTime is in seconds and the client position in milliseconds, so 12 becomes about 12000,
        // with 300 ms allowed.
        assertEquals(12000, session.getRemoteMediaClient().getApproximateStreamPosition(), 300);
        device.mediaLength = 20000;
        // A media length plus a pushed progress report makes the app forward the device position
        // to the page in seconds, here starting with 12.
        device.reportProgress();
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerPosition({\"position\":12")));

        CastHostShadows.endSession(session);
        host.runFor(300);
        java.util.List<String> calls = host.newJavascriptCalls();
        // Ending the session hands the stream back to the local player as PAUSED, at the position
        // the device had reached.
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("AppEventBridge.playerChangedState({\"state\":\"PAUSED\"") && c.contains("\"position\":12.")));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("AppEventBridge.castDeviceDisconnected(")));
    }

    @Test
    public void aPlayWhileConnectedGoesToTheDeviceAndTheEndHandsThePositionBack() throws Exception {
        AppHost host = AppHost.launchAndLoad(1500);
        CastHostShadows.castDeviceAppears(host.activity(), "living-room", "Living Room");
        CastSession session = CastHostShadows.startSession();
        host.runFor(300);
        host.page.request("player.play", "{\"url\":\"" + TONE + "\"}");
        CastHostShadows.ShadowRemoteMediaClient device = Shadow.extract(session.getRemoteMediaClient());
        assertTrue(host.runUntil(() -> device.loaded != null, 5000));
        // This play request has no metaTitle, so the device title falls back to the app's name
        // string.
        assertEquals("the app's name without a title", host.activity().getString(com.eltarel.gayfm.R.string.app_name),
                device.loaded.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertFalse("the local player stays silent", Player.getInstance().isPlaying());
        host.page.request("player.seek", "{\"toTime\":12}");
        host.runFor(300);

        // the local player takes the stream, paused half a second before the device's position
        CastHostShadows.endSession(session);
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerChangedState({\"state\":\"PAUSED\",\"oldstate\":\"BUFFERING\"")));
        JSONObject state = host.page.ask("player.getstate", "{}");
        assertEquals("PAUSED", state.getString("state"));
        // Half a second back from 12 gives 11.5; the check of 11.8 with a tolerance of 0.3 accepts
        // anything from 11.5 to 12.1.
        assertEquals(11.8, state.getDouble("pos"), 0.3);
    }

    @Test
    public void theCastDeepLinkStartsASession() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        // The link is the app's cast scheme with host device and path cast; opening it must start
        // exactly one session whose intent data is the link itself.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(host.activity().getString(com.eltarel.gayfm.R.string.cast_intent_scheme) + "://device/cast"));
        host.open(link);
        host.runFor(200);
        assertEquals(1, CastHostShadows.ShadowSessionManager.STARTED_SESSIONS.size());
        assertEquals(link.getData(), CastHostShadows.ShadowSessionManager.STARTED_SESSIONS.get(0).getData());
    }
}
