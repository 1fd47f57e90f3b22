/*
 * An AsyncTask that POSTs the params map and one file as multipart/form-data to uploadUrl, with an
 * ongoing notification that shows the percentage. onPreExecute creates the notification.
 * doInBackground builds and streams the body and publishes progress. onProgressUpdate passes each
 * value to the progress listeners and to the notification text. onPostExecute or onCancelled
 * removes the notification and informs the result listeners. Only a 200 or 204 response counts as
 * success. Every other outcome leaves the result null and is reported as a failure.
 */
package de.pelrivo.webapp.library.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import de.pelrivo.webapp.library.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UploadTask extends AsyncTask<UploadTask.UploadData, Integer, UploadTask.UploadResult> {

    private static final String TAG = "UploadTask";

    public interface IUploadResult {
        void onUploadCanceled(String uploadType);

        void onUploadSuccess(String uploadType, String result);

        void onUploadFailure(String uploadType, String errorMsg);
    }

    public interface IUploadProgress {
        void onUploadProgress(int progress);
    }

    private Context context = null;
    private List<IUploadResult> resultListener = null;
    private List<IUploadProgress> progressListener = null;
    /**
     * True from onPreExecute until completed runs.
     */
    private boolean inProgress = false;

    // notifications
    private int NOTIFICATION_ID = 0;
    /**
     * The notification builder, manager and intent are created in createNotification.
     * progressUpdate and completed use them afterwards.
     */
    private NotificationCompat.Builder nBuilder = null;
    private NotificationManager mNotificationManager = null;
    private PendingIntent contentIntent = null;
    private CharSequence contentTitle = null;
    private String uploadType = null;

    // upload params
    private String uploadUrl = null;
    private Map<String, String> params;

    /**
     * hasError is true only for a non-blank errorMsg. doInBackground builds this only with both
     * values null, meaning success.
     */
    public class UploadResult {
        private String errorMsg = null;
        private String result = null;
        public UploadResult(String errorMsg, String result) {
            this.errorMsg = errorMsg;
            this.result = result;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public String getResult() {return result;}
        public boolean hasError() {
            return StringUtils.isNotBlank(errorMsg);
        }
    }

    public static class UploadData {
        private String filePath = null;
        private File file = null;
        public UploadData(String filePath) {
            this.filePath = filePath;
            this.file = new File(filePath);
        }

        public String getFilePath() {
            return this.filePath;
        }

        public String getFileName() {
            return file == null ? "camera.jpg" : file.getName();
        }

        /**
         * File.length is 0 for a missing file, so such an upload takes the text-only branch.
         */
        public double getBytesToRead() {
            return this.file.length();
        }

        private InputStream getInputStream() throws FileNotFoundException {
            return new FileInputStream(this.file);
        }

        public long getFileSize() {
            long length = 0;
            if (this.file.exists()) {
                length = this.file.length();
            } else {
                Log.w(TAG, "file does not exist: " + this.file.getAbsolutePath());
            }
            return length;
        }
    }

    public UploadTask(Context ctx, String uploadType, Map<String, String> params, String uploadUrl) {
        this.context = ctx;
        this.uploadType = uploadType;
        this.params = params;
        this.uploadUrl = uploadUrl;
        // The current millis truncated to int give tasks created in different milliseconds
        // separate notifications.
        NOTIFICATION_ID = (int)new Date().getTime();
        this.progressListener = new ArrayList<IUploadProgress>();
        this.resultListener = new ArrayList<IUploadResult>();
    }

    @Override
    protected void onPreExecute() {
        createNotification();
        this.inProgress = true;
    }

    @Override
    protected UploadResult doInBackground(UploadData... params) {
        HttpURLConnection con = null;
        UploadResult result = null;
        // "0x" plus a 36-character UUID makes the 38-character boundary.
        String boundary = "0x" + UUID.randomUUID();
        // Only the first UploadData is used. A null array gives 0, so only the params are sent.
        double bytesToRead = params == null ? 0 : params[0].getBytesToRead();


        try {
            Log.d(TAG, "make a connection to " + this.uploadUrl);
            con = (HttpURLConnection) new URL(this.uploadUrl).openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            con.setRequestProperty("Connection", "Keep-Alive");

            StringBuffer metaData = new StringBuffer();
            // Each entry becomes a part made of the boundary line, a Content-Disposition naming
            // the key, a blank line, then the value. Lines end with '\n'.
            for (Map.Entry<String,String> entry : this.params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                metaData.append("--").append(boundary).append('\n');
                metaData.append("Content-Disposition: form-data; name=\"" + key + "\"");
                metaData.append('\n');
                metaData.append('\n');
                metaData.append(value);
                metaData.append('\n');
            }
            DataOutputStream dos = null;
            // A non-zero size adds the file part after the params.
            if(bytesToRead != 0) {
                metaData.append("--").append(boundary).append('\n');
                metaData.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + params[0].getFileName() + "\"");
                metaData.append('\n');
                metaData.append("Content-Type: application/octet-stream");
                metaData.append('\n');
                metaData.append('\n');
                String tail = "\n--" + boundary + "--\n";
                // Fixed-length mode needs the exact byte count. The header is sent as UTF-8 and the
                // tail is ASCII. Example: a 1000-byte file, a 200-byte header and a 44-char tail
                // ("\n--" + 38-char boundary + "--\n") give 1244.
                byte[] header = metaData.toString().getBytes(StandardCharsets.UTF_8);
                con.setFixedLengthStreamingMode((int) (bytesToRead + header.length + tail.length()));

                dos = new DataOutputStream(con.getOutputStream());
                dos.write(header);

                // Incremented after the length is fixed and used only as the progress divisor.
                // Streaming therefore stays below 100%, e.g. 1000/1001 gives 99, until
                // the 100 published after the response.
                bytesToRead++;

                // read the file from the file system
                int bufferSize = 0;
                int inputBufferSize = 1024 * 10;
                long totalBytesRead = 0;
                InputStream fis = params[0].getInputStream();
                // Each read asks for at most 10 KiB, capped by available(). The loop stops when
                // read returns 0 or -1, or when the task is cancelled.
                bufferSize = Math.min(fis.available(), inputBufferSize);

                byte[] buffer = new byte[bufferSize];

                int len = fis.read(buffer, 0, bufferSize);
                while (!isCancelled() && len > 0) {
                    dos.write(buffer, 0, len);
                    totalBytesRead += len;

                    // For example, 500 bytes sent with a divisor of 1001 gives 49.
                    int progress = (int) ((totalBytesRead / bytesToRead) * 100);
                    publishProgress(progress);

                    bufferSize = Math.min(fis.available(), inputBufferSize);
                    len = fis.read(buffer, 0, bufferSize);
                }
                // The closing boundary is written only if the task was not cancelled.
                if(!isCancelled()) {
                    dos.writeBytes(tail);
                }
                else {
                    Log.d(TAG, "Upload canceled");
                }
            } else {
                Log.d("TRX", "TRX - text only ... end boundry - fertsch ...");
                metaData.append("--" + boundary + "--\n");
                byte[] body = metaData.toString().getBytes(StandardCharsets.UTF_8);
                con.setFixedLengthStreamingMode(body.length);
                dos = new DataOutputStream(con.getOutputStream());
                dos.write(body);
            }

            // write unconditionally ... even if canceled
            dos.flush();
            dos.close();


            if(!isCancelled()) {
                // getInputStream waits for the server's response and throws IOException for error
                // statuses, so only those status codes are logged here.
                con.getInputStream();
                int responseCode = con.getResponseCode();
                Log.d(TAG, "responseCode: " + responseCode);
                // 100 is published for any response read here, even one other than 200 or 204.
                publishProgress(100);

                // Any other code leaves the result null, which onPostExecute reports as failure.
                if(responseCode == 200 || responseCode == 204) {
                    result = new UploadResult(null, null);
                }
            }

        } catch (MalformedURLException murl) {
            Log.w(TAG, "(url) upload error: " + murl.getMessage(), murl);
        } catch (IOException ioe) {
            Log.w(TAG, "(io) upload error: " + ioe.getMessage(), ioe);
        } catch(Exception ex) {
            Log.d("TRX", "TRX - exception:" + ex.getMessage());
        } finally {
            if (con!=null) con.disconnect();
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
        // Runs on the UI thread for each publishProgress call. Only the first value is used.
        progressUpdate(progress[0]);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        completed();
        for(IUploadResult rl : this.resultListener) {
            rl.onUploadCanceled(this.uploadType);
        }
    }

    @Override
    protected void onPostExecute(UploadResult result) {
        Log.d(TAG, "upload successful ? : " + (result == null ? "false" : !result.hasError()));
        completed();
        if(result != null && !result.hasError()) {
            for(IUploadResult rl : this.resultListener) {
                rl.onUploadSuccess(this.uploadType, result.getResult());
            }
        } else {
            for(IUploadResult rl : this.resultListener) {
                // A null result has no message of its own, so the fixed text "neq 200" is sent
                // instead.
                rl.onUploadFailure(this.uploadType, result == null ? "neq 200" : result.getErrorMsg());
            }
        }
    }

    public void registerProgressListener(IUploadProgress listener) {
        // The contains check keeps each listener once. Registering the same listener again has no
        // effect.
        if(!this.progressListener.contains(listener)) {
            this.progressListener.add(listener);
        }
    }
    public void unregisterProgressListener(IUploadProgress listener) {
        if(this.progressListener.contains(listener)) {
            this.progressListener.remove(listener);
        }
    }

    public void registerResultListener(IUploadResult listener) {
        if(!this.resultListener.contains(listener)) {
            this.resultListener.add(listener);
        }
    }

    public void unregisterResultListener(IUploadResult listener) {
        if(this.resultListener.contains(listener)) {
            this.resultListener.remove(listener);
        }
    }

    public boolean isInProgress() {
        return this.inProgress;
    }

    /**
     * Must run before progressUpdate or completed, because it sets mNotificationManager and
     * nBuilder. The empty intent only makes the notification tappable.
     */
    public void createNotification() {

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        this.contentTitle = context.getString(R.string.app_name);

        nBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(contentTitle)
                .setContentText("0% complete");


        Intent nIntent = new Intent();
           this.contentIntent = PendingIntent.getActivity(context, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        nBuilder.setContentIntent(contentIntent);
        nBuilder.setOngoing(true);
        mNotificationManager.notify(NOTIFICATION_ID, nBuilder.build());
    }

    /**
     * Updates the same notification by reusing NOTIFICATION_ID. The text shows the percentage,
     * e.g. "49% complete".
     */
    public void progressUpdate(int percentageComplete) {

        for(IUploadProgress pl: this.progressListener) {
            pl.onUploadProgress(percentageComplete);
        }

        String progressTxt = percentageComplete + "% complete";

        nBuilder.setContentText(progressTxt);
        mNotificationManager.notify(NOTIFICATION_ID, nBuilder.build());

    }

    /**
     * Called from both onPostExecute and onCancelled. It removes the ongoing upload notification.
     */
    public void completed() {
        this.inProgress = false;
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
