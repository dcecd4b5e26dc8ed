/*
 * Builds an Element tree from a tag parser's callbacks: startElement and endElement push and pop
 * elements, elementData sets styles and attributes, and characters decodes bytes through the
 * TextConverter into text nodes of type 1. current is the insertion point, and it steps out of a
 * text node before any tag opens or closes. Bytes of a character split across characters calls
 * wait in buf until the next call, and endElement discards them. flagged records that text was
 * added, so closePending can add a type 11 child before the next container tag.
 */
package com.fenlerel.msdict.parse;

import com.fenlerel.layout.Element;
import com.fenlerel.layout.PackedBitDecoder;
import com.fenlerel.layout.ParserHandler;
import com.fenlerel.layout.StyleTable;
import com.fenlerel.layout.TextStyle;

public class MarkupDecoder implements ParserHandler {
	protected Element root;
	protected Element current;
	protected Element pending;
	protected byte[] buf = new byte[4];
	protected int bufLen;
	protected StyleTable styles;
	protected TextConverter converter;
	protected boolean flagged;

	/**
	 * Handed to the parser by getCode, which picks an entry by position and returns null past the
	 * end.
	 */
	protected static final PackedBitDecoder.Code[] tagTable = { 
		new PackedBitDecoder.Code(0, 1), 
		new PackedBitDecoder.Code(0, 0), 
		new PackedBitDecoder.Code(2, 0), 
		new PackedBitDecoder.Code(3, 0), 
		new PackedBitDecoder.Code(7, 0),
		new PackedBitDecoder.Code(4, 0), 
		new PackedBitDecoder.Code(5, 0),
		new PackedBitDecoder.Code(6, 0), 
		new PackedBitDecoder.Code(8, 0),
		new PackedBitDecoder.Code(9, 0),
		new PackedBitDecoder.Code(10, 0), 
		new PackedBitDecoder.Code(1, 1), 
		new PackedBitDecoder.Code(2, 1), 
		new PackedBitDecoder.Code(12, 0), 
		new PackedBitDecoder.Code(13, 0), 
		new PackedBitDecoder.Code(3, 1), 
		new PackedBitDecoder.Code(4, 1), 
		new PackedBitDecoder.Code(6, 1), 
		new PackedBitDecoder.Code(5, 1), 
		new PackedBitDecoder.Code(0, 2),
	};

	public MarkupDecoder(StyleTable newStyles, TextConverter newConverter) {
		styles = newStyles;
		converter = newConverter;
		flagged = false;
	}

	public Element getRoot() {
		return root;
	}

	/**
	 * Does nothing unless text was added and the tag is a container. Otherwise it descends through
	 * last children from current until it reaches a text node or a leaf, adds a type 11 child
	 * there, and clears the flag.
	 */
	void closePending(int currentTag) {
		if (!flagged || !isContainerTag(currentTag))
			return;
		Element t = current;

		while (t.getLastChild() != null 
			&& t.getType() != 1) {
			t = t.getLastChild();
		}

		t.childAt(11);
		flagged = false;
	}

	// Tag codes from 26 upwards all map to 26
	int clampTagCode(int code) {
		return code < 26 ? code : 26;
	}

	/**
	 * These tags trigger closePending; code 26, which every higher code is clamped to, is not
	 * among them.
	 */
	boolean isContainerTag(int code) {
		switch (code) {
		case 0:
		case 2:
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			return true;
		}

		return false;
	}

	@Override
	public void startElement(int tagId) {
		// With no root yet, the first tag becomes the root whatever its code.
		tagId = clampTagCode(tagId);
		if (root == null) {
			root = Element.create(tagId);
			current = root;
		} else {
			// A text node does not take element children, so the new tag opens under the text
			// node's parent.
			if (current.getType() == 1) {
				current = current.getParent();
			}

			closePending(tagId);
			current = current.childAt(tagId);

			if (current.isBlock()) {
				pending = null;
			}
		}
		// The style found by tag name is set here; attribute 0 in elementData can later replace
		// it.
		String name = Element.tagName(tagId);
		if (name != null) {
			current.setStyle(styles.get(name));
		}
	}

	@Override
	public void endElement(int tag) {
		if (current == null) {
			throw new RuntimeException("Unexpected");
		}

		// Drops any bytes held from an incomplete character and resets the converter, so a
		// character split across a closing tag is lost.
		bufLen = 0;
		converter.reset();

		if (current != null && current.getType() == 1) {
			current = current.getParent();
		}

		tag = clampTagCode(tag);
		// The clamped closing code must equal the open element's type; e.g. end 30 closes an
		// element opened as 27, since both become 26.
		if (current == null || tag != current.getType()) {
			throw new RuntimeException("Misplaced tag");
		}

		// Clearing flagged here means text inside a type 10 element leads to no type 11 child at
		// the next container tag.
		if (current.getType() == 10) {
			flagged = false;
		}

		if (current.isBlock()) {
			pending = null;
		}

		closePending(tag);

		current = current.getParent();
	}

