/*
 * Declares tracking calls for app install and open, consent status, stream start and stop in
 * phone, car and category/action/value forms, download outcome, generic event maps and push
 * notification clicks.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.Map;

public interface MatomoTracker {
    String TAG = "MatomoTracker";
    String KEY_NAME = "name";
    String KEY_VALUE = "value";
    String KEY_ACTION = "action";
    String KEY_CATEGORY = "category";

    void init(Context context);

    void clean();

    void onAppInstalled(Context context);

    void onAppOpened(Context context);

    void onTrackStatus(Context context, boolean isConscentGiven);

    /**
     * The single-name stream forms are deprecated; the overloads below take category, action and
     * value instead.
     */
    @Deprecated
    void onStreamStart(String stationName);

    void onStreamStart(String category, String action, Float value);

    @Deprecated
    void onStreamStop(String stationName);

    void onStreamStop(String category, String action, Float value);

    void onStreamStartCar(String stationName);

    void onStreamStopCar(String stationName);

    void onStreamDownloadCompleted();

    void onStreamDownloadFailed();

    void matomoEvent(Map<String, Object> itemCommerceId);

    void onPushNotificationClicked(Context context, String itemCommerceId);


}
