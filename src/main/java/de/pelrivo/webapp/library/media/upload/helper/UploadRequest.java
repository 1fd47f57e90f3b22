/*
 * Starts an upload of form parameters by one of two paths: with a file path it builds a multipart
 * request through the upload service library, and with no file it posts the parameters through
 * SendMessageTask. Multipart progress and outcome arrive on uploadStatusDelegate, which forwards
 * each event to the caller's UploadListener and moves the optional ProgressBar. The parameter-only
 * path reports only to the result listener registered before sendRequest. multipartUploadID holds
 * the id of the running multipart upload so cancelUpload can stop it, and each terminal callback
 * resets it to null.
 */
package de.pelrivo.webapp.library.media.upload.helper;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.media.upload.task.SendMessageTask;
import de.pelrivo.webapp.library.utils.UploadTask;

import java.util.HashMap;
import java.util.Map;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

public class UploadRequest implements UploadTask.IUploadProgress {
    private static final String  TAG = UploadRequest.class.getSimpleName();
    private UploadTask uploadTask = null;
    /**
     * Optional bar moved by both the multipart delegate and onUploadProgress; null turns progress
     * display off.
     */
    ProgressBar progressBar;
    /**
     * Handed to SendMessageTask when no file is sent; set by registerResultListener and cleared by
     * unregisterResultListener.
     */
    UploadTask.IUploadResult resultListener;

    /**
     * Receives every multipart event; sendRequest sets it before any upload can start reporting.
     */
    private UploadListener listener;

    /**
     * Callbacks interface, used to call back when upload is in progress, complete, cancelled, error
     */
    public interface UploadListener {
        void onProgress(Context context, UploadInfo uploadInfo);

        void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

        void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception);

