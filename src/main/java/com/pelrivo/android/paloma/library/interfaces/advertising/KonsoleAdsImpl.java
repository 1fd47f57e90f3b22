/*
 * Implements the ads interface as a no-op. Every call does nothing, reports no service and no ad
 * playback, refuses ad requests and returns URLs unchanged, so callers can run without an ad
 * backend.
 */
package com.pelrivo.android.paloma.library.interfaces.advertising;

import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Basis-Implementierung, die nur ein Dummy ohne Funktionalitaet darstellt.
 */
public class KonsoleAdsImpl implements KonsoleAdsInterface {

	private static KonsoleAdsInterface adsInterface;

	private KonsoleAdsImpl () {

	}

	/**
	 * Lazily creates the single shared instance on the first call; the private constructor keeps
	 * other code from making more.
	 */
	public static KonsoleAdsInterface getInstance () {
		if (adsInterface == null)
			adsInterface = new KonsoleAdsImpl();
		return adsInterface;
	}

	@Override
	public void init (final Application application) {

	}

	@Override
	public boolean isServiceEnabled () {
		return false;
	}

	@Override
	public boolean makeAdRequest (final Context context, final String zoneID, final KonsoleAdRequestListener adRequestListener) {
		// Returns false without calling the listener, so callers must not wait for a result.
		return false;
	}

	@Override
	public void onPlayerStopped () {

	}

	@Override
	public void onPlayerStarted (final String audioUrl) {

	}

	@Override
	public void onMetadata (final String name, final String startTime) {

	}

	@Override
	public String decorateURL (final String url) {
		// Returns the url as given, with no parameters added.
		return url;
	}

	@Override
	public boolean isPlayingAdResponse() {
		return false;
	}

	@Override
	public void addCompanionViewToLayout(final ViewGroup layout) {

	}

	@Override
	public void addCompanionViewToLayout(final ViewGroup layout, final KonsoleCompanionListener companionListener) {

	}

	@Override
	public void stopAdPlay() {

	}

	@Override
	public void setAdRequestListener(KonsoleAdRequestListener adRequestListener) {
	}

}
