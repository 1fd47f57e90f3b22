/*
 * Reacts to content change notifications by reading the music stream volume. When the volume
 * differs from the last value seen, it sends the fraction of the maximum to the JavaScript
 * dispatcher. While the player is playing, it also reports that fraction, with two decimals, to
 * the tracker.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import java.util.Locale;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class SystemSettingsObserver extends ContentObserver {
    private final Context mContext;
    private AudioManager audioManager;
    /**
     * The sentinel is never a real volume, so the first onChange always counts as a change.
     */
    private int previousVolume = Integer.MIN_VALUE;

    public SystemSettingsObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
        this.audioManager = (AudioManager)this.mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Changes caused by this observer itself are not delivered to it.
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        if(audioManager != null) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Notifications that leave the music volume unchanged, such as other settings, are
            // ignored.
            if (currentVolume != previousVolume) {
                previousVolume = currentVolume;
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                // Volume as a fraction of the maximum, e.g. 7 of 15 gives 0.4666…, sent to the
                // tracker as "0.47". String.format uses Locale.US, so the separator is always a
                // dot.
                double currentVolumeLevel = (double)currentVolume/(double)maxVolume;

                // JS ANSWER
                JavaScriptDispatcher.getInstance().dispatchStreamVolumeChanged(currentVolumeLevel);

                // The tracker hears about volume only while playback is running. The dispatcher is
                // told either way.
                if(Player.getInstance().isPlaying()) {
                    String streamName = Player.getInstance().getQuantyooStreamIdentifier();
                    Application.getInstance().getQuantyooTracker().fireStreamSettingEvent(mContext, streamName, String.format(Locale.US, "%.2f", currentVolumeLevel));
                }
            }
        }
    }
}
