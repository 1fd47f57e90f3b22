package de.pelrivo.chromecast.model;

import com.google.android.gms.cast.CastDevice;

/**
 * The connected cast device; sent to the page as JSON (deviceId, name). Empty when none is known.
 */
public class KonsoleCastDevice {
    public String deviceId;
    public String name;

    public KonsoleCastDevice() {
    }

    public KonsoleCastDevice(CastDevice device) {
        if (device != null) {
            deviceId = device.getDeviceId();
            name = device.getFriendlyName();
        }
    }
}
