/*
 * Keeps one process-wide set of Cloudant document stores: a synced file data store, a synced image
 * store, an optional copy of the file store and a local-only store, reached through static methods
 * that lock on the TAG string. init or initLocalDocumentStore must run first, or the getters throw
 * through checkInstance. A repeat init from the creating thread keeps and resets the stores, while
 * a call from another thread clears everything with cleanUp and builds anew. init also creates
 * query indexes and loads the base config document into an AppBaseConfig, and getFileDataStore
 * serves the copy while the main file store syncs.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.cloudant.sync.query.FieldSort;
import com.cloudant.sync.query.Query;
import com.cloudant.sync.query.QueryException;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DocumentStoreManager {
    private final static String TAG = "DocumentStoreManager";
    /**
     * Type codes read by syncDataStore; only 1 (file) and 2 (image) start a sync there, while 3
     * and 4 do nothing.
     */
    public static int DATA_STORE_TYPE_FILE_DATA = 1;
    public static int DATA_STORE_TYPE_IMAGE_DATA = 2;
    public static int DATA_STORE_TYPE_CONFIG_DATA = 3;
    public static int DATA_STORE_TYPE_LOCAL_DATA = 4;

    /**
     * Starts as an empty config so getAppBaseConfig never returns null before the base config
     * document is loaded.
     */
    private AppBaseConfig mAppBaseConfig = new AppBaseConfig.Builder().build();

    private SyncDocumentStore mFileDataStore;
    /**
     * Created only when the DatabaseConfig enables the copy and gives it a non-empty name;
     * getFileDataStore prefers it while mFileDataStore syncs.
     */
    private SyncDocumentStore mFileDataStoreCopy;
    private SyncDocumentStore mImagesDataStore;
    private LocalDocumentStore mLocalDataStore;
    private static DocumentStoreManager mInstance;

    /**
     * Thread that built the instance; init and initLocalDocumentStore reuse the instance only when
     * called again from this same thread.
     */
    private Thread instCreatedThread = null;

    /**
     * Target of sendWebViewReloadMessage; set by init and cleared in cleanUp.
     */
    private Handler activityHandler = null;





    private DocumentStoreManager() {
        super();
    }

    public static DocumentStoreManager init(Context context, Handler handler) {
        // Locks on the interned TAG string, the monitor the other static accessors use, so init
        // runs serialized with the getters and sync calls.
        synchronized (TAG) {
            DatabaseConfig databaseConfig = Application.getInstance().getDatabaseConfig();

            File directory = Utils.getCloudantStoreFile(context);

            // Fast path for the same thread with both synced stores present: they are kept and
            // only reset, the copy is rebuilt if enabled, and indexes and the base config are not
            // reloaded.
            if (null != mInstance && mInstance.instCreatedThread == Thread.currentThread() && null != mInstance.mFileDataStore && null != mInstance.mImagesDataStore) {

                mInstance.mFileDataStore.resetState();

                mInstance.mImagesDataStore.resetState();
                if (databaseConfig.isFileStoreCopyEnabled() && StringUtils.isNotEmpty(databaseConfig.getFileStoreCopyDBName())) {
                    mInstance.mFileDataStoreCopy = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME_COPY, directory);
                }

                mInstance.activityHandler = handler;
                return mInstance;
            }

            // existing store might be from another thread
            if (null != mInstance) {
                // An instance from another thread, or one from initLocalDocumentStore without
                // synced stores, is cleared and dropped; cleanUp takes the TAG lock again, which
                // Java monitors allow for the owning thread.
                cleanUp();
            }

            mInstance = new DocumentStoreManager();
            mInstance.instCreatedThread = Thread.currentThread();
            mInstance.activityHandler = handler;

            mInstance.mFileDataStore = new SyncDocumentStore(Application.getResourceHelper().getDataSyncURL(), Constants.DATA_FILES_STORE_NAME, directory, null);
            mInstance.mImagesDataStore = new SyncDocumentStore(Application.getResourceHelper().getImageSyncURL(), Constants.IMAGES_STORE_NAME, directory, null);
            if (databaseConfig.isFileStoreCopyEnabled() && StringUtils.isNotEmpty(databaseConfig.getFileStoreCopyDBName())) {
                mInstance.mFileDataStoreCopy = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME_COPY, directory);
            }

            mInstance.mLocalDataStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, directory);
            // Runs inside the lock; both calls take it again themselves.
            addIndexes();

            // Must come after mFileDataStore is created, because the document is read through
            // getFileDataStore.
            loadBaseConfigDocument();

            return mInstance;
        }
    }

    public static void loadBaseConfigDocument() {
        Log.d(TAG, "loadBaseConfigDocument");
        synchronized (TAG) {
            // Without an instance it returns silently instead of throwing, so no config is built.
            if (null == mInstance) {
                return;
            }
            AppBaseConfig.Builder appBaseConfigBuilder = new AppBaseConfig.Builder();

            // Goes through getFileDataStore, so while the main store syncs the document may come
            // from the copy.
            Map<String, Object> docBody = getFileDataStore().getDoc(DatabaseConfig.BASE_CONFIG_DOC_ID);

            // A missing or empty document, or one without getImgUrl, yields a config whose
            // hasAltImgUrl is false.
            if (null != docBody && docBody.size() > 0) {
                // set some values
                if (docBody.containsKey("getImgUrl")) {
                    appBaseConfigBuilder.setAltImgUrl(SubCommandInterface.convertToString(docBody.get("getImgUrl")));
                }
            }
            // The config is rebuilt on each call, so a key removed from the document clears a URL
            // loaded earlier.
            mInstance.mAppBaseConfig = appBaseConfigBuilder.build();
        }
    }

    // if you need only a local document store e.g. app only uses local database. Has to be called from same
    // Thread as init
    public static DocumentStoreManager initLocalDocumentStore(Context context) {
        synchronized (TAG) {
            // Any instance from this thread is returned unchanged, even a full one made by init.
            if (null != mInstance && mInstance.instCreatedThread == Thread.currentThread()) {
                return mInstance;
            }

            File directory = Utils.getCloudantStoreFile(context);

            // Replaces any instance from another thread after cleanUp. Only the local store is
            // created, so the file and image store getters return null here.
            if (null != mInstance) {
                cleanUp();
            }
            mInstance = new DocumentStoreManager();
            mInstance.instCreatedThread = Thread.currentThread();

            mInstance.mLocalDataStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, directory);
        }
        return mInstance;
    }

    public static void addIndexes() {
        synchronized (TAG) {
            // Needs both mFileDataStore and mLocalDataStore, so it only works after init and not
            // after initLocalDocumentStore.
            checkInstance();
            // Indexes the file store on typ and the local store on k then typ; a QueryException is
            // printed and skipped, so a failed index does not stop init.
            Query q = mInstance.mFileDataStore.getDocumentStore().query();
            try {
                q.createJsonIndex(Arrays.asList(new FieldSort("typ")), "data_index");
            } catch (QueryException e) {
                e.printStackTrace();
            }

            Query q2 = mInstance.mLocalDataStore.getDocumentStore().query();
            try {
                q2.createJsonIndex(Arrays.asList(new FieldSort("k"), new FieldSort("typ")), "local_index");
            } catch (QueryException e) {
                e.printStackTrace();
            }
        }

    }

    public static DocumentStoreManager getInstance() {
        synchronized (TAG) {
            return mInstance;
        }
    }

    /**
     * Every caller holds the TAG lock; throws UnsupportedOperationException rather than letting a
     * null instance through.
     */
    private static void checkInstance() {
        if (null == mInstance) {
            String errorMessage = "DocumentStoreManager is not initialized. Call DocumentStoreManager.init(Context) first";
            throw new UnsupportedOperationException(errorMessage);
        }
    }

    public static boolean isAvailable() {
        synchronized (TAG) {
            return null != mInstance;
        }
    }

    /**
     * Works through the static instance rather than this, and needs both synced stores to exist.
     */
    public void resetPullReplicators() {
        mInstance.mFileDataStore.resetPullReplicator();
        mInstance.mImagesDataStore.resetPullReplicator();
    }

    /**
     * These instance accessors return the fields directly, without the lock or the copy fallback
     * of getFileDataStore.
     */
    public SyncDocumentStore getInstanceFileDataStore() {
        return mFileDataStore;
    }

    public SyncDocumentStore getInstanceImgDataStore() {
        return mImagesDataStore;
    }

    // get the File Data Store, or its copy while the main store is syncing and the copy is available
    public static SyncDocumentStore getFileDataStore() {
        synchronized (TAG) {
            checkInstance();
            // Example: the copy exists, the main store is syncing and the copy is available, so
            // the copy is returned; if any of the three is false, the main store is returned.
            if (null != mInstance.mFileDataStoreCopy && mInstance.mFileDataStore.isSyncing() && mInstance.mFileDataStoreCopy.isAvailable()) {
                return mInstance.mFileDataStoreCopy;
            } else {
                return mInstance.mFileDataStore;
            }
        }

    }

    /**
     * Always returns the main store, ignoring any copy.
     */
    public static SyncDocumentStore getFileDataStoreWithoutCopy() {
        synchronized (TAG) {
            checkInstance();
            return mInstance.mFileDataStore;
        }
    }

    public static SyncDocumentStore getImageDataStore() {
        synchronized (TAG) {
            checkInstance();
            return mInstance.mImagesDataStore;
        }
    }

    /**
     * Never throws: without an instance a fresh empty config is returned.
     */
    public static AppBaseConfig getAppBaseConfig() {
        synchronized (TAG) {
            if (null != mInstance) {
                return mInstance.mAppBaseConfig;
            }
            return new AppBaseConfig.Builder().build();
        }
    }

    public static LocalDocumentStore getLocalDataStore() {
        synchronized (TAG) {
            checkInstance();
            return mInstance.mLocalDataStore;
        }
    }

    /**
     * Drops the current copy first, so getFileDataStore falls back to the main store, then hands
     * the rebuild to the DatabaseConfig, whose default does nothing.
     */
    public static void refreshFileStoreCopy(Context context) {
        nullifyFileStoreCopy();
        DatabaseConfig databaseConfig = Application.getInstance().getDatabaseConfig();
        databaseConfig.refreshFileStoreDBCopy(context);
    }

    /**
     * Throws if there is no instance.
     */
    public static void nullifyFileStoreCopy() {
        synchronized (TAG) {
            checkInstance();
            mInstance.mFileDataStoreCopy = null;

        }
    }

    public static void sendWebViewReloadMessage() {
        // Skipped without an instance or handler; posts an empty message whose what code is 402.
        if (null != mInstance && null != mInstance.activityHandler) {
            mInstance.activityHandler.sendEmptyMessage(402);
        }
    }

    // starts Data and File Sync
    public static void syncNow() {
        synchronized (TAG) {
            // Needs init, since an instance from initLocalDocumentStore leaves both synced stores
            // null.
            checkInstance();
            mInstance.mFileDataStore.synchronizeData();
            mInstance.mImagesDataStore.synchronizeData();
        }
    }

    // cancel data and file Sync
    public static void cancelSync() {
        synchronized (TAG) {
            checkInstance();
            mInstance.mFileDataStore.cancelSynchronize();
            mInstance.mImagesDataStore.cancelSynchronize();
            // After cancelling, both pull replicators are reset, as resetPullReplicators does.
            mInstance.mFileDataStore.resetPullReplicator();
            mInstance.mImagesDataStore.resetPullReplicator();
        }
    }

    public static long getLastSuccessfullSyncTS() {
        synchronized (TAG) {
            // Returns -1 when there is no instance or no file store, for example after
            // initLocalDocumentStore.
            if (null != mInstance && null != mInstance.mFileDataStore) {
                return mInstance.mFileDataStore.getLastSyncTS();
            }
        }
        return -1;
    }

    public static void cleanUp() {
        synchronized (TAG) {
            // Clears each non-null store, then nulls all fields and the singleton, so later
            // getters throw until init runs again.
            if (null != mInstance) {
                if (null != mInstance.mFileDataStore) {

                    mInstance.mFileDataStore.clear();
                }
                if (null != mInstance.mImagesDataStore) {

                    mInstance.mImagesDataStore.clear();
                }
                if (null != mInstance.mLocalDataStore) {

                    mInstance.mLocalDataStore.clear();
                }

                mInstance.mFileDataStore = null;
                mInstance.mFileDataStoreCopy = null;
                mInstance.mImagesDataStore = null;
                mInstance.mLocalDataStore = null;

                mInstance.activityHandler = null;

                mInstance.mAppBaseConfig = new AppBaseConfig.Builder().build();
                mInstance = null;
            }
        }
    }

    /**
     * Takes the lock, like syncNow; a store that was not created is skipped.
     */
    public static void syncDataStore(int DATA_TYPE) {
        synchronized (TAG) {
            checkInstance();
            // Example: DATA_TYPE 1 with a file store starts that sync; 3, 4 or any other value
            // does nothing.
            if (DATA_TYPE == DATA_STORE_TYPE_FILE_DATA && null != mInstance.mFileDataStore) {
                mInstance.mFileDataStore.synchronizeData();
            } else if (DATA_TYPE == DATA_STORE_TYPE_IMAGE_DATA && null != mInstance.mImagesDataStore) {
                mInstance.mImagesDataStore.synchronizeData();
            }
        }
    }

}
