/*
 * Robolectric tests that drive the app's media browser service the way a car does. connect
 * launches the app host, and CarHost binds the service and collects the root's children and a
 * controller. The tests then press transport controls and poll the controller's playback state
 * through host.runUntil. The shadows replace the web view, speaker, media session and cast
 * classes, and instrumentedPackages lets Robolectric apply the cast shadows to that library's
 * classes. Streams and song info come from LocalServer.
 */
package com.pelrivo.automotiveutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.eltarel.gayfm.R;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;

import de.pelrivo.webapp.library.start.AppHost;
import de.pelrivo.webapp.library.start.CarHost;
import de.pelrivo.webapp.library.start.CastHostShadows;
import de.pelrivo.webapp.library.start.DeviceHost;
import de.pelrivo.webapp.library.start.LocalServer;
import de.pelrivo.webapp.library.start.MediaSessionHostShadows;
import de.pelrivo.webapp.library.start.PageWebViewShadow;
import de.pelrivo.webapp.library.start.SpeakerHostShadow;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Android Auto: the car, played by a media browser client, browses and plays the channels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, SpeakerHostShadow.class, MediaSessionHostShadows.HostSession.class, MediaSessionHostShadows.HostController.class,
        MediaSessionHostShadows.HostTransportControls.class, CastHostShadows.ShadowCastContext.class, CastHostShadows.ShadowSessionManager.class},
        instrumentedPackages = "com.google.android.gms.cast.framework")
public class CarJobsTest {

    @After
    public void end() {
        // Ends the most recent host so the next test launches its own.
        AppHost.endLatest();
    }

    private AppHost host;
    private Application app;
    private ServiceController<KonsoleAutoService> service;
    // JUnit creates a new test instance for each test method, so this list starts empty and
    // connect fills it.
    private final List<MediaBrowserCompat.MediaItem> channels = new ArrayList<>();
    private MediaControllerCompat controller;

    /** The car binds the app's media browser service, connects and loads the root's children. */
    private void connect() throws Exception {
        host = AppHost.launchAndLoad(100);
        app = RuntimeEnvironment.getApplication();
        CarHost car = CarHost.connect(host);
        assertNotNull(car);
        service = car.service;
        channels.addAll(car.channels);
        // The app offers exactly one channel, and it must be playable rather than a browsable
        // folder.
        assertEquals(1, channels.size());
        assertTrue(channels.get(0).isPlayable());
        // The icon uri is the default cover string resource, parsed as a uri.
        assertEquals("its icon", Uri.parse(app.getString(R.string.cast_default_cover)), channels.get(0).getDescription().getIconUri());
        controller = car.controller;
    }

    @Test
    public void theCarBrowsesAndPlaysTheChannels() throws Exception {
        connect();
        controller.getTransportControls().playFromMediaId(channels.get(0).getMediaId(), null);
        assertTrue(host.runUntil(() -> state(controller) == PlaybackStateCompat.STATE_PLAYING, 10000));
        assertEquals(channels.get(0).getDescription().getTitle().toString(), controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // then the song info polled from the server
        assertTrue(host.runUntil(() -> controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE).startsWith("Song on "), 10000));

        // the car's seek buttons move the service's player by the configured 30 s
        com.google.android.exoplayer2.Player player = ReflectionHelpers.getField(service.get(), "player");
        // Lets playback move on before the position the seek starts from is read.
        host.runFor(1000);
        long before = player.getCurrentPosition();
        controller.getTransportControls().fastForward();
        host.runFor(100);
        // The expected position is before+30000, capped at the duration, with 1500 of slack for
        // playback moving on. From 2000 in a 600000 stream it expects 32000; near the end it
        // expects the duration.
        assertEquals("30 s on, at most to the end", Math.min(before + 30000, player.getDuration()), player.getCurrentPosition(), 1500);
        long forwarded = player.getCurrentPosition();
        controller.getTransportControls().rewind();
        host.runFor(100);
        // Floored at 0: from 32000 it expects 2000, and from 20000 it expects 0.
        assertEquals("30 s back, at least to the start", Math.max(forwarded - 30000, 0), player.getCurrentPosition(), 1500);

        controller.getTransportControls().pause();
        assertTrue(host.runUntil(() -> state(controller) == PlaybackStateCompat.STATE_PAUSED, 5000));
        controller.getTransportControls().play();
        assertTrue(host.runUntil(() -> state(controller) == PlaybackStateCompat.STATE_PLAYING, 5000));
        controller.getTransportControls().skipToNext();
        // With only one channel, the check is just that playback keeps going.
        assertTrue("one channel: next wraps to it", host.runUntil(() -> state(controller) == PlaybackStateCompat.STATE_PLAYING, 5000));
        controller.getTransportControls().stop();
        // Either STOPPED or PAUSED is accepted as the result of stop.
        assertTrue(host.runUntil(() -> state(controller) == PlaybackStateCompat.STATE_STOPPED || state(controller) == PlaybackStateCompat.STATE_PAUSED, 5000));

        // Searching by the channel's title must find the channel and start it again.
        controller.getTransportControls().playFromSearch(channels.get(0).getDescription().getTitle().toString(), null);
        assertTrue(host.runUntil(() -> state(controller) == PlaybackStateCompat.STATE_PLAYING, 10000));
    }

    @Test
    public void aStreamErrorShowsAndPlaybackRetriesWhenTheNetworkReturns() throws Exception {
        connect();
        controller.getTransportControls().playFromMediaId(channels.get(0).getMediaId(), null);
        assertTrue(host.runUntil(() -> state(controller) == PlaybackStateCompat.STATE_PLAYING, 10000));
        host.runFor(3000);
        try {
            // the network goes while the car plays; the car then seeks back, which needs the stream again
            LocalServer.post("streams/down", "{\"down\":true}");
            // Both the server's stream and the device's network are cut.
            DeviceHost.network("none");
            host.runFor(100);
            controller.getTransportControls().seekTo(1000);
            // the app's 20 retries, 3 s apart, fail before the session shows the error
            host.advanceUntil(() -> state(controller) == PlaybackStateCompat.STATE_ERROR, 120);
            // The state is asserted again here because the result of advanceUntil isn't checked.
            assertEquals(PlaybackStateCompat.STATE_ERROR, state(controller));
            // The error text joins the playback error string and the no-internet string with a
            // newline.
            assertEquals(app.getString(R.string.playback_error_message) + "\n" + app.getString(R.string.no_internet_message),
                    controller.getPlaybackState().getErrorMessage().toString());

            LocalServer.post("streams/down", "{\"down\":false}");
            DeviceHost.network("cellular");
            // Restoring the stream and the network must let playback resume without another play
            // command.
            assertTrue(host.runUntil(() -> state(controller) == PlaybackStateCompat.STATE_PLAYING, 10000));
            com.google.android.exoplayer2.Player player = ReflectionHelpers.getField(service.get(), "player");
            // The position is at least the 1000 the seek asked for, so playback didn't restart
            // from 0.
            assertTrue("plays on from where the error stopped it", player.getCurrentPosition() >= 1000);
        } finally {
            // Runs even when an assert fails, so later tests find the stream up.
            LocalServer.post("streams/down", "{\"down\":false}");
        }
    }

    private static int state(MediaControllerCompat controller) {
        // Returns -1 when the session hasn't published a state yet. -1 matches no
        // PlaybackStateCompat state, so the waits keep polling.
        return controller.getPlaybackState() == null ? -1 : controller.getPlaybackState().getState();
    }
}
