/*
 * Builds a StyleTable from a stream of coded elements sent to a parser handler. Code 64 opens the
 * whole table and clears it. Code 65 opens one style and resets the working TextStyle in current.
 * Codes 66–95 each set one field of that style and mark its bit in flags; code 77 supplies the
 * style's name. Closing a 65 element stores current under the lower-cased name and starts a new
 * TextStyle, so later attributes never alter a stored style. getCode maps each code to an entry of
 * the static table.
 */
package com.fenlerel.layout;

import com.fenlerel.debug.Assert;

public class StyleReader implements ParserHandler {
	public StyleReader(StyleTable table) {
		styleTable = table;
		text = null;
		// current is reset at each style start and replaced after each style is stored.
		current = new TextStyle();
	}

	@Override
	public void startElement(int op) {
		// Only the two element codes are valid here; any other code fails the assertion and throws
		// CodedException(2).
		if (64 == op) {
			styleTable.clear();
		}
		else if (65 == op) {
			current.reset();
			// endElement(65) calls toLowerCase on text, so a name element must arrive between the
			// start and end of each style.
			text = null;
		}
		else {
			Assert.check(false);
			throw new CodedException(2);
		}
	}

	@Override
	public void elementData(int attr, byte[] arr, int pos, int len) {
		// r is only used by codes 84 and 85.
		boolean r = false;
		switch (attr) {
		case 66:
			// Setting a flag bit marks the attribute as given, so TextStyle.mergeFrom can tell
			// given values from defaults. Some codes share one bit: 68–71 share 0x8, 78–81 share
			// 0x4000, and 87–90 share 0x2.
			current.flags |= 0x00000001;
			current.version = readInt(arr, pos, len);
			break;
		case 67:
			current.flags |= 0x00000004;
			Assert.check(1 == len);
			// Single-byte values are Java bytes and therefore signed, so a byte of 0xFF is stored
			// as -1.
			current.opacity = arr[pos];
			break;
        case 68:
            current.flags |= 0x00000008;
            Assert.check(1 == len);
            current.italic = arr[pos];
            break;
        case 69:
            current.flags |= 0x00000008;
            Assert.check(1 == len);
            current.bold = arr[pos];
            break;
        case 70:
            current.flags |= 0x00000008;
            Assert.check(1 == len);
            current.underline = arr[pos];
            break;
        case 71:
            current.flags |= 0x00000008;
            Assert.check(1 == len);
            current.strike = arr[pos];
            break;
		case 72:
			current.flags |= 0x00000010;
			Assert.check(1 == len);
			current.alignment = arr[pos];
			break;
        case 73:
            current.flags |= 0x00000020;
            Assert.check(1 == len);
            current.justify = arr[pos];
            break;
		case 74:
			current.flags |= 0x00000100;
			// readLong reads at most four bytes through readInt, so the value always fits an int
			// before it is widened to long.
			current.timestamp = this.readLong(arr, pos, len);
			break;
		case 75:
			current.flags |= 0x00000200;
			current.pageBreak = readLong(arr, pos, len);
			break;
		case 76:
			current.flags |= 0x00000400;
			current.colorValue = this.readLong(arr, pos, len);
			break;
		case 77:
			try {
				// The name is decoded as UTF-8. If decoding fails the exception is swallowed and
				// text keeps its earlier value.
				text = new String(arr, pos, len, "UTF-8");
			}
			catch (Exception e) {}
			break;
		case 78:
			current.flags |= 0x00004000;
			current.fontSize = readInt(arr, pos, len);
			break;
        case 79:
            current.flags |= 0x00004000;
            current.fontWeight = readInt(arr, pos, len);
            break;
        case 80:
            current.flags |= 0x00004000;
            current.fontStyle = readInt(arr, pos, len);
            break;
        case 81:
            current.flags |= 0x00004000;
            current.fontFamily = readInt(arr, pos, len);
            break;
        case 82:
            // 0x00003040 sets the flags for decoration bit 2, decoration bit 4 and line spacing
            // together. Example: a value of 5 moves bit 0 into lineSpacing and leaves
            // decorationBits at 4.
            current.flags |= 0x00003040;
            current.decorationBits = readInt(arr, pos, len);
            // bit 0 of the decoration value belongs to the line spacing
            if ((current.decorationBits & (1<<0)) != 0) {
            	current.lineSpacing |= 1;
            	current.decorationBits &= ~(1<<0);
            }
            break;
		case 83:
			current.flags |= 0x00000800;
			current.firstLine = readInt(arr, pos, len);
			break;
        case 84:
            current.flags |= 0x00000040;
            // Only a value of exactly 2 sets decoration bit 2; any other value, such as 3, clears
            // it.
            r = 2 == readInt(arr, pos, len);
            if (r) current.decorationBits |= 2;
            else current.decorationBits &= ~2;
            break;
		case 85:
			current.flags |= 0x00001000;
			r = 4 == readInt(arr, pos, len);
			if (r) current.decorationBits |= 4;
			else current.decorationBits &= ~4;
			break;
		case 86:
			current.flags |= 0x00002000;
			// Line spacing is OR-ed in rather than assigned, so it combines with a bit already
			// moved there by code 82.
			current.lineSpacing |= readInt(arr, pos, len);
			break;
        case 87:
            current.flags |= 0x00000002;
            current.baselineShift = readInt(arr, pos, len);
            break;
        case 88:
            current.flags |= 0x00000002;
            current.ascent = readInt(arr, pos, len);
            break;
        case 89:
            current.flags |= 0x00000002;
            current.descent = readInt(arr, pos, len);
            break;
        case 90:
            current.flags |= 0x00000002;
            current.kerning = readInt(arr, pos, len);
			break;
		case 91:
			current.flags |= 0x00008000;
            current.indentLevel = readInt(arr, pos, len);
			break;
		case 92:
			current.flags |= 0x00000080;
			current.leftMargin = readInt(arr, pos, len);
			break;
		case 93:
			current.flags |= 0x00010000;
			current.rightMargin = readInt(arr, pos, len);
			break;
        case 94:
            current.flags |= 0x00040000;
            current.padding = readInt(arr, pos, len);
            break;
		case 95:
			current.flags |= 0x00080000;
			current.border = readInt(arr, pos, len);
			break;
            
		default:
			// An unknown attribute code only fails the assertion and is otherwise ignored.
			Assert.check(false);
			break;
		}
	}

