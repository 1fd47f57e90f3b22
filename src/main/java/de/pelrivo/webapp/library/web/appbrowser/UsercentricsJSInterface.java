/*
 * Lets page JavaScript read consent session data by forwarding getUserSessionData to the wrapped
 * UserCentricsInterface and returning its string unchanged.
 */
package de.pelrivo.webapp.library.web.appbrowser;

import android.util.Log;
import android.webkit.JavascriptInterface;

import de.pelrivo.webapp.library.interfaces.tracking.UserCentricsInterface;

public class UsercentricsJSInterface {
    final private UserCentricsInterface userCentrics;
    private final static String TAG = "UserCentrix";

    public UsercentricsJSInterface(UserCentricsInterface userCentrics) {
        this.userCentrics = userCentrics;
    }

    @JavascriptInterface
    public String getUserSessionData() {
        Log.d(TAG, "getUserSessionData");
        return this.userCentrics.getUserSessionData();
    }

}
