package com.fenlerel.msdict.viewer.html;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

/**
 * Turns a small subset of HTML (b, i, sub, sup) into Android spans. All other tags are kept as
 * literal text.
 */
public class HtmlFormatter {
	enum TagType {
		TAG_NOT_FOUND, TAG_BOLD_OPEN, TAG_BOLD_CLOSE, TAG_ITALIC_OPEN, TAG_ITALIC_CLOSE, TAG_SUBSCRIPT_OPEN, TAG_SUBSCRIPT_CLOSE, TAG_SUPERSCRIPT_OPEN, TAG_SUPERSCRIPT_CLOSE
	};

	/**
	 * Converts the b, i, sub and sup tags of the given html to spans and sets
	 * the special typeface on the special characters.
	 * 
	 * @param html
	 *            the html code to display
	 * @return a {@link Spannable} object
	 */
	public static Spannable formatHtml(String html, Typeface specialTypeface) {
		// strBuff is consumed by findNextTag and the deletions below. html keeps the full text for
		// stripTags.
		StringBuffer strBuff = new StringBuffer(html);
		if (HtmlFormatter.needsUnescape(strBuff)) {
			html = strBuff.toString();
		}
		SpannableString stringHtml;
		// look for tags
		if (html.contains("</")) {
			// has html tags
			String htmlNoTags = stripTags(html);
			stringHtml = new SpannableString(htmlNoTags);

			// depth for each tag
			int boldDepth = 0;
			int italicDepth = 0;
			int subscriptDepth = 0;
			int superscriptDepth = 0;

			int spanIndex = 0;
			// location of last tag
			int spanStart = 0;

			// length of the remaining string with tags
			int lengthWithTags = strBuff.length();

			// spanIndex tracks the position in the tagless text. Example "ab<b>cd</b>": "ab" is
			// dropped (11 to 9, spanIndex 2) and "<b>" is removed (length 6). Then "cd" is dropped
			// (6 to 4, spanIndex 4), which gives bold on [2,4).
			HtmlFormatter.TagType tagType = HtmlFormatter.findNextTag(strBuff);
			while (tagType != TagType.TAG_NOT_FOUND) {
				// update the index of the string without tags according to
				// what we removed from the
				// string containing tags
				spanIndex = spanIndex + lengthWithTags - strBuff.length();

				// if we have something to set the style to
				if (spanIndex > spanStart) {
					// Styles cover the text between the previous tag and this one, using the
					// depths from before this tag is applied.
					if (boldDepth > 0) {
						stringHtml.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanIndex, 0);
					}
					if (italicDepth > 0) {
						stringHtml.setSpan(new StyleSpan(Typeface.ITALIC), spanStart, spanIndex, 0);
					}
					// One span per nesting level, so nested sub or sup tags stack their offset.
					for (int i = 0; i < subscriptDepth; i++) {
						stringHtml.setSpan(new SubscriptSpan(), spanStart, spanIndex, 0);
					}
					for (int i = 0; i < superscriptDepth; i++) {
						stringHtml.setSpan(new SuperscriptSpan(), spanStart, spanIndex, 0);
					}
				}
				// process the tags
				switch (tagType) {
					case TAG_BOLD_OPEN:
						boldDepth++;
						// The deleted length equals the tag's length. findNextTag has already
						// removed the text before it, so the tag starts at 0.
						strBuff.delete(0, 3);
						break;
					case TAG_ITALIC_OPEN:
						italicDepth++;
						strBuff.delete(0, 3);
						break;
					case TAG_SUBSCRIPT_OPEN:
						subscriptDepth++;
						strBuff.delete(0, 5);
						break;
					case TAG_SUPERSCRIPT_OPEN:
						superscriptDepth++;
						strBuff.delete(0, 5);
						break;
					case TAG_BOLD_CLOSE:
						// An unmatched close tag can make a depth negative. Nothing of that style
						// is applied until later open tags bring it back above zero.
						boldDepth--;
						strBuff.delete(0, 4);
						break;
					case TAG_ITALIC_CLOSE:
						italicDepth--;
						strBuff.delete(0, 4);
						break;
					case TAG_SUBSCRIPT_CLOSE:
						subscriptDepth--;
						strBuff.delete(0, 6);
						break;
					case TAG_SUPERSCRIPT_CLOSE:
						superscriptDepth--;
						strBuff.delete(0, 6);
						break;
				}
				// New baseline taken after the tag is removed, so tag characters never count
				// toward spanIndex.
				lengthWithTags = strBuff.length();

				spanStart = spanIndex;

				// start looking for the next tag
				tagType = HtmlFormatter.findNextTag(strBuff);
			}
		} else {
			// no tags
			stringHtml = new SpannableString(html);
		}
		applySpecialTypeface(stringHtml, specialTypeface);
		return stringHtml;
	}

	/**
	 * Set typeface for special chars in the given string.
	 */
	static Spannable applySpecialTypeface(SpannableString s, Typeface specialTypeface) {
		if (specialTypeface != null) {
			// Each special character gets its own span. start moves past one or two chars, so a
			// surrogate pair is never split.
			for (int start = 0, idx = 0; start < s.length();) {
				// The third argument is a length counted from start, not an end index.
				idx = HtmlUtils.indexOfSpecial(s, start, s.length() - start, HtmlFormatter.codePoints, true);
				if (idx == -1) {
					break;
				}
				int n = HtmlUtils.charCount(s, idx);
				TypefaceSpan typeFaceSpan = new TypefaceSpan(specialTypeface);
				start = idx + n;
				s.setSpan(typeFaceSpan, idx, start, 0);
			}
		}
		return s;
	}

	/**
	 * Look for tags in the string and return the type of the next found tag.
	 * The tags looked for are <b></b>, <i></i>, <sub></sub> and <sup></sup>.
	 * This function also deletes everything from the beginning of the string
	 * buffer to the beginning of the tag.
	 * 
	 * @param strBuff
	 *            should contain the string to look into
	 * @return the type of the next tag
	 */
	static HtmlFormatter.TagType findNextTag(StringBuffer strBuff) {
		// Unknown tags such as "<br>" are skipped and left in the buffer. When nothing matches,
		// the buffer is not modified.
		int openTag = strBuff.indexOf("<");
		TagType ret = TagType.TAG_NOT_FOUND;

		while (openTag != -1) {
			// "<b>" is the shortest tag. If fewer than 3 chars follow this '<', no later '<' can
			// start a tag either, so the search ends.
			if (strBuff.length() < openTag + 3) {
				break;
			}
			if (strBuff.substring(openTag, openTag + 3).equalsIgnoreCase("<b>")) {
				ret = TagType.TAG_BOLD_OPEN;

			} else if (strBuff.substring(openTag, openTag + 3).equalsIgnoreCase("<i>")) {
				ret = TagType.TAG_ITALIC_OPEN;

			} else if (strBuff.length() >= openTag + 5 && strBuff.substring(openTag, openTag + 5).equalsIgnoreCase("<sub>")) {
				ret = TagType.TAG_SUBSCRIPT_OPEN;

			} else if (strBuff.length() >= openTag + 5 && strBuff.substring(openTag, openTag + 5).equalsIgnoreCase("<sup>")) {
				ret = TagType.TAG_SUPERSCRIPT_OPEN;

			} else if (strBuff.length() >= openTag + 4 && strBuff.substring(openTag, openTag + 4).equalsIgnoreCase("</b>")) {
				ret = TagType.TAG_BOLD_CLOSE;

			} else if (strBuff.length() >= openTag + 4 && strBuff.substring(openTag, openTag + 4).equalsIgnoreCase("</i>")) {
				ret = TagType.TAG_ITALIC_CLOSE;

			} else if (strBuff.length() >= openTag + 6 && strBuff.substring(openTag, openTag + 6).equalsIgnoreCase("</sub>")) {
				ret = TagType.TAG_SUBSCRIPT_CLOSE;

			} else if (strBuff.length() >= openTag + 6 && strBuff.substring(openTag, openTag + 6).equalsIgnoreCase("</sup>")) {
				ret = TagType.TAG_SUPERSCRIPT_CLOSE;
			}

			if (ret != TagType.TAG_NOT_FOUND) {
				// found a tag
				strBuff.delete(0, openTag);
				break;
			}
			openTag = strBuff.indexOf("<", openTag + 1);
		}
		return ret;
	}

	/**
	 * Removes all the <b></b>, <i></i>, <sub></sub> and <sup></sup> tags
	 * from the <code>origString</code>
	 * 
	 * @param origString
	 *            the source string to look for the tags
	 * @return a new <code>String</code>, similar to <code>origString</code>
	 *         but without the tags. If
	 *         <code>origString</code> is null an empty string is returned.
	 */
	public static String stripTags(String origString) {
		if (origString == null) {
			return new String("");
		}

		if (origString.contains("</")) {
			StringBuilder sb = new StringBuilder(origString);
			int openTag = sb.indexOf("<");
			while (openTag != -1) {
				int tagLength = -1;
				if (sb.length() >= openTag + 3 && (sb.substring(openTag, openTag + 3).equalsIgnoreCase("<b>") || sb.substring(openTag, openTag + 3).equalsIgnoreCase("<i>"))) {
					tagLength = 3;

				} else if (sb.length() >= openTag + 4 && (sb.substring(openTag, openTag + 4).equalsIgnoreCase("</b>") || sb.substring(openTag, openTag + 4).equalsIgnoreCase("</i>"))) {
					tagLength = 4;

				} else if (sb.length() >= openTag + 5 && (sb.substring(openTag, openTag + 5).equalsIgnoreCase("<sub>") || sb.substring(openTag, openTag + 5).equalsIgnoreCase("<sup>"))) {
					tagLength = 5;

				} else if (sb.length() >= openTag + 6 && (sb.substring(openTag, openTag + 6).equalsIgnoreCase("</sub>") || sb.substring(openTag, openTag + 6).equalsIgnoreCase("</sup>"))) {
					tagLength = 6;
				}

				// After a deletion, the next char moves into openTag, so the search restarts there
				// and "<<b>" still finds the tag.
				if (tagLength != -1) {
					// found a tag, search again from the same position
					sb.delete(openTag, openTag + tagLength);
				} else {
					openTag++;
				}
				openTag = sb.indexOf("<", openTag);
			}
			return sb.toString();
		}
		return origString;
	}

	static boolean needsUnescape(StringBuffer strBuff) {
		// unescaping is disabled
		return false;
	}

	/**
	 * Must stay sorted ascending, because indexOfSpecial looks values up with Arrays.binarySearch.
	 * Entries above 0xFFFF take two chars in a string.
	 */
	static public final int[] codePoints = { 124, 384, 387, 390, 397, 398, 411, 447, 449, 483, 487, 491, 501, 503, 541, 549,
			563, 592, 593, 594, 595, 596, 601, 603, 609, 611, 616, 618, 619, 626, 643, 650, 652, 654, 658, 660, 699,
			702, 703, 711, 712, 716, 727, 768, 769, 770, 771, 772, 773, 774, 775, 776, 777, 778, 779, 780, 781, 782,
			783, 784, 785, 786, 787, 788, 803, 807, 808, 809, 812, 813, 814, 815, 816, 817, 818, 821, 823, 824, 856,
			861, 862, 988, 989, 990, 1123, 1193, 1456, 1474, 1488, 1489, 1490, 1491, 1492, 1493, 1494, 1495, 1496, 1497,
			1498, 1499, 1500, 1501, 1502, 1503, 1504, 1505, 1506, 1507, 1508, 1509, 1510, 1511, 1512, 1513, 1514, 5803,
			5817, 7695, 7703, 7717, 7723, 7731, 7735, 7751, 7779, 7789, 7791, 8190, 8208, 8227, 8248, 8257, 8258, 8267,
			8304, 8309, 8310, 8315, 8325, 8326, 8327, 8328, 8329, 8352, 8463, 8478, 8501, 8579, 8704, 8729, 8771, 8866,
			8872, 8873, 8898, 8899, 8900, 8910, 8942, 9169, 9170, 9171, 9172, 9173, 9416, 9642, 9656, 9658, 9659, 9696,
			9697, 9737, 9746, 9755, 9800, 9801, 9802, 9803, 9804, 9805, 9806, 9807, 9808, 9809, 9810, 9811, 9830, 9838,
			10003, 10016, 10025, 10066, 10154, 10162, 11295, 11296, 11297, 119051, 119056, 119057, 119070, 119073,
			119074, 119082, 119083, 119093, 119186, 119203, 119204 };
}
