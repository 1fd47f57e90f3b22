/*
 * Models playback by the clock on top of Robolectric's AudioTrack. Writes count the frames they
 * take, play starts a timer, and the played count adds the frames due since then to those banked
 * at the last pause. That count never passes the frames written, so a track starved of data stalls
 * rather than running ahead.
 */
package de.pelrivo.webapp.library.start;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's speaker for Robolectric's AudioTrack, which takes any amount of sound at once: a track plays its
 * frames at its sample rate by the clock and takes no more than its buffer holds, so that a player plays in time.
 */
@Implements(AudioTrack.class)
public class SpeakerHostShadow extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long framesWritten;
    private long framesPlayedBefore;
    private long playingSince = -1;

    private long framesPlayed() {
        long played = framesPlayedBefore;
        // The frames due since play, e.g. 500 ms at 44100 Hz adds 22050.
        if (playingSince >= 0) played += (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000;
        return Math.min(played, framesWritten);
    }

    private int frameSize() {
        int format = track.getAudioFormat();
        // 8-bit PCM takes 1 byte a sample, float and 32-bit take 4, and every other encoding takes
        // 2.
        int bytes = format == AudioFormat.ENCODING_PCM_8BIT ? 1 : format == AudioFormat.ENCODING_PCM_FLOAT || format == AudioFormat.ENCODING_PCM_32BIT ? 4 : 2;
        return bytes * track.getChannelCount();
    }

    private int take(int bytes) {
        long room = track.getBufferSizeInFrames() - (framesWritten - framesPlayed());
        // Whole frames only, up to the free room: a 4096-frame buffer with 1000 unplayed frames
        // and 20000 bytes of 4-byte frames takes 3096 frames (12384 bytes).
        int frames = (int) Math.max(0, Math.min(room, bytes / frameSize()));
        framesWritten += frames;
        return frames * frameSize();
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        return take(sizeInBytes);
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean blocking) {
        return take(sizeInBytes);
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) framesPlayed();
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        // A second play keeps the first start time.
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        // This must run before playingSince is cleared, or the frames since play would be lost.
        framesPlayedBefore = framesPlayed();
        playingSince = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        framesPlayedBefore = framesWritten = 0;
    }
}
