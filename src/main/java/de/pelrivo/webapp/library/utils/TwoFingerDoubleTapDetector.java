/*
 * Passes touch events through a small state machine. firstDownTime marks the start of a tap
 * sequence (0 means none), twoFingerTapCount counts two-finger lifts, and separateTouches notes
 * that the first tap has ended.
 */
package de.pelrivo.webapp.library.utils;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Recognises two taps with two fingers in a row, each short and close after the other.
 */
public abstract class TwoFingerDoubleTapDetector {
    /**
     * If the double-tap timeout is 300 ms, the whole sequence gets 400 ms.
     */
    private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;
    private long firstDownTime = 0;
    private boolean separateTouches = false;
    private int twoFingerTapCount = 0;

    private void reset(long time) {
        firstDownTime = time;
        separateTouches = false;
        twoFingerTapCount = 0;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A DOWN within TIMEOUT continues the sequence; a later one starts a new one.
                if (firstDownTime == 0 || event.getEventTime() - firstDownTime > TIMEOUT) {
                    reset(event.getDownTime());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting while three or more fingers are down cancels the sequence.
                if (event.getPointerCount() == 2) {
                    twoFingerTapCount++;
                } else {
                    firstDownTime = 0;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!separateTouches) {
                    separateTouches = true;
                } else if (twoFingerTapCount == 2 && event.getEventTime() - firstDownTime < TIMEOUT) {
                    onTwoFingerDoubleTap();
                    firstDownTime = 0;
                    return true;
                }
                break;
        }
        return false;
    }

    public abstract void onTwoFingerDoubleTap();
}
