/*
 * Receives media button presses and player status broadcasts, and turns them into player,
 * notification and tracking updates. A media button intent first goes to the MediaButtonReceiver
 * base. A key-down for stop or pause then halts the Player's metadata handler and state saving and
 * marks the notification stopped, while play does the reverse; other keys are only logged. An
 * ACTION_UPDATE_METADATA intent carries status flags as extras, which are read out and stripped
 * from the bundle, and the remaining bundle goes to the Player as metadata. When the player
 * service is not bound, the same flags choose a start, stop or complete tracking event.
 */
package de.pelrivo.webapp.library.player.notification.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.player.notification.MediaNotification;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless receiver; every call works only through the Player, PlayerSaveStateHelper,
 * MediaNotification and Application singletons.
 */
public class MediaActionReceiver extends MediaButtonReceiver {

    public static final String TAG = "MediaActionReceiver";
    /**
     * Custom broadcast action whose extras mix status flags (playbackPos, isPlaying, ...) with
     * track metadata such as "url".
     */
    public static final String ACTION_UPDATE_METADATA = "com.pelrivo.mediaplayer.update.METADATA";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try{
            // The base class handles the intent before any of the app's own handling; an exception
            // thrown here skips everything below and ends in the catch at the bottom.
            super.onReceive(context, intent);

            if (intent == null) {
                Log.e(TAG, "onReceive - NULL Intent");
                return;
            }

            if(intent != null && StringUtils.equalsAny(intent.getAction(), Intent.ACTION_MEDIA_BUTTON, ACTION_UPDATE_METADATA)) {

                if(StringUtils.equals(intent.getAction(), Intent.ACTION_MEDIA_BUTTON)) {

                    // A media button intent without a key event carries nothing to act on.
                    if(!intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                        return;
                    }

                    Log.d(TAG, "handling Action :: " + Intent.ACTION_MEDIA_BUTTON);

                    final KeyEvent event = (KeyEvent) intent
                            .getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    if (event == null) {
                        return;
                    }


                    // A single press delivers both a down and an up event, so filtering to
                    // ACTION_DOWN handles each press once.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return;
                    }

                    int keycode = event.getKeyCode();

                    switch (keycode) {
                        // Stop and pause share one branch: both end the metadata polling and the
                        // periodic state saving.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            Log.i(TAG, "App :: handleKeyEvent => stop|pause");

                            Player.getInstance().stopMetaDataHandler();
                            PlayerSaveStateHelper.getInstance().stopPlayerStateUpdate(context.getApplicationContext());

                            // The notification update is posted to this thread's message loop, so
                            // it runs after onReceive returns rather than inline as in the play
                            // branch.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    MediaNotification.getInstance().updateForNotificationPlayStop(false);
                                }
                            });

                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            Log.i(TAG, "App :: handleKeyEvent => play");
                            // Play runs the stop branch in reverse: notification first, then
                            // metadata polling, then state saving keyed by the current metadata's
                            // urlHash.
                            MediaNotification.getInstance().updateForNotificationPlayStop(true);
                            Player.getInstance().startMetaDataHandler();
                            PlayerSaveStateHelper.getInstance().startPlayerStateUpdate(context.getApplicationContext(), Player.getInstance().getMetaData().urlHash);
                            break;
                        // Next, previous, rewind and fast-forward are only logged here; any action
                        // for them happens elsewhere, if at all.
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            Log.i(TAG, "App :: handleKeyEvent => skip next");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            Log.i(TAG, "App :: handleKeyEvent => skip prev");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            Log.i(TAG, "App :: handleKeyEvent => rewind");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            Log.i(TAG, "App :: handleKeyEvent => forward");
                            break;
                        default:
                            break;
                    }
                }

                // A separate check rather than an else; since an intent has one action, at most
                // one of the two blocks runs.
                if(StringUtils.equals(intent.getAction(), ACTION_UPDATE_METADATA)) {
                    Bundle data = intent.getExtras();

                    Log.d(TAG, "ACTION_UPDATE_METADATA");

                    if (data != null) {
                        // read the status extras handled here and remove them from the metadata bundle
                        long playbackPos = intent.getLongExtra("playbackPos", -1);
                        // Missing extras fall back to defaults: -1 for position and length, false
                        // for the flags, except updateControls, which defaults to true.
                        long playbackLen = intent.getLongExtra("playbackLen", -1);
                        boolean isCompleted = intent.getBooleanExtra("isCompleted", false);
                        boolean isLive = intent.getBooleanExtra("isLive", false);
                        boolean canSeek = intent.getBooleanExtra("canSeek", false);
                        boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                        boolean hasPlaylist = intent.getBooleanExtra("hasPlaylist", false);
                        boolean updateControls = intent.getBooleanExtra("updateControls", true);
                        boolean mediaSessionActive = intent.getBooleanExtra("mediaSessionActive", false);
                        boolean dontUpdateProgressAndNotification = intent.getBooleanExtra("dontUpdateProgressAndNotification", false);
                        String recentPlayedMediaItemId = intent.getStringExtra("recentPlayedMediaItemId");

                        // Stripping the status keys leaves only track metadata in the bundle
                        // passed to the Player and read for "url" below.
                        data.remove("playbackPos");
                        data.remove("playbackLen");
                        data.remove("isCompleted");
                        data.remove("isLive");
                        data.remove("canSeek");
                        data.remove("isPlaying");
                        data.remove("hasPlaylist");
                        data.remove("updateControls");
                        data.remove("mediaSessionActive");
                        data.remove("recentPlayedMediaItemId");
                        data.remove("dontUpdateProgressAndNotification");

                        // The Player gets the cleaned bundle plus the parsed flags, and this
                        // happens whether or not tracking runs below.
                        Player.getInstance().updatePlayerMetadataAndNotification(context.getApplicationContext(), data, isPlaying, isLive, canSeek, hasPlaylist, updateControls, dontUpdateProgressAndNotification, recentPlayedMediaItemId);

                        // An absent url becomes an empty string, so the tracker calls get a String
                        // rather than null.
                        String url = data.getString("url", "");

                        // only send tracking, if service is not bound
                        if(!Player.getInstance().isServiceBound()) {
                            // Branch choice, for example: isPlaying true and isCompleted false
                            // sends start events; isPlaying false, updateControls true and not
                            // completed sends stop events; isCompleted true sends the complete
                            // event, even while isPlaying is true; isPlaying, updateControls and
                            // isCompleted all false sends nothing.
                            if(isPlaying && !isCompleted) {
                                if(Player.getInstance().isOblenoEnabled())
                                    Application.getInstance().getObleno().onPlayerStarted(url);
                                Player.getInstance().sendQuantyooPlayStartEvent(context.getApplicationContext(), playbackPos, playbackLen);

                                // track play start event
                                Application.getInstance().getFirebaseTracker().onStreamStart(Player.getInstance().getCurrentTrackingData().getFirebaseTitle());
                            } else if(updateControls && !isCompleted) {
                                // The other tracker is called only when the Player reports it
                                // enabled; the Firebase stop event is sent in any case.
                                if(Player.getInstance().isOblenoEnabled())
                                    Application.getInstance().getObleno().onPlayerStopped(url);
                                Player.getInstance().sendQuantyooPlayStopEvent(context.getApplicationContext(), playbackPos, playbackLen);

                                // track play stop event
                                Application.getInstance().getFirebaseTracker().onStreamStop(Player.getInstance().getCurrentTrackingData().getFirebaseTitle());
                            } else if(isCompleted) {
                                // A completed play counts as a stop for the optional tracker and
                                // the Firebase tracker, but uses the separate complete event for
                                // the remaining one.
                                if(Player.getInstance().isOblenoEnabled())
                                    Application.getInstance().getObleno().onPlayerStopped(url);
                                Player.getInstance().sendQuantyooPlayCompleteEvent(context.getApplicationContext(), playbackPos, playbackLen);

                                // track play stop event
                                Application.getInstance().getFirebaseTracker().onStreamStop(Player.getInstance().getCurrentTrackingData().getFirebaseTitle());
                            }
                        }
                    }
                }
            }

        }catch (Exception e){
            // Every exception, including bad casts or failing singleton calls, is printed and
            // swallowed, so a bad broadcast does not crash the receiver.
            e.printStackTrace();
        }


    }
}
