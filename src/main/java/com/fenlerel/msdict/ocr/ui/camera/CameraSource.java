/*
 * Drives the camera for the text scanner and feeds its preview into an OcrDetector. A Builder
 * fixes facing, wanted size, proportion and modes; start opens the camera, applies preview size,
 * rotation and modes, and starts a thread running FrameProcessingRunnable; stop ends that thread
 * before closing the camera, and release also frees the detector. The camera's preview callback
 * and the processing thread share one pending frame under the runnable's lock, and the camera
 * fills only buffers handed back to it, four in rotation. cameraLock orders start, stop, release
 * and the mode and zoom changes against each other.
 */
package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Frame;
import com.fenlerel.msdict.ocr.OcrDetector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera (android.hardware.Camera) and hands its preview frames to a detector on a
 * processing thread. Only the newest frame is kept; frames that arrive while the detector is busy
 * are dropped.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = "CameraSource";

    private final Context context;
    /**
     * Guards camera and processingThread; each method that opens, closes or changes the camera
     * takes it, and because Java locks are reentrant release can call stop while holding it.
     */
    private final Object cameraLock = new Object();
    private Camera camera;

    private int facing = CAMERA_FACING_BACK;
    /**
     * Quarter turns the frames are rotated by, set in setRotation and stamped on each Frame; 0
     * until a camera is opened.
     */
    private int rotation;
    /**
     * Size actually in use, read by getPreviewSize, the buffer size and each Frame; null before
     * the first start.
     */
    private Size previewSize;

    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    /**
     * 0, the default, means the proportion of requestedWidth to requestedHeight.
     */
    private float requestedRatio;
    /**
     * Requested modes until a camera is opened; after applyModes they hold the modes the camera
     * reports as set.
     */
    private String focusMode;
    private String flashMode;

    private OcrDetector detector;
    private Thread processingThread;
    /**
     * One runnable for the source's whole life; each start gives it a new thread.
     */
    private final FrameProcessingRunnable frameProcessor = new FrameProcessingRunnable();

    public static class Builder {
        private final CameraSource source;

        /**
         * The detector is required because the processing thread hands every frame to it and
         * release frees it.
         */
        public Builder(Context context, OcrDetector detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            source = new CameraSource(context);
            source.detector = detector;
        }

        public Builder setFacing(int facing) {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            source.facing = facing;
            return this;
        }

        /**
         * Only a wish: selectPreviewSize picks the nearest size the camera supports.
         */
        public Builder setPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        /**
         * Wanted width to height proportion of the camera images; 0 takes the one of the preview
         * size.
         */
        public Builder setRatio(float ratio) {
            source.requestedRatio = ratio;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        /**
         * Returns the one instance the builder has been filling; setters called after build still
         * change it.
         */
        public CameraSource build() {
            return source;
        }
    }

    private CameraSource(Context context) {
        this.context = context;
    }

    /**
     * Opens the camera and starts the preview on the given surface, and the frame processing.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        // A second start while the camera is open does nothing, even with another surface.
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            camera = createCamera();
            camera.setPreviewDisplay(holder);
            camera.startPreview();

            // stop leaves the runnable inactive, so it is made active again before the thread
            // starts; otherwise run would return at once.
            processingThread = new Thread(frameProcessor, "OcrFrames");
            frameProcessor.setActive(true);
            processingThread.start();
        }
        return this;
    }

    /**
     * Stops the preview and the frame processing and closes the camera; start may be called
     * again afterwards.
     */
    public void stop() {
        synchronized (cameraLock) {
            // Deactivating first wakes run and makes it return, so the join below ends; any frame
            // still pending is dropped.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on stop.");
                }
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                // The callback is removed so no frame of this camera reaches the runnable after it
                // is released.
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        synchronized (cameraLock) {
            stop();
            // The detector is released last, once no processing thread can still be passing it a
            // frame.
            detector.release();
        }
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * Takes effect at once when the camera is open; otherwise it is applied at the next start.
     */
    public void setFocusMode(String mode) {
        synchronized (cameraLock) {
            focusMode = mode;
            applyModes();
        }
    }

    public void setFlashMode(String mode) {
        synchronized (cameraLock) {
            flashMode = mode;
            applyModes();
        }
    }

    /** Sets the requested focus and flash modes on the open camera. Called with cameraLock held. */
    private void applyModes() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            applyModes(parameters);
            camera.setParameters(parameters);
        }
    }

    /**
     * Puts the requested focus and flash modes that the device supports into parameters; the
     * fields then hold the modes in effect.
     */
    private void applyModes(Camera.Parameters parameters) {
        if (isSupported(focusMode, parameters.getSupportedFocusModes(), "focus")) {
            parameters.setFocusMode(focusMode);
        }
        // Read back even when the request was refused, so the field names the mode in use rather
        // than the one asked for.
        focusMode = parameters.getFocusMode();
        if (isSupported(flashMode, parameters.getSupportedFlashModes(), "flash")) {
            parameters.setFlashMode(flashMode);
        }
        flashMode = parameters.getFlashMode();
    }

    private static boolean isSupported(String mode, List<String> modes, String kind) {
        // No requested mode keeps the camera's default and logs nothing.
        if (mode == null) {
            return false;
        }
        if (modes != null && modes.contains(mode)) {
            return true;
        }
        Log.i(TAG, "Camera " + kind + " mode " + mode + " is not supported on this device.");
        return false;
    }

    /**
     * Multiplies the current zoom by scale (above 1 zooms in) and returns the zoom index set.
     */
    public int zoom(float scale) {
        // Zoom is handled one above its index. With maxZoom 30 and index 9, current is 10: scale
        // 1.5 gives round(10 + 1.5 * 3) = 15, so index 14; scale 0.5 gives round(5) = 5, so index
        // 4; scale 1 keeps index 9. Results are clamped to 0..maxZoom, and 0 is returned without a
        // camera or zoom support.
        synchronized (cameraLock) {
            if (camera == null) {
                return 0;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return 0;
            }
            int maxZoom = parameters.getMaxZoom();
            int current = parameters.getZoom() + 1;
            int newZoom = scale > 1 ? Math.round(current + scale * (maxZoom / 10f))
                    : Math.round(current * scale);
            newZoom = Math.max(0, Math.min(maxZoom, newZoom - 1));
            parameters.setZoom(newZoom);
            camera.setParameters(parameters);
            return newZoom;
        }
    }

    private Camera createCamera() throws IOException {
        // -1 means no camera of that facing, which start reports as IOException before anything is
        // opened.
        int cameraId = getIdForFacing(facing);
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera = Camera.open(cameraId);
        if (camera == null) {
            throw new IOException("Could not open camera " + cameraId);
        }

        Camera.Parameters parameters = camera.getParameters();
        // A null choice keeps the camera's current preview size, which is still recorded so frames
        // and buffers match it.
        Camera.Size size = selectPreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            previewSize = new Size(size.width, size.height);
            parameters.setPreviewSize(size.width, size.height);
        } else {
            Camera.Size current = parameters.getPreviewSize();
            previewSize = new Size(current.width, current.height);
        }
        // NV21 is the format each Frame is given below, and the buffer size depends on it.
        parameters.setPreviewFormat(ImageFormat.NV21);
        setRotation(camera, parameters, cameraId);

        // The modes go into the same parameters, so one setParameters applies size, format,
        // rotation and modes together.
        applyModes(parameters);

        camera.setParameters(parameters);

        // With buffered callbacks the camera delivers only into buffers added with
        // addCallbackBuffer; a frame's buffer comes back either when the runnable drops it for a
        // newer one or after the detector has used it.
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                frameProcessor.setNextFrame(data, camera);
            }
        });
        // NV21 uses 12 bits per pixel: 1024 by 768 gives 786432 * 12 / 8 + 1 = 1179649 bytes.
        int bufferSize = previewSize.getWidth() * previewSize.getHeight()
                * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        // Several buffers let the camera keep filling while one frame waits as pending and another
        // is with the detector.
        for (int i = 0; i < 4; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        return camera;
    }

    /**
     * Returns the first camera with the requested facing, or -1.
     */
    private static int getIdForFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the supported size whose proportion is nearest the wanted one, and of those the one
     * whose width is nearest the wanted width.
     */
    private Camera.Size selectPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // With the default 1024 by 768 the target proportion is about 1.333.
        float ratio = requestedRatio > 0 ? requestedRatio : (float) requestedWidth / requestedHeight;
        Camera.Size best = null;
        float bestRatioDiff = Float.MAX_VALUE;
        int bestWidthDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float ratioDiff = Math.abs((float) size.width / size.height - ratio);
            int widthDiff = Math.abs(size.width - requestedWidth);
            // Proportions within 0.01 of the best count as equal and are ranked by width. With
            // target 1.333 and width 1024, from 1280x720, 1024x768 and 640x480: 1280x720 is 0.444
            // off, the other two match, and 1024x768 wins with a width difference of 0 against
            // 384.
            if (ratioDiff < bestRatioDiff - 0.01f
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01f && widthDiff < bestWidthDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestWidthDiff = widthDiff;
            }
        }
        return best;
    }

    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        // Combines the display's turn with the sensor's mounting angle. A back camera mounted at
        // 90 with the display turned 90 gives (90 - 90 + 360) % 360 = 0. A front camera mounted at
        // 270 with the display at 0 gives angle 270, and its preview is shown at (360 - 270) % 360
        // = 90.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int angle;
        int displayAngle;
        if (info.facing == CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Frame rotation in quarter turns.
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        // The picture rotation parameter gets the same angle, while the preview uses displayAngle.
        parameters.setRotation(angle);
    }

    /**
     * Hands the newest preview frame to the detector, one at a time, and gives the camera its
     * buffer back once the detector is done with it.
     */
    private class FrameProcessingRunnable implements Runnable {
        /**
         * Guards active and the pending frame; the camera callback and the processing thread meet
         * only here.
         */
        private final Object lock = new Object();
        private boolean active = true;
        private byte[] pendingData;
        private Camera pendingCamera;
        /**
         * Ids count frames handed to the detector, not frames the camera produced, and they go on
         * across stop and start.
         */
        private int frameId;
        /**
         * Fixed when the CameraSource is built, so timestamps count from then rather than from
         * each start.
         */
        private final long startTime = android.os.SystemClock.elapsedRealtime();

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                if (!active) {
                    // A frame of a camera that is being closed is never processed.
                    pendingData = null;
                    pendingCamera = null;
                }
                lock.notifyAll();
            }
        }

        void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // Runs on the camera's callback thread.
                if (pendingData != null && pendingCamera != null) {
                    // The older frame is dropped; its buffer goes back to the camera.
                    pendingCamera.addCallbackBuffer(pendingData);
                }
                pendingData = data;
                pendingCamera = camera;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Camera source;
                Frame frame;
                synchronized (lock) {
                    // Waits until a frame arrives or setActive(false) wakes it; an interrupt ends
                    // the thread.
                    while (active && pendingData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // Checked after the wait, so stop ends the thread even if a frame has just
                    // come in.
                    if (!active) {
                        return;
                    }
                    data = pendingData;
                    source = pendingCamera;
                    pendingData = null;
                    pendingCamera = null;
                    // Built under the lock; ByteBuffer.wrap does not copy, so the buffer must stay
                    // away from the camera until the detector returns.
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(),
                                    previewSize.getHeight(), ImageFormat.NV21)
                            .setId(frameId++)
                            .setTimestampMillis(android.os.SystemClock.elapsedRealtime() - startTime)
                            .setRotation(rotation)
                            .build();
                }
                try {
                    // The detector runs outside the lock, so the camera can leave newer frames
                    // meanwhile, of which only the newest is kept.
                    detector.receiveFrame(frame);
                } catch (Throwable t) {
                    // Any failure is logged and the loop goes on, so one bad frame does not stop
                    // scanning.
                    Log.e(TAG, "Exception thrown from receiver.", t);
                } finally {
                    if (source != null) {
                        // Giving the buffer back here, after the detector, keeps the four buffers
                        // circulating.
                        source.addCallbackBuffer(data);
                    }
                }
            }
        }
    }
}
