/*
 * Builds Messages for cast events. Each Message has what set to 1 and a javascript: URL as obj
 * that calls an AppEventBridge function with a JSON argument. The constructor and methods are
 * package-private, so only the jscalls package creates them.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Message;

import com.google.gson.Gson;

import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CastJSCalls {
    CastJSCalls() {}

    Message createDeviceConnectedMessage(KonsoleCastDevice device) {
        String deviceJson = new Gson().toJson(device);
        // A device with neither id nor name is sent as {}. A null device is serialized by Gson as
        // null, giving castDeviceConnected(null).
        deviceJson = device != null && StringUtils.isEmpty(device.deviceId) && StringUtils.isEmpty(device.name) ? "{}" : deviceJson;

        String javascriptCall = String.format("javascript:AppEventBridge.castDeviceConnected(%s)", deviceJson);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = javascriptCall;
        return msg;
    }

    Message createDeviceDisconnectedMessage(KonsoleCastDevice device) {

        // A null device or an empty id both become "", so the page receives {"deviceId":""} rather
        // than a missing key.
        String deviceId = device != null && StringUtils.isNotEmpty(device.deviceId) ? device.deviceId : "";
        JSONObject data = new JSONObject();
        try {
            data.put("deviceId", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data.length() <= 0) {
            return null;
        }
        String javascriptCall = String.format("javascript:AppEventBridge.castDeviceDisconnected(%s)", data.toString());

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = javascriptCall;

        return msg;
    }

    Message createCastDevicesAvailableMessage(List<DiscoveredDevice> discoveredDevices) {
        // The list becomes a JSON array, for example castDevicesAvailable([]) for an empty list.
        String devices = new Gson().toJson(discoveredDevices);

        String javascriptCall = String.format("javascript:AppEventBridge.castDevicesAvailable(%s)", devices);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = javascriptCall;

        return msg;
    }
}
