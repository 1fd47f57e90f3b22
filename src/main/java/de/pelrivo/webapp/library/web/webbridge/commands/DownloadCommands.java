/*
 * Handles the download subcommands of the web bridge. handleSubCommand maps a lower-cased name to
 * handlers that start, cancel, check and delete downloads, and that check or request the
 * write-storage permission. Starting a download only checks the arguments and posts a Message to
 * mGeneralHandler, so the download itself runs later in that handler and the returned map is
 * empty. Download metadata sits in the shared local document store under typ "local_downloads".
 * isDownloaded, cancelDownload and deleteFile each read the first matching entry's downloadStatus,
 * downloadManagerId, filePath or id fields. isDownloaded and cancelDownload ask the system
 * DownloadManager through getDownloadStatus whenever the stored status is not successful.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.utils.PermissionHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends SubCommandInterface, whose mGeneralHandler supplies two things: the Context used for the
 * memory check, permissions and DownloadManager, and the Handler that receives queued download
 * requests.
 */
public class DownloadCommands extends SubCommandInterface {
    private static final String TAG = DownloadCommands.class.getSimpleName();

    /**
     * Subcommand names are compared after lower-casing, so these constants must stay lower case to
     * be reachable.
     */
    private static final String WEBBRIDGE_COMMAND_DOWNLOAD_DOWNLOAD_FILE = "downloadfile";
    private static final String WEBBRIDGE_COMMAND_DOWNLOAD_DOWNLOAD_MULTIPLE_FILES = "downloadfilelist";
    private static final String WEBBRIDGE_COMMAND_DOWNLOAD_CANCEL_DOWNLOAD = "canceldownload";
    private static final String WEBBRIDGE_COMMAND_DOWNLOAD_IS_DOWNLOADED = "isdownloaded";
    private static final String WEBBRIDGE_COMMAND_DOWNLOAD_DELETE_FILE = "deletefile";
    private static final String WEBBRIDGE_COMMAND_DOWNLOAD_DELETE_FILE_LIST = "deletefilelist";
    private static final String WEBBRIDGE_COMMAND_DOWNLOAD_HAS_PERMISSION = "haspermission";
    private static final String WEBBRIDGE_COMMAND_DOWNLOAD_REQUEST_PERMISSION = "requestpermission";

    /**
     * Used as the typ of download entries: downloadFile and downloadFileList stamp it on the
     * arguments they queue, and every lookup in this class filters on it, which keeps download
     * metadata apart from other documents in the same store.
     */
    public static final String DOWNLOAD_KEY_FOR_LOCAL_DB = "local_downloads";

    /**
     * REQUEST_CODE_REQUEST_WRITE_PERMISSION tags the storage permission request made by
     * requestPermission.
     */
    public static final int REQUEST_CODE_DOWNLOAD_FILE = 20001;
    public static final int REQUEST_CODE_DELETE_FILE = 20002;
    public static final int REQUEST_CODE_REQUEST_WRITE_PERMISSION = 20003;

    /**
     * Argument keys from the web call; downloadFile copies them into the Bundle under the same
     * names, and deleteFile reads storage back from the stored entry with the same key.
     */
    public static final String DOWNLOAD_FILE_NAME = "name";
    public static final String DOWNLOAD_FILE_DESCRIPTION = "description";
    public static final String DOWNLOAD_FILE_TITLE = "title";
    public static final String DOWNLOAD_FILE_URL = "url";
    public static final String DOWNLOAD_FILE_DOWNLOAD_ID = "downloadID";
    public static final String DOWNLOAD_FILE_STORAGE = "storage";
    public static final String DOWNLOAD_FILE_CALLBACK = "callback";

    public static final String DOWNLOAD_FILE_DOWNLOAD_ID_LIST = "downloadIDList";
    public static final String DOWNLOAD_FILE_LIST = "fileList";
    /**
     * downloadFile marks single requests with mode manual in the argument map it queues;
     * downloadFileList sets no mode.
     */
    public static final String DOWNLOAD_MODE_MANUAL = "manual";
    public static final String DOWNLOAD_MODE_AUTO = "auto";

