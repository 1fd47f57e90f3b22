package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.Map;

/**
 * No-op tracker: every call does nothing, including both the deprecated and the current stream
 * overloads.
 */
public class MatomoTrackerImpl implements MatomoTracker {


    @Override
    public void init(Context context) {
        //nothing to do
    }

    @Override
    public void clean() {
        //nothing to do
    }


    @Override
    public void onAppInstalled(Context context) {
        //nothing to do
    }

    @Override
    public void onAppOpened(Context context) {
        //nothing to do
    }

    @Override
    public void onTrackStatus(Context context, boolean isConscentGiven) {
        //nothing to do
    }


    @Override
    public void onStreamStart(String stationId) {
        //nothing to do
    }


    /**
     * These parameter names shadow the interface constants KEY_CATEGORY, KEY_ACTION and KEY_VALUE
     * within the method. They hold the values of the call, not the key names.
     */
    @Override
    public void onStreamStart(String KEY_CATEGORY, String KEY_ACTION, Float KEY_VALUE_) {
        //nothing to do

    }

    @Override
    public void onStreamStop(String stationId) {
        //nothing to do
    }

    @Override
    public void onStreamStop(String KEY_CATEGORY, String KEY_ACTION, Float KEY_VALUE) {
        //nothing to do
    }

    @Override
    public void onStreamStartCar(String stationId) {
        //nothing to do
    }

    @Override
    public void onStreamStopCar(String stationId) {
        //nothing to do
    }

    @Override
    public void onStreamDownloadCompleted() {
        //nothing to do
    }

    @Override
    public void onStreamDownloadFailed() {
        //nothing to do
    }

    @Override
    public void matomoEvent(Map<String, Object> itemCommerceId) {
        // nothing to do
    }

    @Override
    public void onPushNotificationClicked(Context context, String itemCommerceId) {
        // nothing to do
    }

}
