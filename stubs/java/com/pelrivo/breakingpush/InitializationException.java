// Stand-in for the push SDK (not served): start-up failure.
package com.pelrivo.breakingpush;

public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
