package com.lanredor.caster;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;

/**
 * The Cast setup CastOptionsProvider and ExpandedControlsActivity read: options given by the app
 * (null for the provider's defaults), the receiver application, and the controls callback.
 */
public class CastConfig {
    public static CastOptions castOptions;
    public static LaunchOptions launchOptions;
    public static String receiverApplicationId = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;
    public static ControlsCallback controlsCallback;
}
