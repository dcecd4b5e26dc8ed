/*
 * Streaming decoder for nested tag-length records that turns a byte stream into ParserHandler
 * events and can be fed in any number of chunks. State 0 parses each header, state 1 passes
 * primitive content on, and state 2 stops decoding. Open records are kept as a stack of frames,
 * each holding its end offset in the running count consumed, and flushPending closes every frame
 * that ends at the current count. Only tags of class 0x40 map to handler codes: code type 0 yields
 * start and end events around character data, while code type 1 collects its content and delivers
 * it in one elementData call.
 */
package com.fenlerel.layout;

import com.fenlerel.debug.Assert;
import java.util.Vector;

public class PackedBitDecoder {

	public static class Code {
		int type;
		int value;

		public Code() {
		}

		public Code(int value, int type) {
			this.type = type;
			this.value = value;
		}
	}

	ParserHandler handler;
	/**
	 * Holds one header across chunk boundaries; a header longer than 8 bytes is rejected.
	 */
	byte[] buffer = new byte[8];
	int bufferLength;
	int outLength;
	byte[] outBuffer = new byte[128];
	/**
	 * Total bytes read so far, headers included; frame ends are measured against it.
	 */
	int consumed;
	/**
	 * 0 reads a header, 1 reads primitive content, 2 means the outermost record has ended or the
	 * input was rejected.
	 */
	int state;
	Vector frames = new Vector();

	static private final byte[] EMPTY = new byte[0];

	static class Frame {
		Code code;
		int end;
	}

	/**
	 * Copies bytes into buffer one at a time, re-parses the whole header after each, and returns
	 * how many input bytes it took. The low 5 bits of the first byte give the tag, or 0x1f means
	 * the tag follows in 7-bit groups; the length then follows in 7-bit groups, ended by a byte
	 * with the high bit clear. Example: 0x44 0x03 gives class 0x40, tag 4 and length 3, and
	 * because bit 0x20 is clear and the length is nonzero, the next 3 bytes are content. With bit
	 * 0x20 set, decoding stays in state 0 to read nested headers.
	 */
	int parseTag(byte[] input, int n, int start) {
		int i = start;
		for (; i < n; ) {
			buffer[bufferLength++] = input[i++];
			if (bufferLength < 2) {
				continue;
			}
			int value;
			int pos = 0;
			int type = buffer[pos] & 0x1f;
			if (0x1f == type) {
				type = 0; // Long form
				for (++pos; pos < bufferLength; ++pos) {
					type = (type << 7) | (buffer[pos] & 0x7f);
					if (0 == (buffer[pos] & 0x80)) {
						++pos;
						break;
					}
				}
				value = 0;
			} else {
				type = buffer[0] & 0x1f;
				value = 0;
				++pos;
			}

			for (; pos < bufferLength; ++pos) {
				value = (value << 7) | (buffer[pos] & 0x7f);
				if (0 == (buffer[pos] & 0x80)) {
					consumed += bufferLength;
					if (!fitsEnclosingFrame(value)) {
						bufferLength = 0;
						state = 2;
						return i - start;
					}
					emit(buffer[0] & 0xe0, type, value);
					bufferLength = 0;
					if (0 != value && 0 == (buffer[0] & 0x20)) {
						state = 1; // Read the element's content next
					}
					return i - start;
				}
			}
			if (bufferLength >= buffer.length) { // Tag does not fit the buffer
				bufferLength = 0;
				state = 2;
				return i - start;
			}
		}
		return i - start;
	}

	/**
	 * Rejects a length made negative by shift overflow, a total beyond int range, or a record that
	 * runs past the end of the one enclosing it.
	 */
	private boolean fitsEnclosingFrame(int length) {
		if (length < 0 || length > Integer.MAX_VALUE - consumed) {
			return false;
		}
		if (frames.size() > 0) {
			Frame parent = (Frame) frames.lastElement();
			if (consumed + length > parent.end) {
				return false;
			}
		}
		return true;
	}

