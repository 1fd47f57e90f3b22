/*
 * Routes bridge requests from the web layer to native command groups. The request URL's path is
 * split on slashes, the segment after the first AppBridge segment that has a successor is read as
 * command.subcommand, the command selects a SubCommandInterface implementation, and the subcommand
 * plus the JSON body as a map go to its handleSubCommand. The class is a static singleton: init
 * must run before getInstance or clean, both of which throw UnsupportedOperationException
 * otherwise. Failures come back as a map with error and msg keys instead of being thrown.
 */
package de.pelrivo.webapp.library.web.webbridge;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import de.pelrivo.webapp.library.web.webbridge.commands.AnalyticsCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.AppCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DataCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DeviceCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DownloadCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.ErrorCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.GeoLocationCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.LocalDataCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.MediaCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.NetworkConnectionCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.PodcastCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.PushCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.commands.SystemCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.VideoPlayerCommands;
import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * WebBridge Manager
 */
public class WebBridgeManager {

    private static final String TAG = "WebBridgeManager";

    // Main Commands
    private static final String WEBBRIDGE_COMMAND_MAIN_APP = "app";
    /**
     * These lower-case names are matched case-sensitively by the switch in getSubCommands, so
     * "Player.play" falls through to ErrorCommands, while the AppBridge segment itself is matched
     * ignoring case.
     */
    private static final String WEBBRIDGE_COMMAND_MAIN_DATA = "data";
    private static final String WEBBRIDGE_COMMAND_MAIN_DEVICE = "device";
    private static final String WEBBRIDGE_COMMAND_MAIN_DOWNLOAD = "download";
    private static final String WEBBRIDGE_COMMAND_MAIN_GEO_LOCATION = "geolocation";
    private static final String WEBBRIDGE_COMMAND_MAIN_LOCAL_DATA = "localdata";
    private static final String WEBBRIDGE_COMMAND_MAIN_MEDIA = "media";
    private static final String WEBBRIDGE_COMMAND_MAIN_NETWORK_CONNECTION = "networkconnection";
    private static final String WEBBRIDGE_COMMAND_MAIN_PLAYER = "player";
    private static final String WEBBRIDGE_COMMAND_MAIN_VIDEOPLAYER = "videoplayer";
    private static final String WEBBRIDGE_COMMAND_MAIN_PODCAST = "podcast";
    private static final String WEBBRIDGE_COMMAND_MAIN_PUSH = "push";
    private static final String WEBBRIDGE_COMMAND_MAIN_SYSTEM = "system";
    private static final String WEBBRIDGE_COMMAND_MAIN_ANALYTICS = "analytics";


    /**
     * Shared instance, replaced on every init call and set to null by clean.
     */
    private static WebBridgeManager mInstance = null;
    private Handler mPlayerHandler = null;
    private GeneralHandler mGeneralHandler = null;

    /**
     * Each call creates a new instance, so a second init drops the previous one without removing
     * the messages already queued on its handlers.
     */
    public static void init(Handler playerHandler, GeneralHandler generalHandler) {

        mInstance = new WebBridgeManager();
        mInstance.mPlayerHandler = playerHandler;
        mInstance.mGeneralHandler = generalHandler;
    }

    /**
     * removeCallbacksAndMessages(null) removes every pending callback and message on each handler
     * before the references are dropped; if init was given a null handler this throws
     * NullPointerException, and afterwards getInstance throws until init runs again.
     */
    public static void clean() {

        if (mInstance == null) {
            throw new UnsupportedOperationException("Instance not initialized");
        } else {
            mInstance.mPlayerHandler.removeCallbacksAndMessages(null);
            mInstance.mPlayerHandler = null;
            mInstance.mGeneralHandler.removeCallbacksAndMessages(null);
            mInstance.mGeneralHandler = null;
            mInstance = null;
        }
    }

    /**
     * Nothing is created lazily here because the handlers come only from init, so callers must
     * call init first.
     */
    public static WebBridgeManager getInstance() {

        if (mInstance == null) {
            throw new UnsupportedOperationException("Instance not initialized");
        }

        return mInstance;
    }

