package de.pelrivo.webapp.library.media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

import de.pelrivo.webapp.library.media.helper.AudioHelper;
import de.pelrivo.webapp.library.media.helper.AudioRecordHelper;
import de.pelrivo.webapp.library.media.helper.AudioRecordListener;
import de.pelrivo.webapp.library.media.helper.CameraImageHelper;
import de.pelrivo.webapp.library.media.helper.CameraVideoHelper;
import de.pelrivo.webapp.library.media.helper.ImageHelper;
import de.pelrivo.webapp.library.media.helper.MediaHelper;
import de.pelrivo.webapp.library.media.helper.VideoHelper;
import de.pelrivo.webapp.library.utils.PermissionHelper;

/**
 * Central helper class for starting Media functions like picking images from gallery, taking pictures/videos or
 * recording sound.
 */
public class MediaManager {
    /**
     * Single shared instance, created on the first call to getInstance and reused after that.
     */
    private static MediaManager instance;

    /**
     * Each helper field holds the helper of the most recent request of its kind. The matching
     * set...Data method forwards result intents to that helper, so starting a new request of the
     * same kind replaces the earlier one.
     */
    private MediaHelper mediaHelper;
    private ImageHelper imageHelper;
    private VideoHelper videoHelper;
    private CameraImageHelper cameraImageHelper;
    private CameraVideoHelper cameraVideoHelper;
    private AudioHelper audioHelper;
    private AudioRecordHelper audioRecordHelper;

    /**
     * Preference key under which the callbacks store the path or URI of the most recently chosen
     * or captured media item.
     */
    public static final String PREF_KEY_LAST_USED_MEDIA_FILE = "pref_last_used_media";

    /**
     * Private constructor
     */
    private MediaManager() {}

    /**
     * Get instance of MediaManager
     *
     * @return MediaManager object instance
     */
    public static MediaManager getInstance() {
        // Only the first call creates the object; every later call returns that same instance.
        if (instance == null) {
            instance = new MediaManager();
        }

        return instance;
    }

    /**
     * Request ID for selecting media (Image / Video) from the gallery.
     */
    public static final int REQUEST_CODE_SELECT_MEDIA = 10001;

    /**
     * Open the default device media/gallery.
     */
    public boolean openMediaGallery(Activity activity, MediaPickerCallback clickCallback) {
        // The gallery opens only when askAndRequestPermission returns true. On false no helper is
        // created, nothing is started and the caller gets false.
        if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_SELECT_MEDIA,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            mediaHelper = new MediaHelper(activity, clickCallback);
            mediaHelper.picMediaFromGallery();
            return true;
        }
        return false;
    }
    /**
     * Open the default device gallery to choose an image.
     */
    public boolean openMediaGalleryCameraX(Activity activity) {
        if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_SELECT_MEDIA,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // This helper is built without an activity or callback; the activity is passed to
            // chooseImageFromGallery instead.
            mediaHelper = new MediaHelper();
            mediaHelper.chooseImageFromGallery(activity);
            return true;
        }
        return false;
    }

    /**
     * Forwards a result intent to the last media helper. Returns false and drops the intent when
     * no media request has been started.
     */
    public boolean setMediaIntentData(Intent data) {
        if (mediaHelper != null) {
            mediaHelper.setIntentData(data);
            return true;
        }
        return false;
    }

    /**
     * Request ID for selecting image from the gallery.
     */
    public static final int REQUEST_CODE_SELECT_IMAGE = 10002;

    /**
     * Open the default image gallery in device.
     */
    public boolean openImageGallery(Activity activity, ImagePickerCallback clickCallback) {
        if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_SELECT_IMAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            imageHelper = new ImageHelper(activity, clickCallback);
            imageHelper.pickImageFromGallery();
            return true;
        }
        return false;
    }

    public boolean setImageIntentData(Intent data) {
        if (imageHelper != null) {
            imageHelper.setIntentData(data);
            return true;
        }
        return false;
    }

    /**
     * Request ID for selecting video from the gallery.
     */
    public static final int REQUEST_CODE_SELECT_VIDEO = 10003;

    /**
     * Open the default video gallery in device.
     */
    public boolean openVideoGallery(Activity activity, VideoPickerCallback clickCallback) {
        if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_SELECT_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            videoHelper = new VideoHelper(activity, clickCallback);
            videoHelper.pickVideoFromGallery();
            return true;
        }

        return false;
    }

    public boolean setVideoIntentData(Intent data) {
        if (videoHelper != null) {
            videoHelper.setIntentData(data);
            return true;
        }
        return false;
    }

    /**
     * Request ID for starting the camera in device.
     */
    public static final int REQUEST_CODE_TAKE_PICTURE = 10004;

    /**
     * Take picture using the device camera.
     */
    public boolean takePicture(Activity activity, ImagePickerCallback clickCallback) {
        // Only the storage permission is asked for here, while takePictureCamerax also asks for
        // CAMERA. Both use REQUEST_CODE_TAKE_PICTURE, so a permission result alone cannot tell the
        // two apart.
        if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_TAKE_PICTURE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            cameraImageHelper = new CameraImageHelper(activity, clickCallback);
            cameraImageHelper.takePicture();
            return true;
        }
    return false;
    }
