/*
 * Drives the app through AppHost under Robolectric to check its background work. Stopping the
 * activity schedules a repeating alarm, and each firing starts SyncService. The service stops at
 * once while the activity lives or the network is mobile, and syncs on Wi-Fi. A second test checks
 * that podcast subscriptions reach the local server's console and that WorkManager retries them
 * while the console fails. Each test launches a fresh host and the @After hook ends it. The
 * console's fail switch lives on the server, so it is reset in a finally block.
 */
package de.pelrivo.webapp.library.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.start.AppHost;
import de.pelrivo.webapp.library.start.CastHostShadows;
import de.pelrivo.webapp.library.start.LocalServer;
import de.pelrivo.webapp.library.start.PageWebViewShadow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Background sync: the alarm while the app is in the background, the receiver, the sync service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, CastHostShadows.ShadowCastContext.class, CastHostShadows.ShadowSessionManager.class},
        instrumentedPackages = "com.google.android.gms.cast.framework")
public class BackgroundSyncTest {

    @After
    public void end() {
        // Runs after every test, failed ones too, so the next test starts with no host still
        // running.
        AppHost.endLatest();
    }

    @Test
    public void theAlarmAfterTheAppEndedSyncsOnAFastNetworkDeletesExpiredProgressAndStops() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        // Stores a player progress document with an old ts and a short timeout; the final check
        // expects the Wi-Fi sync to have deleted it as expired.
        host.page.request("localdata.setdoc", "{\"id\":\"old-progress\",\"typ\":\"player.state.progress.info\",\"url\":\"http://x\",\"ts\":1000,\"timeout\":60}");
        AlarmManager alarms = (AlarmManager) host.activity().getSystemService(Context.ALARM_SERVICE);
        // No alarm exists while the activity is in the foreground; stopping it below is what
        // schedules one.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        host.controller.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The repeat interval must equal the background sync interval from the resource helper.
        assertEquals(Application.getResourceHelper().getBGSyncInterval(), alarm.interval);
        // while the activity lives, the service leaves the sync to it
        alarm.operation.send();
        // Sending the alarm's pending operation by hand starts the service; the test polls
        // AppHost.STARTED until it appears, within a bound of 5000.
        assertTrue(host.runUntil(() -> AppHost.STARTED.containsKey(SyncService.class.getName()), 5000));
        SyncService service = (SyncService) AppHost.STARTED.get(SyncService.class.getName()).get();
        // isForegroundStopped reports that the service left the foreground, which here means it
        // ended the run without syncing.
        assertTrue(shadowOf(service).isForegroundStopped());

        host.controller.destroy();
        ConnectivityManager connectivity = (ConnectivityManager) host.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // on slow mobile data it does not sync
        alarm.operation.send();
        // Robolectric's default active network is mobile, which the service logs as not viable
        // before stopping; the check keys on that log's prefix.
        host.runFor(500);
        assertTrue(ShadowLog.getLogsForTag("SyncService").stream().anyMatch(log -> log.msg.startsWith("Sorry, Network is not viable")));
        assertTrue(shadowOf(service).isForegroundStopped());

        // on Wi-Fi it pulls both stores, deletes expired player progress, runs the podcast check and stops
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected Wi-Fi network makes the run go ahead; it counts as finished once the podcast
        // check logs that it is disabled, with a longer bound of 30000.
        alarm.operation.send();
        assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("SyncService").stream().anyMatch(log -> log.msg.startsWith("Podcasts Update Checking not enabled")), 30000));
        assertTrue(shadowOf(service).isForegroundStopped());

        AppHost later = AppHost.launchAndLoad(100);
        // A new launch must cancel the pending alarm, and getdoc must report the expired progress
        // document gone with 404.
        assertNull("starting the app cancels the alarm", shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("404", new JSONObject(later.page.request("localdata.getdoc", "{\"id\":\"old-progress\"}")).getString("error"));
    }

    @Test
    public void podcastSubscriptionsReachTheConsoleAndRetryWhileItFails() throws Exception {
        AppHost host = AppHost.launchAndLoad(100);
        // The console keeps a list of the requests it received; its length now marks where this
        // test's requests begin.
        int before = consoleRequests().length();
        assertEquals("{}", host.page.request("podcast.subscribe", "{\"podcast\":\"pod-1\"}"));
        // subscribe answers {} at once and calls the console later, so the test waits for the list
        // to grow.
        assertTrue(host.runUntil(() -> consoleRequests().length() > before, 10000));
        JSONObject request = consoleRequests().getJSONObject(before);
        assertEquals("subscribe", request.getString("action"));
        assertEquals("pod-1", request.getJSONObject("body").getString("podcastId"));
        // Next to the podcast id, the body carries the push library's dk configuration value.
        assertEquals(BreakingPush.getInstance().getConfiguration("dk"), request.getJSONObject("body").getString("dk"));
        // An empty podcast id is refused with 400.
        assertEquals("400", host.page.ask("podcast.subscribe", "{\"podcast\":\"\"}").getString("error"));
        assertEquals("{}", host.page.request("podcast.issubscribed", "{\"podcast\":\"pod-1\"}"));

        // the console fails: the work waits for its backoff and tries again
        LocalServer.post("console/fail", "{\"fail\":true}");
        // The finally block turns the console's failure off again even when an assertion fails, so
        // later tests find a working console.
        try {
            host.page.request("podcast.unsubscribe", "{\"podcast\":\"pod-1\"}");
            WorkManager work = WorkManager.getInstance(host.activity());
            // The unsubscribe work must have run at least once and be ENQUEUED again, which is
            // WorkManager waiting out its backoff before the retry.
            assertTrue(host.runUntil(() -> podcastWork(work).getRunAttemptCount() > 0 && podcastWork(work).getState() == WorkInfo.State.ENQUEUED, 10000));
            // Only the subscribe request is in the list; the failing unsubscribe attempts add no
            // entry.
            assertEquals(before + 1, consoleRequests().length());
        } finally {
            LocalServer.post("console/fail", "{\"fail\":false}");
        }
    }

    // Reads the console's request log as a JSON array, and turns a parse failure into an unchecked
    // exception so that runUntil lambdas can call it.
    private static JSONArray consoleRequests() {
        try {
            return new JSONArray(LocalServer.get("console/requests"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Blocks on the unique work named SUBSCRIPTION_pod-1 and takes its first WorkInfo; an empty
    // list or any failure ends as IllegalStateException.
    private static WorkInfo podcastWork(WorkManager work) {
        try {
            return work.getWorkInfosForUniqueWork("SUBSCRIPTION_pod-1").get().get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
