package de.pelrivo.webapp.library.utils;

/**
 * File names from text the page sends.
 */
public class FileUtils {
    /** Replaces every character a file system may refuse with '_'. */
    public static String createValidFileName(String name) {
        return name.trim().replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
    }
}
