package de.pelrivo.webapp.library.utils;

/**
 * App-specific UI hooks an app may hand to the library through Application.getUiHelperInternal().
 */
public interface UIHelper {
}
