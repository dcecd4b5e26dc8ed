// Stand-in for Google Mobile Vision's com.google.android.gms.vision.text.TextRecognizer
// (play-services-vision is not served). It recognises no text: each frame yields the blocks that
// were handed to it with supply() since the previous frame, and nothing otherwise.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.List;

public class TextRecognizer extends Detector<TextBlock> {
    private final List<TextBlock> pending = new ArrayList<TextBlock>();

    private TextRecognizer() {
    }

    /** Stand-in only: blocks the next detect() call reports. */
    public void supply(TextBlock... blocks) {
        synchronized (pending) {
            for (TextBlock block : blocks) {
                pending.add(block);
            }
        }
    }

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("No frame supplied.");
        }
        SparseArray<TextBlock> result = new SparseArray<TextBlock>();
        synchronized (pending) {
            for (int i = 0; i < pending.size(); i++) {
                result.append(i, pending.get(i));
            }
            pending.clear();
        }
        return result;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
