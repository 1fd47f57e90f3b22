/*
 * Lets each app supply the library's URLs, user agent, onboarding pages, splash animation,
 * notification icons and podcast update checker. Methods with default bodies fall back to fixed
 * values, so an implementation only has to provide the abstract ones.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import de.pelrivo.webapp.library.podcasts.GeneralPodcastUpdateChecker;
import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;

@SuppressWarnings({"unused", "RedundantSuppression"})
public interface ResourceHelper {
    String getCustomUserAgent(Context context);

    String getMainURL() throws UnsupportedBuildFlavorException;

    String getImageSyncURL();

    String getDataSyncURL();

    OnBoardingPage[] getOnBoardingPages();

    // Returns null unless overridden, so callers must handle a missing page.
    @Nullable
    default OnBoardingPage getOnBoardingPageAt(int position) {
        return null;
    }

    default SplashAnimationCycle getSplashAnimationCycle() {
        return SplashAnimationCycle.ONCE;
    }

    int getSplashAnimation();

    default PodcastUpdateChecker getAppPodcastUpdateChecker() {
        return new GeneralPodcastUpdateChecker();
    }

    default long getBGSyncInterval() {
        // 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes.
        return 30 * 60 * 1000;
    }

    default int getJWTKeyResource() {
        return 0;
    }

    int getNotificationLargeIcon();

    int getNotificationSmallIcon();

    default String getMetadataArtistKey() {
        return "artist";
    }

    default String getMetadataTitleKey() {
        return "title";
    }

    default String getMetadataCoverKey() {
        return "cover";
    }

    // Returns null unless an implementation maps the URL to its own ID.
    default String getCustomDownloadID(String url) {
        return null;
    }

    // ONCE is the value getSplashAnimationCycle returns by default.
    enum SplashAnimationCycle {
        ONCE, CYCLE_UNTIL_SYNC_END, CYCLE_UNTIL_SYNC_END_WITH_PROGRESS;
    }
}
