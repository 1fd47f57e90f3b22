package com.pelrivo.android.paloma.library.interfaces.advertising;

/**
 * Told about the companion banner of an audio spot and the time the spot has left.
 */
public interface KonsoleCompanionListener {
    void spotDurationLeft(String timeLeft);

    void willShowCompanionBanner();

    void onCompanionBannerShowing();

    void onCompanionBannerHiding();

    void onCompanionBannerFailed();
}
