/*
 * Builds Message objects with what 1 whose obj is a "javascript:" call for in-app browser URL
 * changes, custom request responses and battery and data saver status. None of these builders
 * checks for an empty payload, so each always returns a message.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Message;

import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemJSCalls {

    Message createOnAppBrowserUrlChanged(String method, String url) {

        // the url is passed as a quoted JS string literal so quotes inside it cannot end the call
        String jscall = String.format("javascript:" + method + "(%s)", JSONObject.quote(url));

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = jscall;
        return msg;
    }

    /**
     * Sends status, content and headers to the named callback; headers arrive as one string and
     * are stored as such, not parsed.
     */
    Message createCustomRequestResponseDataCallback(String method, String content, int statusCode, String headers) {
        JSONObject data = new JSONObject();
        try {
            data.put("status", statusCode);
            data.put("content", content);
            data.put("headers", headers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike the player builders there is no empty-object check, so a failing put still
        // produces a call, with whatever keys were stored.
        String jscall = String.format("javascript:" + method + "(%s)", data.toString());

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = jscall;
        return msg;
    }

    Message createBatteryAndSaverStatusChangedMessage(Map<String, Object> data) {
        // The map is serialized by JSONUtils.mapToJSON and inserted as the single argument.
        String jscall = String.format("javascript:AppEventBridge.batteryAndDataSaverStatusChanged(%s)", JSONUtils.mapToJSON(data));
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = jscall;
        return msg;
    }
}
