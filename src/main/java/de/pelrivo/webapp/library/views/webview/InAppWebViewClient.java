package de.pelrivo.webapp.library.views.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.webbridge.commands.SystemCommands;

import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;

public class InAppWebViewClient extends WebViewClient {
    private final static String TAG = InAppWebViewClient.class.getSimpleName();

    /**
     * Starts from the SystemCommands default; when true, every navigation leaves the WebView and
     * goes to whatever app handles ACTION_VIEW for the URL.
     */
    private boolean openLinksExtern = SystemCommands.APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN;
    private String urlChangedCallback = null;
    private ProgressBar progressBar;
    private TextView header;
    private String appBrowserTitle;

    public void setUrlChangedCallback(String callbackString) { this.urlChangedCallback = callbackString; }

    public void setOpenLinksExtern(Boolean mOpenLinksExtern) {
        this.openLinksExtern = mOpenLinksExtern;
    }

    public void setAppBrowserTitle(String appBrowserTitle) {
        this.appBrowserTitle = appBrowserTitle;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setHeader(TextView header) {
        this.header = header;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The URL is reported before the routing decision, so the callback fires even for links
        // that end up opened externally.
        if (StringUtils.isNotEmpty(this.urlChangedCallback)) {
            JavaScriptDispatcher.getInstance().dispatchOnAppBrowserUrlChanged(this.urlChangedCallback, request.getUrl().toString());
        }
        if (this.openLinksExtern) {
            Intent externalIntent = new Intent(Intent.ACTION_VIEW);
            externalIntent.setData(request.getUrl());
            try {
                view.getContext().startActivity(externalIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No activity found for external link", e);
            }
            // Returning true stops WebView from loading the URL itself, even when no activity
            // could take the link.
            return true;
        } else {
            String url = request.getUrl().toString();
            if (StringUtils.startsWithIgnoreCase(url, "intent://")) {
                try {
                    Intent intent = Intent.parseUri(url,
                            Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        // Requiring CATEGORY_BROWSABLE and clearing component and selector means
                        // the page cannot target a specific activity; the Intent resolves only by
                        // its action, data and categories.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        // Resolving first avoids ActivityNotFoundException; when nothing matches,
                        // the browser_fallback_url extra from the link is opened instead if
                        // present.
                        if (view.getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            view.getContext().startActivity(intent);
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (StringUtils.isNotEmpty(fallbackUrl)) {
                                Intent fallback =
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                                try {
                                    view.getContext().startActivity(fallback);
                                } catch (ActivityNotFoundException e) {
                                    Log.e(TAG, "No activity found for browser_fallback_url", e);
                                }
                            }
                        }
                        // The link counts as handled even when neither a matching app nor a
                        // fallback URL exists, so WebView does not try to load it.
                        return true;
                    }
                } catch (URISyntaxException e) {
                    Log.e(TAG, "Can't resolve intent://", e);
                }
                return false;
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        //  don't keep about:blank in the history
        if (StringUtils.equalsIgnoreCase("about:blank", url)) {
            view.clearHistory();
        }
        // A visible progress bar marks the first load as still pending. On the first finished page
        // the title replaces the header text and the bar is hidden, so later page loads leave the
        // header unchanged.
        if (progressBar.getVisibility() == View.VISIBLE) {
            header.setText(this.appBrowserTitle);
            progressBar.setVisibility(View.GONE);
        }
        super.onPageFinished(view, url);
    }
}
