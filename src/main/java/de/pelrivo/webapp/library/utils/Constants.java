package de.pelrivo.webapp.library.utils;

import de.pelrivo.webapp.library.datasources.DatabaseConfig;

/**
 * Names of the local document stores; the same names DatabaseConfig declares.
 */
public class Constants {
    public static final String DATA_FILES_STORE_NAME = DatabaseConfig.DATA_FILES_STORE_NAME;
    public static final String DATA_FILES_STORE_NAME_COPY = DatabaseConfig.DATA_FILES_STORE_NAME + "_copy";
    public static final String IMAGES_STORE_NAME = DatabaseConfig.IMAGES_STORE_NAME;
    public static final String LOCAL_DATA_STORE_NAME = DatabaseConfig.LOCAL_DATA_STORE_NAME;
}
