package de.pelrivo.webapp.library.start;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's web engine for the start and the tests: a "javascript:" URL runs in the current page,
 * so it is recorded as a call into the page and does not navigate.
 */
@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {
    public static final List<String> JAVASCRIPT_CALLS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url != null && url.startsWith("javascript:")) {
            JAVASCRIPT_CALLS.add(url.substring("javascript:".length()).trim());
            return;
        }
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        JAVASCRIPT_CALLS.add(script.trim());
    }
}
