/*
 * Builds what=1 Messages whose obj is a javascript: URL that notifies AppEventBridge about changed
 * data of a type or about a successful sync.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDataJSCalls {
    DeviceDataJSCalls() {}

    Message createDataChangedMessage(String typ) {
        JSONObject data = new JSONObject();
        try {
            // With a null typ, org.json's put removes the key instead of storing it, so the object
            // stays empty and the method returns null.
            data.put("typ", typ);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data.length() <= 0) {
            return null;
        }

        String javascriptCall =
                String.format("javascript:AppEventBridge.typDataChanged(%s)", data.toString());

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = javascriptCall;

        return msg;
    }

    Message createOnSyncSuccessfulMessage() {
        // An empty JSONObject renders as {}, so the call becomes onSyncSuccessful({}).
        String javascriptCall =
                String.format("javascript:AppEventBridge.onSyncSuccessful(%s)", new JSONObject().toString());

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = javascriptCall;

        return msg;
    }
}
