package de.pelrivo.webapp.library.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.start.AppHost;
import de.pelrivo.webapp.library.start.CastHostShadows;
import de.pelrivo.webapp.library.start.PageWebViewShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Background sync: the alarm while the app is in the background, the receiver, the sync service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, CastHostShadows.ShadowCastContext.class, CastHostShadows.ShadowSessionManager.class},
        instrumentedPackages = "com.google.android.gms.cast.framework")
public class BackgroundSyncTest {

    @After
    public void end() {
        AppHost.endLatest();
    }

    @Test
    public void stoppingTheAppSetsTheAlarmThatStartsTheSyncService() throws Exception {
        AppHost host = AppHost.launch();
        assertTrue(host.runUntil(() -> host.page.loadedUrl() != null, 30000));
        AlarmManager alarms = (AlarmManager) host.activity().getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        host.controller.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(Application.getResourceHelper().getBGSyncInterval(), alarm.interval);

        alarm.operation.send();
        assertTrue(host.runUntil(() -> AppHost.STARTED.containsKey(SyncService.class.getName()), 5000));

        host.controller.start();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
