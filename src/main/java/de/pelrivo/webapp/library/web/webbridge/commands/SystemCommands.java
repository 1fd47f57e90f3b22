/*
 * Routes system-level bridge commands from the web layer to native Android actions and returns a
 * result map for each one. handleSubCommand lowercases the command name and calls one private
 * handler. Most handlers check the input, copy the known keys into a Bundle and post a Message
 * with a numeric what code to the inherited mGeneralHandler. They then return a success or error
 * map at once, so the action itself runs later on that handler's thread. The other handlers answer
 * directly (device, network, theme, clipboard, JWT, battery) or send custom HTTP requests through
 * two shared OkHttp clients, either blocking or reporting back through JavaScriptDispatcher.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.BatteryHelper;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import kotlin.Pair;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on members inherited from SubCommandInterface: mGeneralHandler (a Handler that also
 * exposes mContext), the getResponse* result builders and the convertToString/convertToBoolean
 * helpers used to read loosely typed bridge values.
 */
public class SystemCommands extends SubCommandInterface {
    private static final String TAG = SystemCommands.class.getSimpleName();
    /**
     * Command names are compared with the lowercased incoming command, so each constant must stay
     * all lowercase or its case can never match.
     */
    private final static String WEBBRIDGE_COMMAND_SYSTEM_EXIT = "exit";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_OPEN_BROWSER = "openbrowser";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_OPEN_APP_BROWSER = "openappbrowser";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_CLOSE_APP_BROWSER = "closeappbrowser";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_SHARE_SHEET = "sharesheet";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_SHOW_DIALOG = "showdialog";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_GET_NETWORK_STATUS = "getnetworkstatus";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_GET_INIT = "getinit";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_READ_FROM_CLIPBOARD = "readfromclipboard";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_SAVE_TO_CLIPBOARD = "savetoclipboard";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_OPEN_NATIVE_VIEW = "opennativeview";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_ALERT = "alert";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_CLOSE_KEYBOARD = "closekeyboard";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_OPEN_USERCENTRICS = "openusercentrics";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_CREATE_JWT = "createjwt";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_GET_SYSTEM_THEME = "getsystemtheme";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_SEND_CUSTOM_GET = "sendcustomget";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_SEND_CUSTOM_POST = "sendcustompost";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_SEND_STORE_REVIEW = "sendstorereview";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_OPEN_APP_SETTINGS = "openappsettings";
    private final static String WEBBRIDGE_COMMAND_SYSTEM_GET_BATTERY_DATA_SAVER_SETTINGS = "getbatteryanddatasaversettings";


    /**
     * The clipboard read result and the clipboard save input both use the key "text", so a value
     * read can be passed back to the save command unchanged.
     */
    public static final String READ_FROM_CLIPBOARD_TEXT = "text";
    public static final String SAVE_TO_CLIPBOARD_TEXT = "text";
    public static final String JWT_KEY_PAYLOAD = "payload";
    private static final String CUSTOM_REQUEST_URL = "url";
    private static final String CUSTOM_REQUEST_PARAMS = "param";
    private static final String CUSTOM_REQUEST_HEADERS = "header";
    private static final String CUSTOM_REQUEST_BODY = "body";
    private static final String CUSTOM_REQUEST_CALLBACK = "callback";
    private static final String CUSTOM_REQUEST_CONTENT_TYPE = "contentType";
    private static final String CUSTOM_REQUEST_CONTENT_TYPE_JSON = "json";
    private static final String CUSTOM_REQUEST_CONTENT_TYPE_FORM_URLENCODED = "x-www-form-urlencoded";
    public static final int REQUEST_WRITE_PERMISSION = 786;
    private static final String CUSTOM_REQUEST_REDIRECT_ENABLED = "redirectEnabled";


    /**
     * Shared by every instance and built once when the class loads, so all custom requests share
     * one connection pool. A request fails with an IOException if connecting takes over 5 seconds
     * or any single read waits over 4 seconds.
     */
    private static final OkHttpClient okHttpClientRedirectEnabled = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(4000, TimeUnit.MILLISECONDS)
            .build();

    /**
     * Same timeouts as the client above, but a 3xx answer is handed back as the response itself
     * instead of being followed. This lets the caller see the redirect status and its Location
     * header.
     */
    private static final OkHttpClient okHttpClientRedirectDisabled = new OkHttpClient.Builder()
            .followRedirects(false)
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(4000, TimeUnit.MILLISECONDS)
            .build();