/**
 * Take picture using the device camera (also requests the camera permission).
 */
    public boolean takePictureCamerax(Activity activity, ImagePickerCallback clickCallback) {
        if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_TAKE_PICTURE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA)){
            cameraImageHelper = new CameraImageHelper(activity, clickCallback);
            cameraImageHelper.takePicture();
            return true;
        }
        return false;
    }
    /**
     * Serves both takePicture and takePictureCamerax, since both store their helper in
     * cameraImageHelper.
     */
    public boolean setImageCameraData(Intent data) {
        if (cameraImageHelper != null) {
            cameraImageHelper.setIntentData(data);
            return true;
        }
        return false;
    }

    /**
     * Request ID for taking video with the device camera.
     */
    public static final int REQUEST_CODE_RECORD_VIDEO = 10005;

    /**
     * Record video using the device camera.
     */
    public boolean takeVideo(Activity activity, VideoPickerCallback clickCallback) {
        if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_RECORD_VIDEO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            // Replaces any earlier camera video helper before recording starts, so
            // setVideoCameraData reaches this request.
            initCameraVideoHelper(activity, clickCallback);
            cameraVideoHelper.recordVideo();
            return true;
        }
        return false;
    }

    public boolean setVideoCameraData(Intent data) {
        if (cameraVideoHelper != null) {
            cameraVideoHelper.setIntentData(data);
            return true;
        }
        return false;
    }

    /**
     * Request ID for recording audio.
     */
    public static final int REQUEST_CODE_RECORD_AUDIO = 10006;

    /**
     * Start a new audio recording.
     */
    public void startAudioRecording(String filePath, AudioRecordListener audioRecordListener) {
        // The recorder is created only once. On later calls it is reused with their filePath.
        if (audioRecordHelper == null) {
            audioRecordHelper = new AudioRecordHelper(filePath);
        } else {
            audioRecordHelper.setFileName(filePath);
        }
        // The listener is added on every call, before recording starts.
        audioRecordHelper.addListener(audioRecordListener);
        audioRecordHelper.startRecording();
    }

    /**
     * Stop audio recording.
     */
    public long stopAudioRecording(AudioRecordListener audioRecordListener) {
        // Without an earlier start, a recorder with no file path is created here so stopRecording
        // can still be called.
        if (audioRecordHelper == null) {
            audioRecordHelper = new AudioRecordHelper();
        }
        audioRecordHelper.addListener(audioRecordListener);
        return audioRecordHelper.stopRecording();
    }

    /**
     * Start playback of currently created audio recording.
     */
    public void startAudioRecordedPlayback(AudioRecordListener audioRecordListener) {
        // Without an earlier recorder, one with no file path is created here, which plays nothing.
        if (audioRecordHelper == null) {
            audioRecordHelper = new AudioRecordHelper();
        }
        audioRecordHelper.addListener(audioRecordListener);
        audioRecordHelper.startPlaying();
    }

    /**
     * Stop playback of currently created audio recording.
     */
    public void stopAudioRecordedPlayback(AudioRecordListener audioRecordListener) {
        if (audioRecordHelper == null) {
            audioRecordHelper = new AudioRecordHelper();
        }
        audioRecordHelper.addListener(audioRecordListener);
        audioRecordHelper.stopPlaying();
    }

    public String getAudioRecordingTestFileName(Context context) {
        return AudioRecordHelper.getTestAudioFileName(context);
    }

    /**
     * Request ID for selecting audio from the gallery.
     */
    public static final int REQUEST_CODE_SELECT_AUDIO = 10007;

    public long getAudioRecordingFileSize() {
        // If no recorder exists yet, one with no file path is created and its size is returned.
        if (audioRecordHelper == null) {
            audioRecordHelper = new AudioRecordHelper();
        }
        return audioRecordHelper.getFileSize();
    }

    /**
     * Returns null until takeVideo or initCameraVideoHelper has run.
     */
    public CameraVideoHelper getCameraVideoHelper() {
        return cameraVideoHelper;
    }

    /**
     * Always builds a new helper, dropping the previous one together with its callback.
     */
    public void initCameraVideoHelper(Activity activity, VideoPickerCallback clickCallback) {
        cameraVideoHelper = new CameraVideoHelper(activity, clickCallback);
    }

    /**
     * Request ID for uploading media.
     */
    public static final int REQUEST_CODE_UPLOAD_MEDIA = 10008;

    /**
     * Request codes run from 10001 to 10009, so result handlers can tell the request kinds apart.
     */
    public static final int REQUEST_CODE_SELECT_IMAGE_CAMERA_X = 10009;

}
