package com.fenlerel.msdict.viewer.paging;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An {@link Animation} that rotates the view on the Y axis between two
 * specified angles.
 */
public class FlipAnimation extends Animation {

    private final float startDegrees;
    private final float endDegrees;
    private final float centerX;
    private final float centerY;
    private Camera camera;

    /**
     * Creates a new 3D rotation on the Y axis. The rotation is defined by its
     * start angle and its end angle. Both angles are in degrees. The rotation
     * is performed around a center point on the 2D space, defined by a pair of
     * X and Y coordinates, called centerX and centerY.
     * 
     * @param fromDegrees
     *            the start angle of the 3D rotation
     * @param toDegrees
     *            the end angle of the 3D rotation
     * @param centerX
     *            the X center of the 3D rotation
     * @param centerY
     *            the Y center of the 3D rotation
     */
    public FlipAnimation(float fromDegrees, float toDegrees,
            float centerX, float centerY) {
        this.startDegrees = fromDegrees;
        this.endDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
            int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The camera is created here rather than in the constructor, so applyTransformation relies
        // on initialize having run first.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = startDegrees;
        // Linear interpolation between the two angles. For example, from 0 to 180 at
        // interpolatedTime 0.5 gives 90.
        float degrees = fromDegrees + ((endDegrees - fromDegrees) * interpolatedTime);

        final float centerX = this.centerX;
        final float centerY = this.centerY;
        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        // save/restore keeps the rotation from piling up across frames, so each frame rotates from
        // the untransformed camera.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        
        // Move the pivot to the origin before the rotation and back after it, so the view turns
        // around (centerX, centerY) instead of its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