	Code codeFor(int tagClass, int tag) {
		if (0x40 != (tagClass & 0xc0)) {
			return null; // Other tag classes have no code
		}
		return handler.getCode(tag);
	}

	public PackedBitDecoder() {
	}

	public void reset() {
		if (null != frames) {
			frames.removeAllElements();
		}
		state = 0;
		outLength = 0;
		bufferLength = 0;
		consumed = 0;
	}

	/**
	 * A zero-length record is reported at once and may close enclosing frames that end at the same
	 * byte. Any other record pushes a frame that ends length bytes past its header.
	 */
	void emit(int tagClass, int tag, int length) {
		Code code = codeFor(tagClass, tag);
		if (0 == length) { // Atomic element
			if (null != handler && null != code) {
				if (code.type == 0) {
					handler.startElement(code.value);
					handler.endElement(code.value);
				} else if (code.type == 1) {
					handler.elementData(code.value, EMPTY, 0, 0);
				}
			}
			flushPending();
		} else {
			Frame frame = new Frame();
			frame.code = code;
			frame.end = consumed + length;
			frames.addElement(frame);
			if (null != code && code.type == 0) {
				handler.startElement(code.value);
			}
		}
	}

	public void setHandler(ParserHandler handler) {
		reset();
		this.handler = handler;
	}

	public boolean decode(byte[] input) {
		return decodeAll(input, input.length);
	}

	/**
	 * Returns true while a record is still open and more input is expected. Returns false when the
	 * outermost record has closed or the input was rejected, and in both cases the decoder is
	 * reset for a fresh stream. Bytes that follow the outermost record in the same chunk are not
	 * decoded.
	 */
	public boolean decodeAll(byte[] input, int n) {
		for (int i = 0; i < n; ) {
			switch (state) {
				case 2:
					reset();
					return false;
				case 1:
					i += consumeData(input, n, i);
					break;
				case 0:
					i += parseTag(input, n, i);
					break;
				default:
					Assert.check(false);
			}
		}
		if (2 == state) {
			reset();
			return false;
		}
		return true;
	}

	/**
	 * Takes at most the bytes left in the top frame. With end 10, consumed 7 and 5 bytes
	 * available, it takes 3 and returns to state 0 for the next header.
	 */
	int consumeData(byte[] input, int n, int pos) {
		Assert.check(frames.size() > 0);
		int length = n - pos;
		Frame top = (Frame) frames.lastElement();
		if (consumed + length >= top.end) { // Last
			length = top.end - consumed;
			state = 0; // Resume state
		}
		consumed += length;
		if (null != handler) {
			if (null != top.code && top.code.type == 1) {
				// Grows the buffer to one byte more than the data needs, so flushPending can write
				// its terminating zero.
				if (outBuffer.length <= outLength + length) {
					byte[] newBuffer = new byte[outLength + length + 1];
					System.arraycopy(outBuffer, 0, newBuffer, 0, outLength);
					outBuffer = newBuffer;
				}
				System.arraycopy(input, pos, outBuffer, outLength, length);
				outLength += length;
			} else {
				handler.characters(input, pos, length);
			}
		}
		if (state == 1) { // Consuming more data
			return length;
		}
		flushPending();
		return length;
	}

	void flushPending() { // Pop all frames to where consumed matches the end
		while (frames.size() > 0 && ((Frame) frames.lastElement()).end == consumed) {
			Frame frame = (Frame) frames.lastElement();
			if (null != frame.code) {
				switch (frame.code.type) {
					case 0:
						handler.endElement(frame.code.value);
						break;
					case 1:
						outBuffer[outLength] = 0; // Null terminated
						handler.elementData(frame.code.value, outBuffer, 0, outLength);
						outLength = 0;
						break;
				}
			}
			// Pop
			frames.removeElementAt(frames.size() - 1);
		}
		// With no open frame left, the outermost record is complete, so decodeAll stops and
		// resets.
		if (0 == frames.size()) {
			state = 2;
		}
	}
}
