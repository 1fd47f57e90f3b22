/*
 * Handles the video player sub-commands of the web bridge. handleSubCommand routes a name,
 * ignoring letter case, either to play or to getState. play packs the request parameters into a
 * Bundle and posts it to the player handler from setHandler, so it only reports that the request
 * was queued. getState reads the Player instance directly. Both return a new map, with an error
 * entry of 400 when the url is empty or the player is not in video mode.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VideoPlayerCommands extends SubCommandInterface {

    /**
     * Keys read from the incoming parameter map; play copies several of them into the bundle under
     * the same text.
     */
    public final static String PLAYER_PLAY_MATOMO_PARAMS = "matomoParameter";
    public final static String VIDEOPLAYER_PLAY_POS = "pos";
    public final static String VIDEOPLAYER_PLAY_PLAYLIST = "playlist";
    public final static String VIDEOPLAYER_PLAY_URL = "url";
    public final static String VIDEOPLAYER_PLAY_TRACKING_TITLE = "trackingTitle";
    public final static String VIDEOPLAYER_PLAY_META_TITLE = "metaTitle";
    public final static String VIDEOPLAYER_PLAY_TAG = "tag";
    public final static String VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY = "trackingIVWCategory";
    public final static String VIDEOPLAYER_PLAY_SUBTITLE = "subtitle";

    private final static String WEBBRIDGE_COMMAND_PLAYER_PLAY = "play";
    private final static String WEBBRIDGE_COMMAND_PLAYER_GET_STATE = "getstate";
    private final static String WEBBRIDGE_COMMAND_PLAYER_STOP = "stop";
    private final static String WEBBRIDGE_COMMAND_PLAYER_PAUSE = "pause";

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> param) {
        Map<String, Object> result;

        // subCommand must be non-null, because toLowerCase on null throws. GetState still reaches
        // getState, and any name without a case here gets the not-found response.
        switch (subCommand.toLowerCase()) {

            case WEBBRIDGE_COMMAND_PLAYER_PLAY:
                result = play(param);
                break;
            case WEBBRIDGE_COMMAND_PLAYER_GET_STATE:
                result = getState(param);
                break;
            default:
                result = SubCommandInterface.getResponseNotFound(subCommand);

        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> play(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();

        if (StringUtils.isNotEmpty(convertToString(param.get(VIDEOPLAYER_PLAY_URL)))) {
            result.put("action", "play");
            // The message targets mPlayerHandler, so setHandler must have run first or sendMessage
            // below fails on null.
            Message msg = Message.obtain(mPlayerHandler);
            // play request for the player handler
            msg.what = 7;


            Bundle bundle = new Bundle();


            bundle.putString("url", convertToString(param.get(VIDEOPLAYER_PLAY_URL)));

            // This pass also accepts non-string titles through convertToString, so the number 42
            // is stored as 42; for String values the check below puts the same text again.
            if (StringUtils.isNotEmpty(convertToString(param.get(VIDEOPLAYER_PLAY_TRACKING_TITLE)))) {
                bundle.putString("trackingTitle", convertToString(param.get(VIDEOPLAYER_PLAY_TRACKING_TITLE)));
            }

            if (param.containsKey(VIDEOPLAYER_PLAY_TAG) && param.get(VIDEOPLAYER_PLAY_TAG) instanceof String) {
                bundle.putString("tag", (String) param.get(VIDEOPLAYER_PLAY_TAG));
            }

            if (param.containsKey(VIDEOPLAYER_PLAY_TRACKING_TITLE) && param.get(VIDEOPLAYER_PLAY_TRACKING_TITLE) instanceof String) {
                bundle.putString("trackingTitle", (String) param.get(VIDEOPLAYER_PLAY_TRACKING_TITLE));
            }

            if (param.containsKey(VIDEOPLAYER_PLAY_META_TITLE) && param.get(VIDEOPLAYER_PLAY_META_TITLE) instanceof String) {
                bundle.putString("metaTitle", (String) param.get(VIDEOPLAYER_PLAY_META_TITLE));
            }

            if (param.containsKey(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) && param.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) instanceof String) {
                bundle.putString("trackingIVWCategory", (String) param.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY));
            }

            if (param.containsKey(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) && param.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) instanceof String) {
                bundle.putString("trackingIVWCategory", (String) param.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY));
            }

            // A nested map is stored in the bundle as JSON text.
            if (param.containsKey(PLAYER_PLAY_MATOMO_PARAMS) == true && param.get(PLAYER_PLAY_MATOMO_PARAMS) instanceof Map<?, ?>) {
                bundle.putString("matomoParameter", JSONUtils.mapToJSON((Map<String, Object>) param.get(PLAYER_PLAY_MATOMO_PARAMS)));
            }

            bundle.putBoolean("isVideo", true);


            if (param.containsKey(VIDEOPLAYER_PLAY_PLAYLIST)) {

            }

            msg.setData(bundle);
            mPlayerHandler.sendMessage(msg);


        } else {
            result.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }

        return result;
    }

    /**
     * param is not read. The state comes straight from the Player instance, not through the
     * handler, so it shows the player at the moment of the call.
     */
    private Map<String, Object> getState(Map<String, Object> param) {
        Player player = Player.getInstance();
        PlayerState playerState = PlayerState.UNKNOWN;
        Map<String, Object> result = new HashMap<>();

        if (player.isVideo()) {

            playerState = getPlayerState(player);


            result.put("state", playerState);
            // Dividing by 1000.0 keeps the fraction, so 90500 becomes 90.5 instead of 90; state is
            // stored as the PlayerState value itself.
            result.put("length", player.getDuration() / 1000.0);
            result.put("pos", player.getCurrentPosition() / 1000.0);

        } else {
            result.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }

        return result;
    }

    /**
     * Checks run in order: idle first, then buffering before playing, so a player that reports
     * both is BUFFERING. The ready state with playWhenReady false is PAUSED; ready with
     * playWhenReady true but neither buffering nor playing stays UNKNOWN.
     */
    private PlayerState getPlayerState(Player mPlayer) {
        PlayerState playerState = PlayerState.UNKNOWN;


        int playbackState = mPlayer.getPlayerState();

        // 1: idle, 3: ready; values <= 0 stay unknown
        if (playbackState > 0) {
            if (playbackState == 1) {
                playerState = PlayerState.IDLE;
            } else if (mPlayer.isBuffering()) {
                playerState = PlayerState.BUFFERING;
            } else if (mPlayer.isPlaying()) {
                playerState = PlayerState.PLAYING;
            } else if (playbackState == 3) {
                if (mPlayer.getPlayWhenReady() == false) {
                    playerState = PlayerState.PAUSED;
                }
            }
        }

        return playerState;
    }
}
