/*
 * Checks how the app passes outside events and non-player page requests on to the page. These
 * cover push subscriptions, config and notifications; the consent dialogs and their switch of
 * Firebase analytics collection; downloads kept as records in the local data store; the channel
 * list the application object offers the car interface; volume, power saving and network changes;
 * and deep links with the Back key. Each test launches the app through AppHost and sends bridge
 * requests with page.request or page.ask. It then waits with pageGets, or scans
 * newJavascriptCalls, for the calls the app makes into the page. Download tests read records back
 * from DocumentStoreManager's local store to find a download's file path.
 */
package de.pelrivo.webapp.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.NotificationType;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.player.notification.MediaNotification;
import de.pelrivo.webapp.library.start.AppHost;
import de.pelrivo.webapp.library.start.CastHostShadows;
import de.pelrivo.webapp.library.start.FirebaseHostShadow;
import de.pelrivo.webapp.library.start.PageWebViewShadow;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Push, consent, downloads, the car's channel list and the back key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, CastHostShadows.ShadowCastContext.class, CastHostShadows.ShadowSessionManager.class},
        instrumentedPackages = "com.google.android.gms.cast.framework")
public class AppEventsJobsTest {

    @After
    public void end() {
        AppHost.endLatest();
    }

    @Test
    public void pushSubscriptionsConfigurationAndNotificationsReachThePage() throws Exception {
        AppHost host = AppHost.launchAndLoad(500);
        host.page.request("push.subscribe", "{\"channel\":\"news\"}");
        // hassubscribed answers with an integer result: 1 after subscribe here, 0 after the
        // unsubscribe at the end of the test.
        assertEquals(1, host.page.ask("push.hassubscribed", "{\"channel\":\"news\"}").getInt("result"));
        // setconfig takes a key k and a value v; the change is pushed to the page as
        // onConfigChanged and then read back two ways below.
        host.page.request("push.setconfig", "{\"k\":\"pk\",\"v\":\"key-2\"}");
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.onConfigChanged({\"pk\":\"key-2\"})")));
        // The same value shows up under pushKey in system.getinit and under its own key in
        // push.getconfig.
        assertEquals("key-2", host.page.ask("system.getinit", "{}").getString("pushKey"));
        assertEquals("key-2", host.page.ask("push.getconfig", "{\"k\":\"pk\"}").getString("pk"));

