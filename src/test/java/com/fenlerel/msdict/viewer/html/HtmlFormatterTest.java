package com.fenlerel.msdict.viewer.html;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlFormatterTest {

    /**
     * Returns the text a span covers, from its start to its end.
     */
    private static String spanned(Spannable s, Object span) {
        return s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString();
    }

    @Test
    public void tagsBecomeSpansAndSpecialCharsGetTheSymbolTypeface() {
        Spannable s = HtmlFormatter.formatHtml("H<sub>2</sub>O <b>bold</b> <i>it</i> x<sup>2</sup> \u0283", Typeface.SERIF);
        assertEquals("H2O bold it x2 \u0283", s.toString());
        StyleSpan[] styles = s.getSpans(0, s.length(), StyleSpan.class);
        // Bold and italic each give one StyleSpan; the loop accepts them in either order by
        // checking each span's style.
        assertEquals(2, styles.length);
        for (StyleSpan span : styles)
            assertEquals(span.getStyle() == Typeface.BOLD ? "bold" : "it", spanned(s, span));
        assertEquals("2", spanned(s, s.getSpans(0, s.length(), SubscriptSpan.class)[0]));
        // In the plain text "H2O bold it x2 ..." the superscript 2 is at index 13: "H2O " takes 0
        // to 3, "bold " 4 to 8, "it " 9 to 11, and x is 12.
        assertEquals(13, s.getSpanStart(s.getSpans(0, s.length(), SuperscriptSpan.class)[0]));
        TypefaceSpan[] faces = s.getSpans(0, s.length(), TypefaceSpan.class);
        assertEquals(1, faces.length);
        assertEquals("\u0283", spanned(s, faces[0]));
        assertEquals(Typeface.SERIF, faces[0].getTypeface());
    }
}
