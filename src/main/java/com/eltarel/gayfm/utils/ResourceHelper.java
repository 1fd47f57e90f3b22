/*
 * Supplies this app's settings to the library through its ResourceHelper interface. The URLs are
 * read from string resources through Application.getInstance() on every call, with no caching, so
 * that instance must exist before any getter runs. The other getters return resource ids, except
 * the onboarding pages, which are built once and then reused.
 */
package com.eltarel.gayfm.utils;

import android.content.Context;
import android.webkit.WebSettings;

import com.eltarel.gayfm.BuildConfig;
import com.eltarel.gayfm.R;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingBackgroundImage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;

/**
 * The app's settings for the library: the synced web app's entry page, the sync servers, the
 * onboarding pages, icons and the JWT key.
 */
public class ResourceHelper implements de.pelrivo.webapp.library.utils.ResourceHelper {
    private OnBoardingPage[] onBoardingPages;

    @Override
    public String getCustomUserAgent(Context context) {
        // The agent is the WebView default followed by a space and "applicationId/versionName",
        // for example "<default agent> com.example.app/1.4".
        return WebSettings.getDefaultUserAgent(context) + " " + BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME;
    }

    @Override
    public String getMainURL() {
        return Application.getInstance().getString(R.string.main_url);
    }

    @Override
    public String getImageSyncURL() {
        return Application.getInstance().getString(R.string.image_sync_url);
    }

    @Override
    public String getDataSyncURL() {
        return Application.getInstance().getString(R.string.data_sync_url);
    }

    @Override
    public OnBoardingPage[] getOnBoardingPages() {
        // Built on the first call; later calls return the same array object.
        if (onBoardingPages == null) {
            onBoardingPages = new OnBoardingPage[]{
                    new OnBoardingPage.Builder(new OnBoardingBackgroundImage(R.drawable.onboarding_page_1)).build(),
                    new OnBoardingPage.Builder(new OnBoardingBackgroundImage(R.drawable.onboarding_page_2)).build()};
        }
        return onBoardingPages;
    }

    @Override
    public int getSplashAnimation() {
        // No Android resource takes the id 0, so this names no splash animation resource.
        return 0;
    }

    @Override
    public int getJWTKeyResource() {
        // Returns the id of the string resource that holds the key, not the key text.
        return R.string.jwt_key;
    }

    @Override
    public int getNotificationLargeIcon() {
        return R.drawable.ic_notification_large;
    }

    @Override
    public int getNotificationSmallIcon() {
        return R.drawable.ic_notification_small;
    }
}
