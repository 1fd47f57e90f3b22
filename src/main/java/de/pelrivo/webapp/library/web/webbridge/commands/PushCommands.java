/*
 * Exposes the BreakingPush client to the web bridge: subscribing to and unsubscribing from
 * channels, checking membership, and reading and writing its configuration by key. Each of these
 * handlers first requires a non-empty parameter via convertToString, then requires BreakingPush to
 * be initialised, and only then calls it with String.valueOf of the same parameter. A successful
 * subscribe, unsubscribe or setconfig replies with an empty map. The three status commands return
 * the shared success response without querying anything.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import com.pelrivo.breakingpush.BreakingPush;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PushCommands extends SubCommandInterface {
    private static final String WEBBRIDGE_COMMAND_PUSH_SUBSCRIBE = "subscribe";
    private static final String WEBBRIDGE_COMMAND_PUSH_UNSUBSCRIBE = "unsubscribe";
    private static final String WEBBRIDGE_COMMAND_PUSH_GET_CONFIG = "getconfig";
    private static final String WEBBRIDGE_COMMAND_PUSH_SET_CONFIG = "setconfig";
    private static final String WEBBRIDGE_COMMAND_PUSH_GET_LAST_NOTIFICATION = "getlastnotification";
    private static final String WEBBRIDGE_COMMAND_PUSH_HAS_SUBSCRIBED = "hassubscribed";
    private static final String WEBBRIDGE_COMMAND_PUSH_IS_PUSH_ENABLED = "ispushenabled";
    private static final String WEBBRIDGE_COMMAND_PUSH_IS_PUSH_PERMISSION_ENABLED = "ispushpermissionenabled";
    /**
     * Request keys: "channel" carries the push channel, while "k" and "v" carry a configuration
     * key and value.
     */
    private static final String PUSH_KEY_SUBSCRIBE_CHANNEL = "channel";
    private static final String PUSH_KEY_UNSUBSCRIBE_CHANNEL = "channel";
    private static final String PUSH_KEY_SET_CONFIG_KEY = "k";
    private static final String PUSH_KEY_SET_CONFIG_VALUE = "v";
    private static final String PUSH_KEY_GET_CONFIG_KEY = "k";
    private static final String PUSH_KEY_HAS_SUBSCRIBED_CHANNEL = "channel";

    public PushCommands() {
    }
    /**
     * Matching is case-insensitive on the input because the constants are lower case; unknown
     * names get the not-found response.
     */
    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> parameters) {
        Map<String, Object> responseMap;
        switch (subCommand.toLowerCase()) {
            case WEBBRIDGE_COMMAND_PUSH_IS_PUSH_ENABLED:
                responseMap = isPushEnabled(parameters);
                break;
            case WEBBRIDGE_COMMAND_PUSH_GET_LAST_NOTIFICATION:
                responseMap = getLastNotification(parameters);
                break;
            case WEBBRIDGE_COMMAND_PUSH_IS_PUSH_PERMISSION_ENABLED:
                responseMap = isPushPermissionEnabled(parameters);
                break;
            case WEBBRIDGE_COMMAND_PUSH_SUBSCRIBE:
                responseMap = subscribe(parameters);
                break;
            case WEBBRIDGE_COMMAND_PUSH_UNSUBSCRIBE:
                responseMap = unsubscribe(parameters);
                break;
            case WEBBRIDGE_COMMAND_PUSH_GET_CONFIG:
                responseMap = getConfig(parameters);
                break;
            case WEBBRIDGE_COMMAND_PUSH_SET_CONFIG:
                responseMap = setConfig(parameters);
                break;
            case WEBBRIDGE_COMMAND_PUSH_HAS_SUBSCRIBED:
                responseMap = hasSubscribed(parameters);
                break;
            default:
                responseMap = SubCommandInterface.getResponseNotFound(subCommand);
                break;
        }
        return responseMap;
    }

    /**
     * The channel is validated before BreakingPush is touched, so a missing channel returns the
     * missing-parameter response even when BreakingPush is not initialised. A null parameter map
     * throws NullPointerException here, whereas getConfig checks for it.
     */
    private Map<String, Object> subscribe(Map<String, Object> parameters) {
        Map<String, Object> response = new HashMap<>();
        if (StringUtils.isNotEmpty(convertToString(parameters.get(PUSH_KEY_SUBSCRIBE_CHANNEL)))) {
            if (BreakingPush.getInstance().isInitialized()) {
                BreakingPush.getInstance().subscribe(String.valueOf(parameters.get(PUSH_KEY_SUBSCRIBE_CHANNEL)));
            } else {
                // When BreakingPush is not initialised, the reply is an error map with "409" and a
                // message. unsubscribe, setConfig and getConfig return the missing-parameter
                // response in that case instead.
                response.put("error", "409");
                response.put("msg", "BREAKING PUSH NOT INITIALISED");
            }
        } else {
            return SubCommandInterface.getResponseMissingParameter();
        }
        return response;
    }

    private Map<String, Object> hasSubscribed(Map<String, Object> parameters) {
        Map<String, Object> response = new HashMap<>();
        if (StringUtils.isNotEmpty(convertToString(parameters.get(PUSH_KEY_HAS_SUBSCRIBED_CHANNEL)))) {
            if (BreakingPush.getInstance().isInitialized()) {
                // Membership is an exact string match against getSubscribedChannels(), answered as
                // 1 or 0 under "result". For example, an already subscribed channel "news" gives
                // {"result": 1}.
                if (BreakingPush.getInstance().getSubscribedChannels().contains(String.valueOf(parameters.get(PUSH_KEY_HAS_SUBSCRIBED_CHANNEL)))) {
                    response.put("result", 1);
                } else {
                    response.put("result", 0);
                }
            } else {
                response.put("error", "409");
                response.put("msg", "BREAKING PUSH NOT INITIALISED");
            }
        } else {
            return SubCommandInterface.getResponseMissingParameter();
        }
        return response;
    }

    private Map<String, Object> unsubscribe(Map<String, Object> parameters) {
        Map<String, Object> response = new HashMap<>();
        if (StringUtils.isNotEmpty(convertToString(parameters.get(PUSH_KEY_UNSUBSCRIBE_CHANNEL)))) {
            // Here an uninitialised BreakingPush yields the missing-parameter response, not the
            // 409 error used by subscribe and hasSubscribed.
            if (BreakingPush.getInstance().isInitialized()) {
                BreakingPush.getInstance().unSubscribe(String.valueOf(parameters.get(PUSH_KEY_UNSUBSCRIBE_CHANNEL)));
            } else {
                return SubCommandInterface.getResponseMissingParameter();
            }
        } else {
            return SubCommandInterface.getResponseMissingParameter();
        }
        return response;
    }

    private Map<String, Object> setConfig(Map<String, Object> parameters) {
        Map<String, Object> response = new HashMap<>();
        // Both "k" and "v" must be non-empty after conversion; if either is missing or empty, the
        // missing-parameter response is returned and nothing is stored.
        if (StringUtils.isNotEmpty(convertToString(parameters.get(PUSH_KEY_SET_CONFIG_KEY)))
                && StringUtils.isNotEmpty(convertToString(parameters.get(PUSH_KEY_SET_CONFIG_VALUE)))) {
            if (BreakingPush.getInstance().isInitialized()) {
                BreakingPush.getInstance().addConfiguration(String.valueOf(parameters.get(PUSH_KEY_SET_CONFIG_KEY)), String.valueOf(parameters.get(PUSH_KEY_SET_CONFIG_VALUE)));
            } else {
                return SubCommandInterface.getResponseMissingParameter();
            }
        } else {
            return SubCommandInterface.getResponseMissingParameter();
        }
        return response;
    }

    private Map<String, Object> getConfig(Map<String, Object> parameters) {
        Map<String, Object> response = new HashMap<>();
        if (parameters != null && StringUtils.isNotEmpty(convertToString(parameters.get(PUSH_KEY_GET_CONFIG_KEY)))) {
            if (BreakingPush.getInstance().isInitialized()) {
                // A null configuration is reported as an empty string under the requested key, so
                // a successful reply has exactly one entry named after the key. For example,
                // k="dk" with no stored value gives {"dk": ""}.
                String cfg = BreakingPush.getInstance().getConfiguration(String.valueOf(parameters.get(PUSH_KEY_GET_CONFIG_KEY)));
                if (cfg != null) {
                    response.put(String.valueOf(parameters.get(PUSH_KEY_GET_CONFIG_KEY)), cfg);
                } else {
                    response.put(String.valueOf(parameters.get(PUSH_KEY_GET_CONFIG_KEY)), "");
                }
            } else {
                return SubCommandInterface.getResponseMissingParameter();
            }
        } else {
            return SubCommandInterface.getResponseMissingParameter();
        }
        return response;
    }

    /**
     * The three status commands answer with the shared success response and read no parameters or
     * push state.
     */
    private Map<String, Object> getLastNotification(Map<String, Object> parameters) {
        return SubCommandInterface.getResponseSuccessful();
    }

    private Map<String, Object> isPushPermissionEnabled(Map<String, Object> parameters) {
        return SubCommandInterface.getResponseSuccessful();
    }

    private Map<String, Object> isPushEnabled(Map<String, Object> parameters) {
        return SubCommandInterface.getResponseSuccessful();
    }
}
