package de.pelrivo.webapp.library.start;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's microphone and encoder for Robolectric's MediaRecorder, which writes nothing: the microphone hears
 * silence, so stop() writes as many bytes as the encoder's bit rate gives for the time recorded, and Robolectric's
 * MediaPlayer learns the recording's length, so that it can be played back.
 */
@Implements(MediaRecorder.class)
public class RecorderHostShadow extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long millis = SystemClock.uptimeMillis() - startedAt;
        try {
            Files.write(Paths.get(getOutputPath()), new byte[(int) (millis * getAudioEncodingBitRate() / 8000)]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo((int) millis, 0));
    }
}
