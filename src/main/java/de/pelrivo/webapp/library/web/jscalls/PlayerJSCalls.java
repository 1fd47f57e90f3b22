/*
 * Builds Android Message objects that each carry, in obj, a "javascript:" URL string calling one
 * function with a JSON argument, reporting player state and position, media picks, downloads,
 * uploads, network, deeplink, push, config and lifecycle events. Fixed events call AppEventBridge
 * functions, while callbacks take the function name from the caller's method argument. Millisecond
 * longs become seconds by dividing by 1000. Most builders return null when the JSON object ends up
 * with no keys; the builders with a fixed or raw payload always return a message. No state is kept
 * between calls.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.util.Map;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so one instance can build any number of messages; the package-private
 * constructor limits creation to classes in this package.
 */
public class PlayerJSCalls {
    PlayerJSCalls() {
    }

    /**
     * Builds the playerChangedState call; all four long values are milliseconds and come out as
     * seconds, and both states must be non-null because name() is called on them.
     */
    Message createPlayerStateChangedMessage(PlayerState state, PlayerState oldstate, long length, long position, long bufferLength, long bufferPosition, String tag, boolean hasNext, boolean hasPrevious ) {

        JSONObject data = new JSONObject();

        try {
            data.put("state", state.name());
            data.put("oldstate", oldstate.name());

            // Clamps at zero, so an unknown position of -1 ms is sent as 0 and 12345 ms as 12.345.
            data.put("position", Math.max(0, (double)position / 1000));
            data.put("length", Math.max(0, (double)length / 1000));
            data.put("bufferLength", Math.max(0, (double)bufferLength / 1000));
            data.put("bufferPosition", Math.max(0, (double)bufferPosition / 1000));
            // With Android's JSONObject a null tag removes the key rather than storing null, so
            // the script then sees no tag field.
            data.put("tag", tag);
            data.put("hasNext", hasNext);
            data.put("hasPrevious", hasPrevious);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The object is empty only if the first put threw; then null is returned and the caller
        // gets no message.
        if (data.length() > 0) {
            // Logs the same clamped seconds that were put into the payload, for tracing duration
            // and position.
            Log.d("TIMESHIFTDURATION", "duration: " + Math.max(0, (double)length / 1000) + " | position: " + Math.max(0, (double)position / 1000));
            String jscall = String.format("javascript:AppEventBridge.playerChangedState(%s)", data.toString());

            // Message.obtain takes a recycled instance from the global pool instead of allocating
            // one.
            Message msg = Message.obtain();
            // Every message built in this class uses what 1, so a single handler case can run them
            // all as JavaScript.
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    /**
     * Always sends an empty object "{}", so there is no null return here.
     */
    Message createPlayerConnectedMessage() {

        JSONObject data = new JSONObject();


        String jscall = String.format("javascript:AppEventBridge.onPlayerConnected(%s)", data.toString());

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = jscall;
        return msg;

    }

    /**
     * If both reason and tag are null no key is stored, and the method returns null.
     */
    Message createPlayerFinishedMessage(String reason, String tag) {
        JSONObject data = new JSONObject();
        try {
            data.put("reason",reason);
            data.put("tag",tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data.length() > 0) {
            String jscall = String.format("javascript:AppEventBridge.playerFinished(%s)", data.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    /**
     * Builds the playerPosition call; unlike the state message the length goes out under the key
     * duration, and posDTTS is converted from milliseconds like the others, e.g. 61000 becomes
     * 61.0.
     */
    Message createPlayerPositionMessage(long position, long length, String tag, long bufferLength, long bufferPosition, boolean hasNext, boolean hasPrevious, long currentPosDTTS, JSONObject liveStreamExtras) {
        JSONObject data = new JSONObject();
        try {
            data.put("position", Math.max(0, (double)position / 1000));
            data.put("duration", Math.max(0, (double)length / 1000));
            data.put("tag", tag);

            data.put("bufferLength", Math.max(0, (double)bufferLength / 1000));
            data.put("bufferPosition", Math.max(0, (double)bufferPosition / 1000));
            data.put("hasNext", hasNext);
            data.put("hasPrevious", hasPrevious);
            data.put("posDTTS", Math.max(0, (double)currentPosDTTS / 1000));

            // The extras object is nested as a JSON object, not as a string, and the key is left
            // out when no extras are given.
            if (liveStreamExtras != null) {
                data.put("liveStreamExtras", liveStreamExtras);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data.length() > 0) {
            String jscall = String.format("javascript:AppEventBridge.playerPosition(%s)", data.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    /**
     * A null title stores no key, leaving the object empty, so null is returned instead of a
     * message.
     */
    Message createPlayerMetaMessage(String streamTitle) {
        JSONObject data = new JSONObject();
        try {
            data.put("StreamTitle",streamTitle);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data.length() > 0) {
            String jscall = String.format("javascript:AppEventBridge.playerMeta(%s)", data.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    /**
     * Same rule as the meta message: a null error yields null.
     */
    Message createPlayerErrorMessage(String error) {
        JSONObject data = new JSONObject();
        try {
            data.put("error", error);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data.length() > 0) {
            String jscall = String.format("javascript:AppEventBridge.playerError(%s)", data.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    Message createPlayerSleepTimerMessage(String state, long expiresIn) {
        JSONObject data = new JSONObject();
        try {
            // Divides by 1000.0 without clamping, so 90500 ms is sent as 90.5 and a negative
            // remainder stays negative.
            data.put("expiresIn", (expiresIn / 1000.0));
            data.put("state", state);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data.length() > 0) {
            String jscall = String.format("javascript:AppEventBridge.playerSleepTimer(%s)", data.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;

    }

    /**
     * Sends the button under the key btn to the named callback; the caller's method name becomes
     * the callee.
     */
    Message createDialogCallbackMessage(String method, int which) {
        JSONObject data = new JSONObject();
        try {
            // Maps which to -(which+1): -1 gives 0, -2 gives 1, -3 gives 2, and 0 gives -1.
            data.put("btn", -(which+1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data.length() > 0) {

            // The method name is joined into the format template before formatting, so the JSON
            // fills the single %s.
            String jscall = String.format("javascript:" + method + "(%s)", data.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    /**
     * Reports a picked file; images get typ picture and a picurl, videos get typ video, a videourl
     * and a picurl only when a preview thumbnail exists.
     */
    Message createMediaSelectMessage(String method, ChosenFile data) {
        JSONObject json = new JSONObject();
        try {

            json.put("state", "OK");

            // A ChosenFile that is neither an image nor a video gets no typ and no URL, only state
            // and filesize.
            if (data instanceof ChosenImage){
                json.put("typ", "picture");
                json.put("picurl", data.getQueryUri());

            } else if (data instanceof ChosenVideo) {
                if (StringUtils.isNotEmpty(((ChosenVideo) data).getPreviewThumbnail()))
                    json.put("picurl", ((ChosenVideo) data).getPreviewThumbnail());
                json.put("videourl", ((ChosenVideo) data).getQueryUri());
                json.put("typ", "video");
            }

            // Size is taken from the base ChosenFile, so it is sent for every type.
            json.put("filesize", data.getSize());
            json.put("state", "OK");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            // Backslashes are removed from the template before the JSON is inserted; swapping the
            // two steps would also strip the escapes JSONObject writes, such as the one before
            // each slash.
            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    /**
     * Variant for a plain Uri: the Uri string becomes picurl and the size is read from the file at
     * the Uri's path.
     */
    Message createMediaSelectMessageCameraX(String method, Uri data) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", "OK");
            json.put("typ", "picture");
            json.put("picurl", data.toString());
            // File.length returns 0 when no file exists at that path, so a Uri without a local
            // file reports size 0.
            json.put("filesize", new File(data.getPath()).length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    /**
     * Reports a captured picture with its query URI and size; no typ key is set here.
     */
    Message createTakePictureMessage(String method, ChosenImage data) {
        JSONObject json = new JSONObject();
        try {

            json.put("state", "OK");

            json.put("picurl", data.getQueryUri());
            json.put("filesize", data.getSize());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    /**
     * Same as the picture message but from a Uri, with the size read as in the CameraX select
     * variant.
     */
    Message createTakePictureMessageCamerax(String method, Uri data) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", "OK");
            json.put("picurl", data.toString());
            json.put("filesize", new File(data.getPath()).length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    Message createTakeVideoMessage(String method, ChosenVideo data) {
        JSONObject json = new JSONObject();
        try {

            json.put("state", "OK");
            if (StringUtils.isNotEmpty(data.getPreviewThumbnail()))
                json.put("picurl", data.getPreviewThumbnail());
            // Videos from capture send the original path as videourl, whereas the select message
            // uses the query URI.
            json.put("videourl", data.getOriginalPath());
            json.put("filesize", data.getSize());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    /**
     * Wraps an already built call string unchanged; nothing is checked or formatted.
     */
    Message createJSCallbackMessage(String jsCall) {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = jsCall;
        return msg;
    }

    /**
     * Reports a finished download with state READY; the failed, paused, canceled and progress
     * messages below share this payload shape and differ only in state and the optional p field.
     */
    public Message createDownloadCompleteMessage(String method, String downloadID) {
        JSONObject json = new JSONObject();
        try {

            json.put("downloadID", downloadID);
            json.put("state", "READY");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    public Message createDownloadFailedMessage(String method, String downloadID) {
        JSONObject json = new JSONObject();
        try {

            json.put("downloadID", downloadID);
            json.put("state", "ERROR");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    public Message createDownloadPausedMessage(String method, String downloadID, String progress) {
        JSONObject json = new JSONObject();
        try {

            json.put("downloadID", downloadID);
            json.put("state", "PAUSED");
            // Progress is forwarded as the caller's string, not parsed as a number.
            json.put("p", progress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    public Message createDownloadCanceledMessage(String method, String downloadID) {
        JSONObject json = new JSONObject();
        try {

            json.put("downloadID", downloadID);
            json.put("state", "CANCELLED");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    public Message createDownloadProgressMessage(String method, String downloadID, String progress) {
        JSONObject json = new JSONObject();
        try {

            json.put("downloadID", downloadID);
            json.put("state", "PROGRESS");
            json.put("p", progress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            // Logs every progress call under DOWNLOADDEBUG, so this path can write to the log
            // often.
            Log.d("DOWNLOADDEBUG", jscall);
            return msg;
        }
        return null;
    }

    public Message createMediaUploadProgressMessage(String method, UploadInfo uploadInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", "PROGRESS");
            // The percent is sent as a string, e.g. 42 becomes "42".
            json.put("p", String.valueOf(uploadInfo.getProgressPercent()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    public Message createMediaUploadErrorMessage(String method, UploadInfo uploadInfo, ServerResponse serverResponse) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", "ERROR");
            // The server body is added only when a response with a body exists; otherwise only
            // state ERROR is sent.
            if (serverResponse != null && serverResponse.getBodyAsString() != null)
                json.put("message", serverResponse.getBodyAsString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    public Message createMediaUploadCompletedMessage(String method, UploadInfo uploadInfo, ServerResponse serverResponse) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", "READY");

            String data = serverResponse.getBodyAsString();
            // An empty body is left out, so the script then gets only state READY.
            if (StringUtils.isNotEmpty(data)) json.put("responseBody", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            // only the call template is stripped of backslashes, the response body is passed unchanged
            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    /**
     * A user cancel is reported as state ERROR with a fixed message, the same state as a failed
     * upload.
     */
    public Message createMediaUploadCanceledMessage(String method, UploadInfo uploadInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", "ERROR");
            json.put("message", "UPLOAD CANCELED BY USER");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            String jscall = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
            jscall = String.format(jscall, json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    public Message createNetworkStatusChangedMessage(String status) {
        JSONObject json = new JSONObject();
        try {

            // A null status leaves the object empty and returns null.
            json.put("status", status);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            String jscall = String.format("javascript:AppEventBridge.networkStatusChanged(%s)", json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    public Message createStreamVolumeChangedMessage(double amount) {
        JSONObject json = new JSONObject();
        try {

            // put(double) throws for NaN or infinite values; the exception is caught, the object
            // stays empty and null is returned.
            json.put("volume", amount);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            String jscall = String.format("javascript:AppEventBridge.streamVolumeChanged(%s)", json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    public Message createDeeplinkReceivedMessage(String deeplink) {
        JSONObject json = new JSONObject();
        try {
            // A null deeplink stores no key, so null is returned.
            json.put("deeplink", deeplink);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jscall = String.format("javascript:AppEventBridge.deeplinkReceived(%s)", json.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    /**
     * opened is a primitive and always stored, so this builder returns a message even when payload
     * is null.
     */
    public Message createNotificationMessage(String payload, boolean opened) {
        JSONObject json = new JSONObject();
        try {
            json.put("payload", payload);
            json.put("opened", opened);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jscall = String.format("javascript:AppEventBridge.pushNotification(%s)", json.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    public Message createPlayerNextItemStartedMessage(Bundle playItem, boolean hasNext, boolean hasPrevious) {
        JSONObject json = new JSONObject();
        try {

            // The Bundle is converted by Utils.bundleToJSON and nested under playlistItem together
            // with the navigation flags.
            json.put("playlistItem", Utils.bundleToJSON(playItem));
            json.put("hasNext", hasNext);
            json.put("hasPrevious", hasPrevious);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {

            String jscall = String.format("javascript:AppEventBridge.currentPlayerItemChanged(%s)", json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    /**
     * Always sends an empty object to onbackpressed.
     */
    public Message createOnBackPressedMessage() {
        JSONObject json = new JSONObject();

        String jscall = String.format("javascript:AppEventBridge.onbackpressed(%s)", json.toString());

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = jscall;
        return msg;
    }

    public Message createOnConfigChangedMessage(Map<String, String> config) {
        JSONObject json = new JSONObject();
        try {
            // Copies each map entry as a string value; an empty map, or one whose values are all
            // null, gives an empty object and a null return.
            for (String key :
                    config.keySet()) {
                json.put(key, config.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.length() > 0) {
            String jscall = String.format("javascript:AppEventBridge.onConfigChanged(%s)", json.toString());

            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }

    /**
     * Always sends an empty object to onAppResume.
     */
    public Message createOnAppResumeMessage() {
        JSONObject json = new JSONObject();

        String jscall = String.format("javascript:AppEventBridge.onAppResume(%s)", json.toString());

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = jscall;
        return msg;
    }

    /**
     * Passes data raw into the call; an empty value or the text "null" in any case yields a call
     * with no argument, e.g. "javascript:cb()".
     */
    Message createOnAppBrowserClosedMessage(String method, String data) {

        String jscall = "javascript:" + method + "(%s)";

        jscall = String.format(jscall, StringUtils.isNotEmpty(data) && !StringUtils.equalsIgnoreCase(data, "null") ? data : "");

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = jscall;
        return msg;
    }

    Message createSendAdvertisingIdOnAppStartMessage(String aid) {
        JSONObject data = new JSONObject();
        try {
            // A null id is replaced by "", so the object always holds the key aid and the message
            // is built.
            data.put("aid", aid != null ? aid : "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data.length() > 0) {
            String jscall = String.format("javascript:AppEventBridge.sendAdvertisingIdOnAppStart(%s)", data.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = jscall;
            return msg;
        }
        return null;
    }
}
