package de.pelrivo.chromecast.model;

import androidx.mediarouter.media.MediaRouter;

/**
 * A media route that can play remotely; sent to the page as JSON (deviceId, name).
 */
public class DiscoveredDevice {
    public String deviceId;
    public String name;

    public DiscoveredDevice(MediaRouter.RouteInfo route) {
        deviceId = route.getId();
        name = route.getName();
    }
}
