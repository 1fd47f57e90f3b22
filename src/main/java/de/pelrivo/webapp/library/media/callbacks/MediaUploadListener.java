/*
 * Relays upload service events for progress, error, completion and cancellation to the JavaScript
 * dispatcher, each under the callback name given at construction. Every handler forwards the event
 * only when a dispatcher instance exists and the callback name is non-empty; otherwise the event
 * is dropped. The Context argument is never forwarded.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import de.pelrivo.webapp.library.media.upload.helper.UploadRequest;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Listener for upload events.
 */
public class MediaUploadListener implements UploadRequest.UploadListener {
    String callback;

    public MediaUploadListener(String callback) {
        this.callback = callback;
    }

    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        // StringUtils.isNotEmpty is false for both null and empty strings, so a listener built
        // without a callback name sends nothing to JavaScript.
        if (JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callback)) {
            JavaScriptDispatcher.getInstance().dispatchMediaUploadOnProgress(callback, uploadInfo);
        }
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        if (JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callback)) {
            // Only uploadInfo and serverResponse reach JavaScript; the exception is not passed on.
            JavaScriptDispatcher.getInstance().dispatchMediaUploadError(callback, uploadInfo, serverResponse);
        }
    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        if (JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callback)) {
            JavaScriptDispatcher.getInstance().dispatchMediaUploadCompleted(callback, uploadInfo, serverResponse);
        }
    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {
        if (JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callback)) {
            JavaScriptDispatcher.getInstance().dispatchMediaUploadCanceled(callback, uploadInfo);
        }
    }
}
