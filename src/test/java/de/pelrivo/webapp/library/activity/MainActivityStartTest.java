/*
 * Follows the activity from launch to a loaded page against the local server. The cases are a
 * first start with onboarding and the sync screen, and a later start that shows the web view at
 * once and syncs on a period. A start without network waits for a connectivity broadcast, the
 * bridge answers both good and bad requests, and documents changed on the server reach the page or
 * reload it. AppHost drives the lifecycle and the clock, and page reports the URL the web view was
 * given and loads that page's resources through the app. Each test ends its host with
 * AppHost.endLatest.
 */
package de.pelrivo.webapp.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import de.pelrivo.webapp.library.databinding.ActivityMainBinding;
import de.pelrivo.webapp.library.start.AppHost;
import de.pelrivo.webapp.library.start.CastHostShadows;
import de.pelrivo.webapp.library.start.LocalServer;
import de.pelrivo.webapp.library.start.PageWebViewShadow;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The start jobs: first and later start, start without network, the bridge, and data changed on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, CastHostShadows.ShadowCastContext.class, CastHostShadows.ShadowSessionManager.class},
        instrumentedPackages = "com.google.android.gms.cast.framework")
public class MainActivityStartTest {

    @After
    public void end() {
        AppHost.endLatest();
    }
    // The start page the web view is given once data is synced.
    private static final String MAIN_URL = "file:///app/index.html";

    @Test
    public void firstStartShowsOnboardingAndSyncScreenThenLoadsTheSyncedWebApp() throws Exception {
        AppHost host = AppHost.create();
        ActivityMainBinding b = host.binding();
        // The sync screen and its progress are checked before startAndResume, and the onboarding
        // only after it.
        assertEquals(View.VISIBLE, b.includeSync.syncScreen.getVisibility());
        assertEquals(View.VISIBLE, b.includeSync.syncProgress.getVisibility());
        host.startAndResume();
        assertEquals(View.VISIBLE, b.onboarding.getRoot().getVisibility());
        // Closing the onboarding does not hold up the sync; the page still loads afterwards.
        b.onboarding.articleGalleryCloseButton.performClick();
        assertEquals(View.GONE, b.onboarding.getRoot().getVisibility());

        // The first sync from the local server can take a while, so the load is polled for up to
        // 30 seconds.
        assertTrue(host.runUntil(() -> host.page.loadedUrl() != null, 30000));
        assertEquals(MAIN_URL, host.page.loadedUrl());
        assertTrue(SettingsHelper.getBoolean(host.activity(), "first_sync_status"));
        assertEquals(View.GONE, b.includeSync.syncScreen.getVisibility());
        assertEquals(View.VISIBLE, b.localWebview.getVisibility());
        // loadPage fetches the page's resources through the app; the first three requests must be
        // the HTML, the script and the image, in that order, judged by MIME type.
        List<String> requests = host.page.loadPage();
        assertTrue(requests.get(0), requests.get(0).startsWith("text/html"));
        assertTrue(requests.get(1), requests.get(1).startsWith("application/javascript"));
        assertTrue(requests.get(2), requests.get(2).startsWith("image/png"));
    }

    @Test
    public void laterStartShowsTheWebViewAtOnceAndSyncsPeriodically() throws Exception {
        AppHost first = AppHost.launchAndLoad(200);
        // The first host is paused, stopped and destroyed so the second launch is a later start
        // over the data the first one synced.
        first.controller.pause().stop().destroy();

        AppHost later = AppHost.launch();
        ActivityMainBinding b = later.binding();
        assertEquals(View.GONE, b.onboarding.getRoot().getVisibility());
        assertEquals(View.GONE, b.includeSync.syncScreen.getVisibility());
        assertEquals(View.VISIBLE, b.localWebview.getVisibility());
        assertEquals(MAIN_URL, later.page.loadedUrl());
        later.page.loadPage();
        // Clears the calls so far, so the polling below only matches an onSyncSuccessful from the
        // periodic sync.
        later.newJavascriptCalls();
        assertTrue("periodic sync", later.runUntil(() -> later.newJavascriptCalls().stream().anyMatch(c -> c.startsWith("AppEventBridge.onSyncSuccessful")), 15000));
    }

