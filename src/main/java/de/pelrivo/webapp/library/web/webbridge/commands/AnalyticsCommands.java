/*
 * Routes web-bridge analytics subcommands to handlers that check the parameter map and pass it on
 * to tracking, consent and login modules reached through the Application singleton.
 * handleSubCommand lowercases the subcommand name and dispatches it, and unknown names get the
 * not-found response. The IVW, ATInternet, Firebase and Usercentrics handlers first test with
 * instanceof whether the Application implements that module's interface, and the two view trackers
 * initialize their module on first use. Handlers answer with a map that is empty on success,
 * carries "error" and "msg" keys on failure, or carries a result or consent value. Several
 * handlers share the base class's mGeneralHandler.mContext as their Context.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuth;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.INFOnlineModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking;
import de.pelrivo.webapp.library.interfaces.tracking.UserCentricsInterface;
import de.pelrivo.webapp.library.utils.AnalyticsHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Subcommand-Handler for analytics and tracking related subcommands
 */
public class AnalyticsCommands extends SubCommandInterface {

    /** Debug-TAG */
    private final static String TAG = "AnalyticsCommands";

    /*
     * SubCommands
     */

    private static final String WEBBRIDGE_COMMAND_ANALYTICS_SET_DO_NOT_TRACK = "setdonottrack";
    /**
     * Like every subcommand name in this block, this must stay all lowercase, because
     * handleSubCommand lowercases the incoming name before the switch, so a constant with an
     * uppercase letter could never match.
     */
    private static final String WEBBRIDGE_COMMAND_ANALYTICS_GET_DO_NOT_TRACK = "getdonottrack";
    private static final String WEBBRIDGE_COMMAND_ANALYTICS_INFONLINE_VIEW_APPEARED = "ivwviewappeared";
    private static final String WEBBRIDGE_COMMAND_ANALYTICS_ATINTERNET_VIEW_APPEARED = "atinternetviewappeared";
    private static final String WEBBRIDGE_COMMAND_ANALYTICS_MATOMO_EVENT = "matomoevent";
    private static final String WEBBRIDGE_COMMAND_ANALYTICS_FIREBASE_EVENT = "firebaseevent";
    private static final String WEBBRIDGE_COMMAND_ANALYTICS_QUANTYOO_EVENT = "quantyooevent";
    private static final String WEBBRIDGE_COMMAND_ANALYTICS_QUANTYOO_AUTHENTICATION = "quantyooauthentication";
    private static final String WEBBRIDGE_COMMAND_ANALYTICS_QUANTYOO_LOGOUT = "quantyoologout";
    private static final String WEBBRIDGE_COMMAND_ANALYTICS_STEADY_AUTHENTICATION = "steadyauthentication";
    private static final String WEBBRIDGE_COMMAND_ANALYTICS_STEADY_LOGOUT = "steadylogout";
    private static final String WEBBRIDGE_COMMAND_ANALYTICS_GET_QUANTYOO_CREDENTIALS = "getquantyoocredentials";
    private static final String WEBBRIDGE_COMMAND_ANALYTICS_GET_STEADY_CREDENTIALS = "getsteadycredentials";
    private static final String WEBBRIDGE_COMMAND_ANALYTICS_GET_USERCENTRIX_CONSENT = "getusercentrixconsent";

    /*
     * Commands paramater keys
     */

    private static final String ANALYTICS_DO_NOT_TRACK_KEY = "v";
    /**
     * Parameter keys are looked up with containsKey and get, so they match case-sensitively,
     * unlike the subcommand names. Several keys share a value: both "params" keys read the same
     * entry, and both "callback" keys do too.
     */
    private static final String INFONLINE_VIEW_APPEARED_KEY_CATEGORY= "category";
    private static final String INFONLINE_VIEW_APPEARED_KEY_COMMENT= "comment";
    private static final String ATINTERNET_VIEW_APPEARED_KEY_PAGE= "page";
    private static final String ATINTERNET_VIEW_APPEARED_KEY_CHAPTER_1 = "chapter1";
    private static final String ATINTERNET_VIEW_APPEARED_KEY_CHAPTER_2 = "chapter2";
    private static final String ATINTERNET_VIEW_APPEARED_KEY_CHAPTER_3 ="chapter3";
    private static final String ATINTERNET_VIEW_APPEARED_KEY_CUSTOM_VARS ="customVars";
    private static final String FIREBASE_KEY_EVENT = "event";
    private static final String FIREBASE_KEY_PARAMS = "params";
    private static final String QUANTYOO_KEY_PARAMS = "params";
    private static final String QUANTYOO_KEY_CALLBACK = "callback";
    private static final String STEADY_KEY_CALLBACK = "callback";
    private static final String USERCENTRICS_KEY_ID = "id";
    /**
     * Unlike the other keys, this one is not read from the request but used as the SettingsHelper
     * key that holds the stored consent string.
     */
    private static final String USERCENTRICS_KEY_TCSTRING = "IABTCF_TCString";

