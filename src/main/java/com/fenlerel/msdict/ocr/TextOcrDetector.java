/*
 * Connects the abstract OcrDetector to the Mobile Vision TextRecognizer: frames the base class
 * lets through go straight to the recognizer, its results go to the processor set on it, and
 * release frees it. attach only reports a recognizer that cannot work yet; it neither waits nor
 * blocks later calls.
 */
package com.fenlerel.msdict.ocr;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

/**
 * OcrDetector over the Mobile Vision text recognizer.
 */
public class TextOcrDetector extends OcrDetector {
    private static final String TAG = "TextOcrDetector";

    private final TextRecognizer recognizer;

    public TextOcrDetector(Context context) {
        // Built once per instance; after release this instance's recognizer is not rebuilt.
        recognizer = new TextRecognizer.Builder(context).build();
    }

    public TextRecognizer getRecognizer() {
        return recognizer;
    }

    @Override
    public void setProcessor(Detector.Processor<TextBlock> processor) {
        recognizer.setProcessor(processor);
    }

    @Override
    public void attach(Context context) {
        if (!recognizer.isOperational()) {
            // The recognizer's files may still be downloading; low storage keeps them from coming.
            Log.w(TAG, "Detector dependencies are not yet available.");
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering with a null receiver only returns the current sticky storage-low
            // broadcast, so a non-null result means storage is low right now.
            boolean hasLowStorage = context.registerReceiver(null, lowStorageFilter) != null;
            if (hasLowStorage) {
                Toast.makeText(context, "Low storage", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Low storage");
            }
        }
    }

    @Override
    protected void detect(Frame frame) {
        recognizer.receiveFrame(frame);
    }

    @Override
    protected void releaseDetector() {
        recognizer.release();
    }
}
