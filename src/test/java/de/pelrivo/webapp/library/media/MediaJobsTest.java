/*
 * Drives the page's media requests through the activity. These are picking a picture or video,
 * taking a picture through the camera screen and crop, recording video and audio, and uploading
 * the last used file to the local server. Permission-gated flows are granted through the host. The
 * test then reads the intent the activity started for a result, feeds a result back, and waits for
 * the callback named in the request. The picked file's path is kept in settings under
 * PREF_KEY_LAST_USED_MEDIA_FILE, and the upload test sets that key directly to choose what gets
 * sent.
 */
package de.pelrivo.webapp.library.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.yalantis.ucrop.UCrop;

import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.start.AppHost;
import de.pelrivo.webapp.library.start.CastHostShadows;
import de.pelrivo.webapp.library.start.LocalServer;
import de.pelrivo.webapp.library.start.PageWebViewShadow;
import de.pelrivo.webapp.library.start.RecorderHostShadow;
import de.pelrivo.webapp.library.start.SpeakerHostShadow;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Picking, taking and recording media for the page, and uploading the last one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, RecorderHostShadow.class, SpeakerHostShadow.class, CastHostShadows.ShadowCastContext.class, CastHostShadows.ShadowSessionManager.class},
        instrumentedPackages = "com.google.android.gms.cast.framework")
public class MediaJobsTest {

    @After
    public void end() {
        AppHost.endLatest();
    }