    /*
     * Subcommando-Handling
     */

    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> params) {
        // A null subCommand throws a NullPointerException here. The no-argument toLowerCase uses
        // the default locale.
        switch (subCommand.toLowerCase()) {
            case WEBBRIDGE_COMMAND_ANALYTICS_SET_DO_NOT_TRACK:
                return setDoNotTrack(params);
            case WEBBRIDGE_COMMAND_ANALYTICS_GET_DO_NOT_TRACK:
                return getDoNotTrack(params);
            case WEBBRIDGE_COMMAND_ANALYTICS_INFONLINE_VIEW_APPEARED:
                return infonlineViewAppeared(params);
            case WEBBRIDGE_COMMAND_ANALYTICS_ATINTERNET_VIEW_APPEARED:
                return atinternetViewAppeared(params);
            case WEBBRIDGE_COMMAND_ANALYTICS_MATOMO_EVENT:
                return matomoEvent(params);
            case WEBBRIDGE_COMMAND_ANALYTICS_FIREBASE_EVENT:
                return firebaseEvent(params);
            case WEBBRIDGE_COMMAND_ANALYTICS_QUANTYOO_EVENT:
                return quantyooEvent(params);
            case WEBBRIDGE_COMMAND_ANALYTICS_QUANTYOO_AUTHENTICATION:
                return quantyooAuthentication(params);
            case WEBBRIDGE_COMMAND_ANALYTICS_QUANTYOO_LOGOUT:
                return quantyooLogout(params);
            case WEBBRIDGE_COMMAND_ANALYTICS_GET_QUANTYOO_CREDENTIALS:
                return getQuantyooCredentials(params);
            case WEBBRIDGE_COMMAND_ANALYTICS_STEADY_AUTHENTICATION:
                return steadyAuthentication(params);
            case WEBBRIDGE_COMMAND_ANALYTICS_STEADY_LOGOUT:
                return steadyLogout(params);
            case WEBBRIDGE_COMMAND_ANALYTICS_GET_USERCENTRIX_CONSENT:
                return getUserCentrixConsent(params);
            case WEBBRIDGE_COMMAND_ANALYTICS_GET_STEADY_CREDENTIALS:
                return getSteadyCredentials(params);
        }
        // Reached only when no case matched, since every case returns, so the not-found response
        // carries the name as the caller sent it.
        return getResponseNotFound(subCommand);
    }

    /*
     * Commands
     */

    private Map<String,Object> infonlineViewAppeared(Map<String,Object> params) {
        Map<String, Object> res = new HashMap<>();

        // If the Application does not implement the IVW interface, the request is answered with
        // error "400" and a message instead of being tracked.
        if (Application.getInstance() instanceof INFOnlineModuleInterface) {
            if (!params.containsKey(INFONLINE_VIEW_APPEARED_KEY_CATEGORY)){
                return getResponseMissingParameter();
            }


            String category = convertToString(params.get(INFONLINE_VIEW_APPEARED_KEY_CATEGORY));
            String comment = "";
            // The comment is optional and stays "" when absent.
            boolean hasComment = params.containsKey(INFONLINE_VIEW_APPEARED_KEY_COMMENT);
            if (hasComment){
                comment = convertToString(params.get(INFONLINE_VIEW_APPEARED_KEY_COMMENT),"");
            }



            // The module is initialized on demand with the handler's context before the first view
            // is tracked, so callers need no separate init command.
            if (!((INFOnlineModuleInterface)Application.getInstance()).isINFOnlineInitialized())
                ((INFOnlineModuleInterface)Application.getInstance()).initINFOnlineModule(mGeneralHandler.mContext);

            ((INFOnlineModuleInterface)Application.getInstance()).infonlineTrackView(category, comment);

        }else {
            res.put("error", "400");
            res.put("msg", "IVW not integrated in App");
        }

        return res;
    }

    private Map<String,Object> atinternetViewAppeared(Map<String,Object> params) {
        Map<String, Object> res = new HashMap<>();

        if (Application.getInstance() instanceof ATInternetModuleInterface) {
            // The page must be present and must be a String. A non-String value is treated the
            // same as a missing one.
            if (!params.containsKey(ATINTERNET_VIEW_APPEARED_KEY_PAGE)||!(params.get(ATINTERNET_VIEW_APPEARED_KEY_PAGE) instanceof String)){
                return getResponseMissingParameter();
            }

            String page = convertToString(params.get(ATINTERNET_VIEW_APPEARED_KEY_PAGE));

            // check if chapter 1 param is set
            if (!params.containsKey(ATINTERNET_VIEW_APPEARED_KEY_CHAPTER_1)||!(params.get(ATINTERNET_VIEW_APPEARED_KEY_CHAPTER_1) instanceof String)){
                return getResponseMissingParameter();
            }
            String chapter1 = convertToString(params.get(ATINTERNET_VIEW_APPEARED_KEY_CHAPTER_1));

            // Chapters 2 and 3 are optional. A missing or non-String value leaves them as ""
            // without an error.
            String chapter2 = "";
            if (params.containsKey(ATINTERNET_VIEW_APPEARED_KEY_CHAPTER_2)&&params.get(ATINTERNET_VIEW_APPEARED_KEY_CHAPTER_2) instanceof String){
                chapter2 = convertToString(params.get(ATINTERNET_VIEW_APPEARED_KEY_CHAPTER_2),"");
            }
            
            String chapter3 = "";
            if (params.containsKey(ATINTERNET_VIEW_APPEARED_KEY_CHAPTER_3)&&params.get(ATINTERNET_VIEW_APPEARED_KEY_CHAPTER_3) instanceof String){
                chapter3 = convertToString(params.get(ATINTERNET_VIEW_APPEARED_KEY_CHAPTER_3),"");
            }

            // Custom variables arrive as a map whose keys must parse as integers. For example
            // {"1":"a","x":"b"} yields {1:"a"}, and "x" is only logged and dropped. The loop casts
            // the key set to Set<String>.
            HashMap<Integer,String> customValues = new HashMap<>();
            if (params.containsKey(ATINTERNET_VIEW_APPEARED_KEY_CUSTOM_VARS)&&params.get(ATINTERNET_VIEW_APPEARED_KEY_CUSTOM_VARS) instanceof Map){
                Map singleMap = (Map) params.get(ATINTERNET_VIEW_APPEARED_KEY_CUSTOM_VARS);
                if (singleMap!=null&&singleMap.keySet().size()>0){
                    for (String key : (Set<String>) singleMap.keySet()) {
                        try{
                            int value = Integer.parseInt(key);
                            customValues.put(value, convertToString(singleMap.get(key)));
                        }catch (NumberFormatException e){
                            Log.e(TAG,"ATInternet customValue " + key + " is not a number");
                        }

                    }
                }
            }

            // Initialized on demand like IVW, but this init call takes no Context.
            if (!((ATInternetModuleInterface)Application.getInstance()).isATInternetInitialized())
                ((ATInternetModuleInterface)Application.getInstance()).initATInternetModule();

            ((ATInternetModuleInterface)Application.getInstance()).atinternetTrackView(page, chapter1, chapter2, chapter3, customValues);

        }else {
            res.put("error", "400");
            res.put("msg", "ATInternet not integrated in App");
        }

        return res;
    }

    private Map<String,Object> getDoNotTrack(Map<String,Object> params) {
        Map<String, Object> res = new HashMap<>();

        // fetch global status and convert to boolean
        boolean result = AnalyticsHelper.getGlobalDoNotTrack(mGeneralHandler.mContext) != AnalyticsHelper.TrackingState.DO_TRACK;


        // result is true whenever the global state is anything other than DO_TRACK, so every
        // non-tracking TrackingState reads as do-not-track. params is not used.
        res.put("result", result);

        return res;
    }

    private Map<String,Object> setDoNotTrack(Map<String,Object> params) {
        // check for status-parameter
        if (params.containsKey(ANALYTICS_DO_NOT_TRACK_KEY)) {
            // The "v" value goes through convertToBoolean, and the Application and the handler
            // context are passed along so that AnalyticsHelper can apply the setting.
            AnalyticsHelper.setDoNotTrack(convertToBoolean(params.get(ANALYTICS_DO_NOT_TRACK_KEY)), Application.getInstance(), mGeneralHandler.mContext);
            // Nothing to return
            return getEmptyResponse();
        }

        // Fehler: Kein status-Parameter
        return getResponseMissingParameter();
    }

    private Map<String,Object> firebaseEvent(Map<String,Object> params) {
        if (Application.getInstance() instanceof FirebaseAnalyticsModuleInterface) {
            // When the module exists but "event" is missing or not a String, control falls through
            // to the missing-parameter response at the end.
            if (params.containsKey(FIREBASE_KEY_EVENT) && params.get(FIREBASE_KEY_EVENT) instanceof String) {
                String eventName = String.valueOf(params.get(FIREBASE_KEY_EVENT));
                Bundle bundle = new Bundle();
                // "params" is optional. Each value is copied into the Bundle by its runtime type
                // (String, Integer, Double, Boolean, Float), and values of any other type,
                // including null, are skipped without notice.
                if (params.containsKey(FIREBASE_KEY_PARAMS) && params.get(FIREBASE_KEY_PARAMS) instanceof Map) {
                    // Any exception while copying is printed and swallowed. The Bundle then keeps
                    // the entries copied so far, and the event is still sent.
                    try {
                        Map singleMap = (Map) params.get(FIREBASE_KEY_PARAMS);
                        if (singleMap != null && singleMap.keySet().size() > 0) {
                            for (String key : (Set<String>) singleMap.keySet()) {
                                if (singleMap.get(key) instanceof String) {
                                    bundle.putString(key, String.valueOf(singleMap.get(key)));
                                }else if (singleMap.get(key) instanceof Integer) {
                                    bundle.putInt(key, (Integer) singleMap.get(key));
                                }else if (singleMap.get(key) instanceof Double) {
                                    bundle.putDouble(key, (Double) singleMap.get(key));
                                }else if (singleMap.get(key) instanceof  Boolean) {
                                    bundle.putBoolean(key, (Boolean) singleMap.get(key));
                                }else if (singleMap.get(key) instanceof  Float) {
                                    bundle.putFloat(key, (Float) singleMap.get(key));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The event is sent even when no params were given, with an empty Bundle.
                Application.getInstance().getFirebaseTracker().trackEvent(eventName, bundle);
                // Nothing to return
                return getEmptyResponse();
            }

        }else{
            Map<String, Object> res = new HashMap<>();
            res.put("error", "400");
            res.put("msg", "App doesn't support Firebase Analytics");
            return res;

        }
        // Reached only when Firebase is supported but the event name is missing or not a String.
        return getResponseMissingParameter();
    }

    private Map<String,Object> quantyooEvent(Map<String,Object> params) {
        Map<String, Object> res = new HashMap<>();
        // There is no module check here. The "params" map must be a Map and is forwarded
        // unchanged, together with the application context. An empty map means success.
        if (params.containsKey(QUANTYOO_KEY_PARAMS) && params.get(QUANTYOO_KEY_PARAMS) instanceof Map) {
            Map map = (Map) params.get(QUANTYOO_KEY_PARAMS);
            Application.getInstance().getQuantyooTracker().fireGenericTrackingEvent(mGeneralHandler.mContext.getApplicationContext(), map);
            return res;
        }
        res.put("error", "400");
        res.put("msg", "Invalid Request");
        return res;
    }

    private Map<String, Object> matomoEvent(Map<String,Object> params){
        Map<String, Object> res = new HashMap<>();
        // Only the presence of "category" and "action" is checked, not their types. The whole
        // params map, including those keys, goes to the Matomo tracker.
        if (params.containsKey("category")&&params.containsKey("action")) {
            Application.getInstance().getMatomoTracker().matomoEvent(params);
        }else{
            res.put("error", "400");
            res.put("msg", "category or action fields are missing!");
        }
        return res;
    }

    private Map<String,Object> quantyooAuthentication(Map<String,Object> params) {


        Map<String, Object> res = new HashMap<>();
        // Uses the Application's own application context rather than mGeneralHandler.mContext.
        Context context = Application.getInstance().getApplicationContext();
        QuantyooTracking quantyooTracker =Application.getInstance().getQuantyooTracker();

        // Validation is left to the tracker. Credentials are saved only when they are valid, and
        // onQuantyooLogin runs after the save, so the login step can read what was just stored.
        if (quantyooTracker.areCredentialsValid(params)) {
            quantyooTracker.saveQuantyooCredentials(context, params);
            quantyooTracker.onQuantyooLogin(context);
        } else {
            res.put("error", "400");
            res.put("msg", "Invalid Request");
        }
        return res;
    }

    private Map<String,Object> quantyooLogout(Map<String,Object> params) {
        Context context = mGeneralHandler.mContext;
        // Logout is unconditional and ignores params, so repeated calls all get the empty
        // response.
        Application.getInstance().getQuantyooTracker().onQuantyooLogout(context);
        return getEmptyResponse();
    }

    private Map<String, Object> getQuantyooCredentials(Map<String,Object> params) {
        Context context = mGeneralHandler.mContext;
        // The callback is optional and becomes null when absent. The whole response map is built
        // by the tracker.
        String callback = convertToString(params.get(QUANTYOO_KEY_CALLBACK), null);
        return Application.getInstance().getQuantyooTracker().getQuantyooCredentials(context, callback);
    }

    private Map<String, Object> getUserCentrixConsent(Map<String,Object> params) {
        // Two modes: with "id", the stored vendor consent for that Usercentrics id is looked up,
        // and without it the stored TC string is returned.
        if (params.containsKey(USERCENTRICS_KEY_ID)) {

            if (Application.getInstance() instanceof UserCentricsInterface) {
                Map<String,Object> userVendorConsent = ((UserCentricsInterface) Application.getInstance()).getUserVendorConsent(DocumentStoreManager.getLocalDataStore());

                //user centrics ids from vendor
                String userCentrixId = String.valueOf(convertToInteger(params.get(USERCENTRICS_KEY_ID)));

                String consentAddition = "usercentrix_consent_";

                //check if map is not null and key for usercentrics id exists
                if (userVendorConsent == null || userVendorConsent.size()<=0 || !userVendorConsent.containsKey(consentAddition+userCentrixId)) {
                    return getGenericErrorResponse();
                }

                // The stored value is read as a boolean with a default of false and answered as
                // the string "1" or "0".
                boolean value = convertToBoolean(userVendorConsent.get(consentAddition+userCentrixId),false);
                String isConsened = (value)?"1":"0";

                Map<String, Object> consentMap = new HashMap<>();
                consentMap.put("consent", isConsened);
                return consentMap;
            }
            // Reached when an id was given but the Application does not implement the Usercentrics
            // interface.
            return getGenericErrorResponse();
        }else{
            // An empty or absent stored string skips this branch and ends in the generic error
            // below.
            String consentString = SettingsHelper.getString(mGeneralHandler.mContext,USERCENTRICS_KEY_TCSTRING,"");
            if (StringUtils.isNotEmpty(consentString)){
                Map<String,Object> consentMap = new HashMap<>();
                consentMap.put("consent", consentString);
                return consentMap;
            }
        }

        return getGenericErrorResponse();
    }

    private Map<String,Object> steadyAuthentication(Map<String,Object> params) {
        Map<String, Object> res = new HashMap<>();
        // Mirrors quantyooAuthentication: the application context is used, validation is left to
        // SteadyAuth, and credentials are saved before onSteadyLogin runs.
        Context context = Application.getInstance().getApplicationContext();
        SteadyAuth steadyAuth = Application.getInstance().getSteadyAuth();

        if (steadyAuth.areCredentialsValid(params)) {
            steadyAuth.saveSteadyCredentials(context, params);
            steadyAuth.onSteadyLogin(context);
        } else {
            res.put("error", "400");
            res.put("msg", "Invalid Request");
        }
        return res;
    }

    private Map<String,Object> steadyLogout(Map<String,Object> params) {
        Context context = mGeneralHandler.mContext;
        // Unconditional, like the Quantyoo logout. params is ignored.
        Application.getInstance().getSteadyAuth().onSteadyLogout(context);
        return getEmptyResponse();
    }

    private Map<String, Object> getSteadyCredentials(Map<String,Object> params) {
        Context context = mGeneralHandler.mContext;
        // The callback is optional and becomes null when absent. SteadyAuth builds the whole
        // response.
        String callback = convertToString(params.get(STEADY_KEY_CALLBACK), null);
        return Application.getInstance().getSteadyAuth().getSteadyCredentials(context, callback);
    }

}