        // A notification delivered while the app runs reaches the page marked opened false, in
        // contrast to the tapped one below.
        BreakingPush.getInstance().deliverNotification(NotificationType.PUSH, "ref-1", "{\"title\":\"Hello\"}");
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.pushNotification") && c.contains("\"opened\":false")));

        // A tapped notification comes back as a VIEW intent on the scheme built from the push app
        // id string, with the payload extra; the page sees it with opened true.
        Intent tapped = new Intent(Intent.ACTION_VIEW, Uri.parse(host.activity().getString(R.string.breaking_push_app_id) + "://open"));
        tapped.putExtra("payload", "{\"title\":\"Tapped\"}");
        host.open(tapped);
        host.runFor(500);
        List<String> calls = host.newJavascriptCalls();
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("AppEventBridge.pushNotification") && c.contains("Tapped") && c.contains("\"opened\":true")));
        host.page.request("push.unsubscribe", "{\"channel\":\"news\"}");
        assertEquals(0, host.page.ask("push.hassubscribed", "{\"channel\":\"news\"}").getInt("result"));
    }

    @Test
    @Config(shadows = FirebaseHostShadow.class, instrumentedPackages = "com.google.firebase.analytics")
    public void consentChoiceIsStoredSwitchesFirebaseAndTheSecondLayerChangesIt() throws Exception {
        // Reset to null first, so the FALSE and TRUE checked later can only have been set during
        // this launch.
        FirebaseHostShadow.collectionEnabled = null;
        AppHost host = AppHost.launchAndLoad(500);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.runFor(200);
        // The refusal is stored per vendor in the local data store and read back here under the
        // vendor's key.
        Map<String, Object> stored = de.pelrivo.usercentrics.UserCentricsManager.getInstance().getUserConsentForVendors(DocumentStoreManager.getLocalDataStore());
        assertEquals(false, stored.get("usercentrix_consent_755"));
        assertEquals(Boolean.FALSE, FirebaseHostShadow.collectionEnabled);
        // The page gets consent as a string, 0 for refused and 1 for accepted. An id with no
        // stored vendor answers with an error, and a request without an id answers with the TC
        // string.
        assertEquals("0", host.page.ask("analytics.getusercentrixconsent", "{\"id\":755}").getString("consent"));
        assertTrue("an unknown vendor is an error", host.page.ask("analytics.getusercentrixconsent", "{\"id\":1}").has("error"));
        assertTrue("the TC string", host.page.ask("analytics.getusercentrixconsent", "{}").getString("consent").length() > 0);

        // openusercentrics shows the second layer; accepting there turns collection on and changes
        // the stored answer to 1.
        host.page.request("system.openusercentrics", "{}");
        host.runFor(200);
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(second.isShowing());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runFor(200);
        assertEquals(Boolean.TRUE, FirebaseHostShadow.collectionEnabled);
        assertEquals("1", host.page.ask("analytics.getusercentrixconsent", "{\"id\":755}").getString("consent"));
    }

    @Test
    public void downloadIsRecordedAndReportsProgressAndTheEndToItsCallback() throws Exception {
        AppHost host = AppHost.launchAndLoad(500);
        // Each download names its own callback; the app calls dl with the downloadID and a state,
        // first PROGRESS and then READY.
        host.page.request("download.downloadfile", "{\"url\":\"http://127.0.0.1:5984/static/tone.wav\",\"downloadID\":\"ep-1\",\"name\":\"tone.wav\",\"callback\":\"dl\"}");
        assertTrue(host.pageGets(c -> c.startsWith("dl({\"downloadID\":\"ep-1\",\"state\":\"PROGRESS\"")));
        // The record is stored under the download id, typed local_downloads, and holds the
        // filePath that is checked once the download is ready.
        Map<String, Object> record = DocumentStoreManager.getLocalDataStore().getConfig("ep-1").get(0);
        assertEquals("local_downloads", record.get("typ"));

        // runDownloads lets the queued transfer complete, after which READY is sent and the file
        // at filePath is non-empty.
        host.runDownloads();
        assertTrue(host.pageGets(c -> c.startsWith("dl({\"downloadID\":\"ep-1\",\"state\":\"READY\"")));
        assertTrue(new java.io.File((String) record.get("filePath")).length() > 0);
    }

    @Test
    public void downloadListCancelDeleteAndPlayFollowTheRecords() throws Exception {
        AppHost host = AppHost.launchAndLoad(500);
        // The storage permission starts denied; after the request and the grant through the host,
        // haspermission answers granted.
        assertEquals("denied", host.page.ask("download.haspermission", "{}").getString("result"));
        host.page.request("download.requestpermission", "{}");
        host.runFor(100);
        host.grant(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("granted", host.page.ask("download.haspermission", "{}").getString("result"));

        String file = "{\"url\":\"http://127.0.0.1:5984/static/tone.wav\",\"callback\":\"dl\",\"downloadID\":";
        // Two downloads share the URL and callback, built by appending each id and name to the
        // common prefix in file.
        host.page.request("download.downloadfilelist", "{\"fileList\":[" + file + "\"ep-2\",\"name\":\"two.wav\"}," + file + "\"ep-3\",\"name\":\"three.wav\"}]}");
        assertTrue(host.pageGets(c -> c.startsWith("dl({\"downloadID\":\"ep-3\",\"state\":\"PROGRESS\"")));
        // While still in progress a download does not count as downloaded, so isdownloaded answers
        // error 404.
        assertEquals("404", host.page.ask("download.isdownloaded", "{\"downloadID\":\"ep-3\"}").getString("error"));
        host.page.request("download.canceldownload", "{\"downloadID\":\"ep-2\"}");
        // The cancel answer is matched with equals, so it must carry the id and CANCELLED and
        // nothing else.
        assertTrue(host.pageGets(c -> c.equals("dl({\"downloadID\":\"ep-2\",\"state\":\"CANCELLED\"})")));
        host.runDownloads();
        assertTrue(host.pageGets(c -> c.equals("dl({\"downloadID\":\"ep-3\",\"state\":\"READY\"})")));
        // Once READY, the raw isdownloaded reply is an empty object.
        assertEquals("{}", host.page.request("download.isdownloaded", "{\"downloadID\":\"ep-3\"}"));

        // the player plays the downloaded file by its id
        host.page.request("player.play", "{\"downloadID\":\"ep-3\"}");
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.playerChangedState({\"state\":\"PLAYING\"") && c.contains("\"length\":20")));
        host.page.request("player.stop", "{}");

        // The path is read before deleting, since the record goes with it; afterwards the file is
        // gone and a second delete of the same id answers 404.
        String path = (String) DocumentStoreManager.getLocalDataStore().getConfig("ep-3").get(0).get("filePath");
        host.page.request("download.deletefilelist", "{\"downloadIDList\":[\"ep-3\"]}");
        assertEquals("404", host.page.ask("download.isdownloaded", "{\"downloadID\":\"ep-3\"}").getString("error"));
        assertTrue(!new java.io.File(path).exists());
        assertEquals("404", host.page.ask("download.deletefile", "{\"downloadID\":\"ep-3\"}").getString("error"));
    }

    @Test
    public void androidAutoListsTheChannelOfTheSyncedStreamDocument() throws Exception {
        AppHost host = AppHost.launchAndLoad(500);
        // The application object implements the car interface; its channel list comes from the
        // synced stream document, which holds one channel here.
        KonsoleAutoInterface auto = (KonsoleAutoInterface) host.activity().getApplication();
        List<ChannelModel> channels = auto.getStreamChannels(host.activity());
        assertEquals(1, channels.size());
        assertEquals("http://127.0.0.1:5984/static/tone.wav", channels.get(0).streamUrl);
        assertEquals("main", channels.get(0).channelKey);
        // The channelKey entry of the map comes back as the query parameter c of the song info
        // URL.
        String songInfo = auto.getSongInfoURLWithQueryParams(host.activity(), java.util.Collections.singletonMap("channelKey", "main"));
        assertEquals("http://127.0.0.1:5984/songinfo?c=main", songInfo);
    }

    @Test
    public void volumeNetworkAndSaverChangesReachThePage() throws Exception {
        AppHost host = AppHost.launchAndLoad(500);
        AudioManager audio = (AudioManager) host.activity().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The change is announced on the system settings URI, and the app answers it with
        // streamVolumeChanged.
        host.activity().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.streamVolumeChanged")));

        host.activity().sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.batteryAndDataSaverStatusChanged")));

        ConnectivityManager connectivity = (ConnectivityManager) host.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to connected Wi-Fi before the broadcast, so the status the app
        // reports is wifi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.activity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.networkStatusChanged({\"status\":\"wifi\"})")));
    }

    @Test
    public void deepLinksResumeAndBackReachThePage() throws Exception {
        AppHost host = AppHost.launchAndLoad(500);
        // A link on an unknown scheme reaches the page as deeplinkReceived with the link
        // JSON-escaped, slashes included, and the activity also reports onAppResume.
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("otherapp://item/7")));
        host.runFor(500);
        List<String> calls = host.newJavascriptCalls();
        assertTrue(calls.toString(), calls.contains("AppEventBridge.deeplinkReceived({\"deeplink\":\"otherapp:\\/\\/item\\/7\"})"));
        assertTrue(calls.contains("AppEventBridge.onAppResume({})"));

        // The notification's OPEN_PLAYER action makes the app call openFullscreenPlayer in the
        // page.
        host.open(new Intent(MediaNotification.OPEN_PLAYER));
        host.runFor(500);
        assertTrue(host.newJavascriptCalls().contains("openFullscreenPlayer()"));

        // With no in-app browser open and no web history, Back is passed to the page as
        // onbackpressed.
        host.activity().onBackPressed();
        assertTrue(host.pageGets(c -> c.startsWith("AppEventBridge.onbackpressed")));

        // with the in-app browser open, Back closes it; on another page of the app, Back goes back in the web view
        host.page.request("system.openappbrowser", "{\"url\":\"http://127.0.0.1:5984/echo\",\"showClose\":true}");
        host.runFor(100);
        host.activity().onBackPressed();
        // With the in-app browser open, Back hides the browser's view instead of going to the
        // page.
        assertEquals(android.view.View.GONE, host.binding().appBrowser.getRoot().getVisibility());
        android.webkit.WebView page = host.binding().localWebview;
        page.loadUrl("file:///app/other.html");
        // The two history entries give the web view a page to go back to, so the next Back calls
        // goBack once.
        shadowOf(page).pushEntryToHistory("file:///app/index.html");
        shadowOf(page).pushEntryToHistory("file:///app/other.html");
        host.activity().onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
    }
}