    @Override
    public Map<String, Object> handleSubCommand(String command, Map<String, Object> inputData) {
        Map<String, Object> result;
        // The name is lowercased first, so "GetInit" and "getinit" reach the same handler. Each
        // handler receives the raw inputData map as passed in, and the map it returns is the
        // command's result.
        switch (command.toLowerCase()) {
            case WEBBRIDGE_COMMAND_SYSTEM_EXIT:
                result = exitApp(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_OPEN_BROWSER:
                result = openBrowser(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_OPEN_APP_BROWSER:
                result = openAppBrowser(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_CLOSE_APP_BROWSER:
                result = closeAppBrowser(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_SHARE_SHEET:
                result = shareSheet(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_SHOW_DIALOG:
            // "showdialog" and "alert" are aliases that share one handler and take the same
            // parameters.
            case WEBBRIDGE_COMMAND_SYSTEM_ALERT:
                result = showDialog(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_GET_NETWORK_STATUS:
                result = getNetworkStatus(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_GET_INIT:
                result = getInit(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_READ_FROM_CLIPBOARD:
                result = readFromClipboard(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_SAVE_TO_CLIPBOARD:
                result = saveToClipBoard(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_OPEN_NATIVE_VIEW:
                result = showNativeView(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_CLOSE_KEYBOARD:
                result = closeKeyboard(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_OPEN_USERCENTRICS:
                result = openUserCentrics(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_CREATE_JWT:
                result = createJWT(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_GET_SYSTEM_THEME:
                result = getSystemTheme(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_SEND_CUSTOM_GET:
                result = sendCustomGET(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_SEND_CUSTOM_POST:
                result = sendCustomPOST(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_SEND_STORE_REVIEW:
                result = sendStoreReview(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_OPEN_APP_SETTINGS:
                result = openAppSettings(inputData);
                break;
            case WEBBRIDGE_COMMAND_SYSTEM_GET_BATTERY_DATA_SAVER_SETTINGS:
                result = getBatteryAndDataSaverSettings(inputData);
                break;
            // Any name not matched above yields the not-found response built from the original,
            // un-lowercased command string.
            default:
                result = getResponseNotFound(command);
        }
        return result;
    }

    /* Open App Settings */
    private Map<String, Object> openAppSettings(Map<String, Object> inputData) {
        // Opens this app's own details page in the system settings, built from the package name in
        // the "package:" scheme URI that this screen expects.
        final Intent appSettingsSetUnKnown = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        appSettingsSetUnKnown.setData(Uri.parse("package:" + mGeneralHandler.mContext.getPackageName()));

        // resolveActivity returns null when no activity on the device handles the intent. In that
        // case the code skips straight to the general settings screen instead of letting
        // startActivity throw.
        if (appSettingsSetUnKnown.resolveActivity(mGeneralHandler.mContext.getPackageManager()) != null) {

            try {
                mGeneralHandler.mContext.startActivity(appSettingsSetUnKnown);
            } catch (ActivityNotFoundException e) {
                // Resolution and launch can still disagree, so a launch failure also falls back to
                // the general settings screen.
                e.printStackTrace();
                final Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                mGeneralHandler.mContext.startActivity(settingsIntent);
            }

        } else {
            final Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
            mGeneralHandler.mContext.startActivity(settingsIntent);
        }

        // Success is reported whichever settings screen was opened; the caller is not told that
        // the fallback was used.
        return getResponseSuccessful();
    }


    /**
     * Store Review
     * Opens or Redirects to App StoreReview Dialog
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> sendStoreReview(Map<String, Object> inputData) {
        // Only posts an empty message with what 109. The mGeneralHandler decides what happens, and
        // the bridge gets an empty response right away.
        mGeneralHandler.sendEmptyMessage(109);
        return getEmptyResponse();
    }

    /**
     * System Theme
     * Get System Theme
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> getSystemTheme(Map<String, Object> inputData) {
        // "light" is set first as the default and is only replaced when the night bit is set.
        Map<String, Object> resultData = new HashMap<>();
        resultData.put("theme", "light");

        Log.d(TAG, "getSystemTheme: " + mGeneralHandler.mContext.getResources().getConfiguration().uiMode);

        // Masking keeps only the night bits of uiMode. For example, uiMode 0x21 (UI_MODE_NIGHT_YES
        // 0x20 plus UI_MODE_TYPE_NORMAL 0x01) masks to 0x20 and gives "dark". UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED both stay "light".
        switch (mGeneralHandler.mContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                resultData.put("theme", "dark");
                break;
        }

        return resultData;
    }

    /**
     * Private UserCentrics Request
     * opens the Private UserCentrics Dialog Window
     *
     * @param commandData
     * @return
     */
    private Map<String, Object> openUserCentrics(Map<String, Object> commandData) {
        Map<String, Object> resultData = new HashMap<>();
        // Posts what 107 with no data and returns an empty map, not the success response that the
        // other message-posting handlers return.
        mGeneralHandler.sendEmptyMessage(107);
        return resultData;
    }

    /**
     * Create JWT
     * creates a json web token signed with the secret from the app's JWT key resource
     * <br>
     * <br>Parameters:
     * <br>One payload string parameter
     * <br>
     * <br>Returns:
     * <br>object with the signed token under "payload"
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> createJWT(Map<String, Object> inputData) {
        Map<String, Object> resultData = new HashMap<>();

        // Fails with missing-parameter both when "payload" is absent and when the resource helper
        // reports no key resource. An id of 0 or below is not a valid Android resource id, so
        // getString is never called with it.
        if (!inputData.containsKey(JWT_KEY_PAYLOAD) || Application.getResourceHelper().getJWTKeyResource() <= 0) {
            return getResponseMissingParameter();
        }

        // The signing secret is read as a string resource, so it is packaged with the app rather
        // than passed in over the bridge.
        String secretString = mGeneralHandler.mContext.getString(Application.getResourceHelper().getJWTKeyResource());
        String payload = convertToString(inputData.get(JWT_KEY_PAYLOAD));
        // The resource string's UTF-8 bytes become the HMAC key. jjwt's Keys.hmacShaKeyFor throws
        // a WeakKeyException for keys shorter than 256 bits, so the string must be at least 32
        // bytes once encoded.
        SecretKey key = Keys.hmacShaKeyFor(secretString.getBytes(StandardCharsets.UTF_8));
        // setPayload signs the given string as-is, so the caller must supply the full claims JSON
        // text; nothing is parsed or added here. compact() returns the header.payload.signature
        // form, which is sent back under the same "payload" key.
        String JWT_PAYLOAD = Jwts.builder().setHeaderParam("alg", "HS256").setHeaderParam("typ", "JWT").setPayload(payload).signWith(key).compact();
        resultData.put(JWT_KEY_PAYLOAD, JWT_PAYLOAD);
        return resultData;

    }

    /**
     * Exit App
     * Exit App
     * <br>
     * <br>Parameters:
     * <br>None
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> exitApp(Map<String, Object> inputData) {
        Map<String, Object> resultData;
        // Takes a Message from the shared pool, already targeted at mGeneralHandler, and sends
        // what 105 with an empty Bundle. Success is returned before the handler has processed it.
        Message msg = Message.obtain(mGeneralHandler);
        msg.what = 105;
        msg.setData(new Bundle());
        mGeneralHandler.sendMessage(msg);

        resultData = getResponseSuccessful();
        return resultData;
    }

    public static final String GET_NETWORK_STATUS_KEY = "status";
    public static final String GET_NETWORK_STATUS_NONE = "none";
    public static final String GET_NETWORK_STATUS_WIFI = "wifi";
    public static final String GET_NETWORK_STATUS_CELLULAR = "cellular";

    /**
     * Get Network Status
     * Get Network Status
     * <br>
     * <br>Parameters:
     * <br>None
     * <br>
     * <br>Returns:
     * <br>object with status, value will be wifi, cellular or none
     * <br>{status: "wifi"}
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> getNetworkStatus(Map<String, Object> inputData) {
        Map<String, Object> resultData = new HashMap<>();
        // Starts at "none", so a device with no connection never reaches the WiFi check.
        String networkStatus = GET_NETWORK_STATUS_NONE;
        // Any connection that the helper does not report as WiFi is labelled "cellular", so other
        // connection types would also show up under that label.
        if (NetworkConnectionHelper.isConnected(mGeneralHandler.mContext)) {
            if (NetworkConnectionHelper.isConnectedViaWiFi(mGeneralHandler.mContext)) {
                networkStatus = GET_NETWORK_STATUS_WIFI;
            } else {
                networkStatus = GET_NETWORK_STATUS_CELLULAR;
            }
        }

        resultData.put(GET_NETWORK_STATUS_KEY, networkStatus);
        return resultData;
    }

    public static final String GET_INIT_KEY_OS = "os";
    public static final String GET_INIT_KEY_OS_VER = "osver";
    public static final String GET_INIT_KEY_IS_PLAYING = "isPlaying";
    public static final String GET_INIT_KEY_LAST_SYNC = "lastSync";
    public static final String GET_INIT_KEY_FRAMEWORK_VER = "fwver";
    public static final String GET_INIT_KEY_APP_BUNDLE_ID = "appBundleId";
    public static final String GET_INIT_KEY_APP_VER = "appVer";
    public static final String GET_INIT_KEY_PUSH_KEY = "pushKey";
    public static final String GET_INIT_KEY_DEV_KEY = "devKey";
    public static final String GET_INIT_KEY_USER_CODE = "userCode";
    public static final String GET_INIT_KEY_USER_LANGUAGE = "lang";

    /**
     * Get Init
     * Get Init
     * <br>
     * <br>Parameters:
     * <br>None
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> getInit(Map<String, Object> inputData) {
        Map<String, Object> resultData = new HashMap<>();
        // Every value in the result is a string, including numbers and booleans, so the web side
        // must parse them itself.
        resultData.put(GET_INIT_KEY_OS, "android");
        resultData.put(GET_INIT_KEY_OS_VER, String.valueOf(Build.VERSION.SDK_INT));
        // Reports true while the player is buffering as well as while it plays. A stream that is
        // still loading therefore counts as playing.
        resultData.put(GET_INIT_KEY_IS_PLAYING, String.valueOf(Player.getInstance().isPlaying() || Player.getInstance().isBuffering()));
        // The last successful sync timestamp is passed through String.valueOf unchanged, in
        // whatever unit the document store keeps it.
        resultData.put(GET_INIT_KEY_LAST_SYNC, String.valueOf(DocumentStoreManager.getLastSuccessfullSyncTS()));
        resultData.put(GET_INIT_KEY_APP_BUNDLE_ID, String.valueOf(Application.getInstance().getApplicationID()));
        resultData.put(GET_INIT_KEY_APP_VER, String.valueOf(Application.getInstance().getVersionCode()));
        // The framework version is a fixed literal in this method; it has to be changed here when
        // the bridge contract changes.
        resultData.put(GET_INIT_KEY_FRAMEWORK_VER, "2.13");
        // The three values below are read from the imported push library's configuration under the
        // short keys "pk", "dk" and "uc" and passed through untouched.
        resultData.put(GET_INIT_KEY_PUSH_KEY, BreakingPush.getInstance().getConfiguration("pk"));
        resultData.put(GET_INIT_KEY_DEV_KEY, BreakingPush.getInstance().getConfiguration("dk"));
        resultData.put(GET_INIT_KEY_USER_CODE, BreakingPush.getInstance().getConfiguration("uc"));
        // Only the language part of the default locale is sent, such as "de" for de_DE, without
        // the region.
        resultData.put(GET_INIT_KEY_USER_LANGUAGE, Locale.getDefault().getLanguage());

        // Posts what 401 one second after the init data is built. The result has already gone back
        // to the web side by the time the handler runs it.
        Message msg = Message.obtain(mGeneralHandler);
        msg.what = 401;
        msg.setData(new Bundle());
        mGeneralHandler.sendMessageDelayed(msg, 1000);

        return resultData;
    }

    public static final String EXTERNAL_BROWSER_KEY_URL = "url";

    /**
     * Open Browser
     * opens url in an external browser
     * <br>
     * <br>Parameters:
     * <br>url
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> openBrowser(Map<String, Object> inputData) {
        // A null map and a map without "url" both give missing-parameter, while a present but
        // non-string url gives wrong-type. For example, {"url": 5} is rejected as the wrong type.
        if (inputData != null && inputData.containsKey(EXTERNAL_BROWSER_KEY_URL)) {
            if (inputData.get(EXTERNAL_BROWSER_KEY_URL) instanceof String) {
                Message msg2 = Message.obtain(mGeneralHandler);
                msg2.what = 100;
                Bundle activityData = new Bundle();
                // Only the url is put into the bundle; opening it is left to the what 100 handler.
                activityData.putString(EXTERNAL_BROWSER_KEY_URL, convertToString(inputData.get(EXTERNAL_BROWSER_KEY_URL)));
                msg2.setData(activityData);
                mGeneralHandler.sendMessage(msg2);

                return getResponseSuccessful();
            } else {
                return getResponseWrongParameterType();
            }
        } else {
            return getResponseMissingParameter();
        }
    }

    public static final String APP_BROWSER_KEY_URL = "url";
    public static final String APP_BROWSER_KEY_SHOW_NAVI = "showNavi";
    public static final Boolean APP_BROWSER_DEFAULT_SHOW_NAVI = true;
    public static final String APP_BROWSER_KEY_SHOW_REFRESH = "showRefresh";
    public static final Boolean APP_BROWSER_DEFAULT_SHOW_REFRESH = true;
    public static final String APP_BROWSER_KEY_SHOW_HOME = "showHome";
    public static final Boolean APP_BROWSER_DEFAULT_SHOW_HOME = true;
    public static final String APP_BROWSER_KEY_SHOW_SHARE = "showShare";
    public static final Boolean APP_BROWSER_DEFAULT_SHOW_SHARE = true;
    public static final String APP_BROWSER_KEY_SHOW_CLOSE = "showClose";
    public static final Boolean APP_BROWSER_DEFAULT_SHOW_CLOSE = true;
    public static final String APP_BROWSER_KEY_OPEN_LINKS_EXTERN = "openLinksExtern";
    public static final Boolean APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN = false;

    public static final String APP_BROWSER_KEY_CALLBACK = "callback";
    public static final String APP_BROWSER_KEY_CLOSED_CALLBACK = "appBrowserClosedCallback";
    public static final String APP_BROWSER_KEY_URL_CHANGED_CALLBACK = "urlChangedCallback";
    public static final String APP_BROWSER_KEY_TITLE = "title";
    public static final String APP_BROWSER_KEY_CUSTOM_HEADER = "customHeader";
    public static final String APP_BROWSER_KEY_USERAGENT = "useragent";

    /**
     * Open App Browser
     * opens url in app
     * <br>
     * <br>Parameters:
     * <br>url
     * <br>showNavi
     * <br>showRefresh
     * <br>showHome
     * <br>showShare
     * <br>showClose
     * <br>openLinksExtern
     * <br>callback
     * <br>appBrowserClosedCallback
     * <br>urlChangedCallback
     * <br>title
     * <br>customHeader
     * <br>useragent
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> openAppBrowser(Map<String, Object> inputData) {
        // Same url checks as openBrowser: missing or null input gives missing-parameter, and a
        // non-string url gives wrong-type.
        if (inputData != null && inputData.containsKey(APP_BROWSER_KEY_URL)) {
            if (inputData.get(APP_BROWSER_KEY_URL) instanceof String) {
                Message msg2 = Message.obtain(mGeneralHandler);
                msg2.what = 101;
                Bundle activityData = new Bundle();
                activityData.putString(APP_BROWSER_KEY_URL, convertToString(inputData.get(APP_BROWSER_KEY_URL)));

                // Each of the six display flags is always written into the bundle, so the receiver
                // never has to supply its own default. When a key is present, its own default is
                // passed to convertToBoolean as the fallback. All flags default to true except
                // openLinksExtern, which defaults to false.
                if (inputData.containsKey(APP_BROWSER_KEY_SHOW_NAVI)) {
                    activityData.putBoolean(APP_BROWSER_KEY_SHOW_NAVI, convertToBoolean(inputData.get(APP_BROWSER_KEY_SHOW_NAVI), APP_BROWSER_DEFAULT_SHOW_NAVI));
                } else {
                    activityData.putBoolean(APP_BROWSER_KEY_SHOW_NAVI, APP_BROWSER_DEFAULT_SHOW_NAVI);
                }
                if (inputData.containsKey(APP_BROWSER_KEY_SHOW_REFRESH)) {
                    activityData.putBoolean(APP_BROWSER_KEY_SHOW_REFRESH, convertToBoolean(inputData.get(APP_BROWSER_KEY_SHOW_REFRESH), APP_BROWSER_DEFAULT_SHOW_REFRESH));
                } else {
                    activityData.putBoolean(APP_BROWSER_KEY_SHOW_REFRESH, APP_BROWSER_DEFAULT_SHOW_REFRESH);
                }
                if (inputData.containsKey(APP_BROWSER_KEY_SHOW_HOME)) {
                    activityData.putBoolean(APP_BROWSER_KEY_SHOW_HOME, convertToBoolean(inputData.get(APP_BROWSER_KEY_SHOW_HOME), APP_BROWSER_DEFAULT_SHOW_HOME));
                } else {
                    activityData.putBoolean(APP_BROWSER_KEY_SHOW_HOME, APP_BROWSER_DEFAULT_SHOW_HOME);
                }
                if (inputData.containsKey(APP_BROWSER_KEY_SHOW_SHARE)) {
                    activityData.putBoolean(APP_BROWSER_KEY_SHOW_SHARE, convertToBoolean(inputData.get(APP_BROWSER_KEY_SHOW_SHARE), APP_BROWSER_DEFAULT_SHOW_SHARE));
                } else {
                    activityData.putBoolean(APP_BROWSER_KEY_SHOW_SHARE, APP_BROWSER_DEFAULT_SHOW_SHARE);
                }
                if (inputData.containsKey(APP_BROWSER_KEY_SHOW_CLOSE)) {
                    activityData.putBoolean(APP_BROWSER_KEY_SHOW_CLOSE, convertToBoolean(inputData.get(APP_BROWSER_KEY_SHOW_CLOSE), APP_BROWSER_DEFAULT_SHOW_CLOSE));
                } else {
                    activityData.putBoolean(APP_BROWSER_KEY_SHOW_CLOSE, APP_BROWSER_DEFAULT_SHOW_CLOSE);
                }
                if (inputData.containsKey(APP_BROWSER_KEY_OPEN_LINKS_EXTERN)) {
                    activityData.putBoolean(APP_BROWSER_KEY_OPEN_LINKS_EXTERN, convertToBoolean(inputData.get(APP_BROWSER_KEY_OPEN_LINKS_EXTERN), APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN));
                } else {
                    activityData.putBoolean(APP_BROWSER_KEY_OPEN_LINKS_EXTERN, APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN);
                }

                // Callback names, title and user agent are only added when present, so the
                // receiver has to treat their absence as "not set".
                if (inputData.containsKey(APP_BROWSER_KEY_CALLBACK)) {
                    activityData.putString(APP_BROWSER_KEY_CALLBACK, convertToString(inputData.get(APP_BROWSER_KEY_CALLBACK)));
                }
                if (inputData.containsKey(APP_BROWSER_KEY_CLOSED_CALLBACK)) {
                    activityData.putString(APP_BROWSER_KEY_CLOSED_CALLBACK, convertToString(inputData.get(APP_BROWSER_KEY_CLOSED_CALLBACK)));
                }
                if (inputData.containsKey(APP_BROWSER_KEY_URL_CHANGED_CALLBACK)) {
                    activityData.putString(APP_BROWSER_KEY_URL_CHANGED_CALLBACK, convertToString(inputData.get(APP_BROWSER_KEY_URL_CHANGED_CALLBACK)));
                }
                if (inputData.containsKey(APP_BROWSER_KEY_TITLE)) {
                    activityData.putString(APP_BROWSER_KEY_TITLE, convertToString(inputData.get(APP_BROWSER_KEY_TITLE)));
                }
                // customHeader is only taken when it is a Map. It is cast to Map<String, String>
                // without checking its entries before being turned into a nested Bundle; any other
                // type is silently dropped.
                if (inputData.containsKey(APP_BROWSER_KEY_CUSTOM_HEADER) && inputData.get(APP_BROWSER_KEY_CUSTOM_HEADER) instanceof Map) {
                    activityData.putBundle(APP_BROWSER_KEY_CUSTOM_HEADER, Utils.convertMapToBundle((Map<String, String>) inputData.get(APP_BROWSER_KEY_CUSTOM_HEADER)));
                }
                if (inputData.containsKey(APP_BROWSER_KEY_USERAGENT)) {
                    activityData.putString(APP_BROWSER_KEY_USERAGENT, convertToString(inputData.get(APP_BROWSER_KEY_USERAGENT)));
                }

                // All options travel in one Bundle under what 101; the returned success only means
                // the message was queued.
                msg2.setData(activityData);
                mGeneralHandler.sendMessage(msg2);

                return getResponseSuccessful();
            } else {
                return getResponseWrongParameterType();
            }
        } else {
            return getResponseMissingParameter();
        }
    }

    /**
     * Close App Browser
     * closes the app browser
     * <br>
     * <br>Parameters:
     * <br>None
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> closeAppBrowser(Map<String, Object> inputData) {
        // Posts what 108 with no data and reports success without checking whether an app browser
        // is open.
        mGeneralHandler.sendEmptyMessage(108);
        return getResponseSuccessful();
    }

    public static final String SHARE_KEY_URL = "url";
    public static final String SHARE_KEY_IMAGE = "image";
    public static final String SHARE_KEY_MAIL = "mail";
    public static final String SHARE_KEY_TITLE = "title";
    public static final String SHARE_KEY_TEXT = "text";
    public static final String SHARE_KEY_PHONE = "phone";
    public static final String SHARE_KEY_BITMAP = "bitmap";
    public static final String SHARE_KEY_AUDIO = "audio";

    /**
     * Share Sheet
     * Opens share intent with given content, make sure at least one parameter from list is given
     * <br>
     * <br>Parameters:
     * <br>url (optional)
     * <br>image (optional)
     * <br>mail (optional)
     * <br>title (optional)
     * <br>text (optional)
     * <br>phone (optional)
     * <br>bitmap (optional)
     * <br>audio (optional)
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> shareSheet(Map<String, Object> inputData) {
        // A null or empty map is rejected before any key is looked at.
        if (inputData != null && inputData.size() > 0) {
            Bundle activityData = new Bundle();
            // Each of the eight share keys is copied as a string when present; keys that are not
            // recognised are ignored.
            if (inputData.containsKey(SHARE_KEY_URL)) {
                activityData.putString(SHARE_KEY_URL, convertToString(inputData.get(SHARE_KEY_URL)));
            }
            if (inputData.containsKey(SHARE_KEY_IMAGE)) {
                activityData.putString(SHARE_KEY_IMAGE, convertToString(inputData.get(SHARE_KEY_IMAGE)));
            }
            if (inputData.containsKey(SHARE_KEY_MAIL)) {
                activityData.putString(SHARE_KEY_MAIL, convertToString(inputData.get(SHARE_KEY_MAIL)));
            }
            if (inputData.containsKey(SHARE_KEY_TITLE)) {
                activityData.putString(SHARE_KEY_TITLE, convertToString(inputData.get(SHARE_KEY_TITLE)));
            }
            if (inputData.containsKey(SHARE_KEY_TEXT)) {
                activityData.putString(SHARE_KEY_TEXT, convertToString(inputData.get(SHARE_KEY_TEXT)));
            }
            if (inputData.containsKey(SHARE_KEY_PHONE)) {
                activityData.putString(SHARE_KEY_PHONE, convertToString(inputData.get(SHARE_KEY_PHONE)));
            }
            if (inputData.containsKey(SHARE_KEY_BITMAP)) {
                activityData.putString(SHARE_KEY_BITMAP, convertToString(inputData.get(SHARE_KEY_BITMAP)));
            }
            if (inputData.containsKey(SHARE_KEY_AUDIO)) {
                activityData.putString(SHARE_KEY_AUDIO, convertToString(inputData.get(SHARE_KEY_AUDIO)));
            }

            // A map that only holds unknown keys gets through the size check but leaves the bundle
            // empty. For example, {"foo": 1} is still answered with missing-parameter.
            if (activityData.isEmpty()) {
                return getResponseMissingParameter();
            } else {
                Message msg = Message.obtain(mGeneralHandler);
                msg.what = 102;
                msg.setData(activityData);
                mGeneralHandler.sendMessage(msg);

                return getResponseSuccessful();
            }
        } else {
            return getResponseMissingParameter();
        }
    }

    public static final String INFO_KEY_TITLE = "title";
    public static final String INFO_KEY_TEXT = "text";
    public static final String INFO_KEY_BTN = "btn";
    public static final String INFO_KEY_BTN_POSITIVE = "btn_positive";
    public static final String INFO_KEY_BTN_NEGATIVE = "btn_negative";
    public static final String INFO_KEY_BTN_NEUTRAL = "btn_neutral";
    public static final String INFO_KEY_CALLBACK = "callback";

    /**
     * Show Dialog/Alert
     * Opens a native dialog box, make sure at least one parameter from list is given
     * <br>
     * <br>Parameters:
     * <br>title (optional)
     * <br>text (optional)
     * <br>btn (optional) you can give up to 3 strings in a string array
     * <br>callback (optional)
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> showDialog(Map<String, Object> inputData) {
        // Needs at least one entry; as in shareSheet, a map with only unknown keys ends with an
        // empty bundle and a missing-parameter response.
        if (inputData != null && inputData.size() > 0) {
            Bundle activityData = new Bundle();
            if (inputData.containsKey(INFO_KEY_TEXT)) {
                activityData.putString(INFO_KEY_TEXT, convertToString(inputData.get(INFO_KEY_TEXT)));
            }
            if (inputData.containsKey(INFO_KEY_TITLE)) {
                activityData.putString(INFO_KEY_TITLE, convertToString(inputData.get(INFO_KEY_TITLE)));
            }
            // A single string button is stored under "btn". A list is spread over three separate
            // keys instead, so the receiver has to check both forms. A btn of any other type is
            // ignored.
            if (inputData.containsKey(INFO_KEY_BTN)) {
                if (inputData.get(INFO_KEY_BTN) instanceof String) {
                    activityData.putString(INFO_KEY_BTN, convertToString(inputData.get(INFO_KEY_BTN)));
                } else if (inputData.get(INFO_KEY_BTN) instanceof List) {
                    //try to get a list of buttons
                    List<String> list = (List<String>) inputData.get(INFO_KEY_BTN);
                    // List entries map by position to positive, negative and neutral. For example,
                    // ["OK", "Cancel", "Later", "More"] fills all three and drops "More" after
                    // logging it. An empty list adds nothing.
                    if (list != null) {
                        if (list.size() > 0) {
                            activityData.putString(INFO_KEY_BTN_POSITIVE, list.get(0));
                        }
                        if (list.size() > 1) {
                            activityData.putString(INFO_KEY_BTN_NEGATIVE, list.get(1));
                        }
                        if (list.size() > 2) {
                            activityData.putString(INFO_KEY_BTN_NEUTRAL, list.get(2));
                        }
                        if (list.size() > 3) {
                            Log.e(TAG, "showDialog function with too many btn parameters: " + list.toString());
                        }
                    }
                }
            }
            if (inputData.containsKey(INFO_KEY_CALLBACK)) {
                activityData.putString(INFO_KEY_CALLBACK, convertToString(inputData.get(INFO_KEY_CALLBACK)));
            }

            if (activityData.isEmpty()) {
                return getResponseMissingParameter();
            } else {
                Message msg = Message.obtain(mGeneralHandler);
                msg.what = 103;
                msg.setData(activityData);
                mGeneralHandler.sendMessage(msg);

                return getResponseSuccessful();
            }
        } else {
            return getResponseMissingParameter();
        }
    }

    /**
     * Open Native View
     * opens a native screen.
     * <br>
     * <br>Parameters:
     * <br>name
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> showNativeView(Map<String, Object> inputData) {
        // Same checks as openBrowser: missing input or "name" gives missing-parameter, and a
        // non-string name gives wrong-type.
        if (inputData != null && inputData.containsKey(NATIVE_VIEW_KEY_NAME)) {
            if (inputData.get(NATIVE_VIEW_KEY_NAME) instanceof String) {
                Message msg2 = Message.obtain(mGeneralHandler);
                msg2.what = 104;
                Bundle activityData = new Bundle();
                activityData.putString(NATIVE_VIEW_KEY_NAME, convertToString(inputData.get(NATIVE_VIEW_KEY_NAME)));
                msg2.setData(activityData);
                mGeneralHandler.sendMessage(msg2);

                return getResponseSuccessful();
            } else {
                return getResponseWrongParameterType();
            }
        } else {
            return getResponseMissingParameter();
        }
    }

    /**
     * Declared after its first use above; as a static constant it is still set before any instance
     * method runs.
     */
    public static final String NATIVE_VIEW_KEY_NAME = "name";

    /**
     * Close Keyboard
     * closes the keyboard.
     * <br>
     * <br>Parameters:
     * <br>closeKeyboard
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> closeKeyboard(Map<String, Object> inputData) {
        Map<String, Object> resultData = new HashMap<>();

        // Only checks that "closeKeyboard" converts to a non-empty string; its actual value does
        // not matter. Otherwise the result carries the string "400" under "error".
        if (StringUtils.isNotEmpty(convertToString(inputData.get("closeKeyboard")))) {
            resultData.put("action", "close_keyboard");
        } else {
            resultData.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }

        // The message with what 106 is sent in both branches, so the keyboard close is requested
        // even when the result reports an error.
        Message msg = Message.obtain(mGeneralHandler);
        msg.what = 106;
        mGeneralHandler.sendMessage(msg);
        return resultData;
    }

    /**
     * Get BatteryAndDataSaverSettings
     */
    private Map<String, Object> getBatteryAndDataSaverSettings(Map<String, Object> inputData) {
        // Returns the helper's map as the command result without adding or checking anything.
        Map<String, Object> resultData = BatteryHelper.getEnergyAndDataSavingsStatus(mGeneralHandler.mContext);
        return resultData;
    }

    /**
     * Read from Clipboard
     * This method reads the primary clipboard content from the Clipboard Manager as plain text.
     * <br>
     * <br>Parameters:
     * <br>None.
     * <br>
     * <br>Returns:
     * <br>an object with an attribute "text" containing the text of the primary clipboard content.
     * <br>If there is no text available an error is returned instead.
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> readFromClipboard(Map<String, Object> inputData) {
        Map<String, Object> resultData = new HashMap<>();

        // mContext must be an Activity here, since it is cast before asking for the clipboard
        // service.
        ClipboardManager clipboardManager = (ClipboardManager) ((Activity) mGeneralHandler.mContext).getSystemService(Context.CLIPBOARD_SERVICE);

        // The checks run in order. With no clip at all the result is NO_TEXT. A clip whose
        // description lacks text/plain, such as HTML-only content, gives NO_PLAIN_TEXT.
        if (!clipboardManager.hasPrimaryClip()) {
            resultData.put("error", "NO_TEXT");
        } else if (!clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            resultData.put("error", "NO_PLAIN_TEXT");
        } else if (clipboardManager.getPrimaryClip().getItemCount() > 0 && clipboardManager.getPrimaryClip().getItemAt(0).getText() != null) {
            resultData.put(READ_FROM_CLIPBOARD_TEXT, clipboardManager.getPrimaryClip().getItemAt(0).getText().toString());
        } else {
            resultData.put("error", "NO_TEXT");
        }

        return resultData;
    }

    /**
     * Save to Clipboard
     * This method stores a text in the primary clipboard content from the Clipboard Manager as plain text.
     * <br>
     * <br>Parameters:
     * <br>
     * <br>text - not null
     *
     * @param inputData
     * @return
     */
    private Map<String, Object> saveToClipBoard(Map<String, Object> inputData) {
        Map<String, Object> resultData;

        // Text that is absent or not a string, such as a number, gives the missing-parameter
        // response rather than wrong-type.
        if (inputData.containsKey(SAVE_TO_CLIPBOARD_TEXT) && (inputData.get(SAVE_TO_CLIPBOARD_TEXT) instanceof String)) {

            String text = (String) inputData.get(SAVE_TO_CLIPBOARD_TEXT);
            // "jsbridge" is only the clip's user-visible label; the text is stored as plain text.
            ClipData clip = ClipData.newPlainText("jsbridge", text);
            // Same Activity cast as readFromClipboard, so mContext must be an Activity here too.
            // setPrimaryClip replaces whatever the clipboard held before.
            ClipboardManager clipboard = (ClipboardManager) ((Activity) mGeneralHandler.mContext).getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(clip);
            resultData = getResponseSuccessful();

        } else {
            resultData = getResponseMissingParameter();
        }

        return resultData;
    }


    /**
     * Send Custom GET Request
     */
    private Map<String, Object> sendCustomGET(Map<String, Object> inputData) {

        String requestUrl;
        String responseString = "";
        Map<String, Object> resultData = new HashMap();

        // Without "url" nothing is built and missing-parameter is returned. A url that OkHttp
        // cannot parse makes Request.Builder.url throw IllegalArgumentException, which is not
        // caught here.
        if (inputData.containsKey(CUSTOM_REQUEST_URL)) {
            requestUrl = convertToString(inputData.get(CUSTOM_REQUEST_URL));
            Request.Builder requestBuilder = new Request.Builder().url(requestUrl);

            // Headers are only applied when "header" is a non-empty Map. OkHttp's Headers.of
            // throws on null or illegal names or values, and that exception reaches the caller.
            if (inputData.containsKey(CUSTOM_REQUEST_HEADERS) && inputData.get(CUSTOM_REQUEST_HEADERS) instanceof Map) {
                Map headers = (Map) inputData.get(CUSTOM_REQUEST_HEADERS);
                if (headers != null && headers.size() > 0) {
                    requestBuilder.headers(Headers.of(headers));
                }
            }

            Request request = requestBuilder.get().build();
            Call call;

            // The non-redirecting client is only used when "redirectEnabled" is present and
            // converts to false. A missing key, or a value that falls back to the default true,
            // follows redirects.
            if ((inputData.containsKey(CUSTOM_REQUEST_REDIRECT_ENABLED) && convertToBoolean(inputData.get(CUSTOM_REQUEST_REDIRECT_ENABLED), true) == false)) {
                call = okHttpClientRedirectDisabled.newCall(request);

            } else {
                call = okHttpClientRedirectEnabled.newCall(request);
            }


            // The callback path runs only when "callback" is a String. A callback of any other
            // type, or none, falls through to the blocking path below.
            if (inputData.containsKey(CUSTOM_REQUEST_CALLBACK)
                    && inputData.get(CUSTOM_REQUEST_CALLBACK) instanceof String) {
                // execute request with callback
                String jsCallbackName = convertToString(inputData.get(CUSTOM_REQUEST_CALLBACK));

                // enqueue runs the call on OkHttp's dispatcher threads and returns at once. The
                // response is delivered later, by callback name, through JavaScriptDispatcher and
                // never through this method's result.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "CustomGET Request :: " + e.getMessage());
                        if (JavaScriptDispatcher.getInstance() != null) {
                            // Network failures, including timeouts, are reported to the callback
                            // as status 400 with empty body and headers, so the web side cannot
                            // tell them apart from a real 400 answer.
                            JavaScriptDispatcher.getInstance().dispatchCustomRequestResponseDataCallback(jsCallbackName, "", HttpURLConnection.HTTP_BAD_REQUEST, "");
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG, "CustomGET Request :: onResponse");
                        String bodyData = "";
                        // string() reads the whole body into memory and closes it, so it can only
                        // be called once per response.
                        if (response.body() != null) {
                            bodyData = response.body().string();
                        }
                        String responseHeaderData = "";

                        if (response.headers().size() > 0) {
                            //create a JSON from the response headers
                            JSONObject headerJSON = new JSONObject();
                            // Headers go into a flat JSON object keyed by name. JSONObject.put
                            // overwrites, so for two Set-Cookie headers only the second survives.
                            for (Pair<? extends String, ? extends String> entry : response.headers()) {
                                try {
                                    headerJSON.put(entry.getFirst(), entry.getSecond());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, e.getMessage());
                                }
                            }

                            //converting JSON object to string, which will be returned to JS
                            responseHeaderData = headerJSON.toString();
                        }
                        // The dispatcher is checked for null because the callback may run after it
                        // has been torn down; in that case the response is dropped without a log
                        // entry.
                        if (JavaScriptDispatcher.getInstance() != null) {
                            JavaScriptDispatcher.getInstance().dispatchCustomRequestResponseDataCallback(jsCallbackName, bodyData, response.code(), responseHeaderData);
                        }
                    }
                });

                // In the callback path, success only confirms that the request was queued, not
                // that it reached the server.
                return getResponseSuccessful();

            } else {
                // execute request and returning current values
                try {
                    // execute blocks the thread that called handleSubCommand until the response
                    // arrives or a timeout is hit. It can take about 5 seconds to connect plus up
                    // to 4 seconds for each read.
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        Log.d(TAG, "CustomGET Request SUCCESS!!");
                    } else {
                        Log.e(TAG, "CustomGET Request ERROR!!");
                    }
                    // Non-2xx answers are not errors here; their code and body are returned just
                    // like a 200, and the branch only changes the log line.
                    resultData.put("status", String.valueOf(response.code()));
                    if (response.body() != null) {
                        responseString = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an IOException the status is set to 400 and the content stays "",
                    // matching what the callback path reports for failures.
                    resultData.put("status", HttpURLConnection.HTTP_BAD_REQUEST);
                }

                resultData.put("content", responseString);
                return resultData;
            }


        } else {
            return getResponseMissingParameter();
        }
    }

    /**
     * Send Custom POST Request
     */
    private Map<String, Object> sendCustomPOST(Map<String, Object> inputData) {
        String requestUrl;
        String responseString = "";
        Map<String, Object> resultData = new HashMap();
        // Same url and header handling as sendCustomGET. POST always goes through the
        // redirect-following client, and "redirectEnabled" is not read in this method.
        if (inputData.containsKey(CUSTOM_REQUEST_URL)) {
            requestUrl = convertToString(inputData.get(CUSTOM_REQUEST_URL));

            Request.Builder requestBuilder = new Request.Builder().url(requestUrl);
            if (inputData.containsKey(CUSTOM_REQUEST_HEADERS) && (inputData.get(CUSTOM_REQUEST_HEADERS) instanceof Map)) {
                Map headers = (Map) inputData.get(CUSTOM_REQUEST_HEADERS);
                if (headers != null && headers.size() > 0) {
                    requestBuilder.headers(Headers.of(headers));
                }
            }

            // Starts as an empty body with no media type, so a POST without a "body" map, or with
            // a non-map body, sends zero bytes.
            RequestBody requestBody = RequestBody.create(new byte[0], null);
            //creating request body with different params
            if (inputData.containsKey(CUSTOM_REQUEST_BODY) && inputData.get(CUSTOM_REQUEST_BODY) instanceof Map) {
                Map<String, Object> bodyData = (Map<String, Object>) inputData.get(CUSTOM_REQUEST_BODY);
                // The content type is read from the top-level "contentType" key, not from inside
                // the body map, with "json" passed as the fallback. It is compared ignoring case,
                // so "JSON" also matches.
                String contentType = convertToString(inputData.get(CUSTOM_REQUEST_CONTENT_TYPE), CUSTOM_REQUEST_CONTENT_TYPE_JSON);

                // For json, the whole body map is serialised by JSONUtils and sent as
                // application/json.
                if (StringUtils.equalsIgnoreCase(contentType, CUSTOM_REQUEST_CONTENT_TYPE_JSON)) {
                    requestBody = RequestBody.create(JSONUtils.mapToJSON(bodyData), MediaType.parse("application/json"));
                } else if (StringUtils.equalsIgnoreCase(contentType, CUSTOM_REQUEST_CONTENT_TYPE_FORM_URLENCODED)) {
                    // For form encoding, each entry becomes a key=value pair. Every value, even a
                    // nested map or list, is flattened with convertToString first. An empty map
                    // gives an empty form body.
                    FormBody.Builder formBodyBuilder = new FormBody.Builder();

                    if (bodyData != null && bodyData.size() > 0) {
                        Set<String> keys = bodyData.keySet();
                        String value;
                        for (String key : keys) {
                            value = convertToString(bodyData.get(key));
                            formBodyBuilder.add(key, value);
                        }

                    }

                    requestBody = formBodyBuilder.build();
                } else {
                    // An unknown content type stops here, before any request is built or sent.
                    return getResponseWrongParameterType();
                }
            }

            Request request = requestBuilder.post(requestBody).build();
            // The request is built with the body chosen above and then follows the same
            // callback-or-blocking split as sendCustomGET.
            Call call = okHttpClientRedirectEnabled.newCall(request);

            if (inputData.containsKey(CUSTOM_REQUEST_CALLBACK)
                    && inputData.get(CUSTOM_REQUEST_CALLBACK) instanceof String) {
                // execute request with callback
                String jsCallbackName = convertToString(inputData.get(CUSTOM_REQUEST_CALLBACK));

                // Asynchronous path: same reporting as the GET callback. Failures reach the named
                // callback as status 400 with empty body and headers; responses reach it with
                // body, code and a header JSON in which repeated names keep only their last value.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "CustomPOST Request :: " + e.getMessage());
                        if (JavaScriptDispatcher.getInstance() != null) {
                            JavaScriptDispatcher.getInstance().dispatchCustomRequestResponseDataCallback(jsCallbackName, "", HttpURLConnection.HTTP_BAD_REQUEST, "");
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG, "CustomPOST Request :: onResponse");
                        String bodyData = "";
                        if (response.body() != null) {
                            bodyData = response.body().string();
                        }
                        String responseHeaderData = "";

                        if (response.headers().size() > 0) {
                            //create a JSON from the response headers
                            JSONObject headerJSON = new JSONObject();
                            for (Pair<? extends String, ? extends String> entry : response.headers()) {
                                try {
                                    headerJSON.put(entry.getFirst(), entry.getSecond());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, e.getMessage());
                                }
                            }

                            //converting JSON object to string, which will be returned to JS
                            responseHeaderData = headerJSON.toString();
                        }
                        if (JavaScriptDispatcher.getInstance() != null) {
                            JavaScriptDispatcher.getInstance().dispatchCustomRequestResponseDataCallback(jsCallbackName, bodyData, response.code(), responseHeaderData);
                        }
                    }
                });

                return getResponseSuccessful();
            } else {
                // execute request and returning current values
                try {
                    // Blocks the calling thread just like the GET path, and returns the status
                    // code as a string together with the body text under "content".
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        Log.d(TAG, "CustomPOST Request SUCCESS!!");
                    } else {
                        Log.e(TAG, "CustomPOST Request ERROR!!");
                    }
                    resultData.put("status", String.valueOf(response.code()));
                    if (response.body() != null) {
                        responseString = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    resultData.put("status", HttpURLConnection.HTTP_BAD_REQUEST);
                }

                // "content" is always set, so when the request fails the result still has it as an
                // empty string next to status 400.
                resultData.put("content", responseString);
                return resultData;
            }

        } else {
            return getResponseMissingParameter();
        }
    }
}
