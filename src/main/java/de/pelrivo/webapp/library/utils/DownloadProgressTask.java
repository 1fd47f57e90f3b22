/*
 * Polls the download's row every 500 ms on AsyncTask's background thread and publishes status and
 * percent to the UI thread. Its final status goes to onPostExecute, which maps it to one of three
 * page callbacks. The DownloadManager id arrives as the first execute argument; the downloadId
 * string is only echoed back to the page.
 */
package de.pelrivo.webapp.library.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * Polls DownloadManager for one download and tells the page's callback its progress (percent),
 * a pause, and the end: complete, failed, or canceled when the download is gone.
 */
public class DownloadProgressTask extends AsyncTask<Long, Integer, Integer> {
    /**
     * -1 matches none of DownloadManager's status values, so it can't be mistaken for success or
     * failure.
     */
    private static final int CANCELED = -1;
    private static final long POLL_INTERVAL_MS = 500;

    private final Context context;
    private final String downloadId;
    private final String callback;

    public DownloadProgressTask(Context context, String downloadId, String callback) {
        // The application context keeps the task from holding an activity while it polls.
        this.context = context.getApplicationContext();
        this.downloadId = downloadId;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Long... ids) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        while (!isCancelled()) {
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(ids[0]))) {
                // A null cursor or a missing row means the download was removed, and the page is
                // told it was canceled.
                if (cursor == null || !cursor.moveToFirst()) {
                    return CANCELED;
                }
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    return status;
                }
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // Percent is done*100/total in long arithmetic: 2,500,000 of 10,000,000 bytes
                // gives 25. A total that isn't above zero gives 0.
                publishProgress(status, total > 0 ? (int) (done * 100 / total) : 0);
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return CANCELED;
            }
        }
        // Reached after cancel(). AsyncTask then calls onCancelled instead of onPostExecute.
        return CANCELED;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the status and values[1] the percent; pending and running both go to the
        // progress callback.
        if (values[0] == DownloadManager.STATUS_PAUSED) {
            JavaScriptDispatcher.getInstance().dispatchDownloadPausedFunction(callback, downloadId, String.valueOf(values[1]));
        } else {
            JavaScriptDispatcher.getInstance().dispatchDownloadProgressFunction(callback, downloadId, String.valueOf(values[1]));
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            JavaScriptDispatcher.getInstance().dispatchDownloadCompleteFunction(callback, downloadId);
        } else if (status == DownloadManager.STATUS_FAILED) {
            JavaScriptDispatcher.getInstance().dispatchDownloadFailedFunction(callback, downloadId);
        } else {
            JavaScriptDispatcher.getInstance().dispatchDownloadCanceledFunction(callback, downloadId);
        }
    }
}
