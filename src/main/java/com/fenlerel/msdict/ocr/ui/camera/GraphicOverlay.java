package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * View drawn over the camera preview. Graphics give their positions in camera preview
 * coordinates; translateX/translateY scale them to this view (mirrored for the front camera).
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    private int previewWidth;
    private int previewHeight;
    private int facing = CameraSource.CAMERA_FACING_BACK;
    private final Set<T> graphics = new HashSet<T>();

    /**
     * Base class for an item drawn on the overlay.
     */
    public static abstract class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scaleX(float horizontal) {
            return horizontal * overlay.widthScaleFactor();
        }

        public float scaleY(float vertical) {
            return vertical * overlay.heightScaleFactor();
        }

        public float translateX(float x) {
            if (overlay.facing == CameraSource.CAMERA_FACING_FRONT) {
                return overlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        public float translateY(float y) {
            return scaleY(y);
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    // Until the camera size is known, coordinates are taken as they are.
    private float widthScaleFactor() {
        return previewWidth == 0 ? 1.0f : (float) getWidth() / (float) previewWidth;
    }

    private float heightScaleFactor() {
        return previewHeight == 0 ? 1.0f : (float) getHeight() / (float) previewHeight;
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public List<T> getGraphics() {
        synchronized (lock) {
            return new ArrayList<T>(graphics);
        }
    }

    /**
     * True when the rectangle, in this view's coordinates, lies wholly within the view.
     */
    public boolean isInside(Rect r) {
        return new Rect(0, 0, getWidth(), getHeight()).contains(r);
    }

    /**
     * Sets the size of the camera images and the camera's facing, which tell how coordinates are
     * scaled and mirrored.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
