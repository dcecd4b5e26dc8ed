package com.fenlerel.msdict.viewer.html;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import com.fenlerel.debug.Assert;

import java.util.Arrays;

public class HtmlUtils {

	/**
	 * A non-surrogate char is returned as is. A surrogate is combined with the char after it, and
	 * it must not be the last char.
	 */
	static public int codePointAt(CharSequence s, int offset) {
		char c0 = s.charAt(offset);
		if (Character.isSurrogate(c0)) {
    		Assert.assertTrue(offset < s.length() - 1);
    		int n = (c0 & 0x3ff) << 10;
    		char c1 = s.charAt(offset + 1);
            Assert.assertTrue(Character.isLowSurrogate(c1));
    		n += (c1 & 0x3ff) + 0x10000;
			return n;
		} else {
			return (int) c0;
		}	
	}

	/**
	 * end arrives as a count from offset and becomes an absolute index. tags must be sorted.
	 * Returns the char index of the first match, or -1.
	 */
	static public int indexOfSpecial(
		CharSequence s, int offset, int end, int[] tags, boolean byValue
	) {
		end += offset;
    	while (offset < end) {
    		int value = HtmlUtils.codePointAt(s, offset);
    		boolean found = (Arrays.binarySearch(tags, value) >= 0);
    		// With byValue, values 768 to 879 never match, even when listed in tags.
    		if (byValue && value >= 768 && value <= 879) {
    			found = false;
    		}
    		if (found) {
    			return offset; 
    		} else {
    			// Values above 0xFFFF came from two chars, so both are skipped.
    			offset += (value > 0xFFFF ? 2 : 1);
    		}
    	}
    	return -1;
	}
	
	/**
	 * Set the CharSequence of this TextView by parsing html, wrapping <sub> and
	 * <sup> with <small>.
	 */
	static public void setHtmlText(TextView view, String text, final TextSize resize) {
		if (view != null) {
			// Wrapping happens before Html.fromHtml so the added small tags take effect. Unchanged
			// leaves the text as is.
			switch (resize) {
				case Small:
					text = wrapSmall(text);
					break;
				case Smaller:
					text = wrapSmaller(text);
					break;
				default:
					break;
			}
			Spanned htmlSpanned = Html.fromHtml(text);
			view.setText(htmlSpanned, TextView.BufferType.SPANNABLE);
		}
	}

	/**
	 * Specifies how scaling will transform the string.
	 */
	static public enum TextSize {
		Small, Smaller, Unchanged
	}

	/**
	 * Returns the size of the character of a string.
	 */
	static public int charCount(CharSequence s, int offset) {
		char c0 = s.charAt(offset);
		if (Character.isSurrogate(c0)) {
			return 2;
		} else {
			return 1;
		}
	}

	/**
	 * Utility function to wrap <sub></sub> and <sup></sup> with <small>, if
	 * they are not already wrapped.
	 */
	public static String wrapSmall(String s) {
		if (!TextUtils.isEmpty(s)) {
			String sResult = s;
			// If any "<sub>" is already followed by "<small>", nothing is wrapped. Example:
			// "H<sub>2</sub>O" becomes "H<sub><small>2</small></sub>O".
			if (s.indexOf("<sub>") >= 0 && s.indexOf("<sub><small>") < 0) {
				sResult = sResult.replace("<sub>", "<sub><small>").replace("</sub>", "</small></sub>");
			}
			if (s.indexOf("<sup>") >= 0 && s.indexOf("<sup><small>") < 0) {
				sResult = sResult.replace("<sup>", "<sup><small>").replace("</sup>", "</small></sup>");
			}
			return sResult;
		}
		return s;
	}

	/**
	 * Utility function to wrap <sub></sub> and <sup></sup> with 2x<small>, if
	 * they are not already wrapped.
	 */
	public static String wrapSmaller(String s) {
		if (!TextUtils.isEmpty(s)) {
			String sResult = s;
			// Uses the same test as wrapSmall, so text already wrapped once is not wrapped a
			// second time.
			if (s.indexOf("<sub>") >= 0 && s.indexOf("<sub><small>") < 0) {
				sResult = sResult.replace("<sub>", "<sub><small><small>").replace("</sub>", "</small></small></sub>");
			}
			if (s.indexOf("<sup>") >= 0 && s.indexOf("<sup><small>") < 0) {
				sResult = sResult.replace("<sup>", "<sup><small><small>").replace("</sup>", "</small></small></sup>");
			}
			return sResult;
		}
		return s;
	}
}
