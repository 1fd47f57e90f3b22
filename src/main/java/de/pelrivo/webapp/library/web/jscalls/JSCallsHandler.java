/*
 * A Handler on the given looper that holds Messages in a queue until
 * dispatchIfAnyPendingQueueMessages sends them in insertion order to the handler's callback.
 * clearQueue drops pending ones.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class JSCallsHandler extends Handler {

    private static final String TAG = "JavaScriptDispatcher";
    private static final int MAX_QUEUE_SIZE = 10;

    /**
     * A ConcurrentLinkedQueue lets messages be queued from any thread without locking.
     */
    private Queue<Message> messageQueue = new ConcurrentLinkedQueue<>();

    JSCallsHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }

    void queueMessage(Message msg) {
        messageQueue.add(msg);
    }

    void clearQueue() {
        messageQueue.clear();
    }

    void dispatchIfAnyPendingQueueMessages() {

        Log.d(TAG, "dispatchIfAnyPendingQueueMessages");

        // Draining continues until the queue is empty, so messages added during the drain are sent
        // as well.
        while (!messageQueue.isEmpty()) {
            Message msg = messageQueue.remove();
            sendMessage(msg);
        }

    }

}
