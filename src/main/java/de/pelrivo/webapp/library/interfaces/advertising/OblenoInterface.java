/*
 * Declares the stream ad calls: capability and enabled checks, client-side ad requests, player
 * start, stop and metadata callbacks, companion view placement, URL decoration and consent
 * updates.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

/**
 * Contract for the stream ad integration; OblenoEmptyImpl is the variant that does nothing.
 */
public interface OblenoInterface {
    String TAG = "KonsoleObleno";

    void init(Context context);

    boolean hasServerSideInsertion();

    boolean hasClientSideInsertion();

    boolean hasClientSideAdResponseData();


    void requestClientSideOblenoAd(Bundle args, Handler handler, String stationId);

    void oblenoOnMetadata(String stationId, String metadata);

    void onPlayerStarted(String stationId);

    void onPlayerStopped(String stationId);

    void addCompanionViewLayout(ViewGroup playerView);

    String decorateURL(String url);

    boolean isOblenoEnabled();

    void updateOblenoConsent(Context context);

    /**
     * The foreground and background hooks default to no-ops, so an implementation overrides them
     * only when it reacts to these events.
     */
    default void onAppEnteredForeground() {
    }

    default void onAppEnteredBackground() {
    }
}
