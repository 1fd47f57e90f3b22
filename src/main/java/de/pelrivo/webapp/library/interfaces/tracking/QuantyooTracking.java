/*
 * Declares the tracking calls together with the event tags and payload keys that belong to them.
 * Implementations report whether tracking is enabled and whether a consent key exists. They also
 * load, save and validate credential maps under a document id and fire generic, stream setting,
 * media and app events. The config document id and the login and logout hooks come with defaults.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.Map;

/**
 * QuantyooTracking should implement the functions required to track Events and give Insights about the
 * usage of the App.
 * <p>
 * ---
 * <p>
 * QuantyooTracking sollte die Funktionen implementieren, die zur Nachverfolgung von Ereignissen und zur
 * Bereitstellung von Erkenntnissen über die Nutzung der App erforderlich sind.
 */
public interface QuantyooTracking {
    String TAG = "QuantyooTracking";
    String SYNCHRONIZED_TAG = "QUANTYOO_SYNC_TAG";

    // Event Tags

    @SuppressWarnings("SpellCheckingInspection")
    String EVENT_STREAM_START = "fix:stream:start";
    @SuppressWarnings("SpellCheckingInspection")
    String EVENT_STREAM_STOP = "fix:stream:stop";
    @SuppressWarnings("SpellCheckingInspection")
    String EVENT_STREAM_SETTING = "fix:stream:setting";

    /**
     * Every event tag follows the same colon-separated fix:area:action form; the media tags cover
     * start, pause and completion.
     */
    @SuppressWarnings("SpellCheckingInspection")
    String EVENT_MEDIA_START = "fix:media:start";
    @SuppressWarnings("SpellCheckingInspection")
    String EVENT_MEDIA_PAUSE = "fix:media:pause";
    @SuppressWarnings("SpellCheckingInspection")
    String EVENT_MEDIA_COMPLETE = "fix:media:complete";

    /**
     * App tags cover opening, closing, and gaining and losing focus.
     */
    @SuppressWarnings("SpellCheckingInspection")
    String EVENT_APP_OPEN = "fix:app:open";
    @SuppressWarnings("SpellCheckingInspection")
    String EVENT_APP_CLOSE = "fix:app:close";
    @SuppressWarnings("SpellCheckingInspection")
    String EVENT_APP_ONFOCUS = "fix:app:onfocus";
    @SuppressWarnings("SpellCheckingInspection")
    String EVENT_APP_OFFFOCUS = "fix:app:offfocus";

    // Event Payload Keys
    String PAYLOAD_KEY = "payload";
    /**
     * The payload key values are lowercase strings, several of them hyphen-separated.
     */
    String PAYLOAD_KEY_IDENTIFIER = "identifier";
    String PAYLOAD_KEY_ARTIST = "artist";
    String PAYLOAD_KEY_TITLE = "title";
    String PAYLOAD_KEY_PLAYBACK_TOTAL = "playback-total";
    String PAYLOAD_KEY_PLAYBACK_POSITION = "playback-position";

    @SuppressWarnings("SpellCheckingInspection")
    String PAYLOAD_KEY_OCCURRED_ON = "occurredon";
    String PAYLOAD_MEDIA_STREAM_MEDIA_SERIES_NAME = "media-series-name";
    String PAYLOAD_MEDIA_STREAM_MEDIA_SERIES_EPISODE = "media-series-episode";
    @SuppressWarnings("SpellCheckingInspection")
    String PAYLOAD_MEDIA_STREAM_GENRE = "genre";
    String PAYLOAD_MEDIA_STREAM_TYPE = "type";

    String EVENT_TYPE_KEY = "streamtype";
    @SuppressWarnings("SpellCheckingInspection")
    String PAYLOAD_MEDIA_STREAM_URL = "url";
    @SuppressWarnings("SpellCheckingInspection")
    String PAYLOAD_KEY_DEVICE_MODEL = "useragent-model";
    @SuppressWarnings("SpellCheckingInspection")
    String PAYLOAD_KEY_VERSION = "version";

    @SuppressWarnings("SpellCheckingInspection")
    String PAYLOAD_KEY_OS_NAME = "useragent-os-name";
    @SuppressWarnings("SpellCheckingInspection")
    String PAYLOAD_KEY_OS_VERSION = "useragent-os-version";
    String PAYLOAD_KEY_NETWORK_CARRIER = "network-carrier";

    String PAYLOAD_SETTING_VALUE = "value";
    /**
     * PAYLOAD_SETTING_TYPE has the same value "type" as PAYLOAD_MEDIA_STREAM_TYPE, so one map
     * cannot hold separate entries under both keys.
     */
    String PAYLOAD_SETTING_TYPE = "type";


    /**
     * Defaults to the "baseCfg" document, the same default id SteadyAuth uses.
     */
    default String getQuantyooConfigDocId() {
        return "baseCfg";
    }

    void init(Context context);

    void cleanUp();

    void setUserConsent(Context context, boolean isConsentGiven);

    boolean hasConsentPrefKey(Context context);

    boolean isEnabled();

    String getQuantyooCredentialsDocId();

    /**
     * Credentials travel as string-keyed maps, and areCredentialsValid tests such a map, so a
     * loaded map can be checked before it is used.
     */
    Map<String, Object> getQuantyooCredentials(Context context, String adjustDocId);

    void saveQuantyooCredentials(Context context, Map<String, Object> quantycooAuthData);

    boolean areCredentialsValid(Map<String, Object> quantycooAuthData);

    /**
     * The login and logout hooks default to no-ops.
     */
    default void onQuantyooLogin(Context context) {
    }

    default void onQuantyooLogout(Context context) {
    }


    /**
     * The generic event takes a free-form input map, while the stream setting event takes a
     * station id and a volume string.
     */
    void fireGenericTrackingEvent(Context context, Map<String, Object> input);

    void fireStreamSettingEvent(Context context, String stationId, String volume);

    void fireMediaTrackingEvent(Context context, String eventTags, Map<String, Object> payloadData);

    void fireAppTrackingEvent(Context context, String eventTag);
}