    public synchronized Map<String, Object> handleWebBridgeCommand(String url, String postData) {

        Map<String, Object> result = new HashMap<>();

        try {
            Uri addressUrl = Uri.parse(url);
            String subPath = addressUrl.getPath();
            // The body is parsed before the path is inspected, so if JSONToMap throws, the catch
            // block's parsing error is returned whatever the path looks like.
            Map<String, Object> dataMap = JSONUtils.JSONToMap(postData);

            // PARSE SUBCOMMANDS
            if (subPath != null) {

                // A leading slash makes parts[0] an empty string, so for a normal absolute path
                // AppBridge is found at index 1 or later.
                String[] parts = subPath.split("/"); // --> AppBridge/foobar
                int subCommandeIndex = -1;

                for (int i = 0; i < parts.length; i++) {
                    if (StringUtils.equalsIgnoreCase(parts[i], "AppBridge")) {

                        // AppBridge as the last segment has no command after it and is passed
                        // over; the loop then checks later segments.
                        if (i + 1 < parts.length) {
                            subCommandeIndex = i + 1;
                            // FOOOOND
                            break;
                        }
                    }
                }

                // A found index is i + 1 and therefore at least 1, so this test is the same as
                // checking that a command segment was found.
                if (subCommandeIndex > 0) {
                    String subCommand = parts[subCommandeIndex];

                    if (StringUtils.containsIgnoreCase(subCommand, ".")) {
                        String[] args = subCommand.split("\\.");

                        // The dot is escaped because split takes a regex. Exactly two non-empty
                        // parts are required: "player." splits to one part and ".play" has an
                        // empty first part, so both are rejected here, as is "a.b.c".
                        if (args.length == 2 && StringUtils.isNotEmpty(args[0]) && StringUtils.isNotEmpty(args[1])) {

                            // Unknown command names yield an ErrorCommands object, never null, so
                            // handleSubCommand can be called without a null check.
                            SubCommandInterface subCommandInterface = getSubCommands(args[0]);

                            // getSubCommands returns a new object on each call, so the handlers
                            // are passed in every time; if either one has been cleared, setHandler
                            // is skipped.
                            if (mPlayerHandler != null && mGeneralHandler != null) {
                                subCommandInterface.setHandler(mPlayerHandler, mGeneralHandler);
                            }

                            // The command group's own map is returned as is, and the local result
                            // map is not used on this path.
                            return subCommandInterface.handleSubCommand(args[1], dataMap);

                        } else {
                            // Map.put replaces the value under the same key, so the map ends with
                            // error "123" together with the msg; the status code put first does
                            // not remain.
                            result.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
                            result.put("msg", "APPBRIDGE SCHEME MUST BE <COMMMAND>.<SUBCOMMAND> -> Found: " + subCommand);
                            result.put("error", "123");
                            Log.e(TAG, result.toString());
                        }

                    } else {
                        // Reached when the command segment has no dot at all, for example
                        // AppBridge/player.
                        result.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
                        result.put("msg", "APPBRIDGE SCHEME MUST BE <COMMMAND>.<SUBCOMMAND> -> Found: " + subCommand);
                        result.put("error", "123");
                        Log.e(TAG, result.toString());
                    }

                } else {
                    // Reached when no segment equal to AppBridge in any case is followed by
                    // another segment.
                    result.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
                    result.put("msg", "NO COMMAND FOUND FOR " + subPath);
                    result.put("error", "123");
                    Log.e(TAG, result.toString());
                }

            } else {
                // Uri.getPath returns null for URIs without a path component, such as opaque URIs.
                result.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
                result.put("msg", "NO COMMAND FOUND - PATH IS NULL");
                result.put("error", "123");
                Log.e(TAG, result.toString());
            }

        } catch (Exception ex) {
            // Log.e throws on a null message, so the message is logged only when one exists.
            if (ex.getMessage() != null) {
                Log.e(TAG, ex.getMessage());
            }
            ex.printStackTrace();
            // Any exception in the try block ends here, including one thrown by a command group's
            // handleSubCommand; as above, the final error value is "123".
            result.put("error", String.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR));
            result.put("msg", "ERROR WHILE PARSING COMMAND");
            result.put("error", "123");
            Log.e(TAG, result.toString());
        }

        return result;
    }

    /**
     * Returns a new command object on each call. A switch on a String compares with equals, so
     * matching is exact and case-sensitive, and any unlisted name falls to ErrorCommands.
     */
    private SubCommandInterface getSubCommands(String mainCommand) {

        SubCommandInterface subCommandInterface;

        switch (mainCommand) {
            case WEBBRIDGE_COMMAND_MAIN_ANALYTICS:
                subCommandInterface = new AnalyticsCommands();
                break;
            case WEBBRIDGE_COMMAND_MAIN_APP:
                subCommandInterface = new AppCommands();
                break;
            case WEBBRIDGE_COMMAND_MAIN_DATA:
                subCommandInterface = new DataCommands();
                break;
            case WEBBRIDGE_COMMAND_MAIN_DEVICE:
                subCommandInterface = new DeviceCommands();
                break;
            case WEBBRIDGE_COMMAND_MAIN_DOWNLOAD:
                subCommandInterface = new DownloadCommands();
                break;
            case WEBBRIDGE_COMMAND_MAIN_GEO_LOCATION:
                subCommandInterface = new GeoLocationCommands();
                break;
            case WEBBRIDGE_COMMAND_MAIN_LOCAL_DATA:
                subCommandInterface = new LocalDataCommands();
                break;
            case WEBBRIDGE_COMMAND_MAIN_MEDIA:
                subCommandInterface = new MediaCommands();
                break;
            case WEBBRIDGE_COMMAND_MAIN_NETWORK_CONNECTION:
                subCommandInterface = new NetworkConnectionCommands();
                break;
            case WEBBRIDGE_COMMAND_MAIN_PLAYER:
                subCommandInterface = new PlayerCommands();
                break;
            case WEBBRIDGE_COMMAND_MAIN_VIDEOPLAYER:
                subCommandInterface = new VideoPlayerCommands();
                break;
            case WEBBRIDGE_COMMAND_MAIN_PODCAST:
                subCommandInterface = new PodcastCommands();
                break;
            case WEBBRIDGE_COMMAND_MAIN_PUSH:
                subCommandInterface = new PushCommands();
                break;
            case WEBBRIDGE_COMMAND_MAIN_SYSTEM:
                subCommandInterface = new SystemCommands();
                break;
            default:
                subCommandInterface = new ErrorCommands();
                break;
        }

        return subCommandInterface;
    }
}
