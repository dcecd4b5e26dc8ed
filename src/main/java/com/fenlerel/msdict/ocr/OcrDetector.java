package com.fenlerel.msdict.ocr;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;

/**
 * Text detector fed by the camera source. Frames reach the recognizer only between start and
 * release; before start they are dropped.
 */
public abstract class OcrDetector {
    private volatile boolean started;

    public abstract void setProcessor(Detector.Processor<TextBlock> processor);

    /**
     * Checks that the recognizer can work on this device and tells the user when it cannot.
     */
    public abstract void attach(Context context);

    protected abstract void detect(Frame frame);

    protected abstract void releaseDetector();

    public void start(Context context) {
        started = true;
    }

    /**
     * Called by the camera source on its processing thread for each preview frame.
     */
    public void receiveFrame(Frame frame) {
        if (started) {
            detect(frame);
        }
    }

    public void release() {
        started = false;
        releaseDetector();
    }
}
