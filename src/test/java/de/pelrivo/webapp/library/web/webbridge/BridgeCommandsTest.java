/*
 * Calls bridge commands by name with JSON arguments through the page of an AppHost and checks
 * their answers. ask gives the reply as a JSONObject and request as a raw string. Errors come back
 * in an error field, with 400 for missing or bad arguments and 404 for absent data. Side effects
 * are read from Robolectric shadows (started intents, the latest dialog, the in-app browser's
 * WebView, logs) and from host.newJavascriptCalls. That call returns the callbacks sent to the
 * page since it was last read. Each test launches its own host, and documents set through
 * localdata outlive a relaunch.
 */
package de.pelrivo.webapp.library.web.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import de.pelrivo.webapp.library.start.AppHost;
import de.pelrivo.webapp.library.start.CastHostShadows;
import de.pelrivo.webapp.library.start.FirebaseHostShadow;
import de.pelrivo.webapp.library.start.PageHost;
import de.pelrivo.webapp.library.start.PageWebViewShadow;
import de.pelrivo.webapp.library.web.appbrowser.AppBrowserJSInterface;
import de.pelrivo.webapp.library.web.appbrowser.UsercentricsJSInterface;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The bridge jobs on the page's side: synced data, local data, system, analytics and the placeholder commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, CastHostShadows.ShadowCastContext.class, CastHostShadows.ShadowSessionManager.class},
        instrumentedPackages = "com.google.android.gms.cast.framework")
public class BridgeCommandsTest {

    @After
    public void end() {
        AppHost.endLatest();
    }

    @Test
    public void dataCommandsReadTheSyncedStore() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        // The docs are sorted on pos descending, then skip 1 and limit 1 leave just the second of
        // them, expected to be news-2.
        JSONObject page = host.page.ask("data.getdata", "{\"typ\":\"news\",\"skip\":1,\"limit\":1,\"sort\":[{\"pos\":\"desc\"}]}");
        assertEquals(1, page.getJSONArray("data").length());
        assertEquals("news-2", page.getJSONArray("data").getJSONObject(0).getString("id"));
        // qry filters on field values instead of the typ shortcut.
        assertEquals("Local Radio", host.page.ask("data.getdata", "{\"qry\":{\"typ\":\"stream\"}}").getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals("Second news", host.page.ask("data.getdoc", "{\"id\":\"news-2\"}").getString("title"));
        assertEquals(2, host.page.ask("data.getdocs", "{\"id\":[\"news-1\",\"news-3\"]}").getJSONArray("data").length());
        // A config entry is looked up by its key k and returns its value in v.
        assertEquals("news", host.page.ask("data.getconfig", "{\"k\":\"startpage\"}").getString("v"));

        // Unknown ids and keys give 404, and so does getdata with neither typ nor qry; only
        // getconfig without k gives 400.
        assertEquals("404", host.page.ask("data.getdoc", "{\"id\":\"nosuch\"}").getString("error"));
        assertEquals("404", host.page.ask("data.getconfig", "{\"k\":\"nosuch\"}").getString("error"));
        assertEquals("400", host.page.ask("data.getconfig", "{}").getString("error"));
        assertEquals("404", host.page.ask("data.getdata", "{}").getString("error"));
    }

