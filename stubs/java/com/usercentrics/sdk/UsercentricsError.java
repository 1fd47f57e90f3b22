// Stand-in for the Usercentrics consent SDK (not served): a failure isReady reports.
package com.usercentrics.sdk;

public class UsercentricsError extends Exception {
    public UsercentricsError(String message, Throwable cause) {
        super(message, cause);
    }
}
