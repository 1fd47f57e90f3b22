package de.pelrivo.webapp.library.media.helper;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Records from the microphone into mFileName and plays that file back. It keeps one AudioState and
 * notifies listeners on each start and stop.
 */
public class AudioRecordHelper implements MediaPlayer.OnCompletionListener,
        MediaRecorder.OnErrorListener  {
    // region Constant
    public static final String DateFormat = "yyyyMMdd_HHmmss";

    /**
     * Suffix used by createAudioFileName; startRecording writes MPEG-4 with AAC into these files.
     */
    private static final String FileExtension = ".mpg4";

    private static final String TAG = AudioRecordHelper.class.getSimpleName();
    // endregion

    // region Static member
    private static String mFileName;
    // endregion

    // region Member
    private final Object synchronizedRecord = new Object(); // more one thread can access

    List<AudioRecordListener> listeners = new ArrayList<>();

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    private AudioState mAudioState = AudioState.None;

    /**
     * Start times are -1 while idle, and getPlayingTime and getRecordingTime then report -1.
     */
    private long playerStartTime = -1;
    private long recoderStartTime = -1;

    /**
     * Duration in ms of the last finished recording; stays -1 until stopRecording first releases a
     * recorder.
     */
    private long duration = -1;

    // endregion

    // region Enums
    public enum AudioState {
        None,
        Recording,
        Playing
    }

    // endregion

    // region Constructor
    /**
     * use here for recorder only and set filename before usage.
     * Or user constructor with filename for player and recorder
     */
    public AudioRecordHelper() {
    }


    /**
     * Use this constructor for player only. It could also use for recorder
     *
     * @param fileName Audio/Record file
     */
    public AudioRecordHelper(String fileName) {
        // mFileName is static, so this sets the file for every instance, not only this one.
        mFileName = fileName;
    }

    //endregion

    // region Static methods

    /**
     * return default test file name, only used for test or development
     *
     * @param context application context
     * @return audio test file name
     */
    public static String getTestAudioFileName(Context context) {
        // getExternalCacheDir returns null when external storage is unavailable. The empty string
        // then makes startPlaying and startRecording return without doing anything.
        File file = context.getExternalCacheDir();
        if (file != null) {
            return file.getAbsolutePath() + "/audiorecordtest.3gp";
        }
        return "";
    }

    /**
     * Return audio folder file object. Create in if not exists
     *
     * @param audioDirectory audio directory name
     * @return file object
     */
    private static File getAudioDir(String audioDirectory) {
        File dir;
        // Uses the public Music folder when external storage is mounted, otherwise the data
        // directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        } else {
            dir = Environment.getDataDirectory().getAbsoluteFile();
        }

        File audioFolder = new File(dir.getAbsolutePath() + "/" + audioDirectory);
        // The result of mkdirs is ignored: an existing folder is fine, and a failed create
        // surfaces when createTempFile throws.
        audioFolder.mkdirs();

        return audioFolder;
    }

    /**
     * Creates new unique audio file name
     *
     * @param audioDirectory Audio directory (sub folder)
     * @param filePrefix prefix of file name
     * @return Audio file reference
     */
    public static File createAudioFileName(String audioDirectory, String filePrefix) {
        // Date is formatted with the default locale; with prefix "voice" the name starts
        // "voice_yyyyMMdd_HHmmss".
        String fileNamePrefix = new SimpleDateFormat(DateFormat).format(new Date());
        if (filePrefix != null && !filePrefix.isEmpty()) {
            fileNamePrefix = filePrefix + "_" + fileNamePrefix;
        }

        File file;
        File audioFolder = getAudioDir(audioDirectory);
        if (audioFolder != null) {
            try {
                // createTempFile adds random digits between prefix and suffix, so two calls in the
                // same second still get distinct files. The file is created empty.
                file = File.createTempFile(fileNamePrefix, FileExtension, audioFolder);

                Log.d(TAG, "use audio file: " + file.getAbsolutePath());
            } catch (Exception ex) {
                // Any failure gives null instead of an exception, so callers must check the
                // result.
                Log.i(TAG, "cannot create temp file in: " + audioFolder + "/" + fileNamePrefix);
                file = null;
            }
        } else {
            file = null;
        }
        return file;
    }

    /**
     * Format time string
     *
     * @param milliseconds milli second time
     * @return formatted string of playing time
     */
    public static String getFormattedTime(long milliseconds) {
        // Negative input, such as the -1 from getPlayingTime while idle, shows as "00 Sek".
        if (milliseconds < 0) {
            return "00 Sek";
        }
        // Truncates to whole seconds and splits out no minutes: 1999 ms gives "01 Sek" and 65000
        // ms gives "65 Sek".
        return String.format("%02d Sek", TimeUnit.MILLISECONDS.toSeconds(milliseconds));
    }
    //endregion

    // region MediaRecorder.OnErrorListener
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // A recorder error ends the recording like a user stop: the recorder is released and
        // listeners are notified.
        stopRecording();
    }

    // endregion

    // region Properties

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public AudioState getAudioState() {
        return mAudioState;
    }
    // endregion

    // region AudioRecordListener
    public void addListener(AudioRecordListener audioRecordListener) {
        // Null listeners are dropped so the notify loops never hit null. Adding the same listener
        // twice makes it fire twice.
        if (audioRecordListener != null) {
            listeners.add(audioRecordListener);
        }
    }

    public void removeListener(AudioRecordListener audioRecordListener) {
        listeners.remove(audioRecordListener);
    }

    // endregion

    // region Player
    public void startPlaying() {

        // Without a file name nothing is played and no state changes.
        if (StringUtils.isEmpty(mFileName)) {
            return;
        }

        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            mPlayer.release();
            mPlayer = null;
            return;
        }

        mPlayer.setOnCompletionListener(this);

        mPlayer.start();
        playerStartTime = System.currentTimeMillis();
        mAudioState = AudioState.Playing;

        for (AudioRecordListener recordListener : listeners) {
            recordListener.onPlayerStarted();
        }
    }

    /**
     * abort/stop playing audio; GUI stop button
     */
    public void stopPlaying() {
        if (mPlayer != null) {
            // mPlayer is cleared after release, so a second stop does nothing.
            mPlayer.release();
            mPlayer = null;
            playerStopped();
        }
    }

    /**
     * when play time end and playing was stopped
     */
    private void playerStopped() {
        // Reached from stopPlaying and from onCompletion, so listeners get onPlayerStopped in both
        // cases.
        playerStartTime = -1;

        mAudioState = AudioState.None;

        for (AudioRecordListener recordListener : listeners) {
            recordListener.onPlayerStopped();
        }
    }

    public long getPlayingTime() {
        if (playerStartTime == -1) {
            return -1;
        } else {
            return System.currentTimeMillis() - playerStartTime;
        }
    }

    // endregion

    // region Recorder

    /**
     * start recording
     */
    public void startRecording() {
        // The lock keeps startRecording, stopRecording and the recorder error callback from
        // creating and releasing mRecorder at the same time.
        synchronized (synchronizedRecord) {
            Log.d(TAG, "startRecording() - start");
            if (StringUtils.isEmpty(mFileName)) {
                Log.d(TAG, "filename no set");
                return;
            }

            // MediaRecorder requires this order: audio source, then output format, then encoder
            // and its settings, then output file, then prepare and start.
            mRecorder = new MediaRecorder();
            mRecorder.setOnErrorListener(this);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 96 * 1000 = 96000 bits per second.
            mRecorder.setAudioEncodingBitRate(96 * 1000); // 96 kbps
            mRecorder.setAudioSamplingRate(44100); // hz

            mRecorder.setOutputFile(mFileName);

            try {
                mRecorder.prepare();
                mRecorder.start();
                // State and start time change only after prepare and start return, so a failed
                // prepare leaves the state unchanged.
                recoderStartTime = System.currentTimeMillis();
                mAudioState = AudioState.Recording;

                for (AudioRecordListener recordListener : listeners) {
                    recordListener.onRecorderStarted();
                }

            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
                mRecorder.release();
                mRecorder = null;
            }
            Log.d(TAG, "startRecording() - end");
        }
    }

    /**
     * stop recording
     *
     * @return record time in millisecond
     */
    public long stopRecording() {
        synchronized (synchronizedRecord) {
            Log.d(TAG, "stopRecording() - start");
            // Returns 0 rather than the last duration when there is no recorder, e.g. on a second
            // stop call.
            if (mRecorder == null) {
                Log.d(TAG, "recorder is not instantiated");
                return 0; // 0 for zero duration when no file created.
                 } else {
                try {
                    // stop() throws a RuntimeException when called too soon after start. It is
                    // caught so that release and the listener notification still run.
                    mRecorder.stop();
                } catch (Exception e) {
                    Log.d(TAG, "mRecorder.stop() - error");
                    e.printStackTrace();
                }
                // The time is taken before release so that release time is not counted in the
                // duration.
                long stopTime = System.currentTimeMillis();
                mRecorder.release();
                mRecorder = null;
                mAudioState = AudioState.None;

                // Wall-clock ms between the start and stop calls: start at 1000 and stop at 4500
                // gives 3500.
                duration = stopTime - recoderStartTime;
                recoderStartTime = -1;

                for (AudioRecordListener recordListener : listeners) {
                    recordListener.onRecorderStopped(duration);
                }
            }

            Log.d(TAG, "stopRecording() - end");
            return duration;
        }
    }

    public long getRecordingTime() {
        if (recoderStartTime == -1) {
            return -1;
        } else {
            return System.currentTimeMillis() - recoderStartTime;
        }
    }

    /**
     * Duration of the last recording, set by stopRecording.
     *
     * @return Duration in miliseconds, -1 if nothing was recorded.
     */
    public long getAudioDuration() {
        return this.duration;
    }

    /**
     * Reset filename and delete file
     *
     * @return true when file deletion was successfully
     */
    public boolean deleteFile() {
        // Only runs when idle, so a file being recorded or played is never deleted here.
        if (mAudioState == AudioState.None && StringUtils.isNotEmpty(mFileName)) {
            boolean result = new File(mFileName).delete();
            if (result) {
                // The name is cleared only on success, so a failed delete can be retried. Since
                // the field is static, it is cleared for all instances.
                mFileName = null;
            }
            return result;
        } else {
            return false;
        }
    }

    // endregion

    // region MediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback that ends by itself resets state and notifies listeners the same way as a stop.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        playerStopped();
    }
    // endregion

    /**
     * @return file size in byte
     */
    public long getFileSize() {
        // Returns -1 while recording or playing; File.length gives 0 for a missing file.
        if (mAudioState == AudioState.None && StringUtils.isNotEmpty(mFileName)) {
            return new File(mFileName).length();
        } else {
            return -1;
        }
    }

}
