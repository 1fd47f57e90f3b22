/*
 * Exposes konsoleWebviewClose to JavaScript in the in-app browser. When the page calls it, the
 * message is passed to each registered callback name via JavaScriptDispatcher, and then the
 * hosting activity closes the browser. The context is cast to MainActivity, so it must be one.
 */
package de.pelrivo.webapp.library.web.appbrowser;

import android.content.Context;
import android.webkit.JavascriptInterface;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import org.apache.commons.lang.StringUtils;

public class AppBrowserJSInterface {
    final private String callback;
    final private String closedCallback;
    final private Context context;

    public AppBrowserJSInterface(Context mContext, String callback) {
        this.callback = callback;
        this.context = mContext;
        this.closedCallback = null;
    }

    public AppBrowserJSInterface(Context mContext, String callback, String closedCallback) {
        this.callback = callback;
        this.closedCallback = closedCallback;
        this.context = mContext;
    }

    @JavascriptInterface
    public void konsoleWebviewClose(String message) {
        if (StringUtils.isNotEmpty(this.callback)) {
            // String.valueOf turns a null message into the text "null". Both callbacks get the
            // same message, callback first and then closedCallback.
            JavaScriptDispatcher.getInstance().dispatchOnAppBrowserClosed(this.callback, String.valueOf(message));
        }
        if (StringUtils.isNotEmpty(this.closedCallback)) {
            JavaScriptDispatcher.getInstance().dispatchOnAppBrowserClosed(this.closedCallback, String.valueOf(message));
        }
        // The browser closes only after both dispatches, so the callbacks are queued before the
        // app browser is torn down.
        if (this.context != null) {
            ((MainActivity) context).closeAppBrowser();
        }
    }

}
