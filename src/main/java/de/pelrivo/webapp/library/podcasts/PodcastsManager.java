/*
 * Manages podcast episode downloads through the Android DownloadManager and keeps a matching
 * record for each one in the local document store, typed "local_downloads" and keyed by "k".
 * downloadPodcastEpisode queues the download and writes the record with a pending status.
 * updatePendingDownloadsStatusInLocalDB later asks the DownloadManager about every unfinished
 * record and writes status changes back. deletePodcastEpisode finds a record by its key and
 * removes the file, the queued download and the record. Every method returns without effect when
 * the local store is unavailable.
 */
package de.pelrivo.webapp.library.podcasts;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Lazily created shared instance: the first getInstance call creates it and later calls return the
 * same object.
 */
public class PodcastsManager {

    static final private String TAG = "PodcastsManager";
    static private PodcastsManager instance;

    public static PodcastsManager getInstance() {
        if(instance == null) instance = new PodcastsManager();
        return instance;
    }


    /**
     * Reads "id", "podcastId", "url", "pTitle" and optionally "nr" and "title" from podcastData;
     * the numeric "nr" is expected as a Double.
     */
    public void downloadPodcastEpisode(Context context, Map<String, Object> podcastData) {
        Log.d(TAG, "downloadPodcastEpisode");

        LocalDocumentStore localDataStore = DocumentStoreManager.getLocalDataStore();

        if(localDataStore == null) return;

        // The download key joins episode and podcast id, for example "42" and "7" give "42-7"; it
        // becomes the record's "k" used by deletePodcastEpisode.
        String downloadID = (String)podcastData.get("id") + "-" + (String)podcastData.get("podcastId");
        String downloadUrl = (String)podcastData.get("url");

        if(StringUtils.isEmpty(downloadID) || StringUtils.isEmpty(downloadUrl)) {
            Log.e(TAG, "Download ID or Download URL is EMPTY");
            return;
        }

        // The config value "v" comes back as a Double; below 1 it adds mobile networks, so v = 0.0
        // gives NETWORK_WIFI | NETWORK_MOBILE = 2 | 1 = 3, while v = 1.0 or an absent config keeps
        // Wi-Fi only (2).
        List<Map<String, Object>> download_wlan_only = localDataStore.getConfig("cfgDownloadWlanOnly");
        int network_condition = DownloadManager.Request.NETWORK_WIFI;

        if(download_wlan_only != null && download_wlan_only.size() > 0) {
            if((double)download_wlan_only.get(0).get("v") < 1) network_condition = network_condition | DownloadManager.Request.NETWORK_MOBILE;
        }

        // Metered and roaming are allowed here, so the allowed network types alone decide whether
        // mobile data is used.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
                .setAllowedNetworkTypes(network_condition);

        // Both the recorded path and the DownloadManager destination are built from the same
        // folder and file name under the app's Downloads directory; they must stay in step, or
        // deletePodcastEpisode would delete the wrong path.
        String mediaFileName = Utils.generateFileNameFromUrl(downloadUrl).toLowerCase();
        String folderName = Utils.getFolderNameForFile(mediaFileName);
        File internalFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "/" + folderName + "/" + mediaFileName);
        request.setDestinationInExternalFilesDir(context.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, folderName + "/" + mediaFileName);

        String localFilePath = internalFile.getAbsolutePath();

        String podcastTitle = (String) podcastData.get("pTitle");
        // A numeric episode number is stored as a Double, so 12.0 is cast to int and the title
        // becomes, for example, "Show - 12".
        if(podcastData.containsKey("nr")) podcastTitle += " - " + (int)((double)podcastData.get("nr"));
        String episodTitle = podcastData.containsKey("title") ? (String)podcastData.get("title") : null;

        request.setTitle(podcastTitle);
        if(episodTitle != null) request.setDescription(episodTitle);

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Stays 0 when no DownloadManager is available, and the record is still written with that
        // id.
        long downloadId = 0;
        if(downloadManager != null) downloadId = downloadManager.enqueue(request);

