/*
 * Supplies the Cast framework's configuration through the OptionsProvider hook. If CastConfig
 * already holds a CastOptions, it is returned unchanged. Otherwise a default is built: a media
 * notification with play/pause and stop actions, ExpandedControlsActivity as the target for both
 * the notification and the expanded controller, and the receiver id and optional launch options
 * taken from CastConfig.
 */
package com.lanredor.caster;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.Arrays;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {

        CastOptions castOptions = CastConfig.castOptions;
        LaunchOptions launchOptions = CastConfig.launchOptions;

        // Optionally provide default options.
        if (castOptions == null) {

            List<String> buttonActions = getNotificationActions();
            // Index into buttonActions for the compact notification view: 1 picks the second
            // entry, STOP_CASTING, so the collapsed notification shows only the stop button.
            int[] compatActionIcons = new int[] {1};
            NotificationOptions notificationOptions = new NotificationOptions.Builder()
                    .setActions(buttonActions, compatActionIcons)
                    .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                    .build();

            CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                    .setNotificationOptions(notificationOptions)
                    .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                    .build();

            CastOptions.Builder optionsBuilder = new CastOptions.Builder()
                    .setReceiverApplicationId(CastConfig.receiverApplicationId)
                    .setCastMediaOptions(mediaOptions);

            // Launch options are applied only when CastConfig provides them; otherwise the
            // builder's defaults stay in force.
            if (launchOptions != null)
                optionsBuilder.setLaunchOptions(launchOptions);

            // The default is not written back to CastConfig, so every call made while
            // CastConfig.castOptions is null builds a new instance.
            castOptions = optionsBuilder.build();
        }

        return castOptions;
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }

    private List<String> getNotificationActions() {
        return Arrays.asList(new String[]{"com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.STOP_CASTING"});
    }
}
