/*
 * Wraps a WebView resource request so a new URL and a request body can travel with it, passing
 * frame, gesture, method and header queries to the wrapped request; redirect status cannot be read
 * and throws.
 */
package de.pelrivo.webapp.library.web.webview;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

// This duplicates the WebResourceRequest, except allows for replacement of the request body and URL
public class CustomWebResourceRequest implements WebResourceRequest
{

    private final WebResourceRequest mRequest;
    private final String mRequestBody;
    private final Uri mUri;

    public CustomWebResourceRequest(WebResourceRequest request, String requestBody, Uri url)
    {
        mRequest = request;
        mRequestBody = requestBody;
        // A null url keeps the wrapped request's own URL, so callers may replace only the body.
        if (url != null)
        {
            mUri = url;
        }
        else
        {
            mUri = mRequest.getUrl();
        }
    }

    @Override
    public Uri getUrl()
    {
        return mUri;
    }

    @Override
    public boolean isForMainFrame()
    {
        return mRequest.isForMainFrame();
    }

    @Override
    public boolean isRedirect()
    {
        throw new UnsupportedOperationException("Redirection not possible");
    }

    @Override
    public boolean hasGesture()
    {
        return mRequest.hasGesture();
    }

    @Override
    public String getMethod()
    {
        return mRequest.getMethod();
    }

    @Override
    public Map<String, String> getRequestHeaders()
    {
        // Headers are the original ones, unchanged even when the body or URL differs.
        return mRequest.getRequestHeaders();
    }


    public boolean hasRequestBody()
    {
        // Only null counts as no body; an empty string still reports a body.
        return mRequestBody != null;
    }

    public String getRequestBody()
    {
        return mRequestBody;
    }
}
