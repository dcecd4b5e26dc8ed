/*
 * Hosts one SurfaceView and starts a CameraSource on its holder only when two flags are both set:
 * startRequested, set by start(), and surfaceAvailable, set by the surface callback. Each of
 * start(), surfaceCreated and onLayout calls startIfReady, so whichever of them comes last starts
 * the camera. The callbacks go through startOrLog because they cannot throw. After a start, the
 * preview size and camera facing are passed to the GraphicOverlay so that its graphics scale to
 * this view.
 */
package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView. The camera starts once both a start request and the
 * surface are there, whichever comes last.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    /**
     * Cleared after a successful start, so later layouts and surface re-creations start nothing
     * until start() is called again.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.overlay = overlay;
        // A null source stops the current one, and the field then becomes null, so later start
        // attempts do nothing.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            // Nulled so that later calls to stop() and release() do nothing.
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                Size size = cameraSource.getPreviewSize();
                // For example, a 1280x720 preview gives min 720 and max 1280, so in portrait the
                // overlay is told 720 wide by 1280 tall.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                // In portrait the camera images are turned a quarter, so width and height swap.
                if (isPortraitMode()) {
                    overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                overlay.clear();
            }
            startRequested = false;
        }
    }

    private boolean isPortraitMode() {
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        return getContext().getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            startOrLog();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag is cleared; a later surfaceCreated can start the camera while a start
            // is still requested.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The surface fills the view; the camera image is scaled to it.
        for (int i = 0; i < getChildCount(); ++i) {
            // Each child is laid out at the view's own size, with positions relative to this view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
        // Every layout is a retry point, but it does nothing unless a start is pending and the
        // surface exists.
        startOrLog();
    }

    /** startIfReady for the callbacks, which can only log a failure. */
    private void startOrLog() {
        try {
            startIfReady();
        } catch (SecurityException se) {
            Log.e(TAG, "Do not have permission to start the camera", se);
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }
}
