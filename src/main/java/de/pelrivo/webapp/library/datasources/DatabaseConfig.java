/*
 * Declares the store names and the base config document id, plus default hooks an implementation
 * may override: the file store copy is off with no name, refresh, delete and sync success do
 * nothing, and the first image sync may be skipped.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.Context;

public interface DatabaseConfig {

    String LOCAL_DATA_STORE_NAME = "local_data";
    String DATA_FILES_STORE_NAME = "data_files";
    String IMAGES_STORE_NAME = "images";
    String BASE_CONFIG_DOC_ID = "baseCfg";

    default String getLocalDataStoreName() {
        return LOCAL_DATA_STORE_NAME;
    }

    default String getDataFilesStoreName() {
        return DATA_FILES_STORE_NAME;
    }

    default String getImagesStoreName() {
        return IMAGES_STORE_NAME;
    }

    default boolean isFileStoreCopyEnabled() {
        return false;
    }

    /**
     * DocumentStoreManager creates the copy only when this is non-empty and isFileStoreCopyEnabled
     * is true.
     */
    default String getFileStoreCopyDBName() {
        return null;
    }

    default void refreshFileStoreDBCopy(Context context) {
        // override in subclass;
    }

    default void deleteOldDatabases(Context context) {
        // override in subclass;
    }

    default boolean canSkipImageDbFirstSync() {
        return true;
    }

    default void onSyncSuccess() {
        // override in subclass
    }
}