        // downloadStatus starts at 1, the value of DownloadManager.STATUS_PENDING, and status at
        // 0; updatePendingDownloadsStatusInLocalDB changes both later.
        Map<String, Object> docBody = new HashMap<>();
        docBody.put("downloadID", downloadID);
        docBody.put("url", downloadUrl);
        docBody.put("title", podcastTitle);
        docBody.put("typ", "local_downloads");
        docBody.put("mode", "auto");
        docBody.put("k", downloadID);
        docBody.put("filePath", localFilePath);
        docBody.put("downloadManagerId", downloadId);
        docBody.put("downloadStatus", 1);
        docBody.put("status", 0);

        // Without a custom id the record is inserted through checkAndInsertData keyed on "k"; with
        // one, it is inserted directly under that custom id.
        if(StringUtils.isEmpty(Application.getResourceHelper().getCustomDownloadID(downloadID))) {
            // Insert original/random id
            localDataStore.checkAndInsertData(JSONUtils.docBodyMapToJSON(docBody), "k", downloadID);
        } else {
            // Custom-ID is set from App
            DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.docBodyMapToJSON(docBody), Application.getResourceHelper().getCustomDownloadID(downloadID));
        }


    }


    /**
     * Deletion order: the file on disk, then the DownloadManager entry, then the local record, all
     * taken from the first record matching the key.
     */
    public void deletePodcastEpisode(Context context, String downloadID) {
        Log.d(TAG, "deletePodcastEpisode");

        LocalDocumentStore localDataStore = DocumentStoreManager.getLocalDataStore();

        if(localDataStore == null) return;

        Map<String, Object> queryObj = new HashMap<>();
        queryObj.put("k", downloadID);
        queryObj.put("typ", "local_downloads");

        Map<String, Object> resultData = localDataStore.queryData(queryObj);

        if(resultData != null && resultData.containsKey("data") && resultData.get("data") instanceof List) {
            List<Map<String, Object>> results = (List<Map<String, Object>>) resultData.get("data");

            if(results != null && results.size() > 0) {
                // Only the first match is used, so with duplicate keys the remaining records stay
                // untouched.
                Map<String, Object> mediaData = results.get(0); // We get only one result, so first item is mediaData

                // Numbers come back from the store as Double, so the stored long id is read
                // through a double cast.
                long downloadId = (long) ((double) mediaData.get("downloadManagerId"));
                String filePath = (String) mediaData.get("filePath");

                // delete file from local disk
                if (StringUtils.isNotEmpty(filePath)) {
                    File file = new File(filePath);
                    // A missing path or a directory is skipped, and the DownloadManager entry and
                    // record are still removed.
                    if (file.exists() && !file.isDirectory()) file.delete();
                }
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadManager != null) downloadManager.remove(downloadId);

                // delete entry from local documents
                localDataStore.deleteData((String) mediaData.get("id"));
            }
        }
    }

    /**
     * Writes one "autoDl" document under localDocumentId holding the pushed podcast ids and the
     * current Unix timestamp; context is not used.
     */
    public void saveNewAutoDownloadsInfo(Context context, String localDocumentId, List<String> pushPodcastIds) {
        Log.d(TAG, "saveNewAutoDownloadsInfo");

        LocalDocumentStore localDataStore = DocumentStoreManager.getLocalDataStore();

        if(localDataStore == null) return;

        Map<String, Object> autoDLData = new HashMap<>();
        autoDLData.put("id", localDocumentId);
        autoDLData.put("typ", "autoDl");
        autoDLData.put("ts", Utils.getUnixTimestamp()); // Timestamp of new Downloads
        autoDLData.put("autoDl", pushPodcastIds);

        localDataStore.insertData(JSONUtils.mapToJSON(autoDLData), localDocumentId);
    }

    /**
     * Brings every unfinished download record in line with the DownloadManager's current state in
     * one query.
     */
    public void updatePendingDownloadsStatusInLocalDB(Context context) {
        Log.d(TAG, "updatePendingDownloadsStatusInLocalDB");

        LocalDocumentStore localDataStore = DocumentStoreManager.getLocalDataStore();

        if(localDataStore == null) return;

        HashMap<String, Object> queryObj = new HashMap<>();
        HashMap<String, Object> localDocTypConstraint = new HashMap<String, Object>();
        localDocTypConstraint.put("$eq", "local_downloads");

        HashMap<String, Object> typQuery = new HashMap<String, Object>();
        typQuery.put("typ", localDocTypConstraint);

        HashMap<String, Object> underSuccessConstraint = new HashMap<String, Object>();
        // The $and query selects "local_downloads" records with downloadStatus below 8, so pending
        // (1), running (2) and paused (4) are rechecked, while successful (8) and failed (16)
        // records are not queried again.
        underSuccessConstraint.put("$lt", DownloadManager.STATUS_SUCCESSFUL); // 8

        HashMap<String, Object> dlStatusQuery = new HashMap<String, Object>();
        dlStatusQuery.put("downloadStatus", underSuccessConstraint);

        List<Map<String, Object>> andQueryCond = new ArrayList<>();
        andQueryCond.add(typQuery);
        andQueryCond.add(dlStatusQuery);


        queryObj.put("$and", andQueryCond);

        Map<String, Object> resultData = localDataStore.queryData(queryObj);

        if(resultData != null && resultData.containsKey("data") && resultData.get("data") instanceof List) {
            List<Map<String, Object>> results = (List<Map<String, Object>>) resultData.get("data");

            if(results != null && results.size() > 0) {

                // key = downloadId, value = already stored download status
                Map<Long, Integer> localDownloads = new HashMap<>();
                // The map keeps each record's stored status by DownloadManager id, and the array
                // lets one query cover all ids.
                long[] downloadIdsArray = new long[results.size()];

                for(int i = 0; i < results.size(); i++) {
                    long downloadId = (long) ((double) results.get(i).get("downloadManagerId"));
                    int downloadStatus = (int) ((double) results.get(i).get("downloadStatus"));
                    localDownloads.put(downloadId, downloadStatus);

                    // Add into DownloadIds array, for a single query call
                    downloadIdsArray[i] = downloadId;
                }

                /* get all pending/running downloads which are not completed and check the download queue with them */
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                if(downloadManager == null) return;

                // key = downloadId, value = download status in the download manager
                Map<Long, Integer> downloadQueue = new HashMap<>();

                // query the download manager for the whole set of local download entries
                DownloadManager.Query pendingDownloadsQuery = new DownloadManager.Query();
                pendingDownloadsQuery.setFilterById(downloadIdsArray);
                // The cursor only returns rows for ids the DownloadManager still knows, so a
                // missing id is detected below by its absence from downloadQueue.
                Cursor cursor = downloadManager.query(pendingDownloadsQuery);

                while(cursor.moveToNext()) {
                    int fileStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                    downloadQueue.put(downloadId, fileStatus);
                }
                cursor.close();


                for (Map<String, Object> localDownload: results) {
                    long downloadId = (long) ((double) localDownload.get("downloadManagerId"));
                    // -1 marks an id the DownloadManager no longer reports.
                    int localStatus = localDownloads.get(downloadId);
                    int downloadStatus = downloadQueue.containsKey(downloadId) ? downloadQueue.get(downloadId) : -1;
                    /* If the Download ID is missing from the download queue,
                    there is chance the operating system has already deleted it. so App needs to set the status to error */
                    if(downloadStatus == -1) {
                        // Download Manager doesn't have this Download ID anymore
                        localDownload.put("downloadStatus", DownloadManager.STATUS_FAILED); // 16
                        // A vanished download is saved as STATUS_FAILED with status -1, which also
                        // keeps it out of the next run's query.
                        localDownload.put("status", -1); // error state
                        DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(localDownload), (String)localDownload.get("id"));
                    } else {
                        // Download is in queue, so check if status is different
                        if(downloadStatus != localStatus) {
                            // there is a status update
                            localDownload.put("downloadStatus", downloadStatus);
                            // Only success sets status to 1; for example, a change from 1 to 2
                            // (running) updates downloadStatus and leaves status at 0.
                            if(downloadStatus == DownloadManager.STATUS_SUCCESSFUL) localDownload.put("status", 1);
                            // Writes the changed record back under its own id; records whose
                            // status did not change are not written.
                            DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(localDownload), (String)localDownload.get("id"));
                        }
                    }
                }
            }
        }
    }
}
