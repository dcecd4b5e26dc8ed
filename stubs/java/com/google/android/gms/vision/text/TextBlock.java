// Stand-in for Google Mobile Vision's com.google.android.gms.vision.text.TextBlock
// (play-services-vision is not served): a recognised block of text and its box in frame
// coordinates. Built by whoever supplies detections to the stand-in TextRecognizer.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public class TextBlock {
    private final String value;
    private final Rect boundingBox;

    public TextBlock(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = new Rect(boundingBox);
    }

    public String getValue() {
        return value;
    }

    public Rect getBoundingBox() {
        return new Rect(boundingBox);
    }
}
