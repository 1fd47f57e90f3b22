/*
 * Turns native events (player state, downloads, media picking and uploads, cast devices, config,
 * system status) into Android Message objects meant for the web page's JavaScript side. Most
 * public dispatch methods check the allow flag, build a Message with one of the JSCalls factory
 * classes and pass it to dispatchMessage. dispatchMessage sends the message to the handler when
 * the ready flag is set and queues it otherwise. init must run before getInstance returns an
 * instance, and clean discards it again. The dispatch and flag methods lock on the instance, so a
 * flag change never interleaves with a dispatch.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;

import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;

import org.json.JSONObject;

public class JavaScriptDispatcher {

    private static final String TAG = "JavaScriptDispatcher";
    /**
     * Singleton that init sets and clean nulls; getInstance returns null before init and after
     * clean.
     */
    private static JavaScriptDispatcher mInstance;

    /**
     * The two flags are independent. mIsReady decides in dispatchMessage between sending and
     * queueing. mAllowJSFuncCalls gates most dispatch methods, which return false without building
     * a message when it is off. Both start false, so after init nothing moves until
     * allowJSFuncCalls(true) is called.
     */
    private boolean mIsReady = false, mAllowJSFuncCalls = false;

    /**
     * Handler that receives or queues every dispatched message; created in init and set to null by
     * clean.
     */
    private JSCallsHandler mJsHandler;

    /**
     * Private so that instances come only from init.
     */
    private JavaScriptDispatcher() {
    }

    /**
     * Builds a new instance on each call and makes it the singleton. Its handler is bound to the
     * given looper and callback, so posted messages are processed on that looper's thread.
     */
    public static void init(Looper looper, Handler.Callback callback) {
        mInstance = new JavaScriptDispatcher();
        mInstance.mJsHandler = new JSCallsHandler(looper, callback);
        mInstance.mIsReady = false;
    }

    private static void checkInstance() {
        if (mInstance == null) {
            throw new UnsupportedOperationException("JavaScriptDispatcher not initialized");
        }
    }

    /**
     * Returns null until init has run and again after clean, so a caller that chains a dispatch
     * call onto it without a null check throws NullPointerException in those states.
     */
    public static JavaScriptDispatcher getInstance() {
        return mInstance;
    }

    /**
     * Drops both kinds of pending work: messages already posted to the handler (a null token
     * matches all of them) and the handler's own not-ready queue. Neither kind is processed
     * afterwards.
     */
    public void removeHandlerMessages() {
        synchronized (this) {
            mJsHandler.removeCallbacksAndMessages(null);
            mJsHandler.clearQueue();
        }
    }

    /**
     * Setting true asks the handler to deliver the messages queued while not ready and then
     * empties that queue. Setting false only changes the flag, so later dispatches are queued
     * rather than sent.
     */
    public void setReady(boolean isReady) {
        synchronized (this) {
            mIsReady = isReady;
            if (isReady) {
                mJsHandler.dispatchIfAnyPendingQueueMessages();
                mJsHandler.clearQueue();
            }
        }
    }

    /**
     * Order matters. Calls are disallowed first, so from then on every guarded dispatch method
     * returns false. Only then are posted and queued messages removed. Because the instance lock
     * is held throughout, no dispatch can add a message between the two steps.
     */
    public void onWebViewPause() {
        synchronized (this) {
            synchronized (this) {
                allowJSFuncCalls(false);
                removeHandlerMessages();
            }
        }
    }

    /**
     * Unlike setReady, this leaves queued messages alone; turning it on only lets future guarded
     * dispatch calls through.
     */
    public void allowJSFuncCalls(boolean allow) {
        synchronized (this) {
            // Writes to this instance, whether or not it is still the current singleton.
            mAllowJSFuncCalls = allow;
        }
    }

    public boolean isAllowJSFuncCalls() {
        synchronized (this) {
            return mAllowJSFuncCalls;
        }
    }

    /**
     * Synchronized so a reader on another thread sees the value last written by setReady.
     */
    public boolean isReady() {
        synchronized (this) {
            return mIsReady;
        }
    }

    /**
     * Resets and discards the singleton. Posted and queued messages are removed before the handler
     * reference is dropped, and init must be called again before getInstance returns an instance.
     */
    public static void clean() {
        if (mInstance != null) {
            mInstance.mIsReady = false;
            mInstance.mJsHandler.removeCallbacksAndMessages(null);
            mInstance.mJsHandler.clearQueue();
            mInstance.mJsHandler = null;
            mInstance = null;
        }
    }

    /***************************************** Player ***********************************************/
    public synchronized boolean dispatchPlayerConnectedFunction() {
        // Every guarded dispatch method follows this pattern: return false, building nothing, when
        // calls are disallowed; otherwise build the message with a factory and return the result
        // of dispatchMessage.
        if (!mAllowJSFuncCalls) return false;

        Message msg = new PlayerJSCalls().createPlayerConnectedMessage();
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchPlayerStateChangeFunction(PlayerState currentState, PlayerState previousState, long duration, long current, long bufferedDuration, long bufferedPosition, String item, boolean hasNext, boolean hasPrevious) {
        if (!mAllowJSFuncCalls) return false;

        Message msg = new PlayerJSCalls().createPlayerStateChangedMessage(currentState, previousState, duration, current, bufferedDuration, bufferedPosition, item, hasNext, hasPrevious);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchPlayerFinishedFunction(String url, String item) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createPlayerFinishedMessage(url, item);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchPlayerPositionFunction(long duration, long current, String item, long bufferedDuration, long bufferedPosition, boolean hasNext, boolean hasPrevious, long offsetStart) {
        // Delegates with a null currentItem, so the factory receives the same values without the
        // current item JSON.
        return dispatchPlayerPositionFunction(duration, current, item, bufferedDuration, bufferedPosition, hasNext, hasPrevious, offsetStart, null);
    }

    public synchronized boolean dispatchPlayerPositionFunction(long duration, long current, String item, long bufferedDuration, long bufferedPosition, boolean hasNext, boolean hasPrevious, long offsetStart, JSONObject currentItem) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createPlayerPositionMessage(duration, current, item, bufferedDuration, bufferedPosition, hasNext, hasPrevious, offsetStart, currentItem);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchPlayerPositionFunction(long duration, long current, boolean hasNext, boolean hasPrevious) {
        // Shorthand for plain position updates. For example, duration 120000 and current 30000 go
        // out with item "", zero buffered duration and position, offset 0 and no current item.
        return dispatchPlayerPositionFunction(duration, current, "", 0, 0, hasNext, hasPrevious, 0, null);
    }

    public synchronized boolean dispatchPlayerErrorFunction(String message) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createPlayerErrorMessage(message);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchPlayerMetaFunction(String json) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createPlayerMetaMessage(json);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchPlayerSleepTimerMessage(String state, long remainingLength) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createPlayerSleepTimerMessage(state, remainingLength);
        return dispatchMessage(msg);
    }

    /*************************************** Device Data ********************************************/
    public synchronized boolean dispatchDataChangedFunction(String data) {

        if (!mAllowJSFuncCalls) return false;

        Message msg = new DeviceDataJSCalls().createDataChangedMessage(data);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchOnSyncSuccessfulFunction() {

        if (!mAllowJSFuncCalls) return false;

        Message msg = new DeviceDataJSCalls().createOnSyncSuccessfulMessage();
        return dispatchMessage(msg);
    }

    /******************************************** Download ********************************************/
    public synchronized boolean dispatchDownloadCompleteFunction(String callback, String id) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createDownloadCompleteMessage(callback, id);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchDownloadFailedFunction(String callback, String id) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createDownloadFailedMessage(callback, id);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchDownloadPausedFunction(String callback, String id, String progress) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createDownloadPausedMessage(callback, id, progress);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchDownloadCanceledFunction(String callback, String id) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createDownloadCanceledMessage(callback, id);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchDownloadProgressFunction(String callback, String id, String progress) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createDownloadProgressMessage(callback, id, progress);
        return dispatchMessage(msg);
    }

    /******************************************** Generic *********************************************/
    public synchronized boolean dispatchCustomJSCallback(String expression) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createJSCallbackMessage(expression);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchDialogButtonClicked(String callback, int which) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createDialogCallbackMessage(callback, which);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchSelectMediaClicked(String callback, ChosenFile file) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createMediaSelectMessage(callback, file);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchSelectMediaClickedCameraX(String callback, Uri uri) {
        // Unlike the chooser-based variant above, this method has no allow-flag check. It sends or
        // queues the message and returns true even while calls are disallowed, for example right
        // after onWebViewPause.
        Message msg = new PlayerJSCalls().createMediaSelectMessageCameraX(callback, uri);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchTakePictureClicked(String callback, ChosenImage file) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createTakePictureMessage(callback, file);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchTakePictureClickedCameraX(String callback, Uri uri) {
        // Like the CameraX media method, this builds and dispatches without checking the allow
        // flag.
        Message msg = new PlayerJSCalls().createTakePictureMessageCamerax(callback, uri);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchTakeVideoClicked(String callback, ChosenVideo file) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createTakeVideoMessage(callback, file);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchMediaUploadOnProgress(String callback, UploadInfo info) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createMediaUploadProgressMessage(callback, info);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchMediaUploadError(String callback, UploadInfo info, ServerResponse response) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createMediaUploadErrorMessage(callback, info, response);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchMediaUploadCompleted(String callback, UploadInfo info, ServerResponse response) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createMediaUploadCompletedMessage(callback, info, response);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchMediaUploadCanceled(String callback, UploadInfo info) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createMediaUploadCanceledMessage(callback, info);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchNetworkStatusChanged(String status) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createNetworkStatusChangedMessage(status);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchStreamVolumeChanged(double volume) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createStreamVolumeChangedMessage(volume);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchDeeplinkReceived(String link) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createDeeplinkReceivedMessage(link);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchNotificationMessage(String message, boolean appInForeground) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createNotificationMessage(message, appInForeground);
        return dispatchMessage(msg);
    }

    /**
     * The Bundle is handed unchanged to the next-item-started factory method, together with the
     * navigation flags.
     */
    public synchronized boolean dispatchCurrentPlayerItemChangedMessage(Bundle message, boolean hasNext, boolean hasPrevious) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createPlayerNextItemStartedMessage(message, hasNext, hasPrevious);
        return dispatchMessage(msg);
    }

    /**
     * Returns false when calls are disallowed and otherwise true, even if the message is only
     * queued. A caller therefore cannot tell from the result whether the page has handled the back
     * press.
     */
    public synchronized boolean onBackPressed() {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createOnBackPressedMessage();
        return dispatchMessage(msg);
    }

    /**************************************** GoogleCast ********************************************/

    public synchronized boolean dispatchDeviceConnectedMessage(KonsoleCastDevice device) {
        // Cast events are built by CastJSCalls; the connected, disconnected and device-list
        // methods all use the same guard.
        if (!mAllowJSFuncCalls) return false;
        Message msg;
        msg = new CastJSCalls().createDeviceConnectedMessage(device);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchDeviceDisconnectedMessage(KonsoleCastDevice device) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new CastJSCalls().createDeviceDisconnectedMessage(device);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchCastDevicesAvailableMessage(List<DiscoveredDevice> devices) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new CastJSCalls().createCastDevicesAvailableMessage(devices);
        return dispatchMessage(msg);
    }

    /****************************************** Config **********************************************/

    public synchronized boolean dispatchOnConfigChangedMessage(Map<String, String> config) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createOnConfigChangedMessage(config);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchOnAppResumeMessage() {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createOnAppResumeMessage();
        return dispatchMessage(msg);
    }

    /**************************************** System Calls ******************************************/
    public synchronized boolean dispatchOnAppBrowserUrlChanged(String callback, String url) {
        // System events use SystemJSCalls, except the browser-closed and advertising-id messages,
        // which are built by PlayerJSCalls.
        if (!mAllowJSFuncCalls) return false;
        Message msg = new SystemJSCalls().createOnAppBrowserUrlChanged(callback, url);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchOnAppBrowserClosed(String callback, String data) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new PlayerJSCalls().createOnAppBrowserClosedMessage(callback, data);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchSendAdvertisingIdOnAppStart(String adsId) {
        if (!mAllowJSFuncCalls) return false;
        Message msg;
        msg = new PlayerJSCalls().createSendAdvertisingIdOnAppStartMessage(adsId);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchCustomRequestResponseDataCallback(String callback, String data, int error, String errorMessage) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new SystemJSCalls().createCustomRequestResponseDataCallback(callback, data, error, errorMessage);
        return dispatchMessage(msg);
    }

    public synchronized boolean dispatchBatteryAndSaverStatusChangedMessage(Map<String, Object> data) {
        if (!mAllowJSFuncCalls) return false;
        Message msg = new SystemJSCalls().createBatteryAndSaverStatusChangedMessage(data);
        return dispatchMessage(msg);
    }


    /**
     * Shared tail of every dispatch method, and the callers already hold the instance lock. A null
     * message from a factory yields false. Otherwise the result is true whether the message was
     * sent now or queued, so true does not mean it has been processed. Example: while calls are
     * allowed but not ready, a state change is queued and true is returned; setReady(true) flushes
     * it later.
     */
    private boolean dispatchMessage(Message msg) {

        if (msg == null) return false;

        // Read under the caller's lock, so the flag cannot change between this check and the send
        // or queue.
        if (mIsReady) {
            Log.d(TAG, "Sending Message to JS Handler :: " + msg.obj);
            mJsHandler.sendMessage(msg);
        } else {
            Log.w(TAG, "Queuing Message to JS Handler :: " + msg.obj);
            mJsHandler.queueMessage(msg);
        }
        return true;
    }
}
