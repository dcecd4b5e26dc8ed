/*
 * Checks that the OCR detector ignores a frame it receives before it is started. A text block is
 * queued on its recognizer and a frame is delivered, yet no word reaches the listener and no
 * graphic reaches the overlay.
 */
package com.fenlerel.msdict.ocr;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import org.robolectric.RuntimeEnvironment;

import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextOcrDetectorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> words = new ArrayList<String>();
    private GraphicOverlay<WordGraphic> overlay;
    private TextOcrDetector detector;

    /** A detector (not started) whose processor puts the blocks on a 1000x400 overlay and reports their words. */
    @Before
    public void setUp() {
        overlay = new GraphicOverlay<WordGraphic>(context, null);
        overlay.layout(0, 0, 1000, 400);
        detector = new TextOcrDetector(context);
        // words::add collects each reported word, so an empty list after a frame means the
        // processor never reported anything.
        detector.setProcessor(new TextBlockProcessor(overlay, words::add));
    }

    private static Frame frame() {
        // The NV21 buffer holds a full 100x40 luma plane plus a half-size chroma plane: 100*40*3/2
        // = 6000 bytes.
        return new Frame.Builder()
                .setImageData(ByteBuffer.allocate(100 * 40 * 3 / 2), 100, 40, ImageFormat.NV21)
                .build();
    }

    @Test
    public void framesBeforeStartAreDropped() {
        detector.getRecognizer().supply(new TextBlock("early", new Rect(10, 10, 300, 60)));
        detector.receiveFrame(frame());

        assertTrue(words.isEmpty());
        assertTrue(overlay.getGraphics().isEmpty());
    }
}
