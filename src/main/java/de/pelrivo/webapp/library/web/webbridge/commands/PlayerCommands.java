/*
 * Translates player sub-commands, each given as a name plus a parameter map, into actions on the
 * media player, and returns a response map to the web side. handleSubCommand lowercases the name
 * and sends it to one private method per command. Commands that change playback post an android
 * Message with a numeric what code, and sometimes a Bundle, to the inherited mPlayerHandler and
 * return at once, so their responses are built before the player acts. Query commands read the
 * Player singleton, KonsoleCast, TimerManager, the local document store or the system AudioManager
 * directly, and report times in seconds rather than the player's milliseconds.
 * getBundleForPlayArgs is the one place where play arguments become Bundle keys; play and
 * addToPlaylist both pass its output through Gson into PlaylistMediaItem objects.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.interfaces.advertising.OblenoInterface;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Relies on members inherited from SubCommandInterface: the mPlayerHandler and mGeneralHandler
 * fields, the convertTo* helpers and the canned response builders. Every handler returns a fresh
 * HashMap, so callers may change the result.
 */
public class PlayerCommands extends SubCommandInterface {

    /**
     * Sub-command names, all lowercase because handleSubCommand lowercases the incoming name
     * before the switch. A new command needs a lowercase constant here and a case in that switch.
     */
    private static final String WEBBRIDGE_COMMAND_PLAYER_PLAY = "play";
    private static final String WEBBRIDGE_COMMAND_PLAYER_STOP = "stop";
    private static final String WEBBRIDGE_COMMAND_PLAYER_PAUSE = "pause";
    private static final String WEBBRIDGE_COMMAND_PLAYER_RESUME = "resume";
    private static final String WEBBRIDGE_COMMAND_PLAYER_SEEK = "seek";
    private static final String WEBBRIDGE_COMMAND_PLAYER_GO_LIVE = "seektolive";
    private static final String WEBBRIDGE_COMMAND_PLAYER_GET_POSITION = "getposition";
    private static final String WEBBRIDGE_COMMAND_PLAYER_GET_LENGTH = "getlength";
    private static final String WEBBRIDGE_COMMAND_PLAYER_CAN_SEEK = "canseek";
    private static final String WEBBRIDGE_COMMAND_PLAYER_GET_STATUS = "getstatus";
    private static final String WEBBRIDGE_COMMAND_PLAYER_GET_CURRENT_PLAYLIST_ITEM = "getcurrentplaylistitem";
    private static final String WEBBRIDGE_COMMAND_PLAYER_GET_REMEMBERED_STATE = "getrememberedstate";
    private static final String WEBBRIDGE_COMMAND_PLAYER_GET_REMEMBERED_STATE_LIST = "getrememberedstatelist";
    private static final String WEBBRIDGE_COMMAND_PLAYER_SHOW_CAST_DIALOG = "showcastdialog";
    private static final String WEBBRIDGE_COMMAND_PLAYER_GET_BUFFER_POSITION = "getbufferedposition";
    private static final String WEBBRIDGE_COMMAND_PLAYER_GET_STATE = "getstate";
    private static final String WEBBRIDGE_COMMAND_PLAYER_GET_PLAYBACK_SPEED = "getplaybackspeed";
    private static final String WEBBRIDGE_COMMAND_PLAYER_SET_PLAYBACK_SPEED = "setplaybackspeed";
    private static final String WEBBRIDGE_COMMAND_PLAYER_ADD_TO_PLAYLIST = "addtoplaylist";
    private static final String WEBBRIDGE_COMMAND_PLAYER_REMOVE_FROM_PLAYLIST = "removefromplaylist";
    private static final String WEBBRIDGE_COMMAND_PLAYER_CLEAR_PLAYLIST = "clearplaylist";
    private static final String WEBBRIDGE_COMMAND_PLAYER_GET_PLAYLIST = "getplaylist";
    private static final String WEBBRIDGE_COMMAND_PLAYER_MOVE_PLAYLIST_ITEM = "moveplaylistitem";
    private static final String WEBBRIDGE_COMMAND_PLAYER_PLAY_NEXT = "playnext";
    private static final String WEBBRIDGE_COMMAND_PLAYER_PLAY_PREVIOUS = "playprevious";
    private static final String WEBBRIDGE_COMMAND_PLAYER_IS_CONNECTED = "isplayerconnected";
    private static final String WEBBRIDGE_COMMAND_PLAYER_START_SPECIFIC_ITEM = "startspecificplaylistitem";
    private static final String WEBBRIDGE_COMMAND_PLAYER_SET_TIMER = "setsleeptimer";
    private static final String WEBBRIDGE_COMMAND_PLAYER_REMOVE_TIMER = "removesleeptimer";
    private static final String WEBBRIDGE_COMMAND_PLAYER_GET_SLEEPTIMER = "getsleeptimer";
    private static final String WEBBRIDGE_COMMAND_PLAYER_SET_VOLUME = "setvolume";
    private static final String WEBBRIDGE_COMMAND_PLAYER_GET_VOLUME = "getvolume";

