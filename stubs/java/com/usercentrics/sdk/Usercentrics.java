// Stand-in for the Usercentrics consent SDK (not served): no network; ready after initialize, the
// consents follow the choice made in UsercentricsBanner, and before any choice there is no consent.
package com.usercentrics.sdk;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Usercentrics {
    private static UsercentricsSDK instance;

    public static void initialize(Context context, UsercentricsOptions options) {
        instance = new UsercentricsSDK(context.getApplicationContext(), options);
    }

    public static UsercentricsSDK getInstance() {
        if (instance == null) throw new IllegalStateException("Usercentrics is not initialized");
        return instance;
    }

    public static void isReady(Function1<UsercentricsReadyStatus, Unit> onSuccess, Function1<UsercentricsError, Unit> onFailure) {
        if (instance == null) {
            onFailure.invoke(new UsercentricsError("Usercentrics is not initialized", null));
        } else {
            onSuccess.invoke(new UsercentricsReadyStatus(!instance.hasChoice(), instance.getConsents()));
        }
    }
}
