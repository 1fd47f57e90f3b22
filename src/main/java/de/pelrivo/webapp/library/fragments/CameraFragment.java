/*
 * Shows a live CameraX preview with pinch zoom, tap-to-focus and double-tap zoom, saves a captured
 * photo, and hands it to CropImageUtil with the aspect ratio given to getInstance. onCreateView
 * keeps the container's context and builds the pinch detector. onViewCreated then reads the
 * arguments, selects the back lens, starts the camera and installs the touch and button listeners.
 * startCamera fills camera, cameraInfo and imageCapture only after the camera provider future
 * completes, so the listeners test these fields before using them. The switch button flips
 * lensFacing and rebinds through startCamera.
 */
package de.pelrivo.webapp.library.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.utils.CropImageUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraFragment extends Fragment implements ScaleGestureDetector.OnScaleGestureListener {
    private static final String TAG = CameraFragment.class.getSimpleName();
    /**
     * Shared instance handed out by getInstance; onDestroy clears it so the next call builds a new
     * fragment.
     */
    private static CameraFragment instance = null;
    /**
     * Context of the container view, set in onCreateView; the camera provider, main executors,
     * output folder and pinch detector all use it.
     */
    private Context activity;
    private ScaleGestureDetector scaleGestureDetector;

    //camera variables

    private PreviewView previewView;
    private Camera camera;
    private CameraInfo cameraInfo;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalysis;
    private ProcessCameraProvider cameraProvider;
    private Preview preview;

    /**
     * Lens currently requested; the switch button toggles it between back and front and rebuilds
     * cameraSelector to match.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;

    private CameraSelector cameraSelector;

    private ImageView takePhoto, switchCamera;

    /**
     * Read from the "aspectRatio" argument in onViewCreated and passed unchanged to the crop step.
     */
    private String aspectRatio;
    /**
     * Double-tap state: how many taps of the current pair have been counted, and the time in
     * milliseconds of the pair's first tap.
     */
    int clickCount = 0;
    long startTime;
    long duration;
    /**
     * Longest gap in milliseconds between two taps for them to count as a double tap.
     */
    public static final int MAX_DURATION = 500;

    /**
     * Calls share one instance until it is destroyed. Each call replaces its arguments, so onViewCreated reads the
     * aspect ratio from the most recent call.
     */
    public static CameraFragment getInstance(String aspectRatio) {
        if (instance == null) {
            instance = new CameraFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("aspectRatio", aspectRatio);
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Keeps the container's context for later camera and file calls, and creates the pinch
        // detector that reports to this fragment's onScale.
        activity = container.getContext();
        scaleGestureDetector = new ScaleGestureDetector(activity, this);
        return inflater.inflate(R.layout.camera_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        previewView = view.findViewById(R.id.viewFinder);
        takePhoto = view.findViewById(R.id.camera_capture_button);
        switchCamera = view.findViewById(R.id.camera_switch_button);

        // When no arguments are set, aspectRatio keeps whatever value the field already holds.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            aspectRatio = bundle.getString("aspectRatio");
        }

        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        // Binding completes later on the main thread, so the listeners installed next can fire
        // before camera and imageCapture exist.
        startCamera();
        setFocusEnable();
        enableButtonClick();
    }


    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderListenableFuture = ProcessCameraProvider.getInstance(activity);

        // Runs on the main thread once the provider is ready; each call builds new use cases, so a
        // lens switch replaces the earlier ones in the fields.
        cameraProviderListenableFuture.addListener(() -> {
            try {
                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build();

                imageAnalysis = new ImageAnalysis.Builder().build();

                cameraProvider = cameraProviderListenableFuture.get();

                preview = new Preview.Builder().build();
                // Unbinding first leaves only the use cases built here bound, which lets a lens
                // switch call this method again.
                cameraProvider.unbindAll();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                // Binding to the fragment's lifecycle lets CameraX open and close the camera as
                // the fragment starts and stops.
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis);
                cameraInfo = camera.getCameraInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(activity));
    }

    private void takeImage() {
        // The photo goes to the app's external Pictures folder under a millisecond timestamp name,
        // for example 1234_copy.jpg when the clock reads 1234.
        final File photoFile =
                new File(
                        activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        "" + System.currentTimeMillis() + "_copy.jpg");
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();

        // The callback runs on the main thread; on success it passes the saved file's Uri, the
        // host activity and aspectRatio to CropImageUtil, and on failure it only logs the error.
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(activity),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        Uri saveUri = Uri.fromFile(photoFile);
                        CropImageUtil.cropImageForCamera(saveUri, getActivity(), aspectRatio);
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException error) {
                        Log.d(TAG, "onError: " + error);
                    }
                });
    }

    private void enableButtonClick() {
        takePhoto.setOnClickListener(v -> {
            if (imageCapture != null) {
                takeImage();
            }
        });
        // Flips between back and front and rebuilds the selector, then startCamera unbinds the
        // current lens and binds the other.
        switchCamera.setOnClickListener(v -> {
            if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                lensFacing = CameraSelector.LENS_FACING_FRONT;
                cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                        .build();
            } else {
                lensFacing = CameraSelector.LENS_FACING_BACK;
                cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();
            }
            startCamera();
        });
    }

    private void setFocusEnable() {
        // Mutable holder captured by the touch lambda, so zoom state persists across taps on this
        // preview; true means the last double tap zoomed in.
        AtomicBoolean isZoomIn = new AtomicBoolean(false);
        previewView.setOnTouchListener((v, event) -> {
            // Every event reaches the pinch detector first, whatever the rest of the listener does
            // with it.
            scaleGestureDetector.onTouchEvent(event);
            // Consuming ACTION_DOWN makes the view deliver the later ACTION_UP of the same gesture
            // to this listener.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                SurfaceOrientedMeteringPointFactory meteringPointFactory = new SurfaceOrientedMeteringPointFactory(
                        previewView.getWidth(), previewView.getHeight());

                // The tap position in view pixels is mapped against the preview's current width
                // and height, and only autofocus is requested at that point.
                MeteringPoint meteringPoint = meteringPointFactory.createPoint(event.getX(), event.getY());

                FocusMeteringAction meteringAction = new FocusMeteringAction
                        .Builder(meteringPoint, FocusMeteringAction.FLAG_AF)
                        .build();

                // Each tap both refocuses and counts toward a double tap; before the camera is
                // bound, taps are not counted.
                if (camera != null) {
                    camera.getCameraControl().startFocusAndMetering(meteringAction);
                    setCameraDoubleTapZoom(isZoomIn);
                }
                return true;
            } else {
                return false;
            }
        });

    }

    /**
     * Toggles zoom when a second tap follows the first within MAX_DURATION. Example: taps at 1000
     * and 1300 ms leave a gap of 300, so zoom toggles and the count resets; taps at 1000 and 1800
     * ms leave 800, so the second tap becomes the first of a new pair.
     */
    private void setCameraDoubleTapZoom(AtomicBoolean isZoomIn) {
        clickCount++;
        if (clickCount == 1) {
            startTime = System.currentTimeMillis();
        } else if (clickCount == 2) {
            long duration = System.currentTimeMillis() - startTime;
            if (duration <= MAX_DURATION) {
                // Call Zoom In or Out
                if (cameraInfo.getZoomState().getValue() != null) {
                    if (!isZoomIn.get()) {
                        // Zooming in sets half the camera's maximum ratio, for example 4 when the
                        // maximum is 8; zooming out returns to 1.
                        camera.getCameraControl().setZoomRatio(cameraInfo.getZoomState().getValue().getMaxZoomRatio() / 2);
                        isZoomIn.set(true);
                    } else {
                        camera.getCameraControl().setZoomRatio(1f);
                        isZoomIn.set(false);
                    }
                }
                // The count resets even when no zoom state is available, so the next tap starts a
                // new pair.
                clickCount = 0;
            } else {
                clickCount = 1;
                startTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Scales the current zoom ratio by this step's factor, for example 2.0 times 1.1 gives 2.2;
     * before a camera is bound, the event is left unhandled.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (cameraInfo != null && cameraInfo.getZoomState().getValue() != null) {
            float currentZoomRatio = cameraInfo.getZoomState().getValue().getZoomRatio();
            float delta = detector.getScaleFactor();
            camera.getCameraControl().setZoomRatio(currentZoomRatio * delta);
            return true;
        }
        return false;
    }

    /**
     * Returning true lets the detector go on and send onScale events for this pinch.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    /**
     * Clears the shared instance only when it is this fragment, so a newer instance is left in
     * place.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
