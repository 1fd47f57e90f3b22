/*
 * Maps media sub-commands from the web bridge to handler messages. Each command builds a Message
 * on mGeneralHandler, copies selected request parameters into its Bundle and sends it, so the
 * actual capture, playback, selection or upload runs later on the handler side. The returned map
 * is only an immediate acknowledgement or a validation error. Stopping a recording is the
 * exception: it also asks MediaManager directly for the result and stores the recording's file
 * name in settings. handleSubCommand is the entry point and picks the private method from the
 * lower-cased sub-command.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;

import androidx.core.content.ContextCompat;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MediaCommands extends SubCommandInterface {
    /**
     * Parameter keys read from the incoming request map. Several commands share the key
     * "callback", and its value is forwarded as the Bundle's "callback" string.
     */
    public static final String MEDIA_KEY_UPLOAD_URL = "url";
    public static final String MEDIA_KEY_UPLOAD_PARAMS = "params";
    public static final String MEDIA_KEY_UPLOAD_CALLBACK = "callback";
    public static final String MEDIA_KEY_SELECT_MEDIA_CALLBACK = "callback";
    public static final String MEDIA_KEY_SELECT_MEDIA_ALLOW_MEDIA = "allowedmedia";
    public static final String MEDIA_KEY_TAKE_PICTURE_CALLBACK = "callback";
    public static final String MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO = "aspectRatio";
    public static final String MEDIA_KEY_TAKE_VIDEO_CALLBACK = "callback";
    /**
     * Sub-command names are all lower case, so they match the lower-cased input in
     * handleSubCommand.
     */
    private static final String WEBBRIDGE_COMMAND_MEDIA_UPLOAD = "upload";
    private static final String WEBBRIDGE_COMMAND_MEDIA_TAKE_PICTURE = "takepicture";
    private static final String WEBBRIDGE_COMMAND_MEDIA_TAKE_VIDEO = "takevideo";
    private static final String WEBBRIDGE_COMMAND_MEDIA_AUDIO_RECORDING_START = "startaudiorec";
    private static final String WEBBRIDGE_COMMAND_MEDIA_AUDIO_RECORDING_STOP = "stopaudiorec";
    private static final String WEBBRIDGE_COMMAND_MEDIA_AUDIO_RECORDING_PLAY_PLAYBACK = "playrecordedaudio";
    private static final String WEBBRIDGE_COMMAND_MEDIA_AUDIO_RECORDING_STOP_PLAYBACK = "stoprecordedaudio";
    private static final String WEBBRIDGE_COMMAND_MEDIA_SELECT_MEDIA = "selectmedia";

    public MediaCommands() {

    }

    /**
     * The name is lower-cased before matching, so "TakePicture" and "takepicture" both reach
     * takePicture. An unknown name gets the not-found response built from the name as sent, and a
     * null sub-command throws NullPointerException at toLowerCase.
     */
    @Override
    public Map<String, Object> handleSubCommand(String subCommand, Map<String, Object> parameters) {
        Map<String, Object> responseMap;
        switch (subCommand.toLowerCase()) {
            case WEBBRIDGE_COMMAND_MEDIA_UPLOAD:
                responseMap = upload(parameters);
                break;
            case WEBBRIDGE_COMMAND_MEDIA_TAKE_PICTURE:
                responseMap = takePicture(parameters);
                break;
            case WEBBRIDGE_COMMAND_MEDIA_TAKE_VIDEO:
                responseMap = takeVideo(parameters);
                break;
            case WEBBRIDGE_COMMAND_MEDIA_AUDIO_RECORDING_START:
                responseMap = startRecording(parameters);
                break;
            case WEBBRIDGE_COMMAND_MEDIA_AUDIO_RECORDING_STOP:
                responseMap = stopRecording(parameters);
                break;
            case WEBBRIDGE_COMMAND_MEDIA_AUDIO_RECORDING_PLAY_PLAYBACK:
                responseMap = startAudioRecordPlayback(parameters);
                break;
            case WEBBRIDGE_COMMAND_MEDIA_AUDIO_RECORDING_STOP_PLAYBACK:
                responseMap = stopAudioRecordPlayback(parameters);
                break;
            case WEBBRIDGE_COMMAND_MEDIA_SELECT_MEDIA:
                responseMap = selectMedia(parameters);
                break;
            default:
                responseMap = SubCommandInterface.getResponseNotFound(subCommand);
                break;
        }
        return responseMap;
    }

    /**
     * Queues playback without reading any parameters, so the success response only means the
     * message was sent.
     */
    private Map<String, Object> startAudioRecordPlayback(Map<String, Object> parameters) {
        Message msg = Message.obtain(mGeneralHandler);
        // handler code: play back the recorded audio
        msg.what = 308;
        // The Bundle is attached empty, so the handler receives no arguments for this code; the
        // same holds for the other audio commands.
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        mGeneralHandler.sendMessage(msg);
        return SubCommandInterface.getResponseSuccessful();
    }

    private Map<String, Object> stopAudioRecordPlayback(Map<String, Object> parameters) {
        Message msg = Message.obtain(mGeneralHandler);
        // handler code: stop playback of the recorded audio
        msg.what = 309;
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        mGeneralHandler.sendMessage(msg);
        return SubCommandInterface.getResponseSuccessful();
    }

    /**
     * The start message is sent first, whatever the permission state. The response then reports
     * only whether RECORD_AUDIO is granted at the time of the call.
     */
    private Map<String, Object> startRecording(Map<String, Object> parameters) {
        Map<String, Object> result = new HashMap<>();
        Message msg = Message.obtain(mGeneralHandler);
        // handler code: start audio recording
        msg.what = 306;
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        mGeneralHandler.sendMessage(msg);
        // Without the permission the result holds only "error" with the string "403"; otherwise it
        // is replaced by the shared success response.
        if (ContextCompat.checkSelfPermission(mGeneralHandler.mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            result.put("error", String.valueOf(403));
        } else {
            result = SubCommandInterface.getResponseSuccessful();
        }
        return result;
    }

    /**
     * Besides queuing the stop message, this also stops the recording through MediaManager, so the
     * returned map can carry the recording's length and file size synchronously.
     */
    private Map<String, Object> stopRecording(Map<String, Object> parameters) {
        Message msg = Message.obtain(mGeneralHandler);
        // handler code: stop audio recording
        msg.what = 307;
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        mGeneralHandler.sendMessage(msg);
        long duration = MediaManager.getInstance().stopAudioRecording(null);
        String recordingFile = MediaManager.getInstance().getAudioRecordingTestFileName(mGeneralHandler.mContext);
        // The file name is stored under "pref_last_used_media" before the recording is checked, so
        // the setting is updated on the error path too.
        SettingsHelper.set(mGeneralHandler.mContext, "pref_last_used_media", recordingFile);
        Map<String, Object> result = new HashMap<>();
        long fileSize = MediaManager.getInstance().getAudioRecordingFileSize();
        // Both values must be positive. For example, a duration of 0 or a file size of 0 yields
        // error 500 (stored as an Integer) and the message, instead of length and filesize.
        if (duration > 0 && fileSize > 0) {
            result.put("length", duration);
            result.put("filesize", fileSize);
        } else {
            result.put("error", HttpURLConnection.HTTP_INTERNAL_ERROR);
            result.put("msg", "AUDIO COULD NOT BE CREATED");
        }
        return result;
    }

    /**
     * Returns error "415" with a message when the package manager reports no camera feature,
     * before any message is built. Otherwise callback and aspectRatio are each copied as strings
     * only when present; leaving either out is not an error.
     */
    private Map<String, Object> takePicture(Map<String, Object> parameters) {
        if (!mGeneralHandler.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            HashMap<String, Object> response = new HashMap<>();
            response.put("error", "415");
            response.put("msg", "Hardware Camera not available on this device");
            return response;
        }
        Message msg = Message.obtain(mGeneralHandler);
        // handler code: take a picture
        msg.what = 303;
        Bundle bundle = new Bundle();
        if (parameters != null && parameters.containsKey(MEDIA_KEY_TAKE_PICTURE_CALLBACK)) {
            bundle.putString("callback", convertToString(parameters.get(MEDIA_KEY_TAKE_PICTURE_CALLBACK)));
        }
        if (parameters != null && parameters.containsKey(MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO)) {
            bundle.putString("aspectRatio", convertToString(parameters.get(MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO)));
        }
        msg.setData(bundle);
        mGeneralHandler.sendMessage(msg);
        return SubCommandInterface.getResponseSuccessful();
    }

    /**
     * Same camera check as takePicture; only the optional callback is forwarded.
     */
    private Map<String, Object> takeVideo(Map<String, Object> parameters) {
        if (!mGeneralHandler.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            HashMap<String, Object> response = new HashMap<>();
            response.put("error", "415");
            response.put("msg", "Hardware Camera not available on this device");
            return response;
        }
        Message msg = Message.obtain(mGeneralHandler);
        // handler code: record a video
        msg.what = 304;
        Bundle bundle = new Bundle();
        if (parameters != null && parameters.containsKey(MEDIA_KEY_TAKE_VIDEO_CALLBACK)) {
            bundle.putString("callback", convertToString(parameters.get(MEDIA_KEY_TAKE_VIDEO_CALLBACK)));
        }
        msg.setData(bundle);
        mGeneralHandler.sendMessage(msg);
        return SubCommandInterface.getResponseSuccessful();
    }

    // handler codes: 300 = any media, 301 = pictures only, 302 = videos only
    private Map<String, Object> selectMedia(Map<String, Object> parameters) {
        // The message code comes from "allowedmedia". A single list entry, or a plain string,
        // equal to "picture" or "video" (ignoring case) narrows the selection. Anything else falls
        // back to any media: an empty list, several entries, another type or a missing key. For
        // example, ["Video"] gives 302, "PICTURE" gives 301 and ["picture","video"] gives 300.
        Message msg = Message.obtain(mGeneralHandler);
        Bundle bundle = new Bundle();
        if (parameters != null) {
            if (parameters.containsKey(MEDIA_KEY_SELECT_MEDIA_ALLOW_MEDIA)) {
                Object rawAllowedMedia = parameters.get(MEDIA_KEY_SELECT_MEDIA_ALLOW_MEDIA);
                if (rawAllowedMedia instanceof List) {
                    List<?> media = (List<?>) rawAllowedMedia;
                    if (media.size() > 0) {
                        if (media.size() == 1) {
                            // String.valueOf turns a null entry into "null", which matches neither
                            // name and so selects any media.
                            if (StringUtils.equalsIgnoreCase(String.valueOf(media.get(0)), "picture")) {
                                msg.what = 301;
                            } else if (StringUtils.equalsIgnoreCase(String.valueOf(media.get(0)), "video")) {
                                msg.what = 302;
                            } else {
                                msg.what = 300;
                            }
                        } else {
                            msg.what = 300;
                        }
                    } else {
                        msg.what = 300;
                    }
                } else if (rawAllowedMedia instanceof String) {
                    if (StringUtils.equalsIgnoreCase(String.valueOf(rawAllowedMedia), "picture")) {
                        msg.what = 301;
                    } else if (StringUtils.equalsIgnoreCase(String.valueOf(rawAllowedMedia), "video")) {
                        msg.what = 302;
                    } else {
                        msg.what = 300;
                    }
                } else {
                    msg.what = 300;
                }
            } else {
                msg.what = 300;
            }
            // The callback is mandatory and must be a String. Without it nothing is sent and the
            // missing-parameter response is returned, even though msg.what was already chosen.
            if (parameters.containsKey(MEDIA_KEY_SELECT_MEDIA_CALLBACK) && parameters.get(MEDIA_KEY_SELECT_MEDIA_CALLBACK) instanceof String) {
                bundle.putString("callback", convertToString(parameters.get(MEDIA_KEY_SELECT_MEDIA_CALLBACK)));
                msg.setData(bundle);
                mGeneralHandler.sendMessage(msg);
            } else {
                return SubCommandInterface.getResponseMissingParameter();
            }
        } else {
            // A null parameter map is reported as a wrong parameter type rather than a missing
            // parameter.
            return SubCommandInterface.getResponseWrongParameterType();
        }
        return SubCommandInterface.getResponseSuccessful();
    }

    /**
     * Requires "url" as a String. A null map, or a missing or non-String url, returns the
     * missing-parameter response without sending anything.
     */
    private Map<String, Object> upload(Map<String, Object> parameters) {
        Message msg = Message.obtain(mGeneralHandler);
        // handler code: upload media
        msg.what = 305;
        Bundle bundle = new Bundle();
        if (parameters != null) {
            if (parameters.containsKey(MEDIA_KEY_UPLOAD_URL) && parameters.get(MEDIA_KEY_UPLOAD_URL) instanceof String) {
                bundle.putString("url", convertToString(parameters.get(MEDIA_KEY_UPLOAD_URL)));
            } else {
                return SubCommandInterface.getResponseMissingParameter();
            }

            // The optional "params" map is flattened into a HashMap<String, String> so it can go
            // into the Bundle as a Serializable. Each value becomes String.valueOf(value), so a
            // null value becomes "null". Each key is cast to String, so a non-String key throws
            // ClassCastException. A present but empty map still adds an empty "params" entry.
            if (parameters.containsKey(MEDIA_KEY_UPLOAD_PARAMS) && parameters.get(MEDIA_KEY_UPLOAD_PARAMS) instanceof Map) {
                HashMap<String, String> wrappedAttributes = new HashMap<>();
                Map attributes = (Map) parameters.get(MEDIA_KEY_UPLOAD_PARAMS);
                if (attributes != null && attributes.keySet().size() > 0) {
                    Set keys = attributes.keySet();
                    for (Object key : keys) {
                        wrappedAttributes.put((String) key, String.valueOf(attributes.get(key)));
                    }
                }
                bundle.putSerializable("params", wrappedAttributes);
            }

            // The callback is optional here; a missing or non-String one is simply left out.
            if (parameters.containsKey(MEDIA_KEY_UPLOAD_CALLBACK) && parameters.get(MEDIA_KEY_UPLOAD_CALLBACK) instanceof String) {
                bundle.putString("callback", convertToString(parameters.get(MEDIA_KEY_UPLOAD_CALLBACK)));
            }
            msg.setData(bundle);
            mGeneralHandler.sendMessage(msg);
        } else {
            return SubCommandInterface.getResponseMissingParameter();
        }
        return SubCommandInterface.getResponseSuccessful();
    }
}