        void onCancelled(Context context, UploadInfo uploadInfo);
    }

    /**
     * Stays null until startUpload returns an id, and goes back to null on error, completion or
     * cancel, so cancelUpload only acts on an upload still in progress.
     */
    private String multipartUploadID = null;

    /**
     * Terminal callbacks clear multipartUploadID before notifying, so a cancelUpload made from the
     * listener does not target the finished upload.
     */
    UploadStatusDelegate uploadStatusDelegate = new UploadStatusDelegate() {
        @Override
        public void onProgress(Context context, UploadInfo uploadInfo) {
            listener.onProgress(context,uploadInfo);
            if (progressBar != null) {
                // The value is a percentage, so the bar is expected to use a max of 100.
                progressBar.setProgress(uploadInfo.getProgressPercent());
            }
        }

        @Override
        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
            multipartUploadID = null;
            listener.onError(context, uploadInfo, serverResponse, exception);
            Log.i(TAG, "upload" + " - onError");
        }

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            multipartUploadID = null;
            Log.i(TAG, "upload" + " - onCompleted: " + serverResponse.getHttpCode());
            listener.onCompleted(context, uploadInfo, serverResponse);
        }

        @Override
        public void onCancelled(Context context, UploadInfo uploadInfo) {
            multipartUploadID = null;
            listener.onCancelled(context, uploadInfo);
            Log.i(TAG, "upload" + " - onCancelled");
        }
    };


    /**
     * Keeps the bar and listener for later callbacks, then picks the path by uploadFilePath: a
     * path starts a multipart upload with up to two retries and notification texts from string
     * resources, while null posts the map as a form body to uploadURL.
     */
    public void sendRequest(Context context, HashMap<String, String> hashMap, String uploadFilePath, UploadListener listener, ProgressBar progressBar,String uploadURL) {
        this.progressBar = progressBar;
        this.listener = listener;
        if(uploadFilePath != null) {
            uploadMultipart(context, uploadURL,uploadFilePath.replace("file://", ""), hashMap, 2, uploadStatusDelegate,
                    getNotificationConfig(context.getString(R.string.app_name), context.getString(R.string.upload_progress),
                            context.getString(R.string.upload_failed_title) + ". " + context.getString(R.string.upload_retry_message),
                            context.getString(R.string.upload_successful_message)));
        }else{
            // The task gets resultListener as it is now; a listener registered after this call is
            // not seen by this request.
            SendMessageTask sendMessageTask = new SendMessageTask(uploadURL);
            sendMessageTask.setListener(resultListener);
            sendMessageTask.execute(hashMap);
        }
    }

    /**
     * One title is shared by every status, with separate messages for the progress, error and
     * completion notifications.
     */
    private UploadNotificationConfig getNotificationConfig(String titleForAllStatuses, String progressMessage, String errorMessage, String completedMessage) {
        UploadNotificationConfig config = new UploadNotificationConfig();
        config.setTitleForAllStatuses(titleForAllStatuses);
        config.getProgress().message = progressMessage;
        config.getError().message = errorMessage;
        config.getCompleted().message = completedMessage;
        return config;
    }

    /**
     * Method to start multipart upload. Errors are logged and passed to statusDelegate.
     *
     * @param serverURL          the server URL where to perform the request
     * @param filePath           full file path to upload
     * @param params             to send with the request
     * @param maxRetries         the maximum number of retries
     * @param statusDelegate     delegate used for callbacks
     * @param notificationConfig notification configuration used by the upload service
     */
    private void uploadMultipart(final Context context, String serverURL, String filePath, HashMap<String, String> params, int maxRetries, UploadStatusDelegate statusDelegate,
                                 UploadNotificationConfig notificationConfig) {
        try {
            MultipartUploadRequest request = new MultipartUploadRequest(context, serverURL)
                    .setNotificationConfig(notificationConfig)
                    .setMaxRetries(maxRetries)
                    .setUtf8Charset();

            // Each map entry becomes one multipart form field; the order follows HashMap iteration
            // and is not fixed.
            for (Map.Entry<String,String> entry: params.entrySet()) {
                request.addParameter(entry.getKey(),entry.getValue());
                Log.i(TAG, entry.getKey()+" - "+entry.getValue());
            }

            // The file goes under the form field name file.
            request.addFileToUpload(filePath, "file");

            // The delegate is set before startUpload so no early event is missed.
            request.setDelegate(statusDelegate);

            multipartUploadID = request.startUpload();
        } catch (Exception exc) {
            // Failures while building or starting the request are logged and reported as an error.
            Log.e("AndroidUploadService", exc.getMessage(), exc);
            // uploadInfo and serverResponse are null here, so listener onError code must accept
            // nulls for setup failures; this call also resets multipartUploadID.
            statusDelegate.onError(context, null, null, exc);
        }

    }

    /**
     * Cancels the current upload associated with multipartUploadID
     */
    public void cancelUpload() {
        if(uploadTask != null)
            uploadTask.cancel(true);
        // A null id means no multipart upload is running, so nothing is stopped.
        if (multipartUploadID != null) {
            Log.i(TAG, "cancelUpload " + multipartUploadID);
            UploadService.stopUpload(multipartUploadID);
        }
    }

    @Override
    public void onUploadProgress(int progress) {
        if(progressBar != null){
            progressBar.setProgress(progress);
        }
    }

    /**
     * Stores the listener for the parameter-only path of the next sendRequest, and also forwards
     * it to uploadTask when one exists.
     */
    public void registerResultListener(UploadTask.IUploadResult listener){
        if(uploadTask != null)
            uploadTask.registerResultListener(listener);
        resultListener = listener;
    }

    public void registerProgressListener(UploadTask.IUploadProgress progressListener){
        if(uploadTask != null)
            uploadTask.registerProgressListener(progressListener);
    }

    /**
     * Clears resultListener whatever the argument is, so a later sendRequest without a file
     * reports to no one.
     */
    public void unregisterResultListener(UploadTask.IUploadResult listener){
        if(uploadTask != null)
            uploadTask.unregisterResultListener(listener);
        resultListener = null;
    }

    public void unregisterProgressListener(UploadTask.IUploadProgress progressListener){
        if(uploadTask != null)
            uploadTask.unregisterProgressListener(progressListener);
    }
}