	@Override
	public PackedBitDecoder.Code getCode(int parameter) {
		if (parameter >= 0 && parameter < tagTable.length) {
			return tagTable[parameter];
		}

		return null;
	}

	@Override
	public void elementData(int name, byte[] data, int a, int b) {
		// Attributes belong to an element, so they are rejected while a text node is current.
		if (current == null || current.getType() == 1) {
			throw new RuntimeException("Unexpected");
		}

		// Attribute 0 selects the style named "<tag>.<value>", or ".<value>"
		if (name == 0) {			
			CharBuffer buf = CharBuffer.withCapacity(b + 10);

			String t = current.getTagName();
			if (t != null) {
				t.getChars(0, t.length(), buf.getChars(), 0);
				buf.setCount(t.length());
			}

			// start marks the dot, so the fallback lookup drops the tag name: for tag name "p" and
			// value "x" it tries "p.x" and then ".x".
			int start = buf.getCount();

			buf.getChars()[buf.getCount()] = '.';
			buf.setCount(buf.getCount() + 1);

			ByteChunk chunkData = new ByteChunk();
			chunkData.assign(data, a, b);
			converter.convert(chunkData, buf);
			TextStyle ts = styles.get(buf.toString());
			if (ts == null) {
				ts = styles.get(new String(buf.getChars(), start, buf.getCount() - start));
			}

			if (ts != null) {
				current.setStyle(ts);
			}
		} else {
			// A zero-length value is stored as an empty string without calling the converter.
			if (b > 0) {
				ByteChunk chunkData = new ByteChunk();
				chunkData.assign(data, a, b);
				CharBuffer cbuffer = CharBuffer.withCapacity(b);
				converter.convert(chunkData, cbuffer);
				current.setAttribute(name, cbuffer.toString());
			} else {
				current.setAttribute(name, "");
			}
		}
	}

	public void addText(String text) {
		if (current == null) {
			throw new RuntimeException("misplaced data");
		} else if (text.length() == 0) {
			return;
		}

		// Consecutive text goes into the same text node; only the first call after a tag creates
		// one.
		if (current.getType() != 1) {
			current = current.childAt(1);
		}

		// Marks pending text so that the next container tag triggers closePending.
		flagged = true;
		current.appendText(text);
	}

	@Override
	public void characters(byte[] bytes, int offset, int count) {
		if (current == null) {
			throw new RuntimeException("misplaced data");
		}

		if (count == 0) {
			return;
		}

		ByteChunk chunkData = new ByteChunk();
		// Each pass either adds one more byte to an incomplete character held in buf or converts
		// the rest of the input directly. If the converter yields nothing for a lone first byte, a
		// two-byte character sent one byte per call waits in buf and is completed by the next
		// call.
		do {
			if (bufLen > 0) {
				buf[bufLen++] = bytes[offset++];
				count--;
				chunkData.assign(buf, 0, bufLen);
				CharBuffer buffer = CharBuffer.withCapacity(bufLen);
				converter.convert(chunkData, buffer);

				if (buffer.getCount() > buffer.getOffset()) {
					addText(buffer.toString());

					// Bytes the converter consumed from buf are shifted out, and the rest stay for
					// the next pass.
					int used = chunkData.getCount() - chunkData.getOffset();

					for (int i = used; i < bufLen; ++i) {
						buf[i - used] = buf[i];
					}

					bufLen -= used;
				}
			} else {
				chunkData.assign(bytes, offset, count);

				CharBuffer buffer = CharBuffer.withCapacity(count);
				converter.convert(chunkData, buffer);

				if (buffer.getCount() > buffer.getOffset()) {
					addText(buffer.toString());
					count -= chunkData.getCount() - chunkData.getOffset();
					offset += chunkData.getCount() - chunkData.getOffset();
				} else {
					// The converter produced nothing, so the remaining bytes are kept as the start
					// of a character for the next call; more than four bytes raise "bad encoding".
					if (buf.length < count) {
						throw new RuntimeException("bad encoding");
					}

					for (int i = 0; i < count; ++i) {
						buf[i] = bytes[offset + i];
					}

					bufLen = count;
					return;
				}
			}
		} while (count > 0);
	}
}