    // Copies a PNG from the module's resources into a new temp file, so each test has a real
    // non-empty file whose length can be compared; the relative path resolves against the working
    // directory.
    private static File picture() throws Exception {
        File file = File.createTempFile("pic", ".png");
        Files.copy(Paths.get("src/main/res/drawable/ic_close.png"), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** The screen the app opened last for a result, Android's permission screen aside. */
    private static Intent latestStartedForResult(AppHost host) {
        Intent latest = null;
        // Draining every pending started-for-result intent means a later call only sees screens
        // opened after this one; permission requests are skipped and the last remaining intent
        // wins.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(host.activity()).getNextStartedActivityForResult()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) latest = started.intent;
        }
        return latest;
    }

    private static String json(String text) {
        return JSONObject.quote(text);
    }

    @Test
    public void pickedPictureAnswersThePageAfterThePermissionAndIsRemembered() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        host.page.request("media.selectmedia", "{\"allowedmedia\":\"picture\",\"callback\":\"picked\"}");
        host.runFor(100);
        // Before the grant only the read storage request is pending; the picker opens only after
        // the grant.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(host.activity()).getLastRequestedPermission().requestedPermissions[0]);
        host.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        host.runFor(100);
        Intent picker = latestStartedForResult(host);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        File picture = picture();
        shadowOf(host.activity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The answer is matched exactly: state, type, the file URI quoted as JSON, and the file
        // size.
        String answer = "picked({\"state\":\"OK\",\"typ\":\"picture\",\"picurl\":" + json(Uri.fromFile(picture).toString()) + ",\"filesize\":" + picture.length() + "})";
        assertTrue(answer, host.pageGets(answer::equals));
        // The remembered path points to the app's copy, so its length equals that of the original.
        assertEquals("the picker's copy", picture.length(), new File(SettingsHelper.getString(host.activity(), MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, "")).length());

        // allowedmedia also takes an array; an unsupported value such as any answers error 400.
        host.page.request("media.selectmedia", "{\"allowedmedia\":[\"video\"],\"callback\":\"picked\"}");
        host.runFor(100);
        assertEquals("video/*", latestStartedForResult(host).getType());
        assertEquals("400", host.page.ask("media.selectmedia", "{\"allowedmedia\":\"any\"}").getString("error"));
    }

    @Test
    public void takenPictureShowsTheCameraScreenAndTheCropAnswersThePage() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        // Without the camera feature the request answers 415 straight away, before any permission
        // request.
        assertEquals("415", host.page.ask("media.takepicture", "{\"callback\":\"shot\"}").getString("error"));

        shadowOf(host.activity().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        host.grant(Manifest.permission.CAMERA);
        host.page.request("media.takepicture", "{\"callback\":\"shot\",\"aspectRatio\":\"4:3\"}");
        // Half a second of looper time lets the camera screen appear before it is checked.
        host.runFor(500);
        assertTrue(host.screen(), host.screen().endsWith("camera screen"));

        // Robolectric has no camera device: the capture ends in uCrop's screen, whose result comes back here
        File picture = picture();
        shadowOf(host.activity()).callOnActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(picture)));
        String answer = "shot({\"state\":\"OK\",\"picurl\":" + json(Uri.fromFile(picture).toString()) + ",\"filesize\":" + picture.length() + "})";
        assertTrue(answer, host.pageGets(answer::equals));
        // After the crop result the camera screen is removed and the web view is on top again.
        assertTrue(host.screen(), host.screen().endsWith("web view"));
        assertFalse(host.screen(), host.screen().contains("camera screen"));
    }

    @Test
    public void recordedVideoAnswersThePage() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        shadowOf(host.activity().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // an earlier picture's request is left behind; the video asks for what the capture needs and answers its own callback
        host.page.request("media.takepicture", "{\"callback\":\"shot\"}");
        host.runFor(100);
        host.grant(Manifest.permission.CAMERA);
        host.runFor(100);
        host.page.request("media.takevideo", "{\"callback\":\"filmed\"}");
        host.runFor(100);
        // Video capture also needs write storage, so the capture intent only appears after this
        // second grant.
        host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.runFor(100);
        Intent capture = latestStartedForResult(host);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        File video = picture();
        shadowOf(host.activity()).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // Only the prefix and the file size are compared, not the video URL.
        assertTrue(host.pageGets(c -> c.startsWith("filmed({\"state\":\"OK\",\"videourl\":") && c.endsWith(",\"filesize\":" + video.length() + "})")));
    }

    @Test
    public void audioRecordingPausesThePlayerAndAnswersLengthAndSizeThenPlaysBack() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        // a playback or stop before any recording does nothing, and the recording started after it still gets its file
        host.page.ask("media.stoprecordedaudio", "{}");
        host.page.ask("media.playrecordedaudio", "{}");
        host.runFor(100);
        // Stopping with no recording answers numeric error 500, and starting without the record
        // permission answers the string 403.
        assertEquals(500, host.page.ask("media.stopaudiorec", "{}").getInt("error"));
        assertEquals("403", host.page.ask("media.startaudiorec", "{}").getString("error"));
        host.grant(Manifest.permission.RECORD_AUDIO);
        // A live stream plays first, so the recording's effect on the player can be observed.
        host.page.request("player.play", "{\"url\":\"http://127.0.0.1:5984/live.wav\"}");
        assertTrue(host.runUntil(() -> Player.getInstance().isPlaying(), 10000));

        assertEquals("ok", host.page.ask("media.startaudiorec", "{}").getString("status"));
        host.runFor(100);
        // Starting a recording stops local playback: the player is neither playing nor buffering.
        assertFalse(Player.getInstance().isPlaying() || Player.getInstance().isBuffering());
        host.runFor(2000);
        JSONObject stopped = host.page.ask("media.stopaudiorec", "{}");
        assertEquals(2000, stopped.getLong("length"), 300);
        // The length is in milliseconds, about 2000 after two seconds; 96 kbit/s is 12 bytes per
        // millisecond, so the size is about 24000 bytes, with the tolerance scaled by 12 as well.
        assertEquals("96 kbit/s", stopped.getLong("length") * 12, stopped.getLong("filesize"), 300 * 12);
        host.runFor(100);
        assertTrue("the player resumes", Player.getInstance().isPlaying() || Player.getInstance().isBuffering());

        assertEquals("ok", host.page.ask("media.playrecordedaudio", "{}").getString("status"));
        host.runFor(100);
        assertFalse("the player pauses for the playback", Player.getInstance().isPlaying() || Player.getInstance().isBuffering());
        // Three seconds of clock let the playback of the roughly two-second recording end, after
        // which the player resumes.
        host.advanceClock(3000);
        host.runFor(100);
        assertTrue("and resumes when it ends", Player.getInstance().isPlaying() || Player.getInstance().isBuffering());
    }

    @Test
    public void uploadSendsTheLastMediaWithItsParametersAndReportsTheEnd() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        host.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = picture();
        SettingsHelper.set(host.activity(), MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, picture.getPath());
        // The server lists every upload it received; counting first lets the new upload be found
        // as the last entry.
        int before = new JSONArray(LocalServer.get("upload/received")).length();
        // The request names no file; the app sends the path stored as last used media, with params
        // as form fields.
        host.page.request("media.upload", "{\"url\":\"http://127.0.0.1:5984/upload\",\"params\":{\"title\":\"T\"},\"callback\":\"sent\"}");
        assertTrue(host.pageGets(c -> c.startsWith("sent(") && c.contains("READY")));
        JSONArray received = new JSONArray(LocalServer.get("upload/received"));
        assertEquals(before + 1, received.length());
        JSONObject upload = received.getJSONObject(received.length() - 1);
        assertEquals("T", upload.getJSONObject("fields").getString("title"));
        assertEquals(picture.length(), upload.getJSONArray("files").getJSONObject(0).getLong("size"));

        // A failing server and a URL without a scheme both answer their callback with ERROR.
        host.page.request("media.upload", "{\"url\":\"http://127.0.0.1:5984/upload/fail\",\"callback\":\"failed\"}");
        assertTrue(host.pageGets(c -> c.startsWith("failed(") && c.contains("ERROR")));
        host.page.request("media.upload", "{\"url\":\"127.0.0.1:5984/upload\",\"callback\":\"unsent\"}");
        assertTrue("an upload that cannot start answers too", host.pageGets(c -> c.startsWith("unsent(") && c.contains("ERROR")));
    }
}