    @Test
    public void localDataIsKeptAcrossARestartAndConfigEntriesAreReplaced() throws Exception {
        AppHost first = AppHost.launchAndLoad(100);
        // setdoc answers with the stored document's id in doc_id.
        assertEquals("fav-1", first.page.ask("localdata.setdoc", "{\"id\":\"fav-1\",\"typ\":\"fav\",\"title\":\"One\"}").getString("doc_id"));
        // Setting the same key twice must replace the entry; the relaunch below checks that only
        // one remains.
        first.page.ask("localdata.setconfig", "{\"k\":\"theme\",\"v\":\"dark\"}");
        first.page.ask("localdata.setconfig", "{\"k\":\"theme\",\"v\":\"light\"}");
        // A document without an id is refused with 400.
        assertEquals("400", first.page.ask("localdata.setdoc", "{\"typ\":\"fav\"}").getString("error"));
        assertEquals("a config entry needs its key", "400", first.page.ask("localdata.setconfig", "{\"v\":\"dark\"}").getString("error"));
        // The first activity is fully ended before the second launch, so what follows must have
        // been kept across the restart.
        first.controller.pause().stop().destroy();

        AppHost later = AppHost.launchAndLoad(100);
        assertEquals("One", later.page.ask("localdata.getdoc", "{\"id\":\"fav-1\"}").getString("title"));
        // Config entries can be queried as local data by their k field; exactly one match proves
        // the second setconfig replaced the first.
        assertEquals(1, later.page.ask("localdata.getdata", "{\"qry\":{\"k\":\"theme\"}}").getJSONArray("data").length());
        assertEquals("light", later.page.ask("localdata.getconfig", "{\"k\":\"theme\"}").getString("v"));
        // Deleting the document and the config entry makes both lookups answer 404.
        later.page.ask("localdata.deldoc", "{\"id\":\"fav-1\"}");
        assertEquals("404", later.page.ask("localdata.getdoc", "{\"id\":\"fav-1\"}").getString("error"));
        later.page.ask("localdata.delconfig", "{\"k\":\"theme\"}");
        assertEquals("404", later.page.ask("localdata.getconfig", "{\"k\":\"theme\"}").getString("error"));
    }

    @Test
    public void systemCommandsAnswerFromTheAppAndTheLocalServer() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        // getinit reports the app version and a non-empty push key.
        JSONObject init = host.page.ask("system.getinit", "{}");
        assertEquals("31", init.getString("appVer"));
        assertTrue(init.getString("pushKey").length() > 0);