    /**
     * Values for the storage argument: downloadFile defaults to internal, and deleteFile treats
     * only external as needing the write-storage permission.
     */
    public static final String DOWNLOAD_FILE_STORAGE_INTERNAL = "internal";
    public static final String DOWNLOAD_FILE_STORAGE_EXTERNAL = "external";
    public static final String DOWNLOAD_FILE_STORAGE_SD_CARD = "sd_card";

    /**
     * Key and values of the hasPermission response; hasPermission itself only ever sets granted or
     * denied.
     */
    public static final String DOWNLOAD_HAS_PERMISSION_RESULT = "result";
    public static final String DOWNLOAD_HAS_PERMISSION_GRANTED = "granted";
    public static final String DOWNLOAD_HAS_PERMISSION_DENIED = "denied";
    public static final String DOWNLOAD_HAS_PERMISSION_PERMANENTLY_DENIED = "permanently_denied";

    /**
     * Local Data Download Statuses
     */
    public static final int DOWNLOAD_STATUS_AVAILABLE = 1;
    /**
     * getDownloadStatus returns FAILED (-1) when there is no DownloadManager or no matching row;
     * -1 matches none of DownloadManager's status codes, so callers see it as not successful.
     */
    public static final int DOWNLOAD_STATUS_FAILED = -1;
    public static final int DOWNLOAD_STATUS_PENDING = 0;
    public static final int DOWNLOAD_STATUS_SCHEDULED_FOR_DELETION = 2;
    public static final String DOWNLOAD_STATUS_KEY = "status";

