/*
 * Bodies reach setRequestBody on the JavaScript bridge thread, while shouldInterceptRequest runs
 * on a WebView worker thread. The two threads share pendingBodies, and a body stays queued only
 * until the first intercepted request with the same URL takes it.
 */
package de.pelrivo.webapp.library.web.webview;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * The main web view's client. A WebViewClient sees no request bodies, so every html page it serves
 * gets a script that hands each XMLHttpRequest/fetch body to {@link #setRequestBody} before the
 * request goes out; shouldInterceptRequest then answers through MainActivity.interceptRequest with
 * the URL and its body. Native-to-JavaScript calls wait until a page has loaded.
 */
public class AjaxWebViewClient extends WebViewClient {
    public static final String JS_INTERFACE_NAME = "AppBridgeRequestBody";

    /**
     * The window.__appBridgeBody guard keeps a page that gets the script twice from wrapping open,
     * send and fetch twice. abs() resolves relative URLs against document.baseURI so the keys
     * match the URL shouldInterceptRequest sees, and hand() skips null bodies.
     */
    static final String BODY_SCRIPT = "<script>(function(){if(window.__appBridgeBody)return;window.__appBridgeBody=1;"
            + "function abs(u){return new URL(u,document.baseURI).href;}"
            + "function hand(u,b){if(b!=null)" + JS_INTERFACE_NAME + ".setRequestBody(abs(u),String(b));}"
            + "var open=XMLHttpRequest.prototype.open,send=XMLHttpRequest.prototype.send;"
            + "XMLHttpRequest.prototype.open=function(m,u){this.__url=u;return open.apply(this,arguments);};"
            + "XMLHttpRequest.prototype.send=function(b){hand(this.__url,b);return send.apply(this,arguments);};"
            + "if(window.fetch){var f=window.fetch;window.fetch=function(i,o){hand(typeof i==='string'?i:i.url,o&&o.body);return f.apply(this,arguments);};}"
            + "})();</script>";

    private final MainActivity activity;
    private final Map<String, Queue<String>> pendingBodies = new HashMap<>();

    public AjaxWebViewClient(WebView webView) {
        // The web view's context must be a MainActivity, or this cast throws.
        activity = (MainActivity) webView.getContext();
        webView.addJavascriptInterface(this, JS_INTERFACE_NAME);
    }

    /** Called by the page's script with the absolute URL and the body of a request about to be sent. */
    @JavascriptInterface
    public void setRequestBody(String url, String body) {
        // The bridge thread writes and the interception thread reads, so both take this lock.
        synchronized (pendingBodies) {
            // Bodies are queued per URL in arrival order, so two posts to the same URL are matched
            // first-in, first-out.
            pendingBodies.computeIfAbsent(url, key -> new ArrayDeque<>()).add(body);
        }
    }

    private String takeRequestBody(String url) {
        synchronized (pendingBodies) {
            Queue<String> bodies = pendingBodies.get(url);
            // A request the script never reported, such as a GET or an image, gets null.
            if (bodies == null) return null;
            String body = bodies.poll();
            // Empty queues are removed, so the map holds only URLs that still have bodies waiting.
            if (bodies.isEmpty()) pendingBodies.remove(url);
            return body;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
        CustomWebResourceRequest bodyRequest = new CustomWebResourceRequest(request, takeRequestBody(request.getUrl().toString()), null);
        WebResourceResponse response = activity.interceptRequest(bodyRequest.getUrl().toString(), bodyRequest.getRequestBody());
        // Only html responses with a data stream are rewritten; other types and null responses
        // pass through unchanged.
        if (response != null && "text/html".equals(response.getMimeType()) && response.getData() != null) {
            try {
                String html = new String(Utils.consumeInputStream(response.getData()), StandardCharsets.UTF_8);
                int insertAt = 0;
                // A leading doctype must stay first, so the script goes after its '>'. For
                // "<!DOCTYPE html><html>" insertAt is 15; with no doctype it is 0.
                if (html.trim().regionMatches(true, 0, "<!doctype", 0, 9)) insertAt = html.indexOf('>') + 1;
                response.setData(new ByteArrayInputStream((html.substring(0, insertAt) + BODY_SCRIPT + html.substring(insertAt)).getBytes(StandardCharsets.UTF_8)));
            } catch (IOException e) {
                e.printStackTrace();
                // Null leaves the WebView to load the request itself.
                return null;
            }
        }
        return response;
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The dispatcher is marked not ready while the new page loads; it may not exist yet, hence
        // the null check.
        if (JavaScriptDispatcher.getInstance() != null) JavaScriptDispatcher.getInstance().setReady(false);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);
        // about:blank doesn't count as a loaded page, so it leaves the dispatcher not ready.
        if (JavaScriptDispatcher.getInstance() != null && !"about:blank".equals(url)) JavaScriptDispatcher.getInstance().setReady(true);
    }
}