    /**
     * Parameter keys read from the request map and reused as Bundle keys for the player. Several
     * share a string, for example "url" in PLAYER_PLAY_URL and PLAYER_PLAY_QUANTYOO_URL, and
     * "playlist" in PLAYER_PLAYLIST_PARAM and PLAYER_PLAY_PLAYLIST, so changing one value can
     * change how the other key is read.
     */
    public static final String PLAYER_PLAY_URL = "url";
    public static final String PLAYER_PLAY_POSITION = "pos";
    public static final String PLAYER_PLAY_POSITION_DTTS = "posDTTS";
    public static final String PLAYER_PLAY_META_TITLE = "metaTitle";
    public static final String PLAYER_PLAY_META_ARTIST = "metaArtist";
    public static final String PLAYER_PLAY_META_URL = "metaUrl";
    public static final String PLAYER_PLAY_META_COVER = "metaCover";
    public static final String PLAYER_PLAY_LENGTH = "length";
    public static final String PLAYER_PLAY_TRACKING_TITLE = "trackingTitle";
    public static final String PLAYER_PLAY_TRACKING_TAG = "tag";
    public static final String PLAYER_PLAY_TRACKING_IVW_CATEGORY = "trackingIVWCategory";
    public static final String PLAYER_REMEMBER_LAS_POS = "rememberLastPos";
    public static final String PLAYER_REMEMBER_TIMEOUT = "rememberTimeout";
    public static final String PLAYER_PLAY_IS_SEEKABLE = "isSeekable";
    /**
     * The same "playlist" string is both the request key holding the playlist arguments in play
     * and the Bundle key under which the converted PlaylistMediaItem list is sent.
     */
    public static final String PLAYER_PLAYLIST_PARAM = "playlist";
    public static final String PLAYER_KEY_REMEMBER_STATE_LIST = "itemList";
    public static final String PLAYER_PLAY_QUANTYOO_PARAMS = "quantyooParameter";
    public static final String PLAYER_PLAY_MATOMO_PARAMS = "matomoParameter";
    public static final String PLAYER_PLAYLIST_MOVE_ITEM_POSITION = "itemPosition";
    public static final String PLAYER_PLAYLIST_MOVE_TARGET_POSITION = "targetPosition";
    public static final String PLAYER_PLAY_DOWNLOAD_ID = "downloadID";
    public static final String PLAYER_PLAY_QUANTYOO_MEDIA_SERIES_EPISODE = "media-series-episode";
    public static final String PLAYER_PLAY_QUANTYOO_MEDIA_SERIES_NAME = "media-series-name";
    public static final String PLAYER_PLAY_QUANTYOO_EVENT = "event";
    public static final String PLAYER_PLAY_QUANTYOO_GENRE = "genre";
    public static final String PLAYER_PLAY_QUANTYOO_TYPE = "type";
    public static final String PLAYER_PLAY_QUANTYOO_URL = "url";
    public static final String PLAYER_PLAY_MATOMO_NAME = "name";
    public static final String PLAYER_PLAY_MATOMO_VALUE = "value";
    public static final String PLAYER_PLAY_MATOMO_CATEGORY = "category";
    public static final String PLAYER_PLAY_MATOMO_ACTION = "action";
    public static final String PLAYER_PLAY_META_URL_TIMESTAMP = "<timestamp>";
    public static final String PLAYER_PLAY_PLAYBACK_SPEED = "playbackSpeed";
    public static final String PLAYER_PLAY_PLAYLIST = "playlist";
    public static final String PLAYER_PLAYLIST_ITEM_LIST = "itemList";
    public static final String PLAYER_PLAYLIST_ITEM = "item";
    public static final String PLAYER_HIDE_PREV_NEXT_BUTTONS = "hidePrevNextButtons";
    public static final String PLAYER_PLAYLIST_POSITION = "position";
    /**
     * Shares the string "length" with PLAYER_PLAY_LENGTH. In setSleepTimer it holds a timer length
     * in seconds; in the response maps it holds a media duration in seconds.
     */
    public static final String PLAYER_TIMER_KEY_LENGTH = "length";
    public static final String PLAYER_VOLUME_KEY_VOLUME = "volume";
    public static final String PLAYER_PLAY_WITH_OBLENO = "withObleno";
    public static final String PLAYER_PLAY_OBLENO_PARAMETER = "oblenoParameter";
    public static final String PLAYER_PLAY_OBLENO_PARAMETER_PRESTREAM_ZONEID = "prestreamZoneId";
    public static final String PLAYER_PLAY_OBLENO_PARAMETER_PRESTREAM_COMPANIONZONE = "prestreamCompanionZoneId";
    public static final String PLAYER_HANDLE_OBLENO_CLIENT_SIDE_INSERTION = "handleOblenoClientSideInsertion";




    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> parameters) {
        // Matching is case-insensitive, so "Play" and "PLAY" both reach play. A null subCommand
        // throws here, before any dispatch.
        String sc = subCommand.toLowerCase();
        Map<String, Object> resultObject;

        switch (sc) {
            case WEBBRIDGE_COMMAND_PLAYER_PLAY:
                resultObject = play(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_STOP:
                resultObject = stop(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_PAUSE:
                resultObject = pause(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_RESUME:
                resultObject = resume(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_SEEK:
                resultObject = seek(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GO_LIVE:
                resultObject = seekToLive(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GET_POSITION:
                resultObject = getPosition(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GET_LENGTH:
                resultObject = getLength(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_CAN_SEEK:
                resultObject = canSeek(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GET_STATUS:
                resultObject = getStatus(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GET_CURRENT_PLAYLIST_ITEM:
                resultObject = getCurrentPlaylistItem(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GET_REMEMBERED_STATE:
                resultObject = getRememberedState(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GET_REMEMBERED_STATE_LIST:
                resultObject = getRememberedStateList(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_SHOW_CAST_DIALOG:
                resultObject = showCastDevicesDialog();
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GET_BUFFER_POSITION:
                resultObject = getBufferedPosition(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GET_STATE:
                resultObject = getState(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GET_PLAYBACK_SPEED:
                resultObject = getPlaybackSpeed(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_SET_PLAYBACK_SPEED:
                resultObject = setPlaybackSpeed(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_ADD_TO_PLAYLIST:
                resultObject = addToPlaylist(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_REMOVE_FROM_PLAYLIST:
                resultObject = removeFromPlaylist(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_CLEAR_PLAYLIST:
                resultObject = clearPlaylist(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GET_PLAYLIST:
                resultObject = getPlaylist(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_MOVE_PLAYLIST_ITEM:
                resultObject = movePlaylistItem(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_PLAY_NEXT:
                resultObject = playNext(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_PLAY_PREVIOUS:
                resultObject = playPrevious(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_IS_CONNECTED:
                resultObject = isPlayerConnected(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_START_SPECIFIC_ITEM:
                resultObject = startSpecificPlaylistItem(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_SET_TIMER:
                resultObject = setSleepTimer(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_REMOVE_TIMER:
                resultObject = removeSleepTimer(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GET_SLEEPTIMER:
                resultObject = getSleepTimer(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_SET_VOLUME:
                resultObject = setVolume(parameters);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GET_VOLUME:
                resultObject = getVolume(parameters);
                break;
            default:
                // Unknown names are reported using the caller's original spelling, not the
                // lowercased one.
                resultObject = getResponseNotFound(subCommand);
        }

        return resultObject;
    }

    /**
     * Starts playback of new media, or falls back to resume when neither a url nor a downloadID is
     * given. The response only confirms the action, because the player is started asynchronously
     * by the posted message.
     */
    private Map<String, Object> play(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();

        // Both checks go through convertToString, so a missing key and an empty value lead to the
        // same path. Either a url or a downloadID is enough to start new media.
        if(!StringUtils.isNotEmpty(convertToString(parameters.get(PLAYER_PLAY_URL)))
            && !StringUtils.isNotEmpty(convertToString(parameters.get(PLAYER_PLAY_DOWNLOAD_ID)))) {
            boolean hasConnectedCastDevice = KonsoleCast.getInstance().isCastDeviceConnected();

            // Resuming is only meaningful when there is something to resume: either media infos
            // loaded locally or a connected cast device. Without both, the caller gets 400 as a
            // string under "error".
            if (Player.getInstance().getCurrentMediaInfos() == null && !hasConnectedCastDevice) {
                states.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
            } else {
                // play is called without url - we resume instead
                states = resume(parameters);
            }
            // On the resume path the response carries action "resume", not "play", so the caller
            // can tell which path was taken.
            return states;
        }

        states.put("action", WEBBRIDGE_COMMAND_PLAYER_PLAY);
        Message m = Message.obtain(mPlayerHandler);
        // start player
        m.what = 1;

        // The top-level arguments describe the item to start; the optional playlist below is
        // attached to the same Bundle and travels in the same message.
        Bundle data = getBundleForPlayArgs(parameters);

        // A playlist is only attached when the value is a List with at least one entry. Any other
        // type, or an empty list, plays just the single item. Each entry must be a map of the same
        // keys play accepts.
        if(parameters.containsKey(PLAYER_PLAYLIST_PARAM)
            && parameters.get(PLAYER_PLAYLIST_PARAM) instanceof List) {

            List<Map<String, Object>> playlistArgs = (List<Map<String, Object>>) parameters.get(PLAYER_PLAYLIST_PARAM);
            if (playlistArgs != null && playlistArgs.size() >= 1) {
                List<PlaylistMediaItem> playlist = new ArrayList<>();
                for (Map<String, Object> singlePlaylistArgs : playlistArgs) {
                    // Each entry runs through the same getBundleForPlayArgs conversion as the main
                    // item, so its seconds are turned into milliseconds in the same way.
                    Bundle singlePlaylistData = getBundleForPlayArgs(singlePlaylistArgs);

                    JSONObject playItemJson = Utils.bundleToJSON(singlePlaylistData);
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    // Gson fills only fields marked with @Expose on PlaylistMediaItem. Any other
                    // Bundle value reaches the player only through playBundle, which is set on the
                    // next line and holds the full Bundle.
                    PlaylistMediaItem playlistMediaItem = gson.fromJson(playItemJson.toString(), PlaylistMediaItem.class);
                    playlistMediaItem.playBundle = singlePlaylistData;
                    playlist.add(playlistMediaItem);
                }
                // The cast relies on the concrete ArrayList created above being Serializable,
                // which Bundle.putSerializable requires.
                data.putSerializable(PLAYER_PLAY_PLAYLIST, (Serializable) playlist);
            }
        }

        // check if client side insertion is enabled and correctly configured
        Map<String, Object> args = JSONUtils.JSONToMap(data.getString(PLAYER_PLAY_OBLENO_PARAMETER));
        // The client-side-insertion flag is set only when all of these hold: the caller asked for
        // withObleno, Obleno is enabled, client-side insertion is available, and a non-empty
        // prestream zone id is present. Otherwise the key stays absent from the bundle.
        if(args != null && !args.isEmpty()) {
            // A missing zone id becomes "", which the isNotEmpty check below treats as not
            // configured.
            String zoneId = SubCommandInterface.convertToString(args.get(PLAYER_PLAY_OBLENO_PARAMETER_PRESTREAM_ZONEID), "");

            OblenoInterface obleno = Application.getInstance().getObleno();
            // withObleno is always present in the bundle because getBundleForPlayArgs defaults it
            // to false, so this reads an explicit value.
            if (data.getBoolean(PLAYER_PLAY_WITH_OBLENO) && obleno.isOblenoEnabled() && obleno.hasClientSideInsertion() && StringUtils.isNotEmpty(zoneId)) {
                data.putBoolean(PLAYER_HANDLE_OBLENO_CLIENT_SIDE_INSERTION, true);
            }
        }

        // The Bundle is attached only after the client-side insertion flag has been decided, so
        // the player sees the final set of keys in one message.
        m.setData(data);
        mPlayerHandler.sendMessage(m);

        return states;
    }

    /**
     * Pause, resume and stop each post a bare message with no Bundle and return only the action
     * name; they do not check whether anything is playing.
     */
    private Map<String, Object> pause(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<String, Object>();
        states.put("action", WEBBRIDGE_COMMAND_PLAYER_PAUSE);

        mPlayerHandler.sendEmptyMessage(3);

        return states;
    }

    private Map<String, Object> resume(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<String, Object>();
        states.put("action", WEBBRIDGE_COMMAND_PLAYER_RESUME);

        mPlayerHandler.sendEmptyMessage(4);

        return states;
    }

    private Map<String, Object> stop(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<String, Object>();
        states.put("action", WEBBRIDGE_COMMAND_PLAYER_STOP);

        mPlayerHandler.sendEmptyMessage(2);

        return states;
    }

    /**
     * Seeks in one of three ways: to an absolute timestamp (toDTTS), to an absolute time (toTime),
     * or by an offset from the current position (relative). The response position is computed
     * here, not read back from the player.
     */
    private Map<String, Object> seek(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();
        states.put("action", WEBBRIDGE_COMMAND_PLAYER_SEEK);

        Message m = Message.obtain(mPlayerHandler);
        // seek to position
        m.what = 5;

        Bundle data = new Bundle();

        if(parameters.containsKey("toDTTS")) {
            // toDTTS arrives in seconds and is sent in milliseconds: 90 becomes 90000. This branch
            // returns early, so toTime and relative are ignored whenever toDTTS is present.
            long toDtts = convertToLong(parameters.get("toDTTS"))*1000;
            data.putLong("toDTTS", toDtts);

            // Workaround solution: don't use the callback to get the updated 'position' but instead assume there is no position at all
            states.put("position", -1L);
            states.put("message", "Unfortunately, the updated 'position' after seek can't be delivered immediately with this response");

            m.setData(data);
            mPlayerHandler.sendMessage(m);

            return states;
        } else if(parameters.containsKey("toTime")) {
            // Unlike toDTTS, toTime is passed on without scaling, and the response position echoes
            // that same number.
            data.putInt("toTime", SubCommandInterface.convertToInteger(parameters.get("toTime")));

            states.put("position", data.get("toTime"));
        }

        // relative is checked even after toTime. If both are given, both go into the Bundle and
        // the response position is taken from relative. If neither is given, an empty Bundle is
        // still sent and the response has no position.
        if(parameters.containsKey("relative")) {
            data.putInt("relative", SubCommandInterface.convertToInteger(parameters.get("relative")));
            int relative = data.getInt("relative");

            // The expected position is the current position in seconds plus the offset: with the
            // player at 30500 ms and relative 10, it reports 40.5. The read happens before the
            // seek message is handled.
            states.put("position", (Player.getInstance().getCurrentPosition()/1000.0+relative));
        }

        m.setData(data);
        mPlayerHandler.sendMessage(m);

        return states;
    }

    private Map<String, Object> seekToLive(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<String, Object>();
        // The response action is "goLive", not the "seektolive" command name.
        states.put("action", "goLive");

        mPlayerHandler.sendEmptyMessage(22);

        return states;
    }

    private Map<String, Object> getPosition(Map<String, Object> parameters)
    {
        Player player = Player.getInstance();
        Map<String, Object> states = new HashMap<String, Object>();
        // The player reports milliseconds; dividing by 1000.0 gives fractional seconds, so 12345
        // ms is reported as 12.345.
        states.put("position", player.getCurrentPosition() / 1000.0);

        return states;
    }

    private Map<String, Object> getBufferedPosition(Map<String, Object> parameters)
    {
        Player player = Player.getInstance();
        Map<String, Object> states = new HashMap<String, Object>();
        states.put("position", player.getCurrentPosition() / 1000.0);
        // bufferLength is the player's duration in seconds, floored at 0.0 by Math.max, so a
        // negative duration is reported as 0.0. getLength below has no such floor.
        states.put("bufferLength", Math.max(0, player.getDuration() / 1000.0));

        return states;
    }

    private Map<String, Object> getLength(Map<String, Object> parameters)
    {
        Player player = Player.getInstance();
        Map<String, Object> states = new HashMap<String, Object>();
        // No floor is applied here, so a negative duration from the player is passed on as
        // negative seconds.
        states.put(PLAYER_PLAY_LENGTH, player.getDuration() / 1000.0);

        return states;
    }

    private Map<String, Object> canSeek(Map<String, Object> parameters)
    {
        Player player = Player.getInstance();
        Map<String, Object> states = new HashMap<String, Object>();

        // canSeek is sent as the integer 1 or 0, not as a boolean, together with the duration in
        // seconds.
        if (player.canSeek()) {
            states.put("canSeek", 1);
        } else {
            states.put("canSeek", 0);
        }
        states.put(PLAYER_PLAY_LENGTH, player.getDuration() / 1000.0);

        return states;
    }

    /**
     * Reports only duration and the PlayerState computed by getPlayerState. getState adds the
     * position and the current tag.
     */
    private Map<String, Object> getStatus(Map<String, Object> parameters)
    {
        Player player = Player.getInstance();
        Map<String, Object> states = new HashMap<String, Object>();
        states.put(PLAYER_PLAY_LENGTH, player.getDuration() / 1000.0);
        states.put("state", getPlayerState(player));

        return states;
    }

    private Map<String, Object> getState(Map<String, Object> parameters)
    {
        Player player = Player.getInstance();
        Map<String, Object> states = new HashMap<String, Object>();
        states.put("state", getPlayerState(player));
        states.put(PLAYER_PLAY_LENGTH, player.getDuration() / 1000.0);
        states.put("pos", player.getCurrentPosition() / 1000.0);
        // The tag key is only present when the player has current media infos, so callers must
        // treat it as optional.
        ExoPlayerService.MediaInfos current = player.getCurrentMediaInfos();
        if(current != null) {
            states.put(PLAYER_PLAY_TRACKING_TAG, current.getTag());
        }

        return states;
    }

    private Map<String, Object> getRememberedState(Map<String, Object> parameters)
    {
        return getSingleRememberedState(parameters);
    }

    /**
     * Looks up the stored playback state for one item and returns its fields as they are stored,
     * or an empty map when there is no key, no document or the entry has timed out. The document
     * key is the MD5 of the media url, from convertUrlToMD5.
     */
    private Map<String, Object> getSingleRememberedState(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();

        String url = convertToString(parameters.get(PLAYER_PLAY_URL));
        String downloadId = convertToString(parameters.get(PLAYER_PLAY_DOWNLOAD_ID));

        if(StringUtils.isNotEmpty(url) || StringUtils.isNotEmpty(downloadId)) {
            String idKey = null;

            if(StringUtils.isNotEmpty(url)) {
                idKey = Utils.convertUrlToMD5(url);
            }

            // When a downloadID is given, the url stored in the local_downloads record replaces
            // the url argument as the key source, so a download and its online url share one
            // remembered state. If that record has no url, the key from the url argument, if any,
            // is kept.
            if(StringUtils.isNotEmpty(downloadId)) {
                HashMap<String, Object> request = new HashMap<>();
                request.put("k", parameters.get(PLAYER_PLAY_DOWNLOAD_ID));
                request.put("typ", "local_downloads");

                Map<String, Object> result = DocumentStoreManager.getLocalDataStore().queryData(request);

                // we have local file info, fetch correct remembered state
                if (result != null && result.size() > 0) {
                    // Only the first matching record is used.
                    List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
                    if (data != null && data.size() > 0) {
                        url = SubCommandInterface.convertToString(data.get(0).get("url"));

                        if (StringUtils.isNotEmpty(url)) {
                            idKey = Utils.convertUrlToMD5(url);
                        }
                    }
                }
            }

            // With only a downloadID and no stored url for it, no key exists and the result is
            // empty.
            if(StringUtils.isEmpty(idKey)) {
                return states;
            }

            Map<String, Object> data = DocumentStoreManager.getLocalDataStore().getDoc(idKey);

            if(data != null && data.size() > 0) {
                // if remember state is timeouted skip it and return empty result
                if (data.containsKey("timeout")) {
                    // Both values are read as ints. The entry counts as expired when now minus ts
                    // is greater than timeout: with ts 1000, timeout 600 and now 1700, the
                    // difference 700 is too large and the result is empty. A difference equal to
                    // timeout is still accepted.
                    int ts = SubCommandInterface.convertToInteger(data.get("ts"));
                    int timeout = SubCommandInterface.convertToInteger(data.get("timeout"));

                    if (Utils.getUnixTimestamp() - ts > timeout) {
                        return states;
                    }
                }

                // Every stored field is copied into the response, including ts and timeout
                // themselves.
                states.putAll(data);
            }
        }

        return states;
    }

    /**
     * Batch form of getRememberedState. itemList must be a List of maps, each holding the same url
     * or downloadID keys as a single request.
     */
    private Map<String, Object> getRememberedStateList(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();

        if(parameters.containsKey(PLAYER_KEY_REMEMBER_STATE_LIST)
            && parameters.get(PLAYER_KEY_REMEMBER_STATE_LIST) instanceof List) {

            List<Map<String, Object>> itemLists = (List<Map<String, Object>>) parameters.get(PLAYER_KEY_REMEMBER_STATE_LIST);
            if (itemLists == null) {
                states.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
            } else {
                List<Map<String, Object>> result = new ArrayList<>();
                // The result keeps the input order and length. Items with no state give an empty
                // map rather than being dropped, so callers can match results to requests by
                // index.
                for(Map<String, Object> itemListArgs : itemLists) {
                    Map<String, Object> singleState = getSingleRememberedState(itemListArgs);
                    result.add(singleState);
                }

                states.put("data", result);
            }

            return states;
        }

        // Reached when itemList is missing or is not a List.
        states.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));

        return states;
    }

    /**
     * Success returns an empty map; the dialog itself is opened by the handler, asynchronously.
     */
    private Map<String, Object> showCastDevicesDialog()
    {
        Map<String, Object> states = new HashMap<>();

        if(KonsoleCast.getInstance().isCastFeatureEnabled()) {
            mPlayerHandler.sendEmptyMessage(10);
        } else {
            states.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }

        return states;
    }

    /**
     * Maps the player's numeric state and flags to a PlayerState. The order of the checks sets the
     * priority: idle wins over buffering, and buffering over playing.
     */
    private PlayerState getPlayerState(Player player) {
        int exoPlayerState = player.getPlayerState();

        PlayerState playerState = PlayerState.UNKNOWN;

        // player states: 1 = idle, 3 = ready
        if(exoPlayerState > 0) {
            if(exoPlayerState == 1) {
                playerState = PlayerState.IDLE;
            } else if(player.isBuffering()) {
                playerState = PlayerState.BUFFERING;
            } else if(player.isPlaying()) {
                playerState = PlayerState.PLAYING;
            } else if(exoPlayerState == 3 && !player.getPlayWhenReady()) {
                playerState = PlayerState.PAUSED;
            }
        }

        return playerState;
    }

    private Map<String, Object> getPlaybackSpeed(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();
        // When no Player instance exists, the response is an empty map rather than an error.
        if(Player.getInstance() != null) {
            states.put(PLAYER_PLAY_PLAYBACK_SPEED, Player.getInstance().getPlaybackSpeed());
        }

        return states;
    }

    private Map<String, Object> setPlaybackSpeed(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();
        if(Player.getInstance() != null && parameters.containsKey(PLAYER_PLAY_PLAYBACK_SPEED)) {
            Message m = Message.obtain(mPlayerHandler);
            m.what = 18;
            // The speed travels as a Float in m.obj, not in a Bundle, so the handler has to read
            // obj for this what code.
            m.obj = convertToFloat(parameters.get(PLAYER_PLAY_PLAYBACK_SPEED));
            mPlayerHandler.sendMessage(m);
        } else {
            // A missing playbackSpeed key gives 400 as a string under "error", and no message is
            // sent.
            states.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }

        return states;
    }

    /**
     * Builds the argument bundle shared by play and by each playlist item. Only keys present in
     * the input are copied, except withObleno and isVideo, which are always set.
     */
    private Bundle getBundleForPlayArgs(Map<String, Object> parameters) {
        // General player parameters
        Bundle data = new Bundle();

        if(parameters.containsKey(PLAYER_PLAY_URL)) {
            data.putString(PLAYER_PLAY_URL, convertToString(parameters.get(PLAYER_PLAY_URL)));
        }
        if(parameters.containsKey(PLAYER_PLAY_DOWNLOAD_ID)) {
            data.putString(PLAYER_PLAY_DOWNLOAD_ID, convertToString(parameters.get(PLAYER_PLAY_DOWNLOAD_ID)));
        }
        // posDTTS takes precedence over pos, but only when it is positive after scaling. posDTTS 0
        // with pos 15 sends pos 15000; posDTTS 5 sends posDTTS 5000 and no pos key at all.
        boolean usePosDtts = false;
        if(parameters.containsKey(PLAYER_PLAY_POSITION_DTTS)) {
            long posDtts = convertToLong(parameters.get(PLAYER_PLAY_POSITION_DTTS))*1000;

            if(posDtts > 0) {
                usePosDtts = true;
                data.putLong(PLAYER_PLAY_POSITION_DTTS, posDtts);
            }
        }
        if (!usePosDtts && parameters.containsKey(PLAYER_PLAY_POSITION)) {
            data.putLong(PLAYER_PLAY_POSITION, convertToLong(parameters.get(PLAYER_PLAY_POSITION)) * 1000);
        }
        if(parameters.containsKey(PLAYER_PLAY_META_TITLE)) {
            data.putString(PLAYER_PLAY_META_TITLE, convertToString(parameters.get(PLAYER_PLAY_META_TITLE)));
        }
        if(parameters.containsKey(PLAYER_PLAY_META_ARTIST)) {
            data.putString(PLAYER_PLAY_META_ARTIST, convertToString(parameters.get(PLAYER_PLAY_META_ARTIST)));
        }
        if(parameters.containsKey(PLAYER_PLAY_META_COVER)) {
            data.putString(PLAYER_PLAY_META_COVER, convertToString(parameters.get(PLAYER_PLAY_META_COVER)));
        }
        // Tracking parameter maps are stored as JSON strings, because a Bundle cannot hold a
        // nested Map. A value that is not a Map is dropped without an error.
        if(parameters.containsKey(PLAYER_PLAY_QUANTYOO_PARAMS) && parameters.get(PLAYER_PLAY_QUANTYOO_PARAMS) instanceof Map) {
            data.putString(PLAYER_PLAY_QUANTYOO_PARAMS, JSONUtils.mapToJSON((Map<String, Object>) parameters.get(PLAYER_PLAY_QUANTYOO_PARAMS)));
        }
        if(parameters.containsKey(PLAYER_PLAY_MATOMO_PARAMS) && parameters.get(PLAYER_PLAY_MATOMO_PARAMS) instanceof Map) {
            data.putString(PLAYER_PLAY_MATOMO_PARAMS, JSONUtils.mapToJSON((Map<String, Object>) parameters.get(PLAYER_PLAY_MATOMO_PARAMS)));
        }
        if(parameters.containsKey(PLAYER_PLAY_META_URL)) {
            data.putString(PLAYER_PLAY_META_URL, convertToString(parameters.get(PLAYER_PLAY_META_URL)));
        }
        if(parameters.containsKey(PLAYER_PLAY_TRACKING_TITLE)) {
            data.putString(PLAYER_PLAY_TRACKING_TITLE, convertToString(parameters.get(PLAYER_PLAY_TRACKING_TITLE)));
        }
        if(parameters.containsKey(PLAYER_REMEMBER_LAS_POS)) {
            data.putBoolean(PLAYER_REMEMBER_LAS_POS, convertToBoolean(parameters.get(PLAYER_REMEMBER_LAS_POS)));
        }
        if(parameters.containsKey(PLAYER_PLAY_PLAYBACK_SPEED)) {
            data.putFloat(PLAYER_PLAY_PLAYBACK_SPEED, convertToFloat(parameters.get(PLAYER_PLAY_PLAYBACK_SPEED)));
        }
        if(parameters.containsKey(PLAYER_REMEMBER_TIMEOUT)) {
            data.putInt(PLAYER_REMEMBER_TIMEOUT, convertToInteger(parameters.get(PLAYER_REMEMBER_TIMEOUT)));
        }
        if(parameters.containsKey(PLAYER_PLAY_TRACKING_TAG)) {
            data.putString(PLAYER_PLAY_TRACKING_TAG, convertToString(parameters.get(PLAYER_PLAY_TRACKING_TAG)));
        }
        if(parameters.containsKey(PLAYER_PLAY_TRACKING_IVW_CATEGORY)) {
            data.putString(PLAYER_PLAY_TRACKING_IVW_CATEGORY, convertToString(parameters.get(PLAYER_PLAY_TRACKING_IVW_CATEGORY)));
        }
        if(parameters.containsKey(PLAYER_PLAY_IS_SEEKABLE)) {
            data.putBoolean(PLAYER_PLAY_IS_SEEKABLE, convertToBoolean(parameters.get(PLAYER_PLAY_IS_SEEKABLE)));
        }
        // Always writing withObleno lets play read it with getBoolean without a presence check.
        if(parameters.containsKey(PLAYER_PLAY_WITH_OBLENO)) {
            data.putBoolean(PLAYER_PLAY_WITH_OBLENO, convertToBoolean(parameters.get(PLAYER_PLAY_WITH_OBLENO)));
        } else {
            data.putBoolean(PLAYER_PLAY_WITH_OBLENO, false);
        }
        if(parameters.containsKey(PLAYER_PLAY_OBLENO_PARAMETER)) {
            // The Obleno parameter is kept as a string; play later parses it back with
            // JSONUtils.JSONToMap.
            data.putString(PLAYER_PLAY_OBLENO_PARAMETER, convertToString(parameters.get(PLAYER_PLAY_OBLENO_PARAMETER)));
        }
        data.putBoolean("isVideo", false);

        return data;
    }

    /**
     * Appends one item or a list of items to the player's playlist. The optional position defaults
     * to -1; how the handler treats -1 is decided there.
     */
    private Map<String, Object> addToPlaylist(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();

        Message m = Message.obtain(mPlayerHandler);
        m.what = 11;

        Bundle data = new Bundle();

        List<PlaylistMediaItem> playlist = new ArrayList<>();
        // The null check applies to the raw value, so an absent position becomes -1 without any
        // conversion.
        data.putInt(PLAYER_PLAYLIST_POSITION, parameters.get(PLAYER_PLAYLIST_POSITION) != null ? convertToInteger(parameters.get(PLAYER_PLAYLIST_POSITION)) : -1);
        // A single item under "item" takes precedence: when it is a Map, itemList is not read at
        // all.
        if(parameters.get(PLAYER_PLAYLIST_ITEM) instanceof Map) {
            Map<String, Object> singlePlaylistArgs = (Map<String, Object>) parameters.get(PLAYER_PLAYLIST_ITEM);

            if(StringUtils.isNotEmpty(convertToString(singlePlaylistArgs.get(PLAYER_PLAY_URL)))) {
                Bundle singlePlaylistData = getBundleForPlayArgs(singlePlaylistArgs);

                JSONObject playItemJson = Utils.bundleToJSON(singlePlaylistData);
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                PlaylistMediaItem playlistMediaItem = gson.fromJson(playItemJson.toString(), PlaylistMediaItem.class);
                playlistMediaItem.playBundle = singlePlaylistData;
                playlist.add(playlistMediaItem);
            } else {
                // An item without a url aborts the whole request before any message is sent.
                return getGenericErrorResponse();
            }
        } else if(parameters.get(PLAYER_PLAYLIST_ITEM_LIST) instanceof List) {
            List<Object> items = (List<Object>) parameters.get(PLAYER_PLAYLIST_ITEM_LIST);
            // Entries of itemList that are not maps are skipped silently, but one map without a
            // url aborts the whole batch, including entries already converted.
            for(Object o : items) {
                if(o instanceof Map) {
                    Map<String, Object> singlePlaylistArgs = (Map<String, Object>) o;

                    if (StringUtils.isNotEmpty(convertToString(singlePlaylistArgs.get(PLAYER_PLAY_URL)))) {
                        Bundle singlePlaylistData = getBundleForPlayArgs(singlePlaylistArgs);

                        JSONObject playItemJson = Utils.bundleToJSON(singlePlaylistData);
                        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                        PlaylistMediaItem playlistMediaItem = gson.fromJson(playItemJson.toString(), PlaylistMediaItem.class);
                        playlistMediaItem.playBundle = singlePlaylistData;
                        playlist.add(playlistMediaItem);
                    } else {
                        return getGenericErrorResponse();
                    }
                }
            }
        }

        // Reached even when neither item nor itemList was usable; an empty playlist is then still
        // sent to the handler.
        data.putSerializable(PLAYER_PLAY_PLAYLIST, (Serializable) playlist);
        m.setData(data);
        mPlayerHandler.sendMessage(m);

        return states;
    }

    private Map<String, Object> removeFromPlaylist(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();
        Message m = Message.obtain(mPlayerHandler);
        m.what = 12;

        Bundle data = new Bundle();

        // A position is required. Without it the missing-parameter response is returned and no
        // message is sent. The value is not checked against the playlist size here.
        if(parameters.get(PLAYER_PLAYLIST_POSITION) != null) {
            data.putInt(PLAYER_PLAYLIST_POSITION, convertToInteger(parameters.get(PLAYER_PLAYLIST_POSITION)));
        } else {
            return getResponseMissingParameter();
        }

        m.setData(data);
        mPlayerHandler.sendMessage(m);

        return states;
    }

    private Map<String, Object> clearPlaylist(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();
        mPlayerHandler.sendEmptyMessage(13);

        return states;
    }

    /**
     * Moves the playlist item at itemPosition to targetPosition, after checking the bounds against
     * the current playlist size.
     */
    private Map<String, Object> movePlaylistItem(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();
        Message m = Message.obtain(mPlayerHandler);
        m.what = 14;

        Bundle data = new Bundle();

        if(parameters.get(PLAYER_PLAYLIST_MOVE_ITEM_POSITION) != null
            && parameters.get(PLAYER_PLAYLIST_MOVE_TARGET_POSITION) != null) {

            // Only upper bounds are checked, and the target may equal the size. With 3 items,
            // moving item 2 to target 3 passes, while item 3 or target 4 is rejected. The size is
            // read fresh for each comparison.
            if(Player.getInstance().getPlaylist().size() <= 0
                || convertToInteger(parameters.get(PLAYER_PLAYLIST_MOVE_ITEM_POSITION)) >= Player.getInstance().getPlaylist().size()
                || convertToInteger(parameters.get(PLAYER_PLAYLIST_MOVE_TARGET_POSITION)) > Player.getInstance().getPlaylist().size()) {
                return getGenericErrorResponse();
            }

            // The positions are converted again here, not reused from the check above.
            data.putInt(PLAYER_PLAYLIST_MOVE_ITEM_POSITION, convertToInteger(parameters.get(PLAYER_PLAYLIST_MOVE_ITEM_POSITION)));
            data.putInt(PLAYER_PLAYLIST_MOVE_TARGET_POSITION, convertToInteger(parameters.get(PLAYER_PLAYLIST_MOVE_TARGET_POSITION)));
        } else {
            return getResponseMissingParameter();
        }

        m.setData(data);
        mPlayerHandler.sendMessage(m);

        return states;
    }

    private Map<String, Object> getCurrentPlaylistItem(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();

        ExoPlayerService.MediaInfos currentMediaInfos = Player.getInstance().getCurrentPlaylistItem();

        if(currentMediaInfos != null) {
            // The item is returned as the map form of its full play Bundle, so it carries the same
            // keys play received, with times already in milliseconds.
            states.put(PLAYER_PLAYLIST_ITEM, Utils.bundleToMap(currentMediaInfos.getPlayBundle()));
            states.put(PLAYER_PLAYLIST_POSITION, Player.getInstance().getCurrentPlaylistItemPosition());
        }
        return states;
    }

    private Map<String, Object> getPlaylist(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();

        // A missing or unparsable position becomes -1, which selects the full-list branch.
        int position = parameters.get(PLAYER_PLAYLIST_POSITION) != null ? convertToInteger(parameters.get(PLAYER_PLAYLIST_POSITION), -1) : -1;
        List<Map<String, Object>> result = new ArrayList<>();

        if(position >= 0) {
            // A non-negative position returns only that item and its position. A position the
            // player cannot resolve gives the generic error instead of an empty result.
            ExoPlayerService.MediaInfos singleItem = Player.getInstance().getPlaylistItemForPosition(position);
            if(singleItem != null) {
                states.put(PLAYER_PLAYLIST_ITEM, Utils.bundleToMap(singleItem.getPlayBundle()));
                states.put(PLAYER_PLAYLIST_POSITION, position);
            } else {
                return getGenericErrorResponse();
            }
        } else {
            // A null playlist from the player gives an empty list under "playlist", never a
            // missing key.
            List<ExoPlayerService.MediaInfos> items = Player.getInstance().getPlaylist();
            if(items != null) {
                for (ExoPlayerService.MediaInfos item : items) {
                    result.add(Utils.bundleToMap(item.getPlayBundle()));
                }
            }

            states.put(PLAYER_PLAY_PLAYLIST, result);
        }

        return states;
    }

    /**
     * Next and previous post bare messages; whether a neighbouring item exists is left to the
     * handler, and the response is always an empty map.
     */
    private Map<String, Object> playNext(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();
        mPlayerHandler.sendEmptyMessage(15);

        return states;
    }

    private Map<String, Object> playPrevious(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();
        mPlayerHandler.sendEmptyMessage(16);

        return states;
    }

    private Map<String, Object> isPlayerConnected(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();

        // An empty map signals a bound player service; otherwise 404 is returned as a string under
        // "error", unlike the 400 used elsewhere.
        if(Player.getInstance().isServiceBound()) {
            return states;
        }

        states.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));

        return states;
    }

    private Map<String, Object> startSpecificPlaylistItem(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();
        Message m = Message.obtain(mPlayerHandler);
        m.what = 17;

        Bundle data = new Bundle();

        // The key must be present. A value that cannot be converted falls back to the -1 passed as
        // the conversion default and is still sent.
        if(parameters.get(PLAYER_PLAYLIST_POSITION) != null) {
            data.putInt(PLAYER_PLAYLIST_POSITION, convertToInteger(parameters.get(PLAYER_PLAYLIST_POSITION), -1));
        } else {
            return getGenericErrorResponse();
        }

        m.setData(data);
        mPlayerHandler.sendMessage(m);

        return states;
    }

    private Map<String, Object> setSleepTimer(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();
        // Length is in seconds; a missing or unparsable value becomes -1 and is rejected below.
        int timerLength = convertToInteger(parameters.get(PLAYER_TIMER_KEY_LENGTH), -1);

        // Only timers longer than 60 seconds are accepted, so exactly 60 fails. The handler
        // receives milliseconds in arg1: 1800 seconds is sent as 1800000.
        if(timerLength > 60) {
            Message m = Message.obtain(mPlayerHandler);
            m.what = 19;
            m.arg1 = timerLength * 1000;
            mPlayerHandler.sendMessage(m);
        } else {
            return getGenericErrorResponse();
        }

        return states;
    }

    private Map<String, Object> removeSleepTimer(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();

        mPlayerHandler.sendEmptyMessage(20);

        return states;
    }

    /**
     * Reports the seconds left on the sleep timer, or -1 when no timer is active.
     */
    private Map<String, Object> getSleepTimer(Map<String, Object> parameters)
    {
        Map<String, Object> states = new HashMap<>();

        if(TimerManager.getInstance() != null) {
            if (TimerManager.getInstance().isSleepTimerActive(mGeneralHandler.mContext)) {
                long initTime = TimerManager.getInstance().getTimerFromSharedPrefs(mGeneralHandler.mContext);
                // The stored value is compared with SystemClock.elapsedRealtime, so it is expected
                // on that same clock. With the end 90500 ms ahead, the response is 90.5.
                long diff = initTime - SystemClock.elapsedRealtime();

                // Math.max caps how far an overdue timer can go below zero: any remaining time
                // under -1 second is reported as -1.0, a double, while the inactive case below
                // puts the integer -1.
                states.put("sec", Math.max(-1, diff / 1000.0));
            } else {
                states.put("sec", -1);
            }
        } else {
            return getGenericErrorResponse();
        }

        return states;
    }

    private Map<String, Object> setVolume(Map<String, Object> parameters)
    {
        // Without a volume key nothing changes, but the response still reports success.
        if(parameters.containsKey(PLAYER_VOLUME_KEY_VOLUME)) {
            AudioManager audio = (AudioManager) mGeneralHandler.mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            if(audio == null) {
                return getGenericErrorResponse();
            }

            // The volume is a fraction of the music stream's maximum, and the cast to int
            // truncates: 0.5 with a maximum of 15 gives 7.5, which becomes 7. Values above 1.0 are
            // capped at the maximum on the next line.
            int volume = (int) (SubCommandInterface.convertToDouble(parameters.get(PLAYER_VOLUME_KEY_VOLUME)) * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volume = Math.min(volume, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

            // Flags 0 sets the level without asking the system to show any UI.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }

        return getResponseSuccessful();
    }

    private Map<String, Object> getVolume(Map<String, Object> parameters) {
        AudioManager audio = (AudioManager) mGeneralHandler.mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The inverse of setVolume: the current music stream level divided by its maximum, so 7 of
        // 15 is reported as about 0.467. Unlike setVolume, there is no null check on the
        // AudioManager here.
        double volume = (double) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        Map<String, Object> states = new HashMap<>();
        states.put("volume", volume);

        return states;
    }
}