	@Override
	public void characters(byte[] data, int p0, int len) {
		// Raw character data is never accepted in a style stream.
		Assert.check(false);
		throw new CodedException(2);
	}
	
	/**
	 * Reads up to four bytes big-endian, treating each byte as unsigned. Example: bytes 01 02 give
	 * 258, a length of zero gives 0, and four bytes with the top bit set give a negative int.
	 */
	int readInt(byte[] arg, int pos, int len) {
		int ret = 0;
		Assert.check(len <= (4 >> 0));
		while (len > 0) {
			ret = (ret << 8) | (arg[pos] & 0xff);
			++pos;
			--len;
		}
		return ret;
	}
	
	@Override
	public void endElement(int secType) {
		boolean r = false;
		
		if (65 == secType) {
			// The style is stored by reference, which is why current is replaced right after.
			if (!this.styleTable.put(this.text.toLowerCase(), current))
				throw new CodedException(1);
			current = new TextStyle();
			return;
		}
		else if (64 == secType) {
			r = true;
		}
		// Closing the 64 element is accepted. Any other code only fails the assertion, with no
		// exception.
		Assert.check(r);
	}

	int readLong(byte[] arr, int pos, int len) {
		return this.readInt(arr, pos, len);
	}

	@Override
	public PackedBitDecoder.Code getCode(int op) {
		// The index is the code minus 64; for example, code 70 maps to entry 6. The assertion
		// checks that the table entry carries the same code. A code outside 64–95 returns null.
		if ((op >= 64) && (op <= 95)) {
			int index = op - 64;
			if (table[index].value != index + 64)
				Assert.check(false);
			return table[index];
		}
		Assert.check(false);
		return null;
	}
	
	TextStyle current;
	StyleTable styleTable;
	String text;

	static final PackedBitDecoder.Code[] table;
	
	static {
		// The second argument is 0 for the two element codes and 1 for every attribute code, in
		// the same order as the codes.
		table = new PackedBitDecoder.Code[] { 
		    new PackedBitDecoder.Code(64, 0),
            new PackedBitDecoder.Code(65, 0),
            new PackedBitDecoder.Code(66, 1),
            new PackedBitDecoder.Code(67, 1),
            new PackedBitDecoder.Code(68, 1),
            new PackedBitDecoder.Code(69, 1),
            new PackedBitDecoder.Code(70, 1),
            new PackedBitDecoder.Code(71, 1),
            new PackedBitDecoder.Code(72, 1),
            new PackedBitDecoder.Code(73, 1),
            new PackedBitDecoder.Code(74, 1),
            new PackedBitDecoder.Code(75, 1),
            new PackedBitDecoder.Code(76, 1),
            new PackedBitDecoder.Code(77, 1),
	        new PackedBitDecoder.Code(78, 1),
	        new PackedBitDecoder.Code(79, 1),
	        new PackedBitDecoder.Code(80, 1),
	        new PackedBitDecoder.Code(81, 1),
            new PackedBitDecoder.Code(82, 1),
	        new PackedBitDecoder.Code(83, 1),
	        new PackedBitDecoder.Code(84, 1),
	        new PackedBitDecoder.Code(85, 1),
            new PackedBitDecoder.Code(86, 1),
            new PackedBitDecoder.Code(87, 1),
            new PackedBitDecoder.Code(88, 1),
            new PackedBitDecoder.Code(89, 1),
            new PackedBitDecoder.Code(90, 1),
            new PackedBitDecoder.Code(91, 1),
	        new PackedBitDecoder.Code(92, 1),
	        new PackedBitDecoder.Code(93, 1),
            new PackedBitDecoder.Code(94, 1),
            new PackedBitDecoder.Code(95, 1),
        };
	}
}
