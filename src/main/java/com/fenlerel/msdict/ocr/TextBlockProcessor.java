/*
 * Handles each batch of text blocks from the vision detector: it redraws the overlay with boxes
 * only for blocks that fall inside the overlay's region and forwards the words of those blocks to
 * the listener. Blocks outside the region are neither drawn nor reported.
 */
package com.fenlerel.msdict.ocr;

import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;

/**
 * A very simple Processor which gets detected TextBlocks and
 * adds them to the overlay as WordGraphics.
 */
public class TextBlockProcessor extends TextProcessor implements Detector.Processor<TextBlock> {

    TextBlockProcessor(GraphicOverlay<WordGraphic> overlay, TextListener listener)
    {
        super(overlay, listener);
    }

    /**
     * Maps the block's bounding box from camera coordinates to view coordinates with the same
     * `translateX`/`translateY` that `draw` uses, so `isInside` compares values in view space.
     */
    @Override
    protected Rect toRect(WordGraphic word){
        TextBlock text = word.getTextBlock();

        int left = (int)word.translateX(text.getBoundingBox().left);
        int top = (int)word.translateY(text.getBoundingBox().top);
        int right = (int)word.translateX(text.getBoundingBox().right);
        int bottom = (int)word.translateY(text.getBoundingBox().bottom);

        return new Rect(left, top, right, bottom);
    }

    /**
     * Called by the detector to deliver detection results.
     */
    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        // Clearing first keeps only the current batch on screen; otherwise boxes from earlier
        // frames would build up.
        overlay.clear();
        SparseArray<TextBlock> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); ++i) {
            TextBlock item = items.valueAt(i);
            WordGraphic graphic = new WordGraphic(overlay, item);
            Rect r = toRect(graphic);
            if (overlay.isInside(r)) {
                overlay.add(graphic);
                dispatchWords(splitWords(item.getValue()));
            }
        }
    }
}
