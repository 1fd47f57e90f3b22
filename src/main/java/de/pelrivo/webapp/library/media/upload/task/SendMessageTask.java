/*
 * Runs one form-encoded POST off the main thread and reports the outcome to an optional
 * IUploadResult listener. doInBackground URL-encodes the first parameter map as key=value pairs
 * joined by &, writes them as the request body and returns the HTTP status code, or 0 when
 * anything throws. onPostExecute then counts 200 and 204 as success and every other code, 0
 * included, as failure, calling the listener with empty title and message strings.
 */
package de.pelrivo.webapp.library.media.upload.task;

import android.os.AsyncTask;
import android.util.Log;

import de.pelrivo.webapp.library.utils.UploadTask;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This class sends form-encoded parameters as a POST request to the upload URL
 *
 */

public class SendMessageTask extends AsyncTask<HashMap<String, String>, Void, Integer> {
    private final static String                  TAG    = SendMessageTask.class.getSimpleName();
    /**
     * When null, results are dropped without notice.
     */
    private              UploadTask.IUploadResult resultListener;
    private String uploadURL;

    public SendMessageTask(String url){
        super();
        uploadURL = url;
    }

    /**
     * Leaves uploadURL null; new URL then throws in doInBackground and the task reports failure.
     */
    public SendMessageTask() {
        super();
    }

    public void setListener(UploadTask.IUploadResult listener){
        resultListener = listener;
    }

    /**
     * Posts the given parameters to the upload URL
     *
     * @param inputParams The parameters to send
     * @return the HTTP response code, or 0 on failure
     */
    @SafeVarargs
    @Override
    protected final Integer doInBackground(HashMap<String, String>... inputParams) {
        try {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(uploadURL);
                connection = (HttpURLConnection) url.openConnection();
                // Both values are milliseconds: 15 s to connect and 10 s of read inactivity on the
                // response.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);

                connection.setDoInput(true);
                // Needed so getOutputStream can send the request body.
                connection.setDoOutput(true);
                boolean isFirst = true;
                StringBuilder result = new StringBuilder();
                // Only the first map is used; with no argument the body is empty but the POST is
                // still sent.
                if (inputParams.length > 0) {
                    HashMap<String, String> params = inputParams[0];

                    // Example: {a=1, b=x y} gives a=1&b=x+y, in HashMap iteration order; isFirst
                    // keeps a & from leading the string.
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (isFirst)
                            isFirst = false;
                        else
                            result.append("&");

                        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        result.append("=");
                        // A null key or value throws here, which ends in a return of 0.
                        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                }

                OutputStream os = connection.getOutputStream();
                DataOutputStream wr = new DataOutputStream(os);
                try {
                    // writeBytes keeps only the low byte of each char, which loses nothing because
                    // URL-encoded text is plain ASCII.
                    wr.writeBytes(result.toString());
                    wr.flush();
                } finally {
                    wr.close();
                }

                // Reading the response here is what sends the buffered request and waits for the
                // server.
                String responseMessage = connection.getResponseMessage();
                Log.d(TAG, "responseMessage " + responseMessage + " - " + connection.getResponseCode());
                return connection.getResponseCode();
            } catch (Exception e) {
                e.printStackTrace();
                // onPostExecute reports the returned 0 as a failure.
            } finally {
                // Runs on every path, after the status code has been read for the return.
                if (connection != null)
                    connection.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after one of the exceptions above.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer responseCode) {

        Log.i(TAG, "responseCode " + responseCode);
        // Example: 201 Created counts as failure; only 200 and 204 are success.
        if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT)
            success("", "");
        else
            error("", "");

    }


    /**
     * Both helpers skip the call when no listener was set.
     */
    private void error(final String sTitle, final String errorMessage) {
        if(resultListener != null)
            resultListener.onUploadFailure(sTitle, errorMessage);
    }

    private void success(final String sTitle, final String Message) {
        if(resultListener != null)
            resultListener.onUploadSuccess(sTitle, Message);
    }
}
