/*
 * Implements OblenoInterface with no ad behavior: the capability queries and isOblenoEnabled
 * return false, and the init, consent, metadata, player and ad-request calls do nothing. It adds
 * no companion views.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

public class OblenoEmptyImpl implements OblenoInterface {


    @Override
    public void init(Context context) {

    }

    @Override
    public boolean hasServerSideInsertion() {
        return false;
    }

    @Override
    public boolean hasClientSideInsertion() {
        return false;
    }

    @Override
    public boolean hasClientSideAdResponseData() {
        return false;
    }


    /**
     * The handler is never used, because no request is made.
     */
    @Override
    public void requestClientSideOblenoAd(Bundle args, Handler handler, String stationMedia) {
        //empty
    }

    @Override
    public void oblenoOnMetadata(String station, String metadata) {
        //empty
    }

    @Override
    public void onPlayerStarted(String station) {
        //empty
    }

    @Override
    public void onPlayerStopped(String station) {
        //empty
    }

    @Override
    public void addCompanionViewLayout(ViewGroup playerView) {
        //empty
    }

    /**
     * Hands the URL back unchanged, so stream URLs pass through exactly as given.
     */
    @Override
    public String decorateURL(String url) {
        return url;
    }

    @Override
    public boolean isOblenoEnabled() {
        return false;
    }

    @Override
    public void updateOblenoConsent(Context context) {
        //nothing to do
    }
}
