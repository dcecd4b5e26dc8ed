/*
 * Base for detection processors. It holds the overlay and the listener, splits recognized text
 * into candidate words and passes each one to the listener. Subclasses provide `toRect` to place a
 * graphic in view coordinates.
 */
package com.fenlerel.msdict.ocr;

import android.graphics.Rect;
import android.text.TextUtils;

import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextProcessor {
    public interface TextListener
    {
        void onTextDetected(String text);
    }

    GraphicOverlay<WordGraphic> overlay;
    private TextListener listener;

    TextProcessor(GraphicOverlay<WordGraphic> overlay, TextListener listener)
    {
        this.overlay = overlay;
        this.listener = listener;
    }

    protected abstract Rect toRect(WordGraphic word);

    /**
     * True if any digit occurs anywhere in `s`; the pattern is compiled again on every call.
     */
    private boolean containsDigit(String s) {
        boolean containsDigit = false;

        Pattern p = Pattern.compile("\\d");
        Matcher m = p.matcher(s);
        if (m.find()) {
            containsDigit = true;
        }

        return containsDigit;
    }

    /**
     * For example, "Hello, world_2 a b12" splits into "Hello", "", "world", "2", "a" and "b12".
     * Only "Hello" and "world" survive, because empty pieces, one-character pieces and pieces with
     * a digit are dropped. Null text gives an empty list.
     */
    ArrayList<String> splitWords(String text)
    {
        ArrayList<String> result = new ArrayList<String>();
        if (text != null)
        {
            // split on non-word characters and underscores
            String[] words = text.split("[\\W_]");
            for (String word : words)
            {
                if (!TextUtils.isEmpty(word) && word.length() >= 2 && !containsDigit(word))
                    result.add(word.trim());
            }
        }
        return result;
    }

    /**
     * Calls the listener synchronously once per word, in list order.
     */
    void dispatchWords(ArrayList<String> words)
    {
        if (words != null)
            for (String word : words)
                listener.onTextDetected(word);
    }

    public void release()
    {
        overlay.clear();
    }
}
