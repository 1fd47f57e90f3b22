package com.pelrivo.android.paloma.library.interfaces.advertising;

/**
 * Receives the results of an ad request; the implementation decides what it reports.
 */
public interface KonsoleAdRequestListener {
}
