package com.fenlerel.msdict.ocr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.text.TextBlock;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;

/**
 * Graphic instance for rendering a TextBlock's bounding box within an associated graphic
 * overlay view.
 */
public class WordGraphic extends GraphicOverlay.Graphic {
    /**
     * Paints are shared by all instances and created by the first constructor call.
     */
    private static Paint strokePaint;
    private static Paint textPaint;

    private final TextBlock textBlock;

    WordGraphic(GraphicOverlay overlay, TextBlock textBlock) {
        super(overlay);

        this.textBlock = textBlock;

        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            // The width is in pixels, so the line does not scale with screen density.
            strokePaint.setStrokeWidth(4.0f);
        }

        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(54.0f);
        }
        // Redraw the overlay, as this graphic has been added.
        postInvalidate();
    }

    public TextBlock getTextBlock() {
        return textBlock;
    }

    /**
     * Draws the bounding box of the text block on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        // A graphic without a block draws nothing.
        if (textBlock == null) {
            return;
        }

        // Draws the bounding box around the TextBlock.
        RectF rect = new RectF(textBlock.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, strokePaint);
    }
}
