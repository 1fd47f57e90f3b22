package com.pelrivo.android.paloma.library.interfaces.advertising;

import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

/**
 * Interface fuer Ads Implementierungen.
 */
public interface KonsoleAdsInterface {

	/**
	 * Initialisiert die Implementierung.
	 *
	 * @param application Applikation
	 */
	void init (final Application application);

	/**
	 * Initialisiert die Implementierung.
	 *
	 * @param application Applikation
	 * @param parameters  Parameter
	 */
	default void init (final Application application, final Map<String, String> parameters) {
	}

	/**
	 * Aktualisiert die Config-Parameter der aktuellen Implementierung.
	 * @param applicationContext Application-Context zum Ermitteln von Geraeteparametern
	 */
	default void updateConfigParams (final Context applicationContext) {
	}

	/**
	 * Gibt zurueck, ob aktuell ein Advertising Service (z.B. zum Abrufen von Werbung) vorhanden ist.
	 *
	 * @return True, wenn ein Advertising Service vorhanden ist, sonst False
	 */
	boolean isServiceEnabled ();

	/**
	 * Fuehrt den Werbe-Request der aktuellen Implementierung durch. Ergebnis wird ueber den uebergebenen Listener
	 * zurueckgeliefert.
	 *
	 * @param applicationContext Aufrufender Context z.B. Activity oder ApplicationContext
	 * @param zoneID zu ladende Zonen-ID
	 * @param adRequestListener  Listener, an den die Ergebnisse geliefert werden
	 * @return True, wenn der Request durchgefuehrt wird, sonst False
	 */
	public boolean makeAdRequest (final Context applicationContext, final String zoneID, final KonsoleAdRequestListener
			adRequestListener);

	/**
	 * Gibt zurueck, ob der uebergebene String eine bekannte ZoneId darstellt.
	 *
	 * @param requestedZoneId Angeforderte ZoneId
	 * @return True, wenn bekannt.
	 */
	public default boolean hasClientInsertZoneId (String requestedZoneId) {
		return false;
	}

	/**
	 * Meldet, dass der Player gestoppt wurde.
	 */
	public void onPlayerStopped();

	/**
	 * Versieht die uebergebene URL mit Werbeparametern.
	 * @param url URL die mit den Werbeparametern versehen werden soll.
	 * @return aktualisierte URL
	 */
	public String decorateURL(final String url);

	/**
	 * Meldet, dass der uebergebene Stream abgespielt wird.
	 * @param audioUrl Stream
	 */
	public void onPlayerStarted(final String audioUrl);

	/**
	 * Meldet die Metadaten der aktuell abgespielten Werbung.
	 * @param name Name der Werbung
	 * @param startTime Startzeit der Werbung
	 */
	public void onMetadata(final String name, final String startTime);

	/**
	 * Sagt, ob gerade 'Ad Response' abgespielt wird.
	 */
	public boolean isPlayingAdResponse();

	/**
	 * Setzt den Listener, an den Ad Request Ergebnisse geliefert werden.
	 */
	public void setAdRequestListener(final KonsoleAdRequestListener adRequestListener);

	/**
	 * Fuegt die Companion-View in das uebergebene Layout ein.
	 * @param layout Ziel-Layout
	 */
	public void addCompanionViewToLayout(final ViewGroup layout, final KonsoleCompanionListener companionListener);
	public void addCompanionViewToLayout(final ViewGroup layout);

	public void stopAdPlay();

}
