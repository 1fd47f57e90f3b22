/*
 * Handles podcast sub-commands from the web bridge. subscribe and unsubscribe read the "podcast"
 * id, add the BreakingPush configuration value stored under "dk", and hand both to
 * KonsoleWorkManager as a worker, so the reply only confirms the request was queued. The list and
 * query commands return getEmptyResponse() without reading parameters. handleSubCommand dispatches
 * on the lower-cased sub-command and answers unknown names with the not-found response.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.webapp.library.workers.KonsoleWorkManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PodcastCommands extends SubCommandInterface {
    private static final String WEBBRIDGE_COMMAND_PODCAST_SUBSCRIBE = "subscribe";
    private static final String WEBBRIDGE_COMMAND_PODCAST_SUBSCRIBE_LIST = "subscribelist";
    private static final String WEBBRIDGE_COMMAND_PODCAST_UNSUBSCRIBE = "unsubscribe";
    private static final String WEBBRIDGE_COMMAND_PODCAST_UNSUBSCRIBE_LIST = "unsubscribelist";
    private static final String WEBBRIDGE_COMMAND_PODCAST_GET_SUBSCRIBED = "getsubscribed";
    private static final String WEBBRIDGE_COMMAND_PODCAST_IS_SUBSCRIBED = "issubscribed";

    private static final String PODCAST_KEY_PODCAST = "podcast";
    private static final String PODCAST_KEY_PODCAST_LIST = "podcastList";

    public PodcastCommands() {
    }
    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> parameters) {
        Map<String, Object> responseMap;
        switch (subCommand.toLowerCase()) {
            case WEBBRIDGE_COMMAND_PODCAST_IS_SUBSCRIBED:
                responseMap = isSubscribed(parameters);
                break;
            case WEBBRIDGE_COMMAND_PODCAST_SUBSCRIBE:
                responseMap = subscribe(parameters);
                break;
            case WEBBRIDGE_COMMAND_PODCAST_UNSUBSCRIBE:
                responseMap = unsubscribe(parameters);
                break;
            case WEBBRIDGE_COMMAND_PODCAST_GET_SUBSCRIBED:
                responseMap = getSubscribed(parameters);
                break;
            case WEBBRIDGE_COMMAND_PODCAST_SUBSCRIBE_LIST:
                responseMap = subscribeList(parameters);
                break;
            case WEBBRIDGE_COMMAND_PODCAST_UNSUBSCRIBE_LIST:
                responseMap = unsubscribeList(parameters);
                break;
            default:
                responseMap = SubCommandInterface.getResponseNotFound(subCommand);
                break;
        }
        return responseMap;
    }

    /**
     * The "podcast" value is cast to String, so a non-String value throws ClassCastException and a
     * null parameter map throws NullPointerException. A null or empty id returns the
     * missing-parameter response. On success the reply is an empty map, since the work is only
     * queued.
     */
    private Map<String, Object> subscribe(Map<String, Object> parameters) {
        Map<String, Object> response = new HashMap<>();
        if (StringUtils.isNotEmpty((String) parameters.get(PODCAST_KEY_PODCAST))) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("dk", BreakingPush.getInstance().getConfiguration("dk"));
            attributes.put("podcastId", (String) parameters.get(PODCAST_KEY_PODCAST));
            KonsoleWorkManager.getInstance().addSubscribePodcastWorker(mGeneralHandler.mContext, attributes);
        } else {
            return SubCommandInterface.getResponseMissingParameter();
        }
        return response;
    }

    /**
     * Mirrors subscribe, with the same validation and empty success reply, but queues the
     * unsubscribe worker.
     */
    private Map<String, Object> unsubscribe(Map<String, Object> parameters) {
        Map<String, Object> response = new HashMap<>();
        if (StringUtils.isNotEmpty((String) parameters.get(PODCAST_KEY_PODCAST))) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("podcastId", (String) parameters.get(PODCAST_KEY_PODCAST));
            attributes.put("dk", BreakingPush.getInstance().getConfiguration("dk"));
            KonsoleWorkManager.getInstance().addUnsubscribePodcastWorker(mGeneralHandler.mContext, attributes);
        } else {
            return SubCommandInterface.getResponseMissingParameter();
        }
        return response;
    }

    /**
     * Returns getEmptyResponse() regardless of parameters; unsubscribeList, getSubscribed and
     * isSubscribed below do the same.
     */
    private Map<String, Object> subscribeList(Map<String, Object> parameters) {
        return getEmptyResponse();
    }

    private Map<String, Object> unsubscribeList(Map<String, Object> parameters) {
        return getEmptyResponse();
    }

    private Map<String, Object> getSubscribed(Map<String, Object> parameters) {
        return getEmptyResponse();
    }

    private Map<String, Object> isSubscribed(Map<String, Object> parameters) {
        return getEmptyResponse();
    }
}
