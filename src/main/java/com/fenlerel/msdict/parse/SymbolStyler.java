/*
 * Extends MarkupDecoder so that each special character in added text, as located by
 * HtmlUtils.indexOfSpecial against HtmlFormatter.codePoints, is wrapped in its own tag 3 element
 * with a symbol style. Three such styles are registered once per StyleTable under fixed names and
 * shared by every decoder using that table. The justify value the text inherits picks which of the
 * three is applied.
 */
package com.fenlerel.msdict.parse;

import com.fenlerel.layout.StyleTable;
import com.fenlerel.layout.TextStyle;
import com.fenlerel.msdict.viewer.html.HtmlFormatter;
import com.fenlerel.msdict.viewer.html.HtmlUtils;

public class SymbolStyler extends MarkupDecoder {

	private TextStyle symbolStyle;
	private TextStyle supSymbolStyle;
	private TextStyle subSymbolStyle;
	private TextStyle scratchStyle = new TextStyle();

	public SymbolStyler(StyleTable styles, TextConverter converter) {
		super(styles, converter);
		
		// Each style is looked up first and created only when missing, then read back so that the
		// instance kept is the one the table returns.
		symbolStyle = styles.get("_prvSymbolStyle_432958");
		if (symbolStyle == null) {
			symbolStyle = new TextStyle();
			symbolStyle.leftMargin = 1;
			symbolStyle.flags |= 0x80;
			styles.put("_prvSymbolStyle_432958", symbolStyle);
			symbolStyle = styles.get("_prvSymbolStyle_432958");
		}
		supSymbolStyle = styles.get("_prvSupSymbolStyle_239488");
		if (supSymbolStyle == null) {
			supSymbolStyle = new TextStyle();
			supSymbolStyle.leftMargin = 1;
			supSymbolStyle.justify = 2;
			supSymbolStyle.flags |= 0x80;
			supSymbolStyle.flags |= 0x20;
			styles.put("_prvSupSymbolStyle_239488", supSymbolStyle);
			supSymbolStyle = styles.get("_prvSupSymbolStyle_239488");
		}
		subSymbolStyle = styles.get("_prvSubSymbolStyle_937453");
		if (subSymbolStyle == null) {
			subSymbolStyle = new TextStyle();
			subSymbolStyle.leftMargin = 1;
			subSymbolStyle.justify = 1;
			subSymbolStyle.flags |= 0x80;
			subSymbolStyle.flags |= 0x20;
			styles.put("_prvSubSymbolStyle_937453", subSymbolStyle);
			subSymbolStyle = styles.get("_prvSubSymbolStyle_937453");
		}
	}

	@Override
	public void addText(String text) {
		// scratchStyle is reused on every call, so its fields are cleared before inheritStyle
		// fills in the masked fields from current.
		scratchStyle.flags = 0;
		scratchStyle.leftMargin = 0;
		scratchStyle.justify = 0;
		current.inheritStyle(scratchStyle, 0x80 | 0x20);
		// Text whose inherited left margin is 1, 2 or 3 is added unchanged
		if ((scratchStyle.leftMargin == 2)
				|| (scratchStyle.leftMargin == 1)
				|| (scratchStyle.leftMargin == 3)) {
			// All three symbol styles set leftMargin 1, so text already inside a symbol element is
			// not split again.
			super.addText(text);
			return;
		}
		int offset = 0, idx;
		// Example: for "aXb" with X in the code point set and justify 0, "a" is added as plain
		// text, X goes into a tag 3 element with symbolStyle, and "b" is added after the loop.
		do {
			idx = HtmlUtils.indexOfSpecial(text, offset, text.length() - offset,
					HtmlFormatter.codePoints, true);
			if (idx > offset) {
				super.addText(text.substring(offset, idx));
			}
			if (idx == -1) {
				break;
			}
			// startElement first steps out of the current text node, so the symbol element becomes
			// a sibling of the preceding text.
			startElement(3);
			// justify 0, 2 and 1 select symbolStyle, supSymbolStyle and subSymbolStyle; any other
			// value leaves the element with the style found for its tag.
			if (scratchStyle.justify == 0) {
				current.setStyle(symbolStyle);
			} else if (scratchStyle.justify == 2) {
				current.setStyle(supSymbolStyle);
			} else if (scratchStyle.justify == 1) {
				current.setStyle(subSymbolStyle);
			}
			// Advances past the whole character as measured by HtmlUtils.charCount, so a character
			// that takes two chars stays inside one element.
			offset = idx + HtmlUtils.charCount(text, idx);
			super.addText(text.substring(idx, offset));
			endElement(3);
		} while (offset < text.length() && idx >= 0);

		if (offset < text.length()) {
			super.addText(text.substring(offset));
		}
	}
}
