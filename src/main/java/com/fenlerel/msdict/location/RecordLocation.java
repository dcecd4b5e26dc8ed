/*
 * Builds the query string that QueryParser.parseQuery reads back, from the inherited type, method,
 * lang, kind, index and text, which the setters fill in. toString writes the type word and '&',
 * then the method word, an optional lang=, and then idx= or txt=. The text is written as
 * percent-encoded UTF-8.
 */
package com.fenlerel.msdict.location;

import com.fenlerel.debug.Assert;

public class RecordLocation extends LinkParser {

	/**
	 * ASCII letters and digits pass through. Any other value below 0x100 becomes %XX in upper-case
	 * hex, e.g. space becomes "%20" and 0xE9 becomes "%E9".
	 */
	static void appendPercentEncoded(char ch, StringBuffer sb) {
		if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z'
				|| ch >= 'a' && ch <= 'z')
			sb.append(ch);
		else {
			sb.append('%');
			int d = (ch >> 4);
			if (d < 10)
				sb.append((char) ('0' + d));
			else
				sb.append((char) ('A' + d - 10));
			d = (ch & 0xF);
			if (d < 10)
				sb.append((char) ('0' + d));
			else
				sb.append((char) ('A' + d - 10));
		}
	}

	// Writes the character as UTF-8 bytes, each percent-encoded when needed
	public static void appendEncoded(char ch, StringBuffer sb) {
		// Example: 'é' (0xE9) is below 0x800, so it gives 0xC0|0x03=0xC3 and 0x80|0x29=0xA9,
		// written as "%C3%A9". 0x20AC takes three bytes: E2 82 AC.
		if (ch < 0x80) {
			appendPercentEncoded(ch, sb);
		} else if (ch < 0x800) {
			char c1 = (char) (0xC0 | (ch >> 6));
			appendPercentEncoded(c1, sb);
			c1 = (char) (0x80 | (ch & 0x3F));
			appendPercentEncoded(c1, sb);
		} else {
			char c1 = (char) (0xE0 | (ch >> 12));
			appendPercentEncoded(c1, sb);
			c1 = (char) (0x80 | ((ch >> 6) & 0x3F));
			appendPercentEncoded(c1, sb);
			c1 = (char) (0x80 | (ch & 0x3F));
			appendPercentEncoded(c1, sb);
		}
	}

	public void setMethod(byte method) {
		this.method = method;
	}

	/**
	 * setIndex and setText each switch kind, so whichever is called last decides which parameter
	 * is written.
	 */
	public void setIndex(int index) {
		this.kind = 2;
		this.index = index;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public void setText(String t) {
		this.kind = 1;
		text = t;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		switch (type) {
		case 0:
			sb.append("article");
			break;
		case 1:
			sb.append("special");
			break;
		case 4:
			sb.append("hidden");
			break;
		// Type -1 omits the type word and its '&', so the string starts with the method word and
		// parseQuery then defaults type to 0.
		case -1:
			break;
		default:
			Assert.check(false);
			break;
		}

		if (type != -1)
			sb.append('&');

		switch (method) {
		case 1:
			sb.append("open");
			break;
		case 0:
			sb.append("locate");
			break;
		case 2:
			sb.append("variants");
			break;
		case 3:
			sb.append("variant-list");
			break;
		case 4:
			sb.append("cache-index");
			break;
		case 5:
			sb.append("cache-1st-record");
			break;
		default:
			Assert.check(false);
			break;
		}
		if (lang != null) {
			sb.append('&');
			sb.append("lang=");
			sb.append(lang);
		}
		if (kind == 2) {
			sb.append('&');
			sb.append("idx");
			sb.append('=');
			sb.append(index);
		} else if (kind == 1) {
			sb.append('&');
			sb.append("txt");
			sb.append('=');
			for (int i = 0; i < text.length(); i++)
				appendEncoded(text.charAt(i), sb);
		} else if (method != 4
				&& method != 5)
			throw new RuntimeException("MSDIct: Unknown location method");

		return sb.toString();

	}
}
