package de.pelrivo.webapp.library.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.pelrivo.automotiveutils.service.KonsoleAutoService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The car's part for the start and the tests, where Android Auto's head unit is absent: a media browser client that
 * binds the app's media browser service as the car does, loads the root's children and controls the session.
 */
public class CarHost {
    public final ServiceController<KonsoleAutoService> service;
    public final List<MediaBrowserCompat.MediaItem> channels = new ArrayList<>();
    public final MediaControllerCompat controller;

    private CarHost(ServiceController<KonsoleAutoService> service, MediaBrowserCompat browser, AppHost host) {
        this.service = service;
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                channels.addAll(children);
            }
        });
        host.runUntil(() -> !channels.isEmpty(), 10000);
        controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(), browser.getSessionToken());
    }

    /** The car binds the app's media browser service, connects and loads the root's children; null when it can't connect. */
    public static CarHost connect(AppHost host) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName car = new ComponentName(app, KonsoleAutoService.class);
        ServiceController<KonsoleAutoService> service = Robolectric.buildService(KonsoleAutoService.class).create();
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(car);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, car, service.get().onBind(bind));

        List<String> connected = new ArrayList<>();
        MediaBrowserCompat browser = new MediaBrowserCompat(app, car, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected.add("yes");
            }
        }, null);
        browser.connect();
        return host.runUntil(() -> !connected.isEmpty(), 5000) ? new CarHost(service, browser, host) : null;
    }
}