        // The payload argument is itself a JSON string of claims, and the signed token comes back
        // in the answer's payload field.
        String jwt = host.page.ask("system.createjwt", "{\"payload\":\"{\\\"sub\\\":\\\"42\\\"}\"}").getString("payload");
        String key = host.activity().getString(com.eltarel.gayfm.R.string.jwt_key);
        // The token is verified with an HMAC key built from the app's jwt_key string in UTF-8;
        // parsing throws unless the signature matches, and the subject must be 42.
        assertEquals("42", Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(key.getBytes(StandardCharsets.UTF_8))).build()
                .parseClaimsJws(jwt).getBody().getSubject());

        JSONObject get = host.page.ask("system.sendcustomget", "{\"url\":\"http://127.0.0.1:5984/echo?a=1\"}");
        // The local server's echo endpoint returns the request as JSON, so a=1 from the URL shows
        // up under query.
        assertEquals("1", new JSONObject(get.getString("content")).getJSONObject("query").getString("a"));
        host.page.ask("system.sendcustompost", "{\"url\":\"http://127.0.0.1:5984/echo\",\"body\":\"x=1\",\"callback\":\"cb\"}");
        // The POST answer arrives later through the named callback; the test waits for a cb( call
        // whose echoed text contains POST.
        assertTrue(host.runUntil(() -> host.newJavascriptCalls().stream().anyMatch(c -> c.startsWith("cb(") && c.contains("POST")), 10000));

        host.page.ask("system.showdialog", "{\"title\":\"T\",\"text\":\"Q?\",\"btn\":[\"Yes\",\"No\"],\"callback\":\"answered\"}");
        host.runFor(100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // No, the second button, sits on the negative button, and clicking it must pass its index
        // 1 to answered.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.runFor(100);
        List<String> calls = host.newJavascriptCalls();
        assertTrue(calls.toString(), calls.contains("answered({\"btn\":1})"));

        host.page.ask("system.openbrowser", "{\"url\":\"http://127.0.0.1:5984/static/privacy.html\"}");
        host.runFor(100);
        // openbrowser hands the URL to an external ACTION_VIEW intent, not to the in-app browser.
        Intent browser = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:5984/static/privacy.html", browser.getDataString());
    }

    @Test
    public void analyticsCommandsKeepDoNotTrackAndReadTheStoredVendorConsent() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        // The do-not-track flag reads back as it was last set, true and then false.
        host.page.ask("analytics.setdonottrack", "{\"v\":true}");
        assertTrue(host.page.ask("analytics.getdonottrack", "{}").getBoolean("result"));
        host.page.ask("analytics.setdonottrack", "{\"v\":false}");
        assertEquals(false, host.page.ask("analytics.getdonottrack", "{}").getBoolean("result"));
        // ivwviewappeared with only a category is refused with 400.
        assertEquals("400", host.page.ask("analytics.ivwviewappeared", "{\"category\":\"c\"}").getString("error"));

        // Vendor 755 has no stored consent yet and answers 404; the positive button of the latest
        // dialog then gives consent, so it answers 1.
        assertEquals("404", host.page.ask("analytics.getusercentrixconsent", "{\"id\":755}").getString("error"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(100);
        assertEquals("1", host.page.ask("analytics.getusercentrixconsent", "{\"id\":755}").getString("consent"));
        assertTrue("a TCF v2 TC string", host.page.ask("analytics.getusercentrixconsent", "{}").getString("consent").startsWith("C"));
    }

    @Test
    public void inAppBrowserOpensWithThePagesSettingsAndTellsThePage() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        // Besides the URL, header, user agent and toolbar buttons, three callbacks are named:
        // urlChangedCallback for followed links, and callback and appBrowserClosedCallback, both
        // called on close in that order.
        host.page.ask("system.openappbrowser", "{\"url\":\"http://127.0.0.1:5984/echo\",\"customHeader\":{\"X-Token\":\"t1\"},\"useragent\":\"PageUA\","
                + "\"showNavi\":true,\"showRefresh\":true,\"showShare\":true,\"showClose\":true,\"openLinksExtern\":false,"
                + "\"callback\":\"done\",\"urlChangedCallback\":\"changed\",\"appBrowserClosedCallback\":\"closed\"}");
        host.runFor(100);
        WebView browser = host.binding().appBrowser.webAltWebview;
        // screen() describes the visible layers; the in-app browser must be the top one, over the
        // main web view.
        assertTrue(host.screen(), host.screen().endsWith("in-app browser under web view"));
        assertEquals("http://127.0.0.1:5984/echo", shadowOf(browser).getLastLoadedUrl());
        assertEquals("t1", shadowOf(browser).getLastAdditionalHttpHeaders().get("X-Token"));
        assertEquals("PageUA", browser.getSettings().getUserAgentString());
        // The browser's ucMobileSdk interface must hand out non-empty user session data.
        assertTrue(((UsercentricsJSInterface) shadowOf(browser).getJavascriptInterface("ucMobileSdk")).getUserSessionData().length() > 0);

        // a link followed in the browser: the engine asks the client, which tells the page and keeps the link in the browser
        assertFalse(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, new PageHost.Request("http://127.0.0.1:5984/echo?p=2", "GET", true)));
        // The client returned false, so the WebView keeps the link, and its URL goes to
        // urlChangedCallback. The two history entries then give back and forward something to act
        // on, and each toolbar press must reach the WebView once.
        shadowOf(browser).pushEntryToHistory("http://127.0.0.1:5984/echo");
        shadowOf(browser).pushEntryToHistory("http://127.0.0.1:5984/echo?p=2");
        host.binding().appBrowser.webAltBack.performClick();
        host.binding().appBrowser.webAltForward.performClick();
        host.binding().appBrowser.webAltRefresh.performClick();
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertEquals(1, shadowOf(browser).getGoForwardInvocations());
        assertEquals(1, shadowOf(browser).getReloadInvocations());
        host.binding().appBrowser.webAltShare.performClick();
        Intent chooser = shadowOf(host.activity()).getNextStartedActivity();
        // Share opens a chooser around a send intent whose text is the start URL, the last one
        // loaded, not the followed link.
        assertEquals("http://127.0.0.1:5984/echo", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        host.binding().appBrowser.webAltClose.performClick();
        host.runFor(100);
        assertEquals(View.GONE, host.binding().appBrowser.getRoot().getVisibility());
        // The calls come in order: the followed link, with its slashes escaped by JSON encoding,
        // then callback, then appBrowserClosedCallback.
        assertEquals(Arrays.asList("changed(\"http:\\/\\/127.0.0.1:5984\\/echo?p=2\")", "done()", "closed()"), host.newJavascriptCalls());

        // the page in the browser closes it through its own interface; closeappbrowser closes it from the app's page
        host.page.ask("system.openappbrowser", "{\"url\":\"http://127.0.0.1:5984/echo\",\"appBrowserClosedCallback\":\"closed\"}");
        host.runFor(100);
        ((AppBrowserJSInterface) shadowOf(browser).getJavascriptInterface("KonsoleWebview")).konsoleWebviewClose("{\"ok\":1}");
        // konsoleWebviewClose passes its argument on to the closed callback unchanged.
        host.runFor(100);
        assertEquals(View.GONE, host.binding().appBrowser.getRoot().getVisibility());
        assertEquals(Arrays.asList("closed({\"ok\":1})"), host.newJavascriptCalls());
        host.page.ask("system.openappbrowser", "{\"url\":\"http://127.0.0.1:5984/echo\"}");
        host.runFor(100);
        host.page.ask("system.closeappbrowser", "{}");
        host.runFor(100);
        // closeappbrowser loads about:blank into the WebView and hides the browser.
        assertEquals("about:blank", shadowOf(browser).getLastLoadedUrl());
        assertEquals(View.GONE, host.binding().appBrowser.getRoot().getVisibility());
        // A call without url is refused with 400.
        assertEquals("400", host.page.ask("system.openappbrowser", "{\"title\":\"no url\"}").getString("error"));
    }

    @Test
    public void systemCommandsHandOnToAndroid() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        // Robolectric's default mobile network is reported as cellular.
        assertEquals("cellular", host.page.ask("system.getnetworkstatus", "{}").getString("status"));
        assertEquals("light", host.page.ask("system.getsystemtheme", "{}").getString("theme"));
        assertFalse(host.page.ask("system.getbatteryanddatasaversettings", "{}").getBoolean("DataSaver"));
        // An empty clipboard gives the error NO_TEXT rather than a numeric code.
        assertEquals("NO_TEXT", host.page.ask("system.readfromclipboard", "{}").getString("error"));
        host.page.ask("system.savetoclipboard", "{\"text\":\"hello\"}");
        assertEquals("hello", host.page.ask("system.readfromclipboard", "{}").getString("text"));
        // savetoclipboard without text is refused with 400.
        assertEquals("400", host.page.ask("system.savetoclipboard", "{}").getString("error"));

        host.page.ask("system.sharesheet", "{\"title\":\"T\",\"text\":\"Look\",\"url\":\"http://127.0.0.1:5984/static/privacy.html\"}");
        host.runFor(100);
        Intent send = shadowOf(host.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text joins title, text and url with a blank line between each.
        assertEquals("T\n\nLook\n\nhttp://127.0.0.1:5984/static/privacy.html", send.getStringExtra(Intent.EXTRA_TEXT));
        host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.page.ask("system.sharesheet", "{\"audio\":\"http://127.0.0.1:5984/static/tone.wav\"}");
        host.runFor(100);
        assertEquals("audio/*", shadowOf(host.activity()).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        host.page.ask("system.sharesheet", "{\"audio\":\"http://127.0.0.1:5984/static/missing.wav\"}");
        host.runFor(100);
        assertNull("an audio that cannot be fetched is not shared", shadowOf(host.activity()).getNextStartedActivity());

        // The onboarding view is closed first with its own button, so the VISIBLE check proves
        // that opennativeview opened it again.
        host.binding().onboarding.articleGalleryCloseButton.performClick();
        host.page.ask("system.opennativeview", "{\"name\":\"onboarding\"}");
        host.runFor(100);
        assertEquals(View.VISIBLE, host.binding().onboarding.getRoot().getVisibility());
        // closekeyboard answers with the action it took.
        assertEquals("close_keyboard", host.page.ask("system.closekeyboard", "{\"closeKeyboard\":\"1\"}").getString("action"));

        host.page.ask("system.openappsettings", "{}");
        host.runFor(100);
        assertEquals("Robolectric resolves no app details screen", Settings.ACTION_SETTINGS, shadowOf(host.activity()).getNextStartedActivity().getAction());
        host.page.ask("system.sendstorereview", "{}");
        host.runFor(500);
        assertTrue("Play Core's review flow is asked for and fails without the Play Store", ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.startsWith("Problem requesting ReviewInfo")));
        host.page.ask("system.exit", "{}");
        host.runFor(100);
        // exit finishes the activity.
        assertTrue(host.activity().isFinishing());
    }

    @Test
    @Config(shadows = FirebaseHostShadow.class, instrumentedPackages = "com.google.firebase.analytics")
    public void analyticsEventsReachTheAppsModules() throws Exception {
        // FirebaseHostShadow records each logged event as a name and Bundle pair; clearing EVENTS
        // after launch drops the events logged at start-up.
        AppHost host = AppHost.launchAndLoad(100);
        FirebaseHostShadow.EVENTS.clear();
        // Params go into the Bundle by type: a string stays a string and a number becomes a
        // double, so 2 reads as 2.0, while an array is left out.
        assertEquals("{}", host.page.ask("analytics.firebaseevent", "{\"event\":\"page_view\",\"params\":{\"page\":\"news\",\"n\":2,\"list\":[1]}}").toString());
        Bundle params = FirebaseHostShadow.EVENTS.get(FirebaseHostShadow.EVENTS.size() - 1).second;
        assertEquals("page_view", FirebaseHostShadow.EVENTS.get(FirebaseHostShadow.EVENTS.size() - 1).first);
        assertEquals("news", params.getString("page"));
        assertEquals(2.0, params.getDouble("n"), 0);
        assertFalse(params.containsKey("list"));
        // An event without its name is refused with 400.
        assertEquals("400", host.page.ask("analytics.firebaseevent", "{\"params\":{}}").getString("error"));

        // the app keeps the library's default Matomo, Quantyoo and Steady modules, which drop events and hold no credentials
        assertEquals("{}", host.page.ask("analytics.matomoevent", "{\"category\":\"c\",\"action\":\"a\"}").toString());
        // These commands still check their arguments: a missing action, params that are not an
        // object and incomplete authentication each give 400.
        assertEquals("400", host.page.ask("analytics.matomoevent", "{\"category\":\"c\"}").getString("error"));
        assertEquals("{}", host.page.ask("analytics.quantyooevent", "{\"params\":{\"a\":1}}").toString());
        assertEquals("400", host.page.ask("analytics.quantyooevent", "{\"params\":\"a\"}").getString("error"));
        assertEquals("400", host.page.ask("analytics.quantyooauthentication", "{\"user\":\"u\"}").getString("error"));
        assertEquals("400", host.page.ask("analytics.steadyauthentication", "{\"user\":\"u\"}").getString("error"));
        // With no credentials held, getsteadycredentials answers the literal string null.
        assertEquals("null", host.page.request("analytics.getsteadycredentials", "{\"callback\":\"cb\"}"));
        assertEquals("{}", host.page.ask("analytics.quantyoologout", "{}").toString());
        assertEquals("400", host.page.ask("analytics.atinternetviewappeared", "{\"page\":\"p\"}").getString("error"));
    }

    @Test
    public void placeholderCommandsAnswerSuccess() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        for (String command : new String[]{"app.any", "device.any", "geolocation.any", "networkconnection.any"}) {
            // Any command under these namespaces answers status ok whatever its name; the
            // assertion message names the command that failed.
            assertEquals(command, "ok", host.page.ask(command, "{}").getString("status"));
        }
    }
}
