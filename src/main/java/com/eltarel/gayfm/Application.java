/*
 * Configures app-wide services for this app and answers callbacks from the consent, analytics and
 * car-playback libraries. onCreate runs the base setup first. It then makes this object the
 * analytics module, sets car playback retry and seek options, turns on casting and starts consent
 * handling. Consent results come back through onTCFVendorList, which stores one flag per vendor,
 * and onUsercentricsServiceConsents, which switches Firebase collection through
 * setFirebaseDoNotTrack. For car playback, getStreamChannels builds one live channel from the
 * local document store; its cover string later decides whether getIconUriForChannel returns a web
 * URI or getBitmapForChannel decodes a stored image, and both store reads lock on this instance.
 */
package com.eltarel.gayfm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.cloudant.sync.documentstore.Attachment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;
import com.usercentrics.sdk.UsercentricsServiceConsent;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import de.pelrivo.analytics_firebase.FirebaseTrackingHelper;
import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.usercentrics.UserCentricsCallback;
import de.pelrivo.usercentrics.UserCentricsManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.UserCentricsInterface;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.UIHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.UploadService;

import okhttp3.HttpUrl;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements four library interfaces so this single Application instance acts as consent handler,
 * consent callback, analytics module and car-playback provider.
 */
public class Application extends de.pelrivo.webapp.library.Application
        implements UserCentricsInterface,
        UserCentricsCallback, FirebaseAnalyticsModuleInterface, KonsoleAutoInterface {

    /**
     * Used only for the missing-stream error log in getStreamChannels.
     */
    private static final String TAG = Application.class.getSimpleName();

    @Override
    public String getApplicationID() {
        // Reports the id generated into BuildConfig; initUploadService reuses the same value as
        // the upload namespace.
        return com.eltarel.gayfm.BuildConfig.APPLICATION_ID;
    }

    @Override
    public int getVersionCode() {
        return com.eltarel.gayfm.BuildConfig.VERSION_CODE;
    }

    @Override
    public String getVersionName() {
        return com.eltarel.gayfm.BuildConfig.VERSION_NAME;
    }

    @Override
    public boolean needCustomSerializationForChannels() {
        return false;
    }

    /**
     * Returns null without reading response, matching needCustomSerializationForChannels returning
     * false.
     */
    @Override
    public List<ChannelModel> getChannelsFromResponse(String response) {
        return null;
    }

    @Override
    protected UIHelper getUiHelperInternal() {
        return null;
    }

    @Override
    protected ResourceHelper getResourceHelperInternal() {
        // Returns the app's own ResourceHelper from its utils package, not the library class of
        // the same name imported above.
        return new com.eltarel.gayfm.utils.ResourceHelper();
    }

    @Override
    protected void firstAppStartSettings() {

    }

    @Override
    public void onCreate() {
        // Base setup runs before anything below touches the analytics module or the car service.
        super.onCreate();

        // This application acts as the Firebase Analytics module
        mFirebaseAnalytics = this;

        // Car playback retries up to 20 times with a delay of 3000 between tries, retries again
        // once the network is restored, and seeks 30000 ms (30 seconds) per fast-forward or rewind
        // step.
        KonsoleAutoService.setConfig(new KonsoleAutoService.KonsoleAutoConfig.Builder()
                .setRetryCount(20)
                .setRetryDelay(3000)
                .setRetryWhenNetworkRestored(true)
                .setFastForwardIncrementMs(30000)
                .setRewindIncrementMs(30000)
                .build());

        // Enable / Disable ChromeCast Support
        KonsoleCast.enableCastFeature(true);
        // Runs after mFirebaseAnalytics is assigned; consent callbacks land on this object and can
        // toggle Firebase collection.
        initUserCentrics();
    }

    @Override
    protected void initUploadService() {
        // The upload namespace is the application id, the same value getApplicationID returns.
        UploadService.NAMESPACE = com.eltarel.gayfm.BuildConfig.APPLICATION_ID;
    }

    /********************************************************************************
     * UserCentrics Interface
     ********************************************************************************/
    @Override
    public void initUserCentrics() {
        // The manager receives this instance, which implements UserCentricsCallback, before the
        // SDK setup call that takes the application context.
        de.pelrivo.usercentrics.UserCentricsManager.getInstance().init(this);
        de.pelrivo.usercentrics.UserCentricsManager.getInstance().initUserCentrics(getApplicationContext());
    }

    @Override
    public void showUsercentricsFirstLayer(ViewGroup container) {
        // Both layer methods pass the application context rather than the container's own context.
        de.pelrivo.usercentrics.UserCentricsManager.getInstance()
                .showUsercentricsFirstLayer(container, getApplicationContext());
    }

    @Override
    public void showUsercentricsSecondLayer(ViewGroup container) {
        de.pelrivo.usercentrics.UserCentricsManager.getInstance()
                .showUsercentricsSecondLayer(container, getApplicationContext());

    }

    @Override
    public String getUserSessionData() {
        return de.pelrivo.usercentrics.UserCentricsManager.getInstance().getUserSessionData();
    }

    @Override
    public Map<String, Object> getUserVendorConsent(LocalDocumentStore localStore) {
        return de.pelrivo.usercentrics.UserCentricsManager.getInstance().getUserConsentForVendors(localStore);
    }
    /********************************************************************************
     * END UserCentrics Interface
     ********************************************************************************/

    /********************************************************************************
     * UserCentricsCallback
     ********************************************************************************/
    @Override
    public void onTCFVendorList(List<TCFVendor> vendorList) {
        Log.d("UserCentrics", "vendorList ");
        // A null list makes no save call.
        if (vendorList == null) {
            return;
        }
        // Each key is the vendor id with a fixed prefix; e.g. a vendor with id 755 and consent
        // true becomes usercentrix_consent_755 mapped to true. A duplicate id keeps the last
        // entry's value, and an empty list saves an empty map.
        final Map<String, Object> result = new HashMap<String, Object>();
        for (final TCFVendor vendorConsent : vendorList) {
            result.put("usercentrix_consent_" + vendorConsent.getId(), vendorConsent.getConsent());
        }
        de.pelrivo.usercentrics.UserCentricsManager.getInstance().saveUserConsentForVendors(getApplicationContext(), result);
    }

    @Override
    public void onUsercentricsServiceConsents(List<UsercentricsServiceConsent> serviceConsentList) {
        Log.d("UserCentrix", "enableOrDisableServices");
        // A null list leaves collection unchanged.
        if (serviceConsentList == null) {
            return;
        }
        // A processor name containing Google Analytics or Firebase Analytics, ignoring case, sets
        // collection from its status; a null name matches neither test. With several matching
        // entries, the last one in the list decides.
        for (final UsercentricsServiceConsent serviceConsent : serviceConsentList) {
            if (StringUtils.equalsIgnoreCase(serviceConsent.getDataProcessor(),
                    "Google Analytics") ||
                    StringUtils.containsIgnoreCase(serviceConsent.getDataProcessor(),
                            "Google Analytics") ||
                    StringUtils.containsIgnoreCase(serviceConsent.getDataProcessor(),
                            "Firebase Analytics")) {
                // Enable or Disable Google Analytics by it's consent state
                setFirebaseDoNotTrack(getApplicationContext(), !serviceConsent.getStatus());
            }
        }
    }
    /********************************************************************************
     * END UserCentricsCallback
     ********************************************************************************/

    /********************************************************************************
     * FirebaseAnalyticsModuleInterface
     ********************************************************************************/
    @Override
    public void setFirebaseDoNotTrack(Context context, boolean disable) {
        // Uses the application context whatever context is passed in; disable true turns
        // collection off and false turns it on.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(!disable);
    }

    @Override
    public void initFirebaseInstance(Context context) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void trackEvent(String eventName, Bundle params) {
        // Tracking calls go to the FirebaseTrackingHelper singleton, obtained with the application
        // context from the base class's getInstance().
        FirebaseTrackingHelper.getInstance(getInstance().getApplicationContext()).trackEvent(eventName, params);
    }

    @Override
    public void onStreamStart(String channelKey) {
        // Phone playback passes null extra params; the car variants below pass carParams instead.
        FirebaseTrackingHelper.getInstance(getInstance().getApplicationContext()).onStreamStart(channelKey, null);
    }

    @Override
    public void onStreamStop(String channelKey) {
        FirebaseTrackingHelper.getInstance(getInstance().getApplicationContext()).onStreamStop(channelKey, null);
    }

    @Override
    public void onStreamStartCar(String stationId) {
        FirebaseTrackingHelper.getInstance(getInstance().getApplicationContext()).onStreamStart(stationId, carParams());
    }

    @Override
    public void onStreamStopCar(String stationId) {
        FirebaseTrackingHelper.getInstance(getInstance().getApplicationContext()).onStreamStop(stationId, carParams());
    }

    /**
     * Builds a fresh bundle with source set to car on each call, so car stream events carry a
     * marker that phone events lack.
     */
    private static Bundle carParams() {
        Bundle params = new Bundle();
        params.putString("source", "car");
        return params;
    }
    /********************************************************************************
     * END FirebaseAnalyticsModuleInterface
     ********************************************************************************/

    /********************************************************************************
     * KonsoleAutoInterface
     ********************************************************************************/
    @Override
    public String getUrlForStreamChannels(Context context) {
        // Returns null; getStreamChannels below builds the channel list from the local document
        // store instead of a URL.
        return null;
    }

    @Override
    public List<ChannelModel> getStreamChannels(Context context) {
        // Locks on this instance, the same lock getBitmapForChannel takes, so the two
        // document-store reads in this class do not run at the same time.
        synchronized (this) {
            final List<ChannelModel> channels = new ArrayList<>();

            // Read channels data file from local cloudant document storage
            final File file = Utils.getCloudantStoreFile(context);
            final SyncDocumentStore reader =
                    new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, file);

            // The sort spec is a list of single-entry maps; this one orders stream documents by
            // pos ascending, so resultData.get(0) is the lowest-pos stream.
            ArrayList<Map<String, Object>> sortFields = new ArrayList<>();
            Map<String, Object> sortField = new HashMap<>();
            sortField.put("pos", "asc");
            sortFields.add(sortField);

            // Read Stream Channels from Cloudant Document Store
            Map<String, Object> result = reader.getData("stream", 0, 0, sortFields);
            // A null result, a missing data key or empty data all return an empty list rather than
            // null.
            if (result != null && result.containsKey("data")) {
                List<Object> resultData = (List<Object>) result.get("data");
                if (resultData != null && resultData.size() > 0) {
                    // Only the first stream document is used, so at most one channel is returned.
                    Map<String, Object> streamData = (Map<String, Object>) resultData.get(0);
                    ChannelModel channel = new ChannelModel();
                    channel.name = "GAY FM";
                    channel.isBrowsable = false;
                    channel.fetchIcyMetadata = false;
                    // Values pass through convertToString because the document map holds plain
                    // Objects.
                    channel.channelId = SubCommandInterface.convertToString(streamData.get("id"));
                    channel.shortDesc = "Livestream";
                    channel.channelKey = SubCommandInterface.convertToString(streamData.get("skey"));
                    // The high-quality mp3 URL is preferred; mp3lq is the fallback when mp3hq is
                    // absent or empty.
                    channel.streamUrl = SubCommandInterface.convertToString(streamData.get("mp3hq"));
                    if (StringUtils.isEmpty(channel.streamUrl)) {
                        channel.streamUrl = SubCommandInterface.convertToString(streamData.get("mp3lq"));
                    }
                    // The channel is still added when both URLs are empty; only an error is
                    // logged.
                    if (StringUtils.isEmpty(channel.streamUrl)) {
                        Log.e(TAG, "No Stream found for Android Auto");
                    }
                    // The cover comes from a string resource. getIconUriForChannel uses it
                    // directly when it starts with http; otherwise getBitmapForChannel looks it up
                    // as an image document.
                    channel.coverUrl = getString(R.string.cast_default_cover);
                    channel.subChannels = new ArrayList<>();
                    channels.add(channel);
                }
            }
            return channels;
        }
    }

    @Override
    public String getSongInfoURLWithQueryParams(Context context, Map<String, String> queryParams) {
        // Returns null when the base URL resource is empty. Otherwise it adds the channelKey entry
        // as query parameter c, percent-encoded by HttpUrl, and keeps any query already on the
        // base; e.g. channelKey main appends c=main. No other queryParams entries are used.
        final String baseUrl = getString(R.string.song_info_base_url);
        if (StringUtils.isEmpty(baseUrl)) {
            return null;
        }
        return HttpUrl.parse(baseUrl)
                .newBuilder()
                .addQueryParameter("c",
                        queryParams.get("channelKey"))
                .build()
                .toString();
    }

    @Override
    public Uri getIconUriForChannel(Context context, ChannelModel channel) {
        // A null channel, or any cover not starting with http (a test that also matches https),
        // gives Uri.EMPTY rather than null.
        if (channel == null) {
            return Uri.EMPTY;
        }
        if (StringUtils.isNotEmpty(channel.coverUrl) && channel.coverUrl.startsWith("http")) {
            return Uri.parse(channel.coverUrl);
        }
        return Uri.EMPTY;
    }

    @Override
    public Bitmap getBitmapForChannel(Context context, ChannelModel channel) {
        synchronized (this) {
            // Only non-empty, non-http covers are looked up; http covers are left to
            // getIconUriForChannel and yield null here.
            if (StringUtils.isNotEmpty(channel.coverUrl)
                    && !channel.coverUrl.startsWith("http")) {
                // Non-http cover URLs refer to image attachments in the local cloudant document storage
                final File file = Utils.getCloudantStoreFile(context);
                final SyncDocumentStore reader =
                        new SyncDocumentStore(Constants.IMAGES_STORE_NAME, file);

                // coverUrl serves as the document id in the images store; a null attachment falls
                // through to null.
                final Attachment attachment = reader.getAttachmentFromDoc(channel.coverUrl);
                if (attachment != null) {
                    // try-with-resources closes the attachment stream. decodeStream returns null
                    // for data it cannot decode, and an IOException is printed and also ends in
                    // null.
                    try (InputStream stream = attachment.getInputStream()) {
                        return BitmapFactory.decodeStream(stream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return null;
    }
    /********************************************************************************
     * END KonsoleAutoInterface
     ********************************************************************************/
}
