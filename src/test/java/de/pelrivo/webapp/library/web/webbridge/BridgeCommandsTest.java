package de.pelrivo.webapp.library.web.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import de.pelrivo.webapp.library.start.AppHost;
import de.pelrivo.webapp.library.start.CastHostShadows;
import de.pelrivo.webapp.library.start.PageWebViewShadow;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bridge jobs on the page's side: synced data, local data, system, analytics and the placeholder commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, CastHostShadows.ShadowCastContext.class, CastHostShadows.ShadowSessionManager.class},
        instrumentedPackages = "com.google.android.gms.cast.framework")
public class BridgeCommandsTest {

    @After
    public void end() {
        AppHost.endLatest();
    }

    private static JSONObject ask(AppHost host, String command, String body) throws Exception {
        return new JSONObject(host.page.request(command, body));
    }

    @Test
    public void dataCommandsReadTheSyncedStore() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        JSONObject page = ask(host, "data.getdata", "{\"typ\":\"news\",\"skip\":1,\"limit\":1,\"sort\":[{\"pos\":\"desc\"}]}");
        assertEquals(1, page.getJSONArray("data").length());
        assertEquals("news-2", page.getJSONArray("data").getJSONObject(0).getString("id"));
        assertEquals("Local Radio", ask(host, "data.getdata", "{\"qry\":{\"typ\":\"stream\"}}").getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals("Second news", ask(host, "data.getdoc", "{\"id\":\"news-2\"}").getString("title"));
        assertEquals(2, ask(host, "data.getdocs", "{\"id\":[\"news-1\",\"news-3\"]}").getJSONArray("data").length());
        assertEquals("news", ask(host, "data.getconfig", "{\"k\":\"startpage\"}").getString("v"));

        assertEquals("404", ask(host, "data.getdoc", "{\"id\":\"nosuch\"}").getString("error"));
        assertEquals("404", ask(host, "data.getconfig", "{\"k\":\"nosuch\"}").getString("error"));
        assertEquals("400", ask(host, "data.getconfig", "{}").getString("error"));
        assertEquals("404", ask(host, "data.getdata", "{}").getString("error"));
    }

    @Test
    public void localDataIsKeptAcrossARestartAndConfigEntriesAreReplaced() throws Exception {
        AppHost first = AppHost.launchAndLoad(100);
        assertEquals("fav-1", ask(first, "localdata.setdoc", "{\"id\":\"fav-1\",\"typ\":\"fav\",\"title\":\"One\"}").getString("doc_id"));
        ask(first, "localdata.setconfig", "{\"k\":\"theme\",\"v\":\"dark\"}");
        ask(first, "localdata.setconfig", "{\"k\":\"theme\",\"v\":\"light\"}");
        assertEquals("400", ask(first, "localdata.setdoc", "{\"typ\":\"fav\"}").getString("error"));
        first.controller.pause().stop().destroy();

        AppHost later = AppHost.launchAndLoad(100);
        assertEquals("One", ask(later, "localdata.getdoc", "{\"id\":\"fav-1\"}").getString("title"));
        assertEquals(1, ask(later, "localdata.getdata", "{\"qry\":{\"k\":\"theme\"}}").getJSONArray("data").length());
        assertEquals("light", ask(later, "localdata.getconfig", "{\"k\":\"theme\"}").getString("v"));
        ask(later, "localdata.deldoc", "{\"id\":\"fav-1\"}");
        assertEquals("404", ask(later, "localdata.getdoc", "{\"id\":\"fav-1\"}").getString("error"));
        ask(later, "localdata.delconfig", "{\"k\":\"theme\"}");
        assertEquals("404", ask(later, "localdata.getconfig", "{\"k\":\"theme\"}").getString("error"));
    }

    @Test
    public void systemCommandsAnswerFromTheAppAndTheLocalServer() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        JSONObject init = ask(host, "system.getinit", "{}");
        assertEquals("31", init.getString("appVer"));
        assertTrue(init.getString("pushKey").length() > 0);

        String jwt = ask(host, "system.createjwt", "{\"payload\":\"{\\\"sub\\\":\\\"42\\\"}\"}").getString("payload");
        String key = host.activity().getString(com.eltarel.gayfm.R.string.jwt_key);
        assertEquals("42", Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(key.getBytes(StandardCharsets.UTF_8))).build()
                .parseClaimsJws(jwt).getBody().getSubject());

        JSONObject get = ask(host, "system.sendcustomget", "{\"url\":\"http://127.0.0.1:5984/echo?a=1\"}");
        assertEquals("1", new JSONObject(get.getString("content")).getJSONObject("query").getString("a"));
        ask(host, "system.sendcustompost", "{\"url\":\"http://127.0.0.1:5984/echo\",\"body\":\"x=1\",\"callback\":\"cb\"}");
        assertTrue(host.runUntil(() -> host.newJavascriptCalls().stream().anyMatch(c -> c.startsWith("cb(") && c.contains("POST")), 10000));

        ask(host, "system.showdialog", "{\"title\":\"T\",\"text\":\"Q?\",\"btn\":[\"Yes\",\"No\"],\"callback\":\"answered\"}");
        host.runFor(100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.runFor(100);
        List<String> calls = host.newJavascriptCalls();
        assertTrue(calls.toString(), calls.contains("answered({\"btn\":1})"));

        ask(host, "system.openbrowser", "{\"url\":\"http://127.0.0.1:5984/static/privacy.html\"}");
        host.runFor(100);
        Intent browser = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:5984/static/privacy.html", browser.getDataString());
    }

    @Test
    public void analyticsCommandsKeepDoNotTrackAndReadTheStoredVendorConsent() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        ask(host, "analytics.setdonottrack", "{\"v\":true}");
        assertTrue(ask(host, "analytics.getdonottrack", "{}").getBoolean("result"));
        ask(host, "analytics.setdonottrack", "{\"v\":false}");
        assertEquals(false, ask(host, "analytics.getdonottrack", "{}").getBoolean("result"));
        assertEquals("400", ask(host, "analytics.ivwviewappeared", "{\"category\":\"c\"}").getString("error"));

        assertEquals("404", ask(host, "analytics.getusercentrixconsent", "{\"id\":755}").getString("error"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(100);
        assertEquals("1", ask(host, "analytics.getusercentrixconsent", "{\"id\":755}").getString("consent"));
        assertTrue("a TCF v2 TC string", ask(host, "analytics.getusercentrixconsent", "{}").getString("consent").startsWith("C"));
    }

    @Test
    public void placeholderCommandsAnswerSuccess() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        for (String command : new String[]{"app.any", "device.any", "geolocation.any", "networkconnection.any"}) {
            assertEquals(command, "ok", ask(host, command, "{}").getString("status"));
        }
    }
}
