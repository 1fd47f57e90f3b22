// Stand-in for the Usercentrics consent SDK (not served): a plain dialog with accept and deny buttons;
// the choice is kept and handed to the callback as the consents that follow from it.
package com.usercentrics.sdk;

import android.app.AlertDialog;
import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class UsercentricsBanner {
    private final Context context;

    /**
     * BannerSettings is ignored here, unlike the real SDK, which styles its banner with it.
     */
    public UsercentricsBanner(Context context, BannerSettings settings) {
        this.context = context;
    }

    /**
     * The layout is ignored, unlike the real SDK, which lays out its first layer by it.
     */
    public void showFirstLayer(UsercentricsLayout layout, BannerSettings settings, Function1<UsercentricsConsentUserResponse, Unit> callback) {
        show("We use services for analytics. Do you agree?", callback);
    }

    public void showSecondLayer(boolean showCloseButton, Function1<UsercentricsConsentUserResponse, Unit> callback) {
        StringBuilder text = new StringBuilder("Privacy settings:");
        for (UsercentricsServiceConsent consent : Usercentrics.getInstance().getConsents()) {
            text.append('\n').append(consent.getDataProcessor()).append(": ").append(consent.getStatus() ? "on" : "off");
        }
        show(text.toString(), callback);
    }

    private void show(String text, Function1<UsercentricsConsentUserResponse, Unit> callback) {
        new AlertDialog.Builder(context)
                .setTitle("Privacy")
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("Accept all", (dialog, which) -> choose(true, callback))
                .setNegativeButton("Deny", (dialog, which) -> choose(false, callback))
                .show();
    }

    private static void choose(boolean accepted, Function1<UsercentricsConsentUserResponse, Unit> callback) {
        UsercentricsSDK sdk = Usercentrics.getInstance();
        sdk.saveChoice(accepted);
        callback.invoke(new UsercentricsConsentUserResponse(sdk.getControllerId(), sdk.getConsents()));
    }
}
