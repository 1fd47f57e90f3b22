package de.pelrivo.webapp.library.start;

import android.net.Uri;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's camera device for the start, at CameraX's edge, where Robolectric has no camera that CameraX can open: once
 * the device has a camera ({@link #present}), the camera provider binds the use cases to a back or front camera, and an
 * image capture of a bound camera writes the picture it sees (a small grey JPEG) to the requested file and reports it saved.
 */
public class CameraHostShadows {
    /** Whether the device has a camera (the start's "!camera"). */
    public static boolean present;
    /** The lens of the bound camera ("back", "front"), null while none is bound. */
    public static String boundLens;
    private static final List<UseCase> BOUND = new ArrayList<>();

    private CameraHostShadows() {
    }

    @Implements(ProcessCameraProvider.class)
    public static class ShadowProcessCameraProvider {
        private static ProcessCameraProvider instance;

        @Implementation
        public static ListenableFuture<ProcessCameraProvider> getInstance(android.content.Context context) {
            if (instance == null) instance = Shadow.newInstanceOf(ProcessCameraProvider.class);
            return Futures.immediateFuture(instance);
        }

        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            if (!present) throw new IllegalArgumentException("No available camera can be found");
            Integer lens = selector.getLensFacing();
            boundLens = lens != null && lens == CameraSelector.LENS_FACING_FRONT ? "front" : "back";
            BOUND.addAll(Arrays.asList(useCases));
            CameraInfo info = (CameraInfo) Proxy.newProxyInstance(CameraInfo.class.getClassLoader(), new Class<?>[] {CameraInfo.class}, (proxy, method, args) -> null);
            return (Camera) Proxy.newProxyInstance(Camera.class.getClassLoader(), new Class<?>[] {Camera.class},
                    (proxy, method, args) -> method.getName().equals("getCameraInfo") ? info : null);
        }

        @Implementation
        protected void unbindAll() {
            BOUND.clear();
            boundLens = null;
        }
    }

    @Implements(ImageCapture.class)
    public static class ShadowImageCapture {
        @org.robolectric.annotation.RealObject
        private ImageCapture realCapture;

        @Implementation
        protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor, ImageCapture.OnImageSavedCallback callback) {
            if (!BOUND.contains(realCapture)) {
                executor.execute(() -> callback.onError(new ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null)));
                return;
            }
            File file = options.getFile();
            try {
                ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY), "jpg", file);
                executor.execute(() -> callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(file))));
            } catch (IOException e) {
                executor.execute(() -> callback.onError(new ImageCaptureException(ImageCapture.ERROR_FILE_IO, e.getMessage(), e)));
            }
        }
    }
}
