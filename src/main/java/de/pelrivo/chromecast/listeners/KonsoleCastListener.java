/*
 * Callbacks for cast discovery and one session: the list of available routes, the stages of
 * connecting to and disconnecting from one device, and then the remote player's state changes and
 * progress.
 */
package de.pelrivo.chromecast.listeners;

import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;

import java.util.List;

public interface KonsoleCastListener {
    void availableCastDevices(List<DiscoveredDevice> devices);

    void onCastDeviceConnecting(KonsoleCastDevice device);

    void onCastDeviceConnected(KonsoleCastDevice device);

    void onCastDeviceConnectionError(KonsoleCastDevice device);

    void onCastDeviceDisconnecting(KonsoleCastDevice device);

    void onCastDeviceDisconnected(KonsoleCastDevice device, long streamPos);

    /** The states are CastPlayerState ordinals. */
    void onPlayerStateChanged(int playbackState, int prevState, long duration, long pos);

    void onStreamProgressUpdate(long streamPos, long durationMs);
}
