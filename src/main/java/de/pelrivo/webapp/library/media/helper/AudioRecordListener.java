package de.pelrivo.webapp.library.media.helper;

/**
 * What AudioRecordHelper tells about recording and playing back the recording.
 */
public interface AudioRecordListener {
    void onPlayerStarted();

    void onPlayerStopped();

    void onRecorderStarted();

    /** The duration of the recording in milliseconds. */
    void onRecorderStopped(long duration);
}