    @Test
    public void firstStartWithoutNetworkWaitsForTheConnection() throws Exception {
        // The network is marked disconnected before launch, so the first sync cannot begin and the
        // no-internet icon shows.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        AppHost host = AppHost.launch();
        ActivityMainBinding b = host.binding();
        host.runFor(500);
        assertEquals(View.VISIBLE, b.includeSync.noInternetIcon.getVisibility());
        assertEquals(null, host.page.loadedUrl());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast lets the waiting start go on; the page then loads within 30
        // seconds and the icon hides.
        host.activity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.runUntil(() -> MAIN_URL.equals(host.page.loadedUrl()), 30000));
        assertEquals(View.GONE, b.includeSync.noInternetIcon.getVisibility());
        assertEquals(View.VISIBLE, b.localWebview.getVisibility());
    }

    @Test
    public void bridgeRequestsAnswerThroughTheWebViewClientAndQueuedCallsReachThePageWhenReady() throws Exception {
        AppHost host = AppHost.launch();
        assertTrue(host.runUntil(() -> host.page.loadedUrl() != null, 30000));
        host.runFor(200);
        // Calls made before loadPage are held back; onAppResume reaches the page only after
        // loadPage.
        assertFalse("nothing reaches the page before it has loaded", host.newJavascriptCalls().stream().anyMatch(c -> c.contains("onAppResume")));
        host.page.loadPage();
        host.runFor(100);
        assertTrue(host.newJavascriptCalls().stream().anyMatch(c -> c.startsWith("AppEventBridge.onAppResume")));

        // Commands are a group and a name joined by a dot. An unknown command answers UNKNOWN MAIN
        // COMMAND FOUND in the raw reply and error 404 through ask. A command without a dot
        // answers the scheme message, and a null body answers a parse error.
        assertTrue(host.page.request("data.getconfig", "{\"k\":\"startpage\"}").contains("\"v\":\"news\""));
        assertTrue(host.page.request("nosuch.cmd", "{}").contains("UNKNOWN MAIN COMMAND FOUND"));
        assertEquals("404", host.page.ask("nosuch.cmd", "{}").getString("error"));
        assertTrue(host.page.request("data", "{}").contains("APPBRIDGE SCHEME MUST BE"));
        assertTrue(host.page.request("data.getconfig", null).contains("ERROR WHILE PARSING COMMAND"));
    }

    @Test
    public void documentsChangedOnTheServerReachThePageAndReloadTheBaseLayout() throws Exception {
        AppHost host = AppHost.launchAndLoad(200);
        // A random type name keeps the document new on every run, so the change cannot be one seen
        // before.
        String typ = "changed" + UUID.randomUUID().toString().substring(0, 8);
        LocalServer.putDocument("data_files", typ, "{\"typ\":\"" + typ + "\"}");
        host.newJavascriptCalls();
        // Moves the clock 33 seconds ahead before polling, so the periodic sync runs and picks up
        // the new document.
        host.advanceClock(33000);
        assertTrue(host.runUntil(() -> host.newJavascriptCalls().contains("AppEventBridge.typDataChanged({\"typ\":\"" + typ + "\"})"), 15000));

        PageWebViewShadow shadow = (PageWebViewShadow) shadowOf(host.binding().localWebview);
        int reloads = shadow.getReloadInvocations();
        // A document typed ReloadBaseLayout makes the app reload the web view instead of reporting
        // the type; the count read before it is the baseline.
        LocalServer.putDocument("data_files", "reload-" + typ, "{\"typ\":\"ReloadBaseLayout\"}");
        host.advanceClock(33000);
        assertTrue(host.runUntil(() -> shadow.getReloadInvocations() > reloads, 15000));
    }
}