    /**
     * Handles downloads of a webview.
     *
     * @param subCommand        subcommand for downloads
     * @param functionArguments arguments of the subcommand, e.g. download url, downloadID and
     *                          optional name, description and title.
     * @return a WebBridge response as a {@code Map<String, Object>}
     */
    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> functionArguments) {

        // Lower-casing makes matching case-insensitive, and a null subCommand throws here; unknown
        // names get the not-found response.
        switch (subCommand.toLowerCase()) {
            case WEBBRIDGE_COMMAND_DOWNLOAD_DOWNLOAD_FILE:
                return downloadFile(functionArguments);
            case WEBBRIDGE_COMMAND_DOWNLOAD_DOWNLOAD_MULTIPLE_FILES:
                return downloadFileList(functionArguments);
            case WEBBRIDGE_COMMAND_DOWNLOAD_CANCEL_DOWNLOAD:
                return cancelDownload(functionArguments);
            case WEBBRIDGE_COMMAND_DOWNLOAD_DELETE_FILE:
                return deleteFile(functionArguments);
            case WEBBRIDGE_COMMAND_DOWNLOAD_DELETE_FILE_LIST:
                return deleteFileList(functionArguments);
            case WEBBRIDGE_COMMAND_DOWNLOAD_IS_DOWNLOADED:
                return isDownloaded(functionArguments);
            case WEBBRIDGE_COMMAND_DOWNLOAD_HAS_PERMISSION:
                return hasPermission(functionArguments);
            case WEBBRIDGE_COMMAND_DOWNLOAD_REQUEST_PERMISSION:
                return requestPermission(functionArguments);
            default:
                return getResponseNotFound(subCommand);
        }
    }

    /**
     * Checks and queues one download; an empty result map means it was accepted. Checks run in
     * this order: free memory first (a 403 even when arguments are missing), then presence of url
     * and downloadID, then their types.
     */
    private Map<String, Object> downloadFile(Map<String, Object> functionArguments) {
        Map<String, Object> response = new HashMap<>();
        if (!Utils.checkDeviceMemory(mGeneralHandler.mContext)) {
            response.put("error", String.valueOf(HttpURLConnection.HTTP_FORBIDDEN));
            response.put("msg", "NOT ENOUGH MEMORY");
            return response;
        } else if (functionArguments == null ||
                !functionArguments.containsKey(DOWNLOAD_FILE_URL) ||
                !functionArguments.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID)) {
            return getResponseMissingParameter();
        } else {
            //check if values not null and strings
            if (functionArguments.get(DOWNLOAD_FILE_URL) instanceof String
                    && functionArguments.get(DOWNLOAD_FILE_DOWNLOAD_ID) instanceof String) {
                //Async!!!
                Message msg = Message.obtain(mGeneralHandler);
                // This message code differs from the 204 used by downloadFileList, which sends no
                // Bundle at all.
                msg.what = 200;
                // The Bundle carries string copies of the known keys only; optional keys absent
                // from the arguments are left out entirely rather than set to empty.
                Bundle data = new Bundle();
                data.putString(DOWNLOAD_FILE_URL, convertToString(functionArguments.get(DOWNLOAD_FILE_URL)));
                data.putString(DOWNLOAD_FILE_DOWNLOAD_ID, convertToString(functionArguments.get(DOWNLOAD_FILE_DOWNLOAD_ID)));

                if (functionArguments.containsKey(DOWNLOAD_FILE_NAME)) {
                    data.putString(DOWNLOAD_FILE_NAME, convertToString(functionArguments.get(DOWNLOAD_FILE_NAME)));
                }
                if (functionArguments.containsKey(DOWNLOAD_FILE_DESCRIPTION)) {
                    data.putString(DOWNLOAD_FILE_DESCRIPTION, convertToString(functionArguments.get(DOWNLOAD_FILE_DESCRIPTION)));
                }
                if (functionArguments.containsKey(DOWNLOAD_FILE_TITLE)) {
                    data.putString(DOWNLOAD_FILE_TITLE, convertToString(functionArguments.get(DOWNLOAD_FILE_TITLE)));
                }
                if (functionArguments.containsKey(DOWNLOAD_FILE_CALLBACK)) {
                    data.putString(DOWNLOAD_FILE_CALLBACK, convertToString(functionArguments.get(DOWNLOAD_FILE_CALLBACK)));
                }
                // Without a storage argument the download goes to internal storage; for example,
                // arguments with only url and downloadID give storage=internal in the Bundle.
                if (functionArguments.containsKey(DOWNLOAD_FILE_STORAGE)) {
                    data.putString(DOWNLOAD_FILE_STORAGE, convertToString(functionArguments.get(DOWNLOAD_FILE_STORAGE)));
                } else {
                    data.putString(DOWNLOAD_FILE_STORAGE, DOWNLOAD_FILE_STORAGE_INTERNAL);
                }

                // These keys are added to the caller's own map, which is then sent whole as
                // msg.obj, so the handler gets both the Bundle and the full argument map including
                // typ=local_downloads and mode=manual.
                functionArguments.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);
                functionArguments.put("mode", DOWNLOAD_MODE_MANUAL);

                msg.setData(data);
                msg.obj = functionArguments;
                mGeneralHandler.sendMessage(msg);
            } else {
                //Download was not executed due to false parameter values
                return getResponseWrongParameterType();
            }
            // Only acceptance is reported here; how the download ends is not part of this return
            // value.
            return response;
        }
    }

    /**
     * Queues a batch download: after the memory check it only requires a fileList key, without
     * checking its type, and passes the whole argument map, stamped with typ, to the handler as
     * message 204.
     */
    private Map<String, Object> downloadFileList(Map<String, Object> functionArguments) {
        Map<String, Object> response = new HashMap<>();
        if (!Utils.checkDeviceMemory(mGeneralHandler.mContext)) {
            response.put("error", String.valueOf(HttpURLConnection.HTTP_FORBIDDEN));
            response.put("msg", "NOT ENOUGH MEMORY");
            return response;
        } else if (functionArguments == null || !functionArguments.containsKey(DOWNLOAD_FILE_LIST)) {
            return getResponseMissingParameter();
        }

        // Any exception while stamping or sending, such as Map.put on an unmodifiable map, is
        // logged and answered with the missing-parameter response.
        try {
            functionArguments.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);
            Message msg = Message.obtain(mGeneralHandler);
            msg.what = 204;
            //Async
            msg.obj = functionArguments;
            mGeneralHandler.sendMessage(msg);
        } catch (Exception e) {
            Log.d("Error", e.toString());
            return getResponseMissingParameter();
        }
        return response;
    }

    private Map<String, Object> downloadFiles(Map<String, Object> functionArguments) {
        return getResponseSuccessful();
    }

    /**
     * Reports whether WRITE_EXTERNAL_STORAGE is granted at this moment and ignores its arguments;
     * mContext must be an Activity or the cast throws ClassCastException.
     */
    private Map<String, Object> hasPermission(Map<String, Object> functionArguments) {
        Map<String, Object> map = new HashMap<>();

        // Check permission
        if (PermissionHelper.getInstance().permissionGranted(
                (Activity) mGeneralHandler.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            map.put(DOWNLOAD_HAS_PERMISSION_RESULT, DOWNLOAD_HAS_PERMISSION_GRANTED);
        } else {
            map.put(DOWNLOAD_HAS_PERMISSION_RESULT, DOWNLOAD_HAS_PERMISSION_DENIED);
        }

        return map;
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE through PermissionHelper under
     * REQUEST_CODE_REQUEST_WRITE_PERMISSION and returns success at once, so success means only
     * that the request was made, not that it was granted.
     */
    private Map<String, Object> requestPermission(Map<String, Object> functionArguments) {
        // Always ask the user!
        PermissionHelper.getInstance().askAndRequestPermission(
                (Activity) mGeneralHandler.mContext, REQUEST_CODE_REQUEST_WRITE_PERMISSION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );

        return getResponseSuccessful();
    }

    /**
     * An empty map means the download keyed by downloadID has finished; a 404 "FILE NOT FOUND"
     * covers no record, no data, and unfinished or failed downloads.
     */
    private Map<String, Object> isDownloaded(Map<String, Object> functionArguments) {
        if (functionArguments.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID)) {
            //Find file in local db and check if its download is finished
            Map<String, Object> map = new HashMap<>();

            // Entries are matched by k, which holds the page's downloadID, within typ
            // local_downloads; only the first match is used.
            Map<String, Object> localDbQuery = new HashMap<>();
            localDbQuery.put("k", functionArguments.get(DOWNLOAD_FILE_DOWNLOAD_ID));
            localDbQuery.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);
            Map<String, Object> queryResult = DocumentStoreManager.getLocalDataStore().queryData(localDbQuery);
            Map<String, Object> queryResultMap;
            boolean exists = false;

            if (queryResult != null && queryResult.size() > 0) {
                List<Map<String, Object>> resultSet = (List<Map<String, Object>>) queryResult.get("data");
                if (resultSet != null && resultSet.size() > 0) {
                    queryResultMap = resultSet.get(0);
                    // Ask the DownloadManager if the local status is not yet successful
                    int downloadStatus = convertToInteger(queryResultMap.get("downloadStatus"));
                    // A stored success skips the DownloadManager query, and the refreshed status
                    // is not written back. Example: stored RUNNING while the manager now reports
                    // SUCCESSFUL gives exists = true although the store still says RUNNING.
                    if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
                        long downloadManagerId = convertToLong(queryResultMap.get("downloadManagerId"));
                        downloadStatus = getDownloadStatus(mGeneralHandler.mContext, downloadManagerId);
                    }
                    exists = downloadStatus == DownloadManager.STATUS_SUCCESSFUL;
                }
            }

            if (!exists) {
                map.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
                map.put("msg", "FILE NOT FOUND");
            }

            return map;
        } else {
            return getResponseMissingParameter();
        }
    }

    /**
     * String.valueOf yields a String, so this call resolves to the private deleteFile(String)
     * overload rather than recursing; its true result becomes the generic error response.
     */
    private Map<String, Object> deleteFile(Map<String, Object> functionArguments) {
        if (functionArguments.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID)) {
            boolean failure = deleteFile(
                    String.valueOf(functionArguments.get(DOWNLOAD_FILE_DOWNLOAD_ID)));
            if (failure) {
                return getGenericErrorResponse();
            } else {
                return getEmptyResponse();
            }

        } else {
            return getResponseMissingParameter();
        }
    }

    /**
     * A missing or non-list downloadIDList gets the missing-parameter response; entries in the
     * list that are not Strings are skipped without error.
     */
    private Map<String, Object> deleteFileList(Map<String, Object> functionArguments) {
        if (functionArguments.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID_LIST) &&
                functionArguments.get(DOWNLOAD_FILE_DOWNLOAD_ID_LIST) instanceof List<?>) {

            boolean failure = false;
            List listDownloadIds = (List) functionArguments.get(DOWNLOAD_FILE_DOWNLOAD_ID_LIST);
            for (Object downloadId : listDownloadIds) {
                if (downloadId instanceof String) {
                    // The non-short-circuit |= keeps deleting after a failure, and one failure
                    // makes the whole call an error. Example: ["a", 5, "b"] with "a" failing still
                    // deletes "b", ignores 5 and returns the generic error.
                    failure |= deleteFile(String.valueOf(downloadId));
                }
            }

            if (failure) {
                return getGenericErrorResponse();
            } else {
                return getEmptyResponse();
            }

        } else {
            return getResponseMissingParameter();
        }
    }

    /**
     * Deletes a file by its downloadId from the filesystem and the local database.
     *
     * @param downloadId to be deleted
     * @return true if errors occurred, false otherwise
     */
    private boolean deleteFile(String downloadId) {
        Map<String, Object> query = new HashMap<>();
        query.put("k", downloadId);
        query.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);

        Map<String, Object> queryResult = DocumentStoreManager.getLocalDataStore().queryData(query);
        // A missing or empty result fails without touching DownloadManager or the store.
        if (queryResult == null || queryResult.size() <= 0) {
            //cannot delete if no metadata about exists
            return true;
        }
        // failure starts true, so an empty data list also reports failure while deleting nothing.
        boolean failure = true;
        List<Map<String, Object>> resultSet = (List<Map<String, Object>>) queryResult.get("data");
        if (resultSet != null && resultSet.size() > 0) {
            Map<String, Object> queryResultMap = resultSet.get(0);

            /*
             Check storage of the file
             */
            String storage = convertToString(queryResultMap.get(DOWNLOAD_FILE_STORAGE));
            // Storage sets the starting outcome: internal, sd_card or no storage give false;
            // external gives true unless WRITE_EXTERNAL_STORAGE is granted. The file deletion
            // below runs in every case.
            failure = StringUtils.equals(DOWNLOAD_FILE_STORAGE_EXTERNAL, storage);
            // If the file is being stored externally check for external storage permission!
            if (failure && PermissionHelper.getInstance().permissionGranted(
                    mGeneralHandler.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                failure = false;
            }

            long dlId = convertToLong(queryResultMap.get("downloadManagerId"));
            String uri = convertToString(queryResultMap.get("filePath"));

            // Delete the file from the storage.
            if (StringUtils.isNotEmpty(uri)) {
                File file = new File(uri);
                if (file.exists() && !file.isDirectory()) {
                    if (!file.delete()) {
                        return true;
                    }
                } else {
                    failure = true;
                }
            }

            // Removal from DownloadManager and from the store happens whenever a record was found
            // and File.delete did not fail, even when failure is already true;
            // DownloadManager.remove also deletes any file it downloaded itself.
            DownloadManager manager =
                    (DownloadManager) mGeneralHandler.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager != null) {
                manager.remove(dlId);
            }

            String dbEntryId = convertToString(queryResultMap.get("id"));
            DocumentStoreManager.getLocalDataStore().deleteData(dbEntryId);
        }

        // Example: internal storage with an existing file gives false; external without permission
        // gives true even though the file and record are gone.
        return failure;
    }

    /**
     * Cancels an unfinished download found by downloadID, or by url when no downloadID is given.
     * The response is empty after a cancel, or holds a msg of "DOWNLOAD ALREADY FINISHED" or
     * "RECORD NOT FOUND", never an error key.
     */
    private Map<String, Object> cancelDownload(Map<String, Object> functionArguments) {
        Map<String, Object> response = new HashMap<>();
        Map<String, Object> query = new HashMap<>();
        query.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);

        if (functionArguments.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID)) {
            //Find file in local DB
            query.put("k", functionArguments.get(DOWNLOAD_FILE_DOWNLOAD_ID));
        } else if (functionArguments.containsKey(DOWNLOAD_FILE_URL)) {
            query.put(DOWNLOAD_FILE_URL, functionArguments.get(DOWNLOAD_FILE_URL));
        }

        Map<String, Object> download = DocumentStoreManager.getLocalDataStore().queryData(query);
        if (download != null && download.size() > 0) {
            List<Map<String, Object>> resultSet = (List<Map<String, Object>>) download.get("data");

            if (resultSet != null && resultSet.size() > 0) {
                Map<String, Object> downloadFileMeta = resultSet.get(0);

                // Local entry.
                int localDownloadStatus = convertToInteger(downloadFileMeta.get("downloadStatus"));
                long downloadManagerId = convertToLong(downloadFileMeta.get("downloadManagerId"));
                // DownloadManager entry.
                if (localDownloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
                    // Same rule as isDownloaded: a stored success is trusted, otherwise the live
                    // DownloadManager status decides, and -1 comes back when the manager has no
                    // such download.
                    localDownloadStatus =
                            getDownloadStatus(mGeneralHandler.mContext, downloadManagerId);
                }

                // Any status other than success counts as cancellable, including failed and
                // unknown downloads.
                if (localDownloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
                    //Cancel download and remove file from db
                    DownloadManager manager =
                            (DownloadManager) mGeneralHandler.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (manager != null) {
                        // DownloadManager.remove stops a running download, deletes any partial or
                        // finished file it wrote and drops the ID.
                        manager.remove(downloadManagerId);
                    }

                    // Delete the file details from the local data store.
                    String dbEntryId = convertToString(downloadFileMeta.get("id"));
                    DocumentStoreManager.getLocalDataStore().deleteData(dbEntryId);

                    // Notify the web page about the canceled download.
                    if (JavaScriptDispatcher.getInstance() != null
                            && downloadFileMeta.get("k") != null
                            && downloadFileMeta.get("callback") != null) {
                        JavaScriptDispatcher.getInstance().dispatchDownloadCanceledFunction(
                                convertToString(downloadFileMeta.get("callback")),
                                convertToString(downloadFileMeta.get("k")));
                        Log.d(TAG, "Download canceled: callback=" + downloadFileMeta.get("callback")
                                + " & downloadId=" + downloadFileMeta.get("k"));
                    }
                } else {
                    //Download is finished
                    response.put("msg", "DOWNLOAD ALREADY FINISHED");
                }
            } else {
                response.put("msg", "RECORD NOT FOUND");
            }
        } else {
            response.put("msg", "RECORD NOT FOUND");
        }
        return response;
    }

    /**
     * Returns the DownloadManager Status.
     *
     * @return downloadStatus
     */
    public int getDownloadStatus(Context context, long downloadId) {
        // Looks up one DownloadManager row by ID and returns its COLUMN_STATUS value, a
        // DownloadManager.STATUS_* code. It returns -1 when the service is unavailable or no row
        // matches, for example after remove(). The cursor is closed on both paths.
        DownloadManager downloadManager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            return DOWNLOAD_STATUS_FAILED;
        }

        //DownloadManager.Query
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            cursor.close();
            return status;
        }
        cursor.close();

        return DOWNLOAD_STATUS_FAILED;
    }
}
